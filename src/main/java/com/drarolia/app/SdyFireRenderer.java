/*
 * Draws an animated fire by shading one triangle that covers the whole viewport with a fragment
 * shader, which builds flame strength per pixel from value noise: five tongues and a bed along the
 * bottom edge, with a height-based colour ramp. onSurfaceCreated resets the timing state and then
 * compiles and links the program, recording success in ok. onSurfaceChanged sizes the viewport.
 * onDrawFrame clears to transparent, advances shaderTime in proportion to elapsed wall time and
 * draws with additive blending. When linking fails, frames are only cleared and drawn stays false.
 */
package com.drarolia.app;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Fire background renderer: one full-screen triangle shaded by a noise-based
 * fragment shader. Shader time advances TIME_STEP per FRAME_SEC of wall time.
 */
final class SdyFireRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "SdyFire";

    static final int FLAME_WIDE = 135;
    static final int FIRE_EDGE = 1;
    static final int FIRE_RISE = 1;
    static final int FIRE_CORE_Y = 1;
    static final int FIRE_ROOT = 1;
    static final int FIRE_JAG = 1;
    static final int FIRE_BED = 1;
    static final int BED_Y0 = 36;
    static final int BED_FLOOR = 1;
    static final int TONGUE_FLOOR = 1;

    /**
     * Shader time gains TIME_STEP for each FRAME_SEC of elapsed time, which is 0.5 shader units
     * per real second; a 32 ms frame adds (0.032 / 0.016) * 0.008 = 0.016.
     */
    private static final float TIME_STEP = 0.008f;
    private static final float FRAME_SEC = 0.016f;

    /**
     * Shader animation clock, uploaded to the time uniform each frame; it is reset to zero
     * whenever the surface is recreated.
     */
    private float shaderTime = 0f;

    private final FloatBuffer quad;
    /**
     * True only when the link succeeded and both shaders compiled; onDrawFrame skips everything
     * after the clear when it is false.
     */
    private boolean ok;
    /**
     * Written on the render thread and read through drawn(); volatile makes the write visible to a
     * reader on another thread.
     */
    private volatile boolean drawn;
    /**
     * Zero means no frame has been drawn yet, so the next frame uses FRAME_SEC as its interval
     * instead of a difference from an old timestamp.
     */
    private long lastDrawMs;

    private int program;
    private int uTime;
    private int aPos;

    /**
     * Maps clip-space positions to vUv = aPos * 0.5 + 0.5, so -1..1 becomes 0..1 across the
     * visible area; the off-screen vertices at 3 get uv 2 and are clipped.
     */
    private static final String VERT = ""
        + "attribute vec2 aPos;\n"
        + "varying vec2 vUv;\n"
        + "void main(){\n"
        + "  vUv = aPos * 0.5 + 0.5;\n"
        + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
        + "}\n";

    /**
     * Here y = 1 - vUv.y is 0 at the viewport top and 1 at the bottom, and rise is the reverse.
     * The flame value, max(bed, strongest tongue), is faded by rimX within 12% of the side edges
     * and by rimTop within 16% of the top. For example, at uv.x = 0.06, smoothstep(0, 0.12, 0.06)
     * gives 0.5. Colour runs from (0.8,0.2,0) at y = 0 to (1,0.5,0) at y = 0.3 and then to
     * (1,0.9,0.3) at y = 1. edgeGlow adds up to half again only where the flame value exceeds
     * 0.95. Each fbm sums four octaves with doubling frequency and halving amplitude, so its value
     * stays below 0.9375. The jagged floor edge samples noise by x only, so its outline does not
     * animate.
     */
    private static final String FRAG = ""
        + "precision highp float;\n"
        + "uniform float time;\n"
        + "varying vec2 vUv;\n"
        + "float random(vec2 st){\n"
        + "  return fract(sin(dot(st.xy, vec2(12.9898,78.233))) * 43758.5453123);\n"
        + "}\n"
        + "float noise(vec2 st){\n"
        + "  vec2 i = floor(st);\n"
        + "  vec2 f = fract(st);\n"
        + "  float a = random(i);\n"
        + "  float b = random(i + vec2(1.0, 0.0));\n"
        + "  float c = random(i + vec2(0.0, 1.0));\n"
        + "  float d = random(i + vec2(1.0, 1.0));\n"
        + "  vec2 u = f * f * (3.0 - 2.0 * f);\n"
        + "  return mix(a, b, u.x) + (c - a) * u.y * (1.0 - u.x) + (d - b) * u.x * u.y;\n"
        + "}\n"
        + "float fbm(vec2 st){\n"
        + "  float value = 0.0;\n"
        + "  float amplitude = 0.5;\n"
        + "  for (int i = 0; i < 4; i++) {\n"
        + "    value += amplitude * noise(st);\n"
        + "    st *= 2.0;\n"
        + "    amplitude *= 0.5;\n"
        + "  }\n"
        + "  return value;\n"
        + "}\n"
        // 底部/尖舌：贴底实心，边缘为噪声锯齿
        + "float jaggedFloor(vec2 uv, float y){\n"
        + "  float n = fbm(vec2(uv.x * 16.0, 5.1));\n"
        + "  float n2 = fbm(vec2(uv.x * 31.0 + 1.3, 11.0));\n"
        + "  float jag = (n * 0.55 + n2 * 0.45) * 0.22;\n"
        + "  float fromBottom = 1.0 - y;\n"
        + "  float fade = smoothstep(jag * 0.35, jag + 0.05, fromBottom);\n"
        + "  float root = 1.0 - smoothstep(0.0, 0.10, fromBottom);\n"
        + "  return max(fade, root);\n"
        + "}\n"
        // 火苗：中心高两边矮，形态来自噪声 + 竖直渐变，不是贴图
        + "float createFlame(vec2 uv, vec2 center, float y, float timeOffset){\n"
        + "  float fat = 0.75 + 0.50 * fract(sin(timeOffset * 12.9898) * 43758.5453);\n"
        + "  float xDist = (uv.x - center.x) * (1.35 / fat);\n"
        + "  float yDist = y - center.y;\n"
        + "  vec2 noiseCoord = vec2(xDist * 2.0, yDist * 3.0 - time * 0.2 + timeOffset);\n"
        + "  float noiseValue = fbm(noiseCoord);\n"
        + "  float sideWave = sin(noiseValue * 6.28 + time * 0.8 + timeOffset) * 0.1;\n"
        + "  float xOffset = xDist + sideWave;\n"
        + "  float side = smoothstep(0.0, 0.80, abs(xOffset));\n"
        + "  float y0 = mix(0.40, 0.20, side);\n"
        + "  float y1 = mix(0.68, 0.38, side);\n"
        + "  float flameShape = 1.0 - smoothstep(y0, y1, yDist);\n"
        + "  float flameWidth = 1.0 - smoothstep(0.22, 0.70, abs(xOffset));\n"
        + "  float flame = flameShape * flameWidth;\n"
        + "  vec2 fireCoord = vec2(xDist * 3.0, yDist * 4.0 - time * 0.6 + timeOffset);\n"
        + "  float fireNoise = fbm(fireCoord);\n"
        + "  float firePulse = sin(fireNoise * 6.28 + time * 1.2 + timeOffset) * 0.3 + 0.7;\n"
        + "  return flame * firePulse * jaggedFloor(uv, 1.0 - y);\n"
        + "}\n"
        // 贴底火床：中间厚、两侧收窄变矮
        + "float createBed(vec2 uv, float y){\n"
        + "  float nx = abs(uv.x - 0.5);\n"
        + "  float across = 1.0 - smoothstep(0.208, 0.598, nx);\n"
        + "  float side = smoothstep(0.06, 0.40, nx);\n"
        + "  float y0 = mix(0.36, 0.16, side);\n"
        + "  float y1 = mix(0.56, 0.30, side);\n"
        + "  float lift = 1.0 - smoothstep(y0, y1, 1.0 - y);\n"
        + "  vec2 nc = vec2((uv.x - 0.5) * 4.0, (1.0 - y) * 2.2 - time * 0.22);\n"
        + "  float n = fbm(nc);\n"
        + "  float wobble = sin(n * 6.28 + time * 0.7) * 0.12 + 0.88;\n"
        + "  return across * lift * wobble * jaggedFloor(uv, y);\n"
        + "}\n"
        + "void main(){\n"
        + "  vec2 uv = vUv;\n"
        + "  float y = 1.0 - uv.y;\n"
        + "  float rise = 1.0 - y;\n"
        + "  vec2 flame1Center = vec2(0.20, 0.0);\n"
        + "  vec2 flame2Center = vec2(0.35, 0.0);\n"
        + "  vec2 flame3Center = vec2(0.50, 0.0);\n"
        + "  vec2 flame4Center = vec2(0.65, 0.0);\n"
        + "  vec2 flame5Center = vec2(0.80, 0.0);\n"
        + "  float flame1 = createFlame(uv, flame1Center, rise, 0.0);\n"
        + "  float flame2 = createFlame(uv, flame2Center, rise, 2.0);\n"
        + "  float flame3 = createFlame(uv, flame3Center, rise, 4.0);\n"
        + "  float flame4 = createFlame(uv, flame4Center, rise, 1.0);\n"
        + "  float flame5 = createFlame(uv, flame5Center, rise, 3.0);\n"
        + "  float tongues = max(max(max(max(flame1, flame2), flame3), flame4), flame5);\n"
        + "  float bed = createBed(uv, y);\n"
        + "  float rimX = smoothstep(0.00, 0.12, uv.x) * smoothstep(0.00, 0.12, 1.0 - uv.x);\n"
        + "  float rimTop = smoothstep(0.00, 0.16, y);\n"
        + "  float totalFlame = max(bed, tongues) * rimX * rimTop;\n"
        + "  vec3 bottomColor = vec3(0.8, 0.2, 0.0);\n"
        + "  vec3 middleColor = vec3(1.0, 0.5, 0.0);\n"
        + "  vec3 topColor = vec3(1.0, 0.9, 0.3);\n"
        + "  vec3 fireColor;\n"
        + "  if (y < 0.3) {\n"
        + "    fireColor = mix(bottomColor, middleColor, y / 0.3);\n"
        + "  } else {\n"
        + "    fireColor = mix(middleColor, topColor, (y - 0.3) / 0.7);\n"
        + "  }\n"
        + "  float edgeGlow = smoothstep(0.95, 1.0, totalFlame) * 0.5;\n"
        + "  vec3 finalColor = fireColor * totalFlame + fireColor * edgeGlow;\n"
        + "  float alpha = totalFlame * 0.9 + edgeGlow * 0.3;\n"
        + "  gl_FragColor = vec4(finalColor, alpha);\n"
        + "}\n";

    SdyFireRenderer() {
        // Six floats at 4 bytes each. The buffer is direct and in native byte order so GL can read
        // the vertex data from it.
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocateDirect(6 * 4);
        bb.order(java.nio.ByteOrder.nativeOrder());
        quad = bb.asFloatBuffer();
        // one oversized triangle covering the whole viewport
        float[] vertices = new float[] { -1f,-1f, 3f,-1f, -1f,3f };
        // Corners (-1,-1), (3,-1) and (-1,3) form a triangle whose long edge x + y = 2 passes
        // through (1,1), so it covers the clip square. The position is then reset to 0 so
        // glVertexAttribPointer starts at the first vertex.
        quad.put(vertices);
        ((Buffer) quad).position(0);
    }

    /**
     * Reports whether at least one frame has been drawn with the shader since the surface was last
     * created.
     */
    boolean drawn() { return drawn; }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new GL context starts the animation and the frame timing over, so the first frame
        // after it uses the FRAME_SEC default.
        shaderTime = 0f;
        lastDrawMs = 0;
        drawn = false;
        int vs = compile(GLES20.GL_VERTEX_SHADER, VERT);
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAG);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // compile returns 0 on failure, so a failed compile also clears ok even if the driver
        // reports the link as successful.
        ok = status[0] != 0 && vs != 0 && fs != 0;
        if (!ok) {
            Log.e(TAG, "shader link failed " + GLES20.glGetProgramInfoLog(program));
            return;
        }
        // Locations are looked up only after a successful link, because onDrawFrame uses them only
        // when ok is true.
        aPos = GLES20.glGetAttribLocation(program, "aPos");
        uTime = GLES20.glGetUniformLocation(program, "time");
        GLES20.glClearColor(0f, 0f, 0f, 0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Clamped to at least 1 x 1 so a zero-sized surface still gets a valid viewport.
        GLES20.glViewport(0, 0, Math.max(1, width), Math.max(1, height));
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = System.currentTimeMillis();
        // For example, a previous draw at 1000 ms and now at 1032 ms gives dt = 0.032.
        float dt = lastDrawMs > 0 ? (now - lastDrawMs) / 1000f : FRAME_SEC;
        lastDrawMs = now;
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The clear happens before this check, so a failed program still leaves a transparent
        // frame rather than stale content.
        if (!ok) return;
        shaderTime += (dt / FRAME_SEC) * TIME_STEP;

        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colour is scaled by its alpha and added to the framebuffer, which was cleared to
        // transparent black this frame.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

        GLES20.glUseProgram(program);
        GLES20.glUniform1f(uTime, shaderTime);
        GLES20.glEnableVertexAttribArray(aPos);
        // Two floats per vertex, tightly packed, read from the direct buffer filled in the
        // constructor.
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
        GLES20.glDisableVertexAttribArray(aPos);
        // Set only after a real draw call, never on frames where ok is false.
        drawn = true;
    }

    /**
     * Returns the shader handle, or 0 after logging the info log when compilation fails;
     * onSurfaceCreated relies on that 0 to mark the program unusable.
     */
    private static int compile(int type, String src) {
        int sh = GLES20.glCreateShader(type);
        GLES20.glShaderSource(sh, src);
        GLES20.glCompileShader(sh);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(sh, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            Log.e(TAG, "compile failed " + GLES20.glGetShaderInfoLog(sh));
            return 0;
        }
        return sh;
    }
}
