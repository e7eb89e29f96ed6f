/*
 * Renders an animated fog background with OpenGL ES 2.0. Each frame runs a noise-based fragment
 * shader over one full-screen triangle, normally into a half-size offscreen texture that is then
 * stretched onto the screen. A color pushed through setBaseRgb or setBaseFromRgb is reshaped in
 * HSV into a base color and a mist color. These are stored in volatile fields that the render
 * thread reads each frame, and onDrawFrame draws nothing until the first push. Frame timing, a 4 s
 * frame-gap window and a one-time pixel luminance readback are published through instance getters
 * and through static helpers that go via SdyGlBgHost.liveRenderer(). seedClouds, run on surface
 * creation, fills a small array of Cloud records placed with a perspective camera model, which the
 * spawn and update methods keep up.
 */
package com.drarolia.app;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Fields read across threads are volatile: GLSurfaceView runs the callbacks on its own render
 * thread, while setters and getters run on whatever thread calls them.
 */
final class SdyGlCloudRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "SdyGlCloud";
    /**
     * Reference world height for scaling. scale = worldHeight() / 1000, about 1227.7 / 1000 =
     * 1.228, and every spawn size, gap and speed below is multiplied by it.
     */
    private static final float BASE_H = 1000f;
    /**
     * The page color is the base color dimmed by this factor; a base channel of 0.5 becomes 0.43,
     * which clamp8 turns into 110.
     */
    private static final float PAGE_K = 0.86f;
    /**
     * In updateClouds these three constants multiply with scale twice: 5 × 0.75 × 15 × 1.228²
     * gives a rise of about 84.8 world units per second.
     */
    private static final float SPEED_COEF = 15f;
    private static final float RISE_BASE = 5f;
    private static final float RISE_SLOW = 0.75f;
    /**
     * Shader seconds per real second; at 60 fps a 16 ms step advances the time uniform by about
     * 0.017.
     */
    private static final float TIME_PER_SEC = 1.0606061f;
    // shader 的 riseSpeed uniform
    private static final float UV_RISE = 0.42f;
    /**
     * Upper bound on the per-frame step, so a 300 ms stall advances shader time by only 0.05 ×
     * 1.06 ≈ 0.053.
     */
    private static final float MAX_DT_SEC = 0.05f;
    /**
     * noteJank compares this with the measured draw cost in lastDrawMsOut, not with the gap
     * between frames.
     */
    private static final long MIN_FRAME_MS = 16L;

    /**
     * Vertical field of view and camera distance define the perspective model. worldHeight is the
     * visible height at depth 0, and viewHalfW widens with distance from the camera.
     */
    private static final float FOV_DEG = 75f;
    private static final float CAM_Z = 800f;
    /**
     * Cloud diameters are drawn uniformly from 500 to 640 before scaling, so about 614 to 786
     * world units after it.
     */
    private static final float SIZE_MIN = 500f;
    private static final float SIZE_MAX = 640f;
    /**
     * Clouds get z in ±Z_RANGE / 2 × scale, about ±245.6.
     */
    private static final float Z_RANGE = 400f;
    /**
     * Extra clearance that overlaps adds to the two half-sizes; after scaling it is about 221.
     */
    private static final float MIN_3D = 180f;
    /**
     * Floors for dynamicMinX: the larger of MIN_X × scale and 15% of the visible width at the
     * cloud's depth.
     */
    private static final float MIN_X_RATIO = 0.15f;
    private static final float MIN_X = 120f;
    /**
     * New clouds start 0.60 of the world height below the top, at -0.1 × 1227.7 ≈ -122.8, plus up
     * to SPAWN_OFF × scale of random lift. SPAWN_TOP sets the height where the top fade starts.
     */
    private static final float SPAWN_TOP = 0.15f;
    private static final float SPAWN_BOTTOM = 0.60f;
    private static final float SPAWN_OFF = 30f;
    /**
     * Fade and lifetime lengths in ms; packUniforms derives the fade-out start as 60000 - 2000 =
     * 58000.
     */
    private static final float FADE_OUT = 2000f;
    private static final float FADE_IN = 2000f;
    private static final float UV_LIFE_MS = 60000f;
    /**
     * updateClouds spawns a new cloud once at least 500 ms have passed since the last spawn.
     */
    private static final int SPAWN_MS = 500;
    /**
     * MAX is the array capacity. Once more than LIVE clouds exist, spawnOne marks the oldest one
     * to fade.
     */
    private static final int MAX = 8;
    private static final int LIVE = 7;
    /**
     * Bound on placement retries in spawnOne; after the last try the cloud is kept even if it
     * still overlaps.
     */
    private static final int MAX_SPAWN_TRY = 30;

    /**
     * Positions arrive already in clip space, so the vertex stage only widens them to vec4 and
     * passes no varyings; the fragment stage works from gl_FragCoord.
     */
    private static final String VERT =
            "attribute vec2 aPos;\n"
                    + "void main(){ gl_Position = vec4(aPos, 0.0, 1.0); }\n";

    /**
     * Per pixel, uv is the position normalized to the target size, and p is the position divided
     * by the longer side so noise cells stay square; landscape rotates both a quarter turn.
     * Several fbm layers at rising frequencies scroll with time along flowA and flowB, one layer
     * is domain-warped by itself, and the mix is contrast-stretched around 0.5. A mask feathers
     * the top and a noise-jittered edge fades the bottom. uPreset picks a coloring branch by
     * thresholds 0.5 through 5.5, each blending a dark page-based tone toward a mist tone by fog
     * density. Alpha is always 1.
     */
    private static final String FRAG =
            "precision highp float;\n"
                    + "uniform float time;\n"
                    + "uniform vec2 uRes;\n"
                    + "uniform vec3 pageColor;\n"
                    + "uniform vec3 mistColor;\n"
                    + "uniform float riseSpeed;\n"
                    + "uniform float uPreset;\n"
                    + "uniform float uLand;\n"
                    + "float hash(vec2 p){\n"
                    + "  p = fract(p * vec2(0.1031, 0.1030));\n"
                    + "  p += dot(p, p.yx + 33.33);\n"
                    + "  return fract((p.x + p.y) * p.x);\n"
                    + "}\n"
                    + "float noise(vec2 p){\n"
                    + "  vec2 i = floor(p);\n"
                    + "  vec2 f = fract(p);\n"
                    + "  float a = hash(i);\n"
                    + "  float b = hash(i + vec2(1.0, 0.0));\n"
                    + "  float c = hash(i + vec2(0.0, 1.0));\n"
                    + "  float d = hash(i + vec2(1.0, 1.0));\n"
                    + "  vec2 u = f * f * (3.0 - 2.0 * f);\n"
                    + "  return mix(a, b, u.x) + (c - a) * u.y * (1.0 - u.x) + (d - b) * u.x * u.y;\n"
                    + "}\n"
                    + "float fbm2(vec2 p){\n"
                    + "  return noise(p) * 0.48 + noise(p * 2.10) * 0.30 + noise(p * 4.20) * 0.22;\n"
                    + "}\n"
                    + "void main(){\n"
                    + "  vec2 uv = gl_FragCoord.xy / max(uRes, vec2(1.0));\n"
                    + "  float unit = max(max(uRes.x, uRes.y), 1.0);\n"
                    + "  vec2 p = gl_FragCoord.xy / unit;\n"
                    // 横屏时把坐标旋转 90 度
                    + "  if (uLand > 0.5) {\n"
                    + "    uv = vec2(1.0 - uv.y, uv.x);\n"
                    + "    p = vec2(uRes.y / unit - p.y, p.x);\n"
                    + "  }\n"
                    + "  vec2 flowA = vec2(time * 0.099, -time * 0.58);\n"
                    + "  vec2 flowB = vec2(-time * 0.058, -time * 0.32);\n"
                    + "  float folds = 3.10;\n"
                    + "  float warp = 0.26;\n"
                    + "  float n0 = fbm2(p * (folds * 0.72) + flowB);\n"
                    + "  float n1 = fbm2(p * folds + flowA);\n"
                    + "  n1 = fbm2(p * folds + flowA + (n1 - 0.5) * warp);\n"
                    + "  float n2 = fbm2(p * (folds * 1.38) + flowB + vec2(2.3, 0.9));\n"
                    + "  float n = n0 * 0.34 + n1 * 0.40 + n2 * 0.26;\n"
                    + "  float nBorn = fbm2(p * (folds * 1.12) + flowA);\n"
                    + "  n = mix(nBorn, n, smoothstep(0.10, 0.44, uv.y));\n"
                    + "  n = clamp((n - 0.50) * 2.15 + 0.50, 0.0, 1.0);\n"
                    + "  float mid = fbm2(p * (folds * 2.15) + flowB);\n"
                    + "  float fine = fbm2(p * (folds * 3.40) + flowA * 1.4);\n"
                    + "  float finer = noise(p * (folds * 4.60) + flowB * 1.6);\n"
                    // 顶部羽化
                    + "  float topMask = pow(max(1.0 - smoothstep(0.54, 1.0, uv.y), 0.0), 0.70);\n"
                    // 底边由两层噪声扰动，形成不规则的起雾边界
                    + "  float nBot = fbm2(vec2(uv.x * 2.20 + flowB.x * 0.22 + time * 0.07, 1.70 + flowB.y * 0.22 + time * 0.055));\n"
                    + "  float nBotFine = noise(vec2(uv.x * 3.40 - time * 0.048, 0.92 + time * 0.038));\n"
                    + "  float bottomEdge = 0.18 + 0.10 * (nBot - 0.50) + 0.05 * (nBotFine - 0.50);\n"
                    + "  float botMask = smoothstep(bottomEdge, bottomEdge + 0.32, uv.y);\n"
                    + "  float botLift = smoothstep(0.0, 0.30, uv.y);\n"
                    + "  float envPow = mix(0.70, 0.85, smoothstep(0.0, 0.34, uv.y));\n"
                    + "  float envelope = pow(clamp(topMask * botMask, 0.0, 1.0), envPow);\n"
                    + "  float densEnv = max(envelope, botLift * (0.14 + 0.20 * nBorn));\n"
                    + "  float loBlend = max(envelope, botLift * 0.42);\n"
                    + "  vec4 outCol;\n"
                    // 按 uPreset 选择着色方案
                    + "  if (uPreset < 0.5) {\n"
                    + "    float k = 0.0;\n"
                    + "    float nFull = clamp(n + (mid - 0.5) * 0.40 + (fine - 0.5) * 0.42 + (finer - 0.5) * 0.22, 0.0, 1.0);\n"
                    + "    nFull = mix(nFull, 0.52, smoothstep(0.72, 0.95, uv.y) * 0.02);\n"
                    + "    float extra = fbm2(p * (folds * 5.10) + flowA * 1.8);\n"
                    + "    nFull = clamp(nFull + (extra - 0.5) * mix(0.00, 0.30, k), 0.0, 1.0);\n"
                    + "    float core = 1.0 - clamp(length((uv - vec2(0.50, 0.54)) * vec2(1.05, 1.22)), 0.0, 1.0);\n"
                    + "    core *= core;\n"
                    + "    float dens = 0.22 + 0.84 * nFull + 0.06 * core;\n"
                    + "    float wisp = clamp(dens * densEnv, 0.0, 1.0);\n"
                    + "    wisp *= mix(1.0, 0.28 + 0.92 * mid, k);\n"
                    + "    float grain = (mid - 0.5) * mix(0.00, 0.48, k) + (fine - 0.5) * mix(0.38, 0.70, k) + (finer - 0.5) * mix(0.24, 0.44, k);\n"
                    + "    wisp = clamp(wisp + grain * wisp, 0.0, mix(0.90, 0.88, k));\n"
                    + "    vec3 hi = mix(mistColor * 0.78, clamp(mistColor * mix(1.10, 1.02, k), 0.0, 1.0), nFull);\n"
                    // 细颗粒亮度抖动（±12%）
                    + "    hi *= 0.88 + 0.24 * finer;\n"
                    + "    vec3 edgeDark = pageColor * mix(0.34, 0.10, k);\n"
                    + "    vec3 fogDark = mix(pageColor, mistColor, mix(0.20, 0.06, k));\n"
                    + "    vec3 lo = mix(edgeDark, fogDark, loBlend);\n"
                    + "    outCol = vec4(mix(lo, hi, wisp), 1.0);\n"
                    + "  } else if (uPreset < 1.5) {\n"
                    + "    float nFull = clamp(n + (mid - 0.5) * 0.40 + (fine - 0.5) * 0.42 + (finer - 0.5) * 0.22, 0.0, 1.0);\n"
                    + "    nFull = mix(nFull, 0.52, smoothstep(0.72, 0.95, uv.y) * 0.02);\n"
                    + "    float dens = 0.22 + 0.84 * nFull;\n"
                    + "    float wisp = clamp(dens * densEnv, 0.0, 1.0);\n"
                    + "    float grain = (mid - 0.5) * 0.48 + (fine - 0.5) * 0.70 + (finer - 0.5) * 0.44;\n"
                    + "    wisp = clamp(wisp + grain * wisp, 0.0, 0.90);\n"
                    + "    vec3 hi = mix(mistColor * 0.78, clamp(mistColor * 1.10, 0.0, 1.0), nFull);\n"
                    + "    hi *= 0.88 + 0.24 * finer;\n"
                    + "    vec3 edgeDark = pageColor * 0.34;\n"
                    + "    vec3 fogDark = mix(pageColor, mistColor, 0.20);\n"
                    + "    vec3 lo = mix(edgeDark, fogDark, loBlend);\n"
                    + "    outCol = vec4(mix(lo, hi, wisp), 1.0);\n"
                    + "  } else if (uPreset < 2.5) {\n"
                    + "    float nFull = clamp(n + (mid - 0.5) * 0.40 + (fine - 0.5) * 0.42 + (finer - 0.5) * 0.22, 0.0, 1.0);\n"
                    + "    float dens = 0.22 + 0.84 * nFull;\n"
                    + "    float wisp = clamp(1.0 - exp(-2.40 * dens * densEnv), 0.0, 1.0);\n"
                    + "    vec2 gn = vec2(n1 - n2, n0 - n1);\n"
                    + "    float nl = clamp(dot(normalize(vec3(-gn.x, 0.48, -gn.y)), normalize(vec3(-0.32, 0.84, 0.42))), 0.0, 1.0);\n"
                    + "    nl = clamp(nl + (mid - 0.5) * 0.40, 0.0, 1.0);\n"
                    + "    float grain = (fine - 0.5) * 0.52 + (finer - 0.5) * 0.36;\n"
                    + "    wisp = clamp(wisp + grain * wisp * 0.85, 0.0, 1.0);\n"
                    + "    vec3 hi = mistColor * mix(0.96, 1.12, nl);\n"
                    + "    vec3 sh = mistColor * mix(0.55, 0.85, 1.0 - nl);\n"
                    + "    vec3 fogCol = mix(sh, hi, nFull);\n"
                    + "    vec3 edgeDark = pageColor * 0.34;\n"
                    + "    vec3 fogDark = mix(pageColor, mistColor, 0.20);\n"
                    + "    vec3 lo = mix(edgeDark, fogDark, loBlend);\n"
                    + "    outCol = vec4(mix(lo, fogCol, wisp), 1.0);\n"
                    + "  } else if (uPreset < 3.5) {\n"
                    + "    float nFull = clamp(n + (mid - 0.5) * 0.40 + (fine - 0.5) * 0.42 + (finer - 0.5) * 0.22, 0.0, 1.0);\n"
                    + "    float dens = 0.22 + 0.84 * nFull;\n"
                    + "    float wisp = clamp(1.0 - exp(-2.40 * dens * densEnv), 0.0, 1.0);\n"
                    + "    float grain = (fine - 0.5) * 0.52 + (finer - 0.5) * 0.36;\n"
                    + "    vec3 fogCol = mix(mistColor * 0.64, clamp(mistColor * 1.08, 0.0, 1.0), nFull);\n"
                    + "    fogCol *= 1.0 + grain * 0.14 * wisp;\n"
                    + "    vec3 edgeDark = pageColor * 0.34;\n"
                    + "    vec3 fogDark = mix(pageColor, mistColor, 0.20);\n"
                    + "    vec3 lo = mix(edgeDark, fogDark, loBlend);\n"
                    + "    outCol = vec4(mix(lo, fogCol, wisp), 1.0);\n"
                    + "  } else if (uPreset < 4.5) {\n"
                    + "    float nFull = clamp(n + (mid - 0.5) * 0.40 + (fine - 0.5) * 0.42 + (finer - 0.5) * 0.22, 0.0, 1.0);\n"
                    + "    nFull = mix(nFull, 0.52, smoothstep(0.72, 0.95, uv.y) * 0.02);\n"
                    + "    float dens = 0.22 + 0.84 * nFull;\n"
                    + "    float wisp = clamp(dens * densEnv, 0.0, 1.0);\n"
                    + "    float grain = (mid - 0.5) * 0.48 + (fine - 0.5) * 0.70 + (finer - 0.5) * 0.44;\n"
                    + "    wisp = clamp(wisp + grain * wisp, 0.0, 0.90);\n"
                    + "    vec3 hi = mix(mistColor * 0.78, clamp(mistColor * 1.10, 0.0, 1.0), nFull);\n"
                    + "    hi *= 0.88 + 0.24 * finer;\n"
                    + "    vec3 edgeDark = pageColor * 0.34;\n"
                    + "    vec3 fogDark = mix(pageColor, mistColor, 0.20);\n"
                    + "    vec3 lo = mix(edgeDark, fogDark, loBlend);\n"
                    + "    outCol = vec4(mix(lo, hi, wisp), 1.0);\n"
                    + "  } else if (uPreset < 5.5) {\n"
                    + "    float nFull = clamp(n + (mid - 0.5) * 0.40 + (fine - 0.5) * 0.42 + (finer - 0.5) * 0.22, 0.0, 1.0);\n"
                    + "    float dens = 0.22 + 0.84 * nFull;\n"
                    + "    float wispBase = clamp(1.0 - exp(-2.20 * dens * densEnv), 0.0, 1.0);\n"
                    + "    vec2 gn = vec2(n1 - n2, n0 - n1);\n"
                    + "    float nl = clamp(dot(normalize(vec3(-gn.x, 0.52, -gn.y)), normalize(vec3(-0.28, 0.88, 0.38))), 0.0, 1.0);\n"
                    + "    nl = pow(nl, 0.65);\n"
                    + "    nl = clamp(nl + (mid - 0.5) * 0.35, 0.0, 1.0);\n"
                    + "    float wisp = wispBase * mix(0.72, 1.12, nl);\n"
                    + "    vec3 hi = mistColor * mix(1.02, 1.16, nl);\n"
                    + "    vec3 sh = mistColor * mix(0.42, 0.72, 1.0 - nl);\n"
                    + "    vec3 fogCol = mix(sh, hi, nFull);\n"
                    + "    float grain = (fine - 0.5) * 0.55 + (finer - 0.5) * 0.38;\n"
                    + "    fogCol *= 1.0 + grain * 0.12 * wispBase;\n"
                    + "    vec3 edgeDark = pageColor * 0.34;\n"
                    + "    vec3 fogDark = mix(pageColor, mistColor, 0.20);\n"
                    + "    vec3 lo = mix(edgeDark, fogDark, loBlend);\n"
                    + "    outCol = vec4(mix(lo, fogCol, wisp), 1.0);\n"
                    + "  } else {\n"
                    + "    float nFull = clamp(n + (mid - 0.5) * 0.40 + (fine - 0.5) * 0.42 + (finer - 0.5) * 0.22, 0.0, 1.0);\n"
                    + "    nFull = mix(nFull, 0.52, smoothstep(0.72, 0.95, uv.y) * 0.02);\n"
                    + "    float dens = 0.22 + 0.84 * nFull;\n"
                    + "    float wisp = clamp(1.0 - exp(-2.40 * dens * densEnv), 0.0, 1.0);\n"
                    + "    vec2 gn = vec2(n1 - n2, n0 - n1);\n"
                    + "    float nl = clamp(dot(normalize(vec3(-gn.x, 0.48, -gn.y)), normalize(vec3(-0.32, 0.84, 0.42))), 0.0, 1.0);\n"
                    + "    nl = clamp(nl + (mid - 0.5) * 0.40, 0.0, 1.0);\n"
                    + "    float grain = (mid - 0.5) * 0.48 + (fine - 0.5) * 0.70 + (finer - 0.5) * 0.44;\n"
                    + "    wisp = clamp(wisp + grain * wisp, 0.0, 0.90);\n"
                    + "    vec3 hi = mistColor * mix(0.96, 1.12, nl);\n"
                    + "    vec3 sh = mistColor * mix(0.55, 0.85, 1.0 - nl);\n"
                    + "    vec3 fogCol = mix(sh, hi, nFull);\n"
                    + "    fogCol *= 0.88 + 0.24 * finer;\n"
                    + "    vec3 edgeDark = pageColor * 0.34;\n"
                    + "    vec3 fogDark = mix(pageColor, mistColor, 0.20);\n"
                    + "    vec3 lo = mix(edgeDark, fogDark, loBlend);\n"
                    + "    outCol = vec4(mix(lo, fogCol, wisp), 1.0);\n"
                    + "  }\n"
                    + "  gl_FragColor = outCol;\n"
                    + "}\n";

    /**
     * Live clouds occupy indices 0 to cloudN - 1; updateClouds compacts the survivors to the
     * front, so no gaps remain.
     */
    private final Cloud[] clouds = new Cloud[MAX];
    private int cloudN;
    /**
     * Time of the most recent spawn, stamped by spawnOne and seedClouds and compared against
     * SPAWN_MS.
     */
    private long lastSpawnMs;
    /**
     * Accumulated animation time for the shader's time uniform; it advances only on frames that
     * reach the draw call.
     */
    private float shaderTime;
    /**
     * drawn turns true after the first full draw and resetClock clears it; ok records whether the
     * main program linked.
     */
    private boolean drawn;
    private boolean ok;
    private int frameN;
    /**
     * Reported by cloudCount; onDrawFrame sets it to 1 after each completed draw.
     */
    private volatile int liveN;

    /**
     * Base color channels in 0..1, written only by applyTheme; they stay 0 until the first theme
     * push.
     */
    private volatile float baseR;
    private volatile float baseG;
    private volatile float baseB;
    /**
     * Mist color used until applyTheme replaces it.
     */
    private volatile float mistR = 0.72f;
    private volatile float mistG = 0.86f;
    private volatile float mistB = 0.84f;
    /**
     * Flags set by applyTheme. grayOn marks near-gray input, and liftOn marks an adjusted base
     * luminance under 0.38.
     */
    private volatile int grayOn;
    private volatile int liftOn;
    /**
     * Sent as uPreset; 6 falls past every threshold into the shader's last branch.
     */
    private volatile float preset = 6f;
    /**
     * Sent as uLand; 1 makes the shader rotate its coordinates for landscape.
     */
    private volatile float land = 0f;

    /**
     * Program and location handles; they are valid only in the GL context where onSurfaceCreated
     * ran.
     */
    private int program;
    private int aPos;
    private int uTime, uRes, uPage, uMist, uRise, uPreset, uLandLoc;

    /**
     * Flat per-slot cloud data filled by packUniforms: three position floats per slot, plus one
     * value each for size, age, fade timings and top-fade start.
     */
    private final float[] posFlat = new float[MAX * 3];
    private final float[] sizes = new float[MAX];
    private final float[] ages = new float[MAX];
    private final float[] fadeIns = new float[MAX];
    private final float[] fadeOuts = new float[MAX];
    private final float[] fadeOutDurs = new float[MAX];
    private final float[] topFades = new float[MAX];

    /**
     * Surface size starts at 1 so the divisions in spawn and sampling math stay defined before
     * onSurfaceChanged runs.
     */
    private int width = 1;
    private int height = 1;
    /**
     * Set once the first color arrives through setBaseRgb; onDrawFrame draws nothing while it is
     * false.
     */
    private volatile boolean themeReady;
    /**
     * Wall-clock time of the previous frame. 0 means there is none yet, which makes the first step
     * default to 16 ms.
     */
    private long lastDrawMs;
    /**
     * Published timing in ms: last draw cost, clamped gap and unclamped gap.
     */
    private volatile int lastDrawMsOut;
    private volatile int lastGapMs;
    private volatile int lastRawGapMs;

    // 首 4s 帧间距统计（仅作诊断）
    private static final int JANK_CAP = 256;
    /**
     * A window settles only once it has at least this many recorded gaps.
     */
    private static final int JANK_MIN_N = 8;
    private static final long JANK_WINDOW_MS = 4000L;
    /**
     * Clamped frame gaps recorded inside the window, at most JANK_CAP of them.
     */
    private final int[] jankGaps = new int[JANK_CAP];
    private long jankStartMs;
    private int jankN, jankOver, jankMaxGap;
    /**
     * Becomes 1 when the window settles. After that the Out fields hold its results and recording
     * stops.
     */
    private volatile int jankReady;
    private volatile int jankNOut;
    private volatile int jankOverOut;
    private volatile int jankMaxOut;
    private volatile int jankP95Out;

    // 读回像素算出的亮度统计（仅作诊断）
    private final ByteBuffer lumBuf = ByteBuffer.allocateDirect(32 * 32 * 4);
    /**
     * Luminance results from sampleLum, each on the 0..255 scale of nextLum.
     */
    private volatile int lumMin;
    private volatile int lumMax;
    private volatile int lumLow;
    private volatile int lumMid;
    private volatile int lumTop;
    private volatile int lumSpan;
    /**
     * Set to 1 once sampleLum has run, so the readback happens at most once until it is cleared.
     */
    private int lumSampled;

    // 半分辨率离屏 fbo 及放大铺屏用的 blit 程序
    private int halfFbo, halfTex, halfW, halfH;
    /**
     * Location of aPos in the blit program. blitProg is 0 until ensureHalf builds it.
     */
    private int blitProg, blitPos;
    /**
     * Three-vertex triangle shared by the fog pass and the blit.
     */
    private final FloatBuffer quad;

    /**
     * Both buffers are direct and in native byte order because GL reads them from native memory.
     * quad is rewound to position 0 so attribute reads start at the first vertex.
     */
    SdyGlCloudRenderer() {
        // 覆盖全屏的单个大三角形
        ByteBuffer b = ByteBuffer.allocateDirect(3 * 2 * 4);
        b.order(ByteOrder.nativeOrder());
        quad = b.asFloatBuffer();
        // The right-angle corner is the bottom-left of the clip square and the legs reach 3, so
        // the square lies fully inside the triangle and the parts outside are clipped away.
        quad.put(new float[]{-1f, -1f, 3f, -1f, -1f, 3f});
        ((Buffer) quad).position(0);
        lumBuf.order(ByteOrder.nativeOrder());
        themeReady = false;
    }

    /**
     * applyTheme writes the colors before the volatile themeReady store, so a render thread that
     * sees themeReady true also sees the new base and mist values.
     */
    void setBaseRgb(float r, float g, float b) {
        applyTheme(r, g, b);
        themeReady = true;
    }

    /**
     * Unpacks the red, green and blue bytes of a packed int and ignores alpha; 0x336699 becomes
     * 0.2, 0.4, 0.6.
     */
    void setBaseFromRgb(int rgb) {
        setBaseRgb((rgb >> 16 & 0xff) / 255f, (rgb >> 8 & 0xff) / 255f, (rgb & 0xff) / 255f);
    }

    /**
     * Rebuilds an opaque color from the current base channels, each rounded by clamp8.
     */
    int baseColorInt() {
        return Color.rgb(clamp8(baseR), clamp8(baseG), clamp8(baseB));
    }

    int pageColorInt() {
        return Color.rgb(clamp8(baseR * PAGE_K), clamp8(baseG * PAGE_K), clamp8(baseB * PAGE_K));
    }

    /**
     * Integer luminance with weights 30, 59 and 11 per hundred on 0..255 channels; mid-gray 128,
     * 128, 128 gives 128.
     */
    int baseLum() {
        return (clamp8(baseR) * 30 + clamp8(baseG) * 59 + clamp8(baseB) * 11) / 100;
    }

    /**
     * Same weights applied to the dimmed page color; a gray base of 0.5 becomes 110 per channel
     * and so luminance 110.
     */
    int pageLum() {
        return (clamp8(baseR * PAGE_K) * 30 + clamp8(baseG * PAGE_K) * 59 + clamp8(baseB * PAGE_K) * 11) / 100;
    }

    /**
     * Luminance of the current mist color on the same 0..255 scale.
     */
    int mistLum() {
        return (clamp8(mistR) * 30 + clamp8(mistG) * 59 + clamp8(mistB) * 11) / 100;
    }

    int grayInjected() {
        return grayOn;
    }

    int lifted() {
        return liftOn;
    }

    boolean isOk() {
        return ok;
    }

    /**
     * True only after at least one full draw with a linked program.
     */
    boolean hasDrawn() {
        return drawn && ok;
    }

    int cloudCount() {
        return liveN;
    }

    int lumMin() {
        return lumMin;
    }

    int lumMax() {
        return lumMax;
    }

    int lumLow() {
        return lumLow;
    }

    int lumMid() {
        return lumMid;
    }

    int lumTop() {
        return lumTop;
    }

    int lumSpan() {
        return lumSpan;
    }

    /**
     * Difference between the last lumMax and lumMin; 0 before any sample.
     */
    int lumSpread() {
        return lumMax - lumMin;
    }

    // 预设固定为 6，参数不生效
    void setPreset(int value) {
        preset = 6f;
    }

    /**
     * Stored as 1 or 0 so it can go straight into the shader's float uniform.
     */
    void setLand(boolean landscape) {
        land = landscape ? 1f : 0f;
    }

    /**
     * Reads the float back with a 0.5 threshold, matching the shader's uLand > 0.5 test.
     */
    int land() {
        return land > 0.5f ? 1 : 0;
    }

    /**
     * Rounds the float preset; with the fixed value 6 it returns 6.
     */
    int preset() {
        return Math.round(preset);
    }

    /**
     * Maps level to level - 1 clamped to 0..5, so level 3 gives 2 and level 9 gives 5. detailLevel
     * reads back preset() + 1, which is 7 while the preset stays at 6.
     */
    void setDetail(int level) {
        setPreset(Math.max(0, Math.min(5, level - 1)));
    }

    int detailLevel() {
        return preset() + 1;
    }

    /**
     * Full surface size from onSurfaceChanged, not the half-size offscreen target.
     */
    int bufW() {
        return width;
    }

    int bufH() {
        return height;
    }

    int lastDrawCostMs() {
        return lastDrawMsOut;
    }

    int lastFrameGapMs() {
        return lastGapMs;
    }

    int lastRawFrameGapMs() {
        return lastRawGapMs;
    }

    int jankReady() {
        return jankReady;
    }

    int jankN() {
        return jankNOut;
    }

    int jankOver() {
        return jankOverOut;
    }

    int jankMaxGap() {
        return jankMaxOut;
    }

    int jankP95() {
        return jankP95Out;
    }

    /**
     * Clears animation time, frame timing, the jank window and the luminance results, so the next
     * frames start a fresh 4 s window and a new readback. GL objects, colors and surface size are
     * left as they are, and hasDrawn reports false until the next draw.
     */
    void resetClock() {
        shaderTime = 0f;
        lastSpawnMs = 0L;
        lastDrawMs = 0L;
        lastGapMs = 0;
        lastRawGapMs = 0;
        jankN = 0;
        jankOver = 0;
        jankMaxGap = 0;
        jankStartMs = 0L;
        jankReady = 0;
        jankNOut = 0;
        jankOverOut = 0;
        jankMaxOut = 0;
        jankP95Out = 0;
        cloudN = 0;
        frameN = 0;
        lumSampled = 0;
        lumMin = 0;
        lumMax = 0;
        lumLow = 0;
        lumMid = 0;
        lumTop = 0;
        lumSpan = 0;
        drawn = false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        shaderTime = 0f;
        lastSpawnMs = 0L;
        cloudN = 0;
        lumSampled = 0;
        // A new surface brings a new GL context in which the old handles name nothing. Zeroing
        // them makes ensureHalf rebuild instead of deleting stale names.
        halfFbo = 0;
        halfTex = 0;
        blitProg = 0;
        int vs = compile(GLES20.GL_VERTEX_SHADER, VERT);
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAG);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] link = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, link, 0);
        // compile returns 0 on failure, so ok also requires both shader handles to be nonzero. On
        // failure the locations stay unset and onDrawFrame only clears.
        ok = link[0] != 0 && vs != 0 && fs != 0;
        if (!ok) {
            Log.e(TAG, "shader link failed " + GLES20.glGetProgramInfoLog(program));
            return;
        }
        aPos = GLES20.glGetAttribLocation(program, "aPos");
        uTime = GLES20.glGetUniformLocation(program, "time");
        uRes = GLES20.glGetUniformLocation(program, "uRes");
        uPage = GLES20.glGetUniformLocation(program, "pageColor");
        uMist = GLES20.glGetUniformLocation(program, "mistColor");
        uRise = GLES20.glGetUniformLocation(program, "riseSpeed");
        uPreset = GLES20.glGetUniformLocation(program, "uPreset");
        uLandLoc = GLES20.glGetUniformLocation(program, "uLand");
        // Until a theme arrives the base channels are 0, so this clears to black.
        GLES20.glClearColor(baseR * PAGE_K, baseG * PAGE_K, baseB * PAGE_K, 1f);
        // Clouds are seeded from wall-clock time, the same clock onDrawFrame uses.
        seedClouds(System.currentTimeMillis());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        width = Math.max(1, w);
        height = Math.max(1, h);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = System.currentTimeMillis();
        // The first frame after start or reset uses 0.016 s. A 120 ms gap records 120 as raw, is
        // clamped to 0.05 s, and records 50 as the clamped gap.
        float dt = lastDrawMs > 0 ? (now - lastDrawMs) / 1000f : 0.016f;
        lastRawGapMs = Math.round(dt * 1000f);
        if (dt > MAX_DT_SEC) {
            dt = MAX_DT_SEC; // 长卡顿后不让时间一次跳太远
        }
        lastGapMs = Math.round(dt * 1000f);
        lastDrawMs = now;

        // The gap fields above are updated even on frames that draw nothing, so the first drawn
        // frame still reports a real gap.
        long t0 = System.nanoTime();
        // 主题色推送前不画
        if (!themeReady) {
            return;
        }
        // 先画到半分辨率离屏 fbo，再放大铺到屏幕
        boolean halfOk = ensureHalf();
        if (halfOk) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, halfFbo);
            GLES20.glViewport(0, 0, halfW, halfH);
        }
        // The clear color is set every frame because the theme can change between frames.
        GLES20.glClearColor(baseR * PAGE_K, baseG * PAGE_K, baseB * PAGE_K, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Without a linked program the target is only cleared. The default framebuffer and full
        // viewport are restored before returning, so the next frame starts from a known binding.
        if (!ok) {
            if (halfOk) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(0, 0, width, height);
            }
            return;
        }
        // Time advances only on frames that reach the draw, scaled from the clamped step.
        shaderTime += dt * TIME_PER_SEC;
        GLES20.glUseProgram(program);
        GLES20.glUniform1f(uTime, shaderTime);
        // uRes must match the viewport of the current target so gl_FragCoord / uRes spans 0..1;
        // for 1080 × 2400 with the half target it is 540 × 1200.
        GLES20.glUniform2f(uRes, halfOk ? halfW : width, halfOk ? halfH : height);
        GLES20.glUniform3f(uPage, baseR * PAGE_K, baseG * PAGE_K, baseB * PAGE_K);
        GLES20.glUniform3f(uMist, mistR, mistG, mistB);
        GLES20.glUniform1f(uRise, UV_RISE);
        GLES20.glUniform1f(uPreset, preset);
        GLES20.glUniform1f(uLandLoc, land);
        GLES20.glEnableVertexAttribArray(aPos);
        // Draws from the client-side quad buffer; no vertex buffer object is bound.
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
        GLES20.glDisableVertexAttribArray(aPos);
        // The offscreen target must be unbound before blitHalf samples its texture, because
        // drawing into a framebuffer while sampling its own attachment is undefined in GL ES.
        if (halfOk) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, width, height);
            blitHalf();
        }
        drawn = true;
        liveN = 1;
        frameN++;
        // Measures CPU time spent issuing the calls, including the blit; GPU work may still be
        // queued when this is read.
        lastDrawMsOut = (int) ((System.nanoTime() - t0) / 1_000_000L);
        noteJank(now);
    }

    // 4s 窗口内记录帧间距与超过 16ms 的帧数，满窗口后结算一次并触发亮度采样
    private void noteJank(long now) {
        if (jankReady == 1) {
            return;
        }
        // The window starts at the first frame that reaches this point after a reset.
        if (jankStartMs == 0L) {
            jankStartMs = now;
        }
        if (now - jankStartMs <= JANK_WINDOW_MS) {
            // Gaps beyond JANK_CAP are dropped, but settling still uses the ones already recorded.
            if (jankN < JANK_CAP) {
                jankGaps[jankN] = lastGapMs;
                jankN++;
                // Draw cost, not the frame gap, decides whether jankOver counts a frame.
                if (lastDrawMsOut > MIN_FRAME_MS) {
                    jankOver++;
                }
                if (lastGapMs > jankMaxGap) {
                    jankMaxGap = lastGapMs;
                }
            }
        }
        // Settling needs both a full 4 s and at least JANK_MIN_N samples. With fewer than 8
        // samples, no more are added after the window ends, and it stays unsettled until
        // resetClock.
        if (now - jankStartMs >= JANK_WINDOW_MS) {
            if (jankN >= JANK_MIN_N) {
                // Sorting a copy leaves jankGaps in recording order. The 95th-percentile index
                // rounds down: 240 samples give 239 × 95 / 100 = 227.
                int[] g = Arrays.copyOf(jankGaps, jankN);
                Arrays.sort(g);
                int i95 = (jankN - 1) * 95 / 100;
                jankNOut = jankN;
                jankOverOut = jankOver;
                jankMaxOut = jankMaxGap;
                jankP95Out = g[i95];
                jankReady = 1;
                // 亮度采样须在 GL 线程进行
                if (lumSampled == 0) {
                    lumSampled = 1;
                    // Reads the bound framebuffer immediately, before this frame is swapped.
                    sampleLum();
                }
            }
        }
    }

    // 由传入颜色推出底层色与雾气色：在 HSV 空间调整饱和度/明度，再把亮度约束到固定区间
    private void applyTheme(float rr, float gg, float bb) {
        // Inputs are clamped to 0..1 first. A gray 0.5, 0.5, 0.5 has spread 0, so only saturation
        // rises, to 0.05; with hue 0 that gives 0.5, 0.475, 0.475, whose luminance 0.4825 already
        // lies in 0.48..0.58 and is kept.
        float r = clamp01(rr);
        float g = clamp01(gg);
        float b = clamp01(bb);
        float mx = Math.max(r, Math.max(g, b));
        float mn = Math.min(r, Math.min(g, b));
        float[] hsvBase = rgbToHsv(r, g, b);
        // 近灰色只补一点饱和度；彩色则提高饱和度并把明度限制在 0.5-0.64
        grayOn = (mx - mn) < 0.04f ? 1 : 0;
        if (grayOn == 1) {
            hsvBase[1] = Math.min(0.16f, hsvBase[1] + 0.05f);
        } else {
            // For colored input, a saturation of 0.667 becomes min(0.92, 0.667 × 1.65 + 0.18) =
            // 0.92.
            hsvBase[1] = Math.min(0.92f, hsvBase[1] * 1.65f + 0.18f);
            hsvBase[2] = Math.min(0.64f, Math.max(0.5f, hsvBase[2]));
        }
        float[] bgRgb = hsvToRgb(hsvBase[0], hsvBase[1], hsvBase[2]);
        // Luminance is then pulled into 0.48..0.58 by evenLum's uniform scaling.
        bgRgb = evenLum(bgRgb[0], bgRgb[1], bgRgb[2], 0.48f, 0.58f);
        r = bgRgb[0];
        g = bgRgb[1];
        b = bgRgb[2];
        // liftOn is judged on the final base, after scaling.
        liftOn = 0.30f * r + 0.59f * g + 0.11f * b < 0.38f ? 1 : 0;

        // The base channels are stored before the mist is derived, because the mist is computed
        // from them.
        baseR = r;
        baseG = g;
        baseB = b;

        // 雾气色：与底层色同色相，明度 +0.08、饱和度略提，再约束到 0.52-0.64 亮度窗
        float[] baseHsv = rgbToHsv(r, g, b);
        float mH = baseHsv[0];
        // Mist saturation is kept within 0.4..0.9. The near-gray example base (saturation 0.05)
        // yields saturation 0.4 at value 0.58, which is 0.58, 0.348, 0.348; evenLum then scales it
        // by about 1.245 to 0.722, 0.433, 0.433.
        float mS = Math.min(0.9f, Math.max(0.4f, baseHsv[1] * 1.12f));
        float mV = Math.min(0.7f, baseHsv[2] + 0.08f);
        float[] mRgb = hsvToRgb(mH, mS, mV);
        mRgb = evenLum(mRgb[0], mRgb[1], mRgb[2], 0.52f, 0.64f);
        mistR = mRgb[0];
        mistG = mRgb[1];
        mistB = mRgb[2];
    }

    /**
     * Scales all three channels by one factor to bring weighted luminance to the nearest edge of
     * [targetMin, targetMax], which keeps channel ratios until one clips; black returns flat gray
     * at targetMin. Example: 0.048, 0.324, 0.6 has luminance 0.272 and is scaled by 0.48 / 0.272 ≈
     * 1.77 to about 0.085, 0.573, 1.0. The clipped blue leaves the luminance at about 0.473, just
     * under the target.
     */
    private static float[] evenLum(float r, float g, float b, float targetMin, float targetMax) {
        float lum = 0.3f * r + 0.59f * g + 0.11f * b;
        if (lum < 0.001f) {
            return new float[]{targetMin, targetMin, targetMin};
        }
        if (lum >= targetMin && lum <= targetMax) {
            return new float[]{r, g, b};
        }
        float f = lum < targetMin ? targetMin / lum : targetMax / lum;
        return new float[]{clamp01(r * f), clamp01(g * f), clamp01(b * f)};
    }

    /**
     * Returns hue as a fraction of a full turn in [0, 1), saturation as spread over max, and value
     * as max; spreads under 0.0001 give hue 0. The largest channel selects the hue formula: for
     * 0.2, 0.4, 0.6 blue leads, so h = ((0.2 - 0.4) / 0.4 + 4) / 6 ≈ 0.583, s ≈ 0.667 and v = 0.6.
     */
    private static float[] rgbToHsv(float r, float g, float b) {
        float mx = Math.max(r, Math.max(g, b));
        float mn = Math.min(r, Math.min(g, b));
        float d = mx - mn;
        float h = 0f;
        if (d > 0.0001f) {
            if (mx == r) {
                h = (g - b) / d;
            } else if (mx == g) {
                h = (b - r) / d + 2f;
            } else {
                h = (r - g) / d + 4f;
            }
            h /= 6f;
            if (h < 0) {
                h += 1f;
            }
        }
        float s = mx < 0.0001f ? 0f : d / mx;
        return new float[]{h, s, mx};
    }

    /**
     * Inverse of rgbToHsv. The hue picks one of six sectors, and f is the position inside that
     * sector. For h 0.583, s 0.92, v 0.6: h × 6 = 3.5, sector 3, p = 0.048 and q = 0.324, giving
     * 0.048, 0.324, 0.6. An h of exactly 1 lands in sector 6, which the modulo folds back to
     * sector 0.
     */
    private static float[] hsvToRgb(float h, float s, float v) {
        float r, g, b;
        float i = (float) Math.floor(h * 6f);
        float f = h * 6f - i;
        float p = v * (1f - s);
        float q = v * (1f - f * s);
        float t = v * (1f - (1f - f) * s);
        switch (((int) i) % 6) {
            case 0:
                r = v;
                g = t;
                b = p;
                break;
            case 1:
                r = q;
                g = v;
                b = p;
                break;
            case 2:
                r = p;
                g = v;
                b = t;
                break;
            case 3:
                r = p;
                g = q;
                b = v;
                break;
            case 4:
                r = t;
                g = p;
                b = v;
                break;
            default:
                r = v;
                g = p;
                b = q;
                break;
        }
        return new float[]{r, g, b};
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Rounds half up into 0..255: 0.5 gives 128, 0.43 gives 110, and negatives give 0.
     */
    private static int clamp8(float v) {
        int x = (int) (v * 255f + 0.5f);
        return x < 0 ? 0 : (x > 255 ? 255 : x);
    }

    /**
     * Starts with two clouds. The second is stamped 1800 ms in the past, so its age already reads
     * 1800 and updateClouds' age-based rise puts it higher. lastSpawnMs is set to now after both,
     * so the next timed spawn waits a full SPAWN_MS.
     */
    private void seedClouds(long nowMs) {
        cloudN = 0;
        spawnOne(nowMs);
        spawnOne(nowMs - 1800L);
        lastSpawnMs = nowMs;
    }

    /**
     * Height is not stored but recomputed as spawn height plus age times the rise rate. With scale
     * ≈ 1.228 the rise is about 84.8 units/s and the top-fade line sits at 0.35 × 1227.7 - 84.8 ≈
     * 345, which a cloud starting near -105 reaches after about 5.3 s. A cloud is dropped at 60 s
     * of age or 2.5 s after its top fade began, and survivors are compacted in order.
     */
    private void updateClouds(long nowMs) {
        float frustumH = worldHeight();
        float scale = frustumH / BASE_H;
        float pxPerSec = RISE_BASE * scale * RISE_SLOW * SPEED_COEF * scale;
        // 云升到这一高度后开始顶部淡出
        float topHalf = frustumH * 0.5f - frustumH * SPAWN_TOP - 2f * pxPerSec * 0.5f;

        // At most one spawn happens per call, however long ago the last one was.
        if (nowMs - lastSpawnMs >= SPAWN_MS) {
            spawnOne(nowMs);
        }

        int write = 0;
        for (int i = 0; i < cloudN; i++) {
            Cloud c = clouds[i];
            float life = nowMs - c.spawnMs;
            float y = c.y + life / 1000f * pxPerSec;
            // topFadeAt keeps the age at the first crossing and is not overwritten, including when
            // spawnOne has already set it.
            if (c.topFadeAt < 0f && y >= topHalf) {
                c.topFadeAt = life;
            }
            if (life >= UV_LIFE_MS) {
                continue;
            }
            if (c.topFadeAt >= 0f && life - c.topFadeAt >= 2500f) {
                continue;
            }
            clouds[write++] = c;
        }
        cloudN = write;
    }

    /**
     * Returns without spawning when all MAX slots are in use, which leaves lastSpawnMs unchanged.
     */
    private void spawnOne(long nowMs) {
        if (cloudN >= MAX) {
            return;
        }
        float frustumH = worldHeight();
        float scale = frustumH / BASE_H;
        float aspect = (float) width / (float) Math.max(1, height);
        float sceneRange = Z_RANGE * scale;

        Cloud c = new Cloud();
        // The start height is 0.5H - 0.6H plus up to 30 × scale, so roughly -122.8 to -86.0.
        c.y = 0.5f * frustumH - frustumH * SPAWN_BOTTOM + (float) Math.random() * (SPAWN_OFF * scale);
        c.size = ((float) Math.random() * (SIZE_MAX - SIZE_MIN) + SIZE_MIN) * scale;
        // z is chosen first and x spans the visible width at that depth, so a cloud further back
        // can sit further out to the side.
        c.z = (float) (Math.random() - 0.5) * sceneRange;
        c.x = (float) (Math.random() - 0.5) * (viewHalfW(c.z, aspect) * 2f);
        c.spawnMs = nowMs;
        c.topFadeAt = -1f;

        // 与已有云重叠时重新选位置，每 5 次放宽一次横向最小间距
        float minX = dynamicMinX(viewHalfW(c.z, aspect), scale);
        for (int attempts = 0; attempts < MAX_SPAWN_TRY && overlaps(c, minX, scale); attempts++) {
            c.z = (float) (Math.random() - 0.5) * sceneRange;
            c.x = (float) (Math.random() - 0.5) * (viewHalfW(c.z, aspect) * 2f);
            // minX is relaxed at attempts 5, 10, 15, 20 and 25, each time multiplied by 0.9, down
            // to a floor of 50 × scale ≈ 61.4; size and height are never re-rolled.
            if (attempts > 0 && attempts % 5 == 0) {
                minX = Math.max(50f * scale, minX * 0.9f);
            }
        }
        // The cloud is added even if all 30 tries overlapped.
        clouds[cloudN++] = c;
        lastSpawnMs = nowMs;

        // 超过存活上限时让最老的云开始淡出
        if (cloudN > LIVE) {
            int oldest = 0;
            for (int i = 1; i < cloudN; i++) {
                if (clouds[i].spawnMs < clouds[oldest].spawnMs) {
                    oldest = i;
                }
            }
            // A cloud already fading keeps its earlier start. Otherwise the oldest gets its
            // current age as the fade start, so updateClouds drops it 2500 ms later.
            if (clouds[oldest].topFadeAt < 0f) {
                clouds[oldest].topFadeAt = nowMs - clouds[oldest].spawnMs;
            }
        }
    }

    /**
     * Rejects a candidate if any existing cloud is horizontally closer than minX, or if the 3D
     * center distance is under the mean of the two sizes plus MIN_3D × scale. Two clouds of size
     * 700 must be more than 700 + 221 = 921 apart. With no clouds present it returns false.
     */
    private boolean overlaps(Cloud c, float minX, float scale) {
        float minGap = MIN_3D * scale;
        for (int i = 0; i < cloudN; i++) {
            Cloud o = clouds[i];
            float dx = Math.abs(c.x - o.x);
            if (dx < minX) {
                return true;
            }
            float dy = c.y - o.y;
            float dz = c.z - o.z;
            float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist < (c.size + o.size) * 0.5f + minGap) {
                return true;
            }
        }
        return false;
    }

    /**
     * The required horizontal spacing shrinks as clouds accumulate: the count factor is 1 with no
     * clouds and 1 - 7 / 7 × 0.4 = 0.6 with seven. For aspect 0.5 at depth 0, viewHalfW is about
     * 276 and 15% of twice that is 83, so the 147.3 scaled floor wins; with one cloud the result
     * is 147.3 × 0.943 ≈ 138.9.
     */
    private float dynamicMinX(float viewHalf, float scale) {
        float cloudScale = Math.max(0.6f, 1f - cloudN / (float) LIVE * 0.4f);
        float base = Math.max(MIN_X * scale, viewHalf * 2f * MIN_X_RATIO);
        return Math.max(50f * scale, base * cloudScale);
    }

    /**
     * Half-width visible at depth z: the distance to the camera at z = 800 times tan(37.5°),
     * scaled by the aspect ratio and a 0.9 margin. Depth 0 with aspect 0.5 gives 800 × 0.767 × 0.5
     * × 0.9 ≈ 276.
     */
    private float viewHalfW(float z, float aspect) {
        float dist = CAM_Z - z;
        float vFov = FOV_DEG * 0.5f;
        return (float) (dist * Math.tan(Math.toRadians(vFov))) * aspect * 0.9f;
    }

    /**
     * Every slot is zeroed first, so slots at or beyond cloudN read as empty. Filled slots carry
     * age, a 2000 ms fade-in, a fade-out starting at 58000 ms and lasting 2000 ms, and topFadeAt,
     * with any value not above 0 sent as 0.
     */
    private void packUniforms(long nowMs) {
        for (int i = 0; i < MAX; i++) {
            posFlat[i * 3] = 0f;
            posFlat[i * 3 + 1] = 0f;
            posFlat[i * 3 + 2] = 0f;
            sizes[i] = 0f;
            ages[i] = 0f;
            fadeIns[i] = 0f;
            fadeOuts[i] = 0f;
            fadeOutDurs[i] = 0f;
            topFades[i] = 0f;
            if (i >= cloudN) {
                continue;
            }
            Cloud c = clouds[i];
            posFlat[i * 3] = c.x;
            posFlat[i * 3 + 1] = c.y;
            posFlat[i * 3 + 2] = c.z;
            sizes[i] = c.size;
            ages[i] = nowMs - c.spawnMs;
            fadeIns[i] = FADE_IN;
            fadeOuts[i] = UV_LIFE_MS - FADE_OUT;
            fadeOutDurs[i] = FADE_OUT;
            topFades[i] = c.topFadeAt > 0f ? c.topFadeAt : 0f;
        }
    }

    // 从当前帧缓冲的几块区域读回像素并统计亮度
    private void sampleLum() {
        // 中部 32x32
        ((Buffer) lumBuf).clear();
        // Regions use window coordinates with the origin at the bottom-left, and each is clipped
        // to the surface; on a 1080 × 2400 surface the middle block starts at 524, 1304.
        int midX = Math.max(0, width / 2 - 16);
        int midY = Math.max(0, (int) (height * 0.55f) - 16);
        int midW = Math.min(32, width - midX);
        int midH = Math.min(32, height - midY);
        // GL_RGBA with GL_UNSIGNED_BYTE is the read format GL ES 2.0 always accepts. Each read
        // rewinds lumBuf first, and nextLum then walks it four bytes per pixel; 32 × 32 is the
        // largest region and matches the buffer size.
        GLES20.glReadPixels(midX, midY, midW, midH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, lumBuf);
        int midMax = 0;
        int midMin = 255;
        int count = midW * midH;
        for (int i = 0; i < count; i++) {
            int lum = nextLum();
            if (lum < midMin) {
                midMin = lum;
            }
            if (lum > midMax) {
                midMax = lum;
            }
        }

        // 左下角 12x12
        ((Buffer) lumBuf).clear();
        int cornerW = Math.min(12, width);
        int cornerH = Math.min(12, height);
        GLES20.glReadPixels(0, 0, cornerW, cornerH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, lumBuf);
        int cornerMax = 0;
        int cornerMin = 255;
        count = cornerW * cornerH;
        for (int i = 0; i < count; i++) {
            int lum = nextLum();
            if (lum < cornerMin) {
                cornerMin = lum;
            }
            if (lum > cornerMax) {
                cornerMax = lum;
            }
        }
        // At this point lumMin and lumMax span the middle and corner blocks, and the left block
        // below widens them. lumLow is the brightest corner pixel and lumMid the darkest middle
        // pixel.
        lumMin = Math.min(midMin, cornerMin);
        lumMax = Math.max(midMax, cornerMax);
        lumLow = cornerMax;
        lumMid = midMin;

        // 左侧 16x16
        ((Buffer) lumBuf).clear();
        int leftX = Math.max(0, width / 4 - 8);
        int leftY = Math.max(0, (int) (height * 0.4f) - 8);
        int leftW = Math.min(16, width - leftX);
        int leftH = Math.min(16, height - leftY);
        GLES20.glReadPixels(leftX, leftY, leftW, leftH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, lumBuf);
        count = leftW * leftH;
        for (int i = 0; i < count; i++) {
            int lum = nextLum();
            if (lum < lumMin) {
                lumMin = lum;
            }
            if (lum > lumMax) {
                lumMax = lum;
            }
        }

        // 上部 32x16
        ((Buffer) lumBuf).clear();
        int topX = Math.max(0, width / 2 - 16);
        int topY = Math.max(0, (int) (height * 0.82f) - 8);
        int topW = Math.min(32, width - topX);
        int topH = Math.min(16, height - topY);
        GLES20.glReadPixels(topX, topY, topW, topH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, lumBuf);
        int topMax = 0;
        count = topW * topH;
        for (int i = 0; i < count; i++) {
            int lum = nextLum();
            if (lum > topMax) {
                topMax = lum;
            }
        }
        lumTop = topMax;

        // 左右两侧各 16x16，并入中部范围算 span
        int[] sideX = {Math.max(0, width / 4 - 8), Math.max(0, width * 3 / 4 - 8)};
        int sideY = Math.max(0, (int) (height * 0.55f) - 8);
        int sideW = Math.min(16, width);
        int sideH = Math.min(16, height - sideY);
        for (int k = 0; k < 2; k++) {
            ((Buffer) lumBuf).clear();
            // x is pulled left so a 16-wide block fits on the surface. midMin and midMax keep
            // growing from the middle block, so lumSpan covers the middle and both sides but not
            // the corner, left or top blocks.
            GLES20.glReadPixels(Math.min(sideX[k], Math.max(0, width - sideW)), sideY, sideW, sideH,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, lumBuf);
            count = sideW * sideH;
            for (int i = 0; i < count; i++) {
                int lum = nextLum();
                if (lum < midMin) {
                    midMin = lum;
                }
                if (lum > midMax) {
                    midMax = lum;
                }
            }
        }
        lumSpan = Math.max(0, midMax - midMin);
    }

    // 从 lumBuf 读一个 RGBA 像素并返回加权亮度
    private int nextLum() {
        // Masking with 0xff turns Java's signed bytes into 0..255; the alpha byte is read only to
        // advance the buffer.
        int r = lumBuf.get() & 0xff;
        int g = lumBuf.get() & 0xff;
        int b = lumBuf.get() & 0xff;
        lumBuf.get();
        return (r * 30 + g * 59 + b * 11) / 100;
    }

    /**
     * Visible height at depth 0 for this camera: 2 × 800 × tan(37.5°) ≈ 1227.7.
     */
    private float worldHeight() {
        return (float) (Math.tan(Math.toRadians(FOV_DEG * 0.5f)) * CAM_Z * 2.0);
    }

    /**
     * When compilation fails it logs, deletes the shader and returns 0, which onSurfaceCreated
     * checks.
     */
    private static int compile(int type, String src) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, src);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Keeps a texture-backed framebuffer at half the surface size, floored and at least 1 (1080 ×
     * 2400 gives 540 × 1200). It returns at once when the existing one matches; otherwise it
     * deletes the old objects, allocates new storage with no initial data and checks completeness.
     * An incomplete framebuffer is deleted, and the false result makes onDrawFrame draw at full
     * size.
     */
    private boolean ensureHalf() {
        int w = Math.max(1, width / 2);
        int h = Math.max(1, height / 2);
        if (halfFbo != 0 && w == halfW && h == halfH && blitProg != 0) {
            return true;
        }
        if (halfFbo != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{halfFbo}, 0);
            GLES20.glDeleteTextures(1, new int[]{halfTex}, 0);
            halfFbo = 0;
        }
        int[] fbo = new int[1];
        int[] tex = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glGenTextures(1, tex, 0);
        halfFbo = fbo[0];
        halfTex = tex[0];
        halfW = w;
        halfH = h;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, halfTex);
        // Linear filtering smooths the 2× upscale. The minification filter is non-mipmapped
        // because the texture has only level 0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, halfFbo);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, halfTex, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // Binding 0 here leaves the default framebuffer current for the caller.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            GLES20.glDeleteFramebuffers(1, new int[]{halfFbo}, 0);
            GLES20.glDeleteTextures(1, new int[]{halfTex}, 0);
            halfFbo = 0;
            return false;
        }
        // The blit program is built once per context; its vertex shader maps clip coordinates
        // -1..1 to texture coordinates 0..1.
        if (blitProg == 0) {
            int vs = compile(GLES20.GL_VERTEX_SHADER,
                    "attribute vec2 aPos;varying vec2 vUv;void main(){vUv=aPos*0.5+0.5;gl_Position=vec4(aPos,0.0,1.0);}");
            int fs = compile(GLES20.GL_FRAGMENT_SHADER,
                    "precision mediump float;varying vec2 vUv;uniform sampler2D uTex;void main(){gl_FragColor=texture2D(uTex,vUv);}");
            blitProg = GLES20.glCreateProgram();
            GLES20.glAttachShader(blitProg, vs);
            GLES20.glAttachShader(blitProg, fs);
            GLES20.glLinkProgram(blitProg);
            blitPos = GLES20.glGetAttribLocation(blitProg, "aPos");
        }
        return blitProg != 0;
    }

    // 把半分辨率纹理放大铺满当前帧缓冲
    private void blitHalf() {
        // Uses texture unit 0 and the shared triangle. Its off-square parts are clipped, so the
        // screen samples the texture across 0..1.
        GLES20.glUseProgram(blitProg);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, halfTex);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(blitProg, "uTex"), 0);
        GLES20.glEnableVertexAttribArray(blitPos);
        GLES20.glVertexAttribPointer(blitPos, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
        GLES20.glDisableVertexAttribArray(blitPos);
    }

    /**
     * Holds the world-space center, the diameter and the wall-clock spawn time. topFadeAt is -1
     * until fading starts, then the cloud's age in ms when the fade began.
     */
    private static final class Cloud {
        float x;
        float y;
        float z;
        float size;
        long spawnMs;
        float topFadeAt = -1f;
    }

    /**
     * The static helpers below read through this renderer; most return 0 when there is none.
     */
    static SdyGlCloudRenderer live() {
        return SdyGlBgHost.liveRenderer();
    }

    /**
     * True only when a live renderer exists and has drawn with a linked program.
     */
    static boolean isShaderOk() {
        SdyGlCloudRenderer l = live();
        return l != null && l.hasDrawn();
    }

    static int liveCloudCount() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.cloudCount();
    }

    static int fogLumMin() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.lumMin;
    }

    static int fogLumMax() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.lumMax;
    }

    /**
     * Reads the field directly: 1 after the one-time readback, 0 otherwise.
     */
    static int fogLumSampled() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.lumSampled;
    }

    static int fogLumLow() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.lumLow();
    }

    static int fogLumMid() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.lumMid();
    }

    static int fogLumTop() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.lumTop();
    }

    static int fogLumSpan() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.lumSpan();
    }

    static int fogSpread() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.lumSpread();
    }

    static int fogBufW() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.bufW();
    }

    static int fogBufH() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.bufH();
    }

    static int fogMs() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.lastDrawCostMs();
    }

    static int fogGap() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.lastFrameGapMs();
    }

    static int fogGapRaw() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.lastRawFrameGapMs();
    }

    static int fogJankReady() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.jankReady();
    }

    static int fogJankN() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.jankN();
    }

    static int fogJankOver() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.jankOver();
    }

    static int fogJankMax() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.jankMaxGap();
    }

    static int fogJankP95() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.jankP95();
    }

    static int fogGray() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.grayInjected();
    }

    static int fogLift() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.lifted();
    }

    /**
     * With no live renderer this returns the fixed opaque color 0xFF747B66 instead of 0.
     */
    static int liveBaseColorInt() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0xFF747B66 : l.baseColorInt();
    }

    static int fogBaseLum() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.baseLum();
    }

    static int fogPageLum() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.pageLum();
    }

    static int fogMistLum() {
        SdyGlCloudRenderer l = live();
        return l == null ? 0 : l.mistLum();
    }
}
