/*
 * Draws an animated ink-wash landscape behind a host view group: a TextureView child at index 0
 * runs its own GL thread, which redraws a full-screen quad about every 16 ms with a shader of
 * layered ridges, mirrored water and birds. bindScene derives the scene parameters from the track
 * key, and the ink colour comes from the last remembered hex string; onPcm and inkAtCue feed
 * loudness and ripple strength. All of these are static volatile fields that the UI side writes
 * and the render thread reads each frame, so changes show on the next frame. attach must run
 * before anything draws; detach stops the thread and removes the view.
 */
package com.drarolia.app;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Wave Ink：远山叠影 + RMS 呼吸 + 提示音点墨涟漪 + 水面。
 */
final class SdyWaveBg implements SdyNativeBg {

    @Override
    public String bgId() {
        return "pcm";
    }

    /**
     * Sole instance, since the constructor is private; all state is static, so the instance exists
     * only to serve the SdyNativeBg interface.
     */
    static final SdyWaveBg I = new SdyWaveBg();
    private static final int PAPER = 0xFFF0F4F6;

    /**
     * Kept even while no layer exists, so the next attach applies the last orientation.
     */
    private static boolean land;
    /**
     * The one live surface; non-null only between attach and detach.
     */
    private static InkSurface layer;
    /**
     * Set to 1 by the render thread after its first buffer swap and reset to 0 by detach; volatile
     * because UI-side getters read it.
     */
    private static volatile int drawn;
    /**
     * 1 when the last attach found the layer already under the same root, 0 when it built a new
     * one.
     */
    private static int reuse;
    private static final Object LAYER_TAG = "sdy-wave-ink";
    private static final long SPAWN_GAP_MS = 200L;
    /**
     * Count of cues accepted by inkAtCue; detach and the slow path of attach reset it.
     */
    private static int spawnN;
    private static long lastSpawnMs;
    private static final Random RND = new Random();

    /**
     * Last loudness from onPcm; inkAtCue scales it for ripple strength and the shader uses it for
     * water wobble.
     */
    private static volatile float rms;
    /** 点墨涟漪——提示音时播，约 1.7s 衰减。 */
    private static volatile float ripple;
    private static volatile float seed;
    private static volatile float style;
    /**
     * Default 7 means all seven ridge layers are painted until a scene is bound.
     */
    private static volatile float layers = 7f;
    private static volatile float near = 1f;
    private static volatile float waterLine = 0.28f;
    private static volatile float inkR = 0.16f;
    private static volatile float inkG = 0.26f;
    private static volatile float inkB = 0.36f;
    /**
     * Key of the bound scene; "_" marks a random scene made without a key, and empty means nothing
     * has been bound yet.
     */
    private static String sceneKey = "";
    /**
     * Once set it always starts with '#'; empty means no colour is known and the default ink is
     * used.
     */
    private static String lastHex = "";

    private SdyWaveBg() {}

    @Override
    public void attach(View host, String seedHex) {
        // The surface must be added as a child, so a host that is not a ViewGroup is ignored.
        if (!(host instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) host;
        // The second call wins whenever it has a non-blank value, so the host's base hex overrides
        // seedHex.
        rememberHex(seedHex);
        rememberHex(SdyGlBgHost.peekBaseHex());
        applyInkFromHex();
        host.setBackgroundColor(PAPER);
        // Fast path: this root already holds the layer, so only the scene, orientation and render
        // loop are refreshed. Ripple and counters are kept.
        if (layer != null && layer.getParent() == root) {
            reuse = 1;
            bindSceneFromEngine();
            SdyDirectedBg.apply(layer, layer, land, 0.5f);
            layer.setLand(land);
            layer.onResume();
            return;
        }
        reuse = 0;
        // Stops and removes any layer under a different root first, so at most one surface exists.
        detach();
        bindSceneFromEngine();
        ripple = 0f;
        spawnN = 0;
        host.setBackgroundColor(PAPER);
        layer = new InkSurface(root.getContext());
        layer.setTag(LAYER_TAG);
        layer.setClickable(false);
        layer.setFocusable(false);
        // Index 0 keeps the ink behind the host's other children; MATCH_PARENT makes it fill the
        // host.
        root.addView(layer, 0,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        SdyDirectedBg.apply(layer, layer, land, 0.5f);
        layer.setLand(land);
        // Starts the loop only if the surface texture already exists; otherwise
        // onSurfaceTextureAvailable starts it later.
        layer.onResume();
    }

    @Override
    public void detach() {
        // pause joins the GL thread, for up to 500 ms, before the view is removed.
        pause();
        ripple = 0f;
        spawnN = 0;
        drawn = 0;
        lastSpawnMs = 0L;
        if (layer != null) {
            if (layer.getParent() instanceof ViewGroup) {
                ((ViewGroup) layer.getParent()).removeView(layer);
            }
            layer = null;
        }
    }

    @Override
    public void setLand(boolean l) {
        // Stored even without a layer, so a later attach still applies it.
        land = l;
        if (layer != null) {
            SdyDirectedBg.apply(layer, layer, l, 0.5f);
            layer.setLand(l);
        }
    }

    @Override
    public void setCoverHex(String c) {
        rememberHex(c);
        applyInkFromHex();
    }

    /**
     * Stops rendering but leaves the view attached; attach's fast path calls onResume again.
     */
    static void pause() {
        if (layer != null) layer.onPause();
    }

    /**
     * The key is the trimmed trackId, or the trimmed title if that is empty. Example hashCode
     * 12345: seed = 2345/10000 = 0.2345; 12345/31 = 398, and 398%4 = 2, so style 2; 12345/7 =
     * 1763, and 1763%5 = 3, so layers 6; (12345>>2)&1 = 0, so near 0; style 2 gives waterLine
     * 0.265.
     */
    static void bindScene(String trackId, String title) {
        String key = trackId != null ? trackId.trim() : "";
        if (key.isEmpty() && title != null) {
            key = title.trim();
        }
        if (key.isEmpty()) {
            // With no key, a random scene is made once; the "_" sentinel then keeps it until a
            // real key arrives.
            if (sceneKey.isEmpty()) {
                seed = RND.nextFloat();
                style = RND.nextInt(4);
                layers = 3 + RND.nextInt(5);
                near = RND.nextBoolean() ? 1f : 0f;
                // Style 3 gives 0.34, style 0 gives 0.31, and styles 1–2 give 0.265; the same
                // mapping is used in the keyed branch below.
                waterLine = style >= 3 ? 0.34f : (style < 0.5f ? 0.31f : 0.265f);
                sceneKey = "_";
            }
            return;
        }
        // Repeated calls with the same key leave the scene and the running ripple untouched.
        if (key.equals(sceneKey)) return;
        sceneKey = key;
        int h = key.hashCode();
        // Masking the sign bit keeps the modulo non-negative, so seed lies in [0, 0.9999].
        seed = ((h & 0x7fffffff) % 10000) / 10000f;
        style = (float) (Math.abs((h / 31)) % 4);
        layers = 3f + (Math.abs(h / 7) % 5);
        near = ((h >> 2) & 1) == 1 ? 1f : 0f;
        waterLine = style >= 3 ? 0.34f : (style < 0.5f ? 0.31f : 0.265f);
        // Only an actual scene change clears the ripple.
        ripple = 0f;
    }

    /**
     * Uses the engine's trackId when the snapshot has one; otherwise bindScene falls back to the
     * display title.
     */
    static void bindSceneFromEngine() {
        SdyNativePlayerEngine.Snapshot snap = MediaPlaybackService.engineSnapshot();
        String id = "";
        if (snap != null && snap.trackId != null) id = snap.trackId;
        bindScene(id, MediaPlaybackService.engineDisplayTitle());
    }

    /**
     * Ignored unless the player mode uses PCM. The ink is refreshed from the base hex on each call
     * so it follows host colour changes; only r is stored.
     */
    static void onPcm(float r, int[] pcm) {
        if (!SdyPlayerMode.current().usesPcm()) return;
        rememberHex(SdyGlBgHost.peekBaseHex());
        applyInkFromHex();
        rms = r;
    }

    /**
     * 点墨：每个提示音触发一次涟漪，间隔至少 SPAWN_GAP_MS。
     */
    static void inkAtCue(int cueIndex) {
        // Each guard below drops the cue silently. The layer must be attached, the index
        // non-negative, the engine playing a non-blank trackId, and the session must have an open
        // track.
        if (!SdyPlayerMode.current().usesPcm()) return;
        if (layer == null || layer.getParent() == null) return;
        if (cueIndex < 0) return;
        SdyNativePlayerEngine.Snapshot snap = MediaPlaybackService.engineSnapshot();
        if (snap == null || !snap.playing) return;
        String trackId = snap.trackId != null ? snap.trackId.trim() : "";
        if (trackId.isEmpty()) return;
        String openTrackId = SdyNativePlayerSession.current().openTrackId;
        if (openTrackId == null || openTrackId.trim().isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        // lastSpawnMs starts at 0 and elapsedRealtime counts from boot, so the first cue passes;
        // later cues within 200 ms of the last accepted one are dropped.
        if (now - lastSpawnMs < SPAWN_GAP_MS) return;
        lastSpawnMs = now;
        spawnN++;
        // Example: rms 0.1 gives s01 0.5, so ripple rises by 0.55 + 0.225 = 0.775. With silence
        // s01 is 0.35, adding 0.7075; the total is capped at 1.
        float s01 = clamp(rms * 5.0f, 0.35f, 1f);
        // The class lock is needed because draw on the GL thread also updates ripple under it, and
        // volatile alone does not make read-modify-write atomic.
        synchronized (SdyWaveBg.class) {
            ripple = Math.min(1f, ripple + 0.55f + s01 * 0.45f);
        }
    }

    static int inkN() {
        // Reports the layer count only after at least one frame has reached the screen.
        return drawn > 0 ? Math.round(layers) : 0;
    }
    static int cueN() { return spawnN; }
    static int reuse() {
        return reuse;
    }
    static int drawn() {
        return drawn;
    }
    static float rmsNow() {
        return rms;
    }
    static String hexNow() {
        // Returns the remembered hex without its '#'.
        return lastHex != null ? lastHex.replace("#", "") : "";
    }
    static float rippleNow() { return ripple; }
    static float seedNow() { return seed; }
    /**
     * style and layers are kept as floats for the shader uniforms and rounded back to ints here.
     */
    static int styleNow() { return Math.round(style); }
    static int layersNow() { return Math.round(layers); }
    static int nearNow() { return near > 0.5f ? 1 : 0; }
    static float waterNow() { return waterLine; }
    static int landNow() { return land ? 1 : 0; }
    static String sceneNow() { return sceneKey != null ? sceneKey : ""; }

    private static void rememberHex(String c) {
        // Null or blank input keeps the previous colour.
        if (c == null) return;
        String t = c.trim();
        if (t.isEmpty()) return;
        lastHex = t.charAt(0) == '#' ? t : "#" + t;
    }

    /**
     * Each channel is mapped into a narrow dark band. Example: "#FF0000" gives rgb (1,0,0), so ink
     * is (0.24, 0.24, 0.34). With no hex the fixed default ink is used directly.
     */
    private static void applyInkFromHex() {
        if (lastHex == null || lastHex.isEmpty()) {
            inkR = 0.12f;
            inkG = 0.32f;
            inkB = 0.34f;
            return;
        }
        float[] rgb = parseHex(lastHex);
        inkR = clamp(0.16f + rgb[0] * 0.08f, 0.12f, 0.28f);
        inkG = clamp(0.24f + rgb[1] * 0.10f, 0.20f, 0.36f);
        inkB = clamp(0.34f + rgb[2] * 0.08f, 0.30f, 0.46f);
    }

    private static float[] parseHex(String hex) {
        // The caller guarantees a non-empty string here, because lastHex is only parsed when
        // non-empty.
        String t = hex.charAt(0) == '#' ? hex.substring(1) : hex;
        // A malformed value's fallback triple still goes through applyInkFromHex's mapping. It
        // yields ink (0.1696, 0.272, 0.3672), not the no-hex default.
        if (t.length() < 6) return new float[] {0.12f, 0.32f, 0.34f};
        try {
            // Only the first six characters are read, so any trailing digits are ignored; non-hex
            // characters take the catch path.
            int v = (int) Long.parseLong(t.substring(0, 6), 16);
            return new float[] {
                    ((v >> 16) & 0xff) / 255f,
                    ((v >> 8) & 0xff) / 255f,
                    (v & 0xff) / 255f
            };
        } catch (NumberFormatException e) {
            return new float[] {0.12f, 0.32f, 0.34f};
        }
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * TextureView that owns one GL thread at a time. lock guards tex, the surface size and the
     * thread handle, while the volatile running flag tells the loop when to stop.
     */
    static final class InkSurface extends TextureView implements TextureView.SurfaceTextureListener {

        final InkRenderer renderer = new InkRenderer();

        private SurfaceTexture tex;
        private Thread loop;
        private volatile boolean running;
        private int surfW;
        private int surfH;
        private final Object lock = new Object();

        InkSurface(Context context) {
            super(context);
            // The shader writes alpha 1 for every pixel, so the view can be drawn without
            // blending.
            setOpaque(true);
            setSurfaceTextureListener(this);
        }

        void setLand(boolean l) {
            // Written on the UI thread and read by the render thread in each draw through the
            // volatile field.
            renderer.land = l ? 1f : 0f;
        }

        void onResume() {
            startLoop();
        }

        void onPause() {
            stopLoop();
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Stored under the lock before starting the loop, because runGl reads tex under the
            // same lock.
            synchronized (lock) {
                tex = surface;
                surfW = width;
                surfH = height;
            }
            startLoop();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Only records the size; the loop notices the change and calls resize on the GL
            // thread, where the context is current.
            synchronized (lock) {
                surfW = width;
                surfH = height;
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The loop is stopped before tex is cleared; the loop also breaks on its own once it
            // sees tex null. Returning true lets the TextureView release the texture itself.
            stopLoop();
            synchronized (lock) {
                tex = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        private void startLoop() {
            synchronized (lock) {
                // No second thread starts while one is running or before a surface exists.
                if (tex == null || running) return;
                running = true;
                loop = new Thread(this::runGl, "sdy-wave");
                loop.start();
            }
        }

        /**
         * The flag and handle are cleared under the lock, then the thread is interrupted to wake
         * its sleep and joined outside the lock. Joining outside lets the loop take the lock
         * without deadlock. The join waits at most 500 ms; an interrupt of the caller is
         * re-asserted.
         */
        private void stopLoop() {
            Thread t;
            synchronized (lock) {
                running = false;
                t = loop;
                loop = null;
            }
            if (t != null) {
                t.interrupt();
                try {
                    t.join(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Creates and destroys its own EGL display, context and window surface within one run.
         * Every early exit resets running so a later startLoop can try again.
         */
        private void runGl() {
            SurfaceTexture st;
            int w;
            int h;
            synchronized (lock) {
                st = tex;
            }
            if (st == null) {
                running = false;
                return;
            }
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] ver = new int[2];
            egl.eglInitialize(dpy, ver);
            // Requests an RGBA 8-8-8-8 config that can render OpenGL ES 2.
            int[] cfgAttr = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] num = new int[1];
            egl.eglChooseConfig(dpy, cfgAttr, configs, 1, num);
            if (num[0] < 1 || configs[0] == null) {
                running = false;
                egl.eglTerminate(dpy);
                return;
            }
            EGLConfig cfg = configs[0];
            int[] ctxAttr = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            EGLContext ctx = egl.eglCreateContext(dpy, cfg, EGL10.EGL_NO_CONTEXT, ctxAttr);
            // The window surface wraps the view's SurfaceTexture, so swaps land in this
            // TextureView.
            EGLSurface surfEgl = egl.eglCreateWindowSurface(dpy, configs[0], st, null);
            if (surfEgl == null || surfEgl == EGL10.EGL_NO_SURFACE || !egl.eglMakeCurrent(dpy, surfEgl, surfEgl, ctx)) {
                running = false;
                egl.eglTerminate(dpy);
                return;
            }
            // Must follow eglMakeCurrent, because GL calls need a current context on this thread.
            renderer.init();
            int lastW = 0;
            int lastH = 0;
            // Paced by a fixed 16 ms sleep rather than by display sync.
            while (running) {
                synchronized (lock) {
                    w = surfW;
                    h = surfH;
                    // A destroyed surface ends the loop even if running is still true.
                    if (tex == null) break;
                }
                // Resize is applied on this thread only when the size changes and both sides are
                // at least 1.
                if (w >= 1 && h >= 1 && (w != lastW || h != lastH)) {
                    renderer.resize(w, h);
                    lastW = w;
                    lastH = h;
                }
                if (w >= 1 && h >= 1) {
                    renderer.draw();
                    egl.eglSwapBuffers(dpy, surfEgl);
                    drawn = 1;
                }
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // The program is deleted while the context is still current, before the context is
            // unbound and destroyed.
            renderer.release();
            egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(dpy, surfEgl);
            egl.eglDestroyContext(dpy, ctx);
            egl.eglTerminate(dpy);
            running = false;
        }

        /**
         * These values are not defined in EGL10, so they are declared here.
         */
        private static final int EGL_OPENGL_ES2_BIT = 4;
        private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    }

    /**
     * Holds the GL program handles and the animation clock. Every method runs on the GL thread;
     * only land is written from outside.
     */
    static final class InkRenderer {

        volatile float land;
        private int width = 1;
        private int height = 1;
        private int program;
        private int aPos;
        private int uTime;
        private int uRes;
        private int uLand;
        private int uRms;
        private int uRipple;
        private int uSeed;
        private int uStyle;
        private int uLayers;
        private int uNear;
        private int uWater;
        private int uInk;
        private FloatBuffer quad;
        /**
         * Animation seconds, advanced by at most 0.05 per frame so a stall does not jump the
         * motion.
         */
        private float time;
        private long lastMs;

        /**
         * Passes clip-space corners straight through, so the quad covers the whole viewport.
         */
        private static final String VERT =
                "attribute vec2 aPos;\n"
                        + "void main(){ gl_Position = vec4(aPos, 0.0, 1.0); }\n";

        /**
         * uv runs 0–1 with y up. Ridges are painted far to near, from y0 = water+0.50 at density
         * 0.07 to water+0.08 at 0.72. uLayers 3 draws only the three nearest layers, and 7 draws
         * all. Below the water line the scene is mirrored: water 0.28 and uv.y 0.20 sample ruv.y
         * 0.36. Landscape scales water by 0.78, so 0.28 becomes 0.2184. Style 3 swaps in a warm
         * paper, a sky gradient and a sun disc.
         */
        private static final String FRAG =
                "precision highp float;\n"
                        + "uniform float time;\n"
                        + "uniform vec2 uRes;\n"
                        + "uniform float uLand;\n"
                        + "uniform float uRms;\n"
                        + "uniform float uRipple;\n"
                        + "uniform float uSeed;\n"
                        + "uniform float uStyle;\n"
                        + "uniform float uLayers;\n"
                        + "uniform float uNear;\n"
                        + "uniform float uWater;\n"
                        + "uniform vec3 uInk;\n"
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
                        // —— 山脊：每层独立轮廓 ——
                        + "float ridgeAt(float x, float k){\n"
                        + "  float span = uLand > 0.5 ? 1.72 : 1.0;\n"
                        + "  float roll = fbm2(vec2(x * 1.62 * span + uSeed * 4.1 + k * 1.85, k * 0.37));\n"
                        + "  roll += 0.30 * fbm2(vec2(x * 3.25 * span + uSeed * 2.0, k + 1.15));\n"
                        + "  roll += 0.14 * (noise(vec2(x * 18.0 * span + k * 3.4, k * 2.2)) - 0.5);\n"
                        + "  roll += 0.07 * (noise(vec2(x * 42.0 * span, k + uSeed)) - 0.5);\n"
                        + "  roll = clamp(roll, 0.0, 1.0);\n"
                        + "  if (uStyle < 0.5) {\n" // 几座大峰
                        + "    float p = exp(-pow((x - (0.18 + uSeed * 0.14)) / 0.08, 2.0));\n"
                        + "    p += exp(-pow((x - (0.40 + fract(uSeed * 3.1) * 0.10)) / 0.10, 2.0));\n"
                        + "    p += exp(-pow((x - (0.62 + fract(uSeed * 5.7) * 0.08)) / 0.09, 2.0));\n"
                        + "    p += exp(-pow((x - (0.82 - uSeed * 0.08)) / 0.08, 2.0));\n"
                        + "    return clamp(roll * 0.22 + p * 0.74, 0.0, 1.0);\n"
                        + "  }\n"
                        + "  if (uStyle < 1.5) {\n"
                        + "    return roll;\n"
                        + "  }\n"
                        + "  if (uStyle < 2.5) {\n"
                        + "    return pow(max(roll, 0.0), 1.48);\n"
                        + "  }\n"
                        + "  return mix(roll, pow(max(roll, 0.0), 1.25), 0.55);\n"
                        + "}\n"
                        + "void layer(inout vec3 col, vec3 paper, vec2 uv, float y0, float amp, float dens, float k){\n"
                        + "  float h = y0 + amp * ridgeAt(uv.x, k);\n"
                        + "  float edge = smoothstep(h + 0.014, h - 0.002, uv.y);\n"
                        + "  float grain = 0.82 + 0.18 * fbm2(uv * vec2(14.0, 9.0) + k);\n"
                        + "  vec3 c = mix(paper, uInk, dens * grain);\n"
                        + "  float dissolve = smoothstep(y0 - 0.02, y0 + amp * 0.55, uv.y);\n"
                        + "  c = mix(paper, c, 0.22 + 0.78 * dissolve);\n"
                        + "  float crest = smoothstep(h + 0.006, h - 0.004, uv.y) * (1.0 - smoothstep(h - 0.018, h - 0.040, uv.y));\n"
                        + "  c = mix(c, mix(paper, uInk, min(1.0, dens + 0.18)), crest * 0.35);\n"
                        + "  col = mix(col, c, edge);\n"
                        + "}\n"
                        + "vec3 skyTone(vec2 uv, vec3 paper){\n"
                        + "  vec3 sky = mix(paper, vec3(0.86, 0.91, 0.95), pow(uv.y, 1.35) * 0.28);\n"
                        + "  if (uLand > 0.5) {\n"
                        + "    sky = mix(paper, vec3(0.76, 0.84, 0.91), pow(uv.y, 1.12) * 0.46);\n"
                        + "  }\n"
                        + "  if (uStyle > 2.5) {\n"
                        + "    sky = mix(vec3(0.97, 0.90, 0.84), vec3(0.70, 0.80, 0.88), uv.y);\n"
                        + "  }\n"
                        + "  return sky;\n"
                        + "}\n"
                        + "void paintRidges(inout vec3 col, vec3 paper, vec2 uv, float water){\n"
                        + "  if (uLayers > 6.5) layer(col, paper, uv, water + 0.50, 0.10, 0.07, 0.12);\n"
                        + "  if (uLayers > 5.5) layer(col, paper, uv, water + 0.44, 0.11, 0.12, 0.28);\n"
                        + "  if (uLayers > 4.5) layer(col, paper, uv, water + 0.38, 0.12, 0.18, 0.46);\n"
                        + "  if (uLayers > 3.5) layer(col, paper, uv, water + 0.32, 0.13, 0.28, 0.64);\n"
                        + "  layer(col, paper, uv, water + 0.24, 0.14, 0.40, 0.82);\n"
                        + "  layer(col, paper, uv, water + 0.16, 0.15, 0.55, 1.04);\n"
                        + "  layer(col, paper, uv, water + 0.08, 0.16, 0.72, 1.28);\n"
                        // 近景：单侧或两侧
                        + "  if (uNear > 0.5) {\n"
                        + "    float left = 1.0 - step(0.5, fract(uSeed * 11.3));\n"
                        + "    float side = mix(smoothstep(0.38, 0.0, uv.x), smoothstep(0.62, 1.0, uv.x), 1.0 - left);\n"
                        + "    if (fract(uSeed * 4.7) > 0.62) {\n"
                        + "      side = max(smoothstep(0.36, 0.0, uv.x), smoothstep(0.64, 1.0, uv.x));\n"
                        + "    }\n"
                        + "    float fgH = 0.04 + 0.18 * ridgeAt(uv.x, 2.7) * side;\n"
                        + "    float fg = smoothstep(fgH + 0.012, fgH - 0.002, uv.y);\n"
                        + "    col = mix(col, uInk * 0.30, fg * side);\n"
                        + "  }\n"
                        + "}\n"
                        + "void main(){\n"
                        + "  vec2 uv = gl_FragCoord.xy / max(uRes, vec2(1.0));\n"
                        + "  vec3 paper = vec3(0.94, 0.96, 0.975);\n"
                        + "  if (uLand > 0.5) {\n"
                        + "    paper = vec3(0.90, 0.94, 0.97);\n"
                        + "  }\n"
                        + "  if (uStyle > 2.5) {\n"
                        + "    paper = vec3(0.96, 0.93, 0.90);\n"
                        + "  }\n"
                        + "  float water = uWater * (uLand > 0.5 ? 0.78 : 1.0);\n"
                        + "  vec3 sky = skyTone(uv, paper);\n"
                        + "  if (uStyle > 2.5) {\n"
                        + "    vec2 sun = vec2(0.70 + 0.10 * (uSeed - 0.5), water + 0.26);\n"
                        + "    float sd = length((uv - sun) * vec2(1.0, 1.2));\n"
                        + "    sky = mix(sky, vec3(1.0, 0.74, 0.56), (1.0 - smoothstep(0.016, 0.062, sd)) * 0.88);\n"
                        + "  }\n"
                        + "  vec3 landCol = sky;\n"
                        + "  paintRidges(landCol, paper, uv, water);\n"
                        + "  vec3 col = landCol;\n"
                        + "  if (uv.y < water) {\n"
                        + "    float depth = clamp((water - uv.y) / max(water, 0.08), 0.0, 1.0);\n"
                        + "    float wobble = sin(uv.x * 26.0 + time * 1.35) * 0.006;\n"
                        + "    wobble += sin(uv.x * 48.0 + time * 3.1) * 0.003 * (0.35 + uRipple);\n"
                        + "    wobble += sin(uv.x * 14.0 + time * 2.2) * 0.004 * uRms;\n"
                        + "    vec2 ruv = vec2(clamp(uv.x + wobble, 0.0, 1.0), water * 2.0 - uv.y);\n"
                        + "    vec3 refl = skyTone(ruv, paper);\n"
                        + "    paintRidges(refl, paper, ruv, water);\n"
                        + "    vec3 wet = mix(vec3(0.58, 0.66, 0.73), uInk, 0.28);\n"
                        + "    if (uStyle > 2.5) {\n"
                        + "      wet = mix(vec3(0.52, 0.58, 0.66), vec3(0.78, 0.62, 0.48), 0.22);\n"
                        + "    }\n"
                        + "    col = mix(wet, refl, 0.62 * (1.0 - depth * 0.42));\n"
                        + "    float streak = 0.5 + 0.5 * sin(uv.x * 64.0 + time * 0.9 + uv.y * 16.0);\n"
                        + "    col += vec3(0.055) * streak * (1.0 - depth) * (0.28 + 0.72 * uRipple);\n"
                        + "    float hz = 1.0 - smoothstep(0.0, 0.014, abs(uv.y - water));\n"
                        + "    col = mix(col, mix(uInk, paper, 0.28), hz * 0.62);\n"
                        + "  }\n"
                        // 飞鸟剪影
                        + "  float birds = 0.0;\n"
                        + "  for (int i = 0; i < 6; i++) {\n"
                        + "    float fi = float(i);\n"
                        + "    float t = time * 0.032 + fi * 0.63 + uSeed * 2.1;\n"
                        + "    float fly = abs(fract(t) * 2.0 - 1.0);\n"
                        + "    float yb = 0.68 + 0.16 * fract(uSeed * 4.2 + fi * 0.27) + 0.028 * sin(t * 6.2831);\n"
                        + "    vec2 bp = vec2(0.08 + 0.84 * fly, yb);\n"
                        + "    vec2 d = (uv - bp) * vec2(1.9, 3.8);\n"
                        + "    float body = 1.0 - smoothstep(0.0011, 0.0028, length(d));\n"
                        + "    float wing = 1.0 - smoothstep(0.0009, 0.0026, abs(d.x * 0.65 + d.y) + abs(d.y * 0.55));\n"
                        + "    birds += max(body, wing * 0.7);\n"
                        + "  }\n"
                        + "  col = mix(col, uInk * 0.26, clamp(birds, 0.0, 1.0));\n"
                        + "  gl_FragColor = vec4(col, 1.0);\n"
                        + "}\n";

        /**
         * If linking fails, program is 0 and draw only clears. lastMs is set here so the first dt
         * is near zero.
         */
        void init() {
            program = link(VERT, FRAG);
            aPos = GLES20.glGetAttribLocation(program, "aPos");
            uTime = GLES20.glGetUniformLocation(program, "time");
            uRes = GLES20.glGetUniformLocation(program, "uRes");
            uLand = GLES20.glGetUniformLocation(program, "uLand");
            uRms = GLES20.glGetUniformLocation(program, "uRms");
            uRipple = GLES20.glGetUniformLocation(program, "uRipple");
            uSeed = GLES20.glGetUniformLocation(program, "uSeed");
            uStyle = GLES20.glGetUniformLocation(program, "uStyle");
            uLayers = GLES20.glGetUniformLocation(program, "uLayers");
            uNear = GLES20.glGetUniformLocation(program, "uNear");
            uWater = GLES20.glGetUniformLocation(program, "uWater");
            uInk = GLES20.glGetUniformLocation(program, "uInk");
            // Four clip-space corners drawn as a triangle strip make two triangles covering the
            // screen.
            float[] v = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
            // glVertexAttribPointer reads client memory, so the buffer is direct and in native
            // byte order.
            quad = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            quad.put(v).position(0);
            lastMs = SystemClock.elapsedRealtime();
        }

        void resize(int w, int h) {
            // Kept at 1 or more so the uRes divisor is never zero.
            width = Math.max(1, w);
            height = Math.max(1, h);
            GLES20.glViewport(0, 0, width, height);
        }

        void draw() {
            long now = SystemClock.elapsedRealtime();
            // Example: a 500 ms gap advances time by only 0.05 s.
            float dt = Math.min(0.05f, (now - lastMs) / 1000f);
            lastMs = now;
            time += dt;
            // Uses the same lock as inkAtCue. A full ripple of 1.0 fades to 0 after 1.7 s of
            // animation time.
            synchronized (SdyWaveBg.class) {
                if (ripple > 0f) ripple = Math.max(0f, ripple - dt / 1.7f);
            }

            // The clear colour matches the shader's portrait paper, so a frame without a program
            // still shows plain paper.
            GLES20.glClearColor(0.94f, 0.96f, 0.975f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (program == 0) return;
            GLES20.glUseProgram(program);
            GLES20.glUniform1f(uTime, time);
            // Every uniform is read from the static fields on each frame, so UI-side changes show
            // up without restarting the loop.
            GLES20.glUniform2f(uRes, width, height);
            GLES20.glUniform1f(uLand, land);
            GLES20.glUniform1f(uRms, rms);
            GLES20.glUniform1f(uRipple, ripple);
            GLES20.glUniform1f(uSeed, seed);
            GLES20.glUniform1f(uStyle, style);
            GLES20.glUniform1f(uLayers, layers);
            GLES20.glUniform1f(uNear, near);
            GLES20.glUniform1f(uWater, waterLine);
            GLES20.glUniform3f(uInk, inkR, inkG, inkB);
            GLES20.glEnableVertexAttribArray(aPos);
            GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(aPos);
        }

        void release() {
            // Must run while the context is current, so runGl calls it before unbinding.
            if (program != 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }

        private static int link(String vs, String fs) {
            int a = compile(GLES20.GL_VERTEX_SHADER, vs);
            int b = compile(GLES20.GL_FRAGMENT_SHADER, fs);
            int p = GLES20.glCreateProgram();
            GLES20.glAttachShader(p, a);
            GLES20.glAttachShader(p, b);
            GLES20.glLinkProgram(p);
            int[] st = new int[1];
            GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, st, 0);
            // A failed link returns 0, which draw checks before using the program.
            if (st[0] == 0) {
                GLES20.glDeleteProgram(p);
                return 0;
            }
            return p;
        }

        /**
         * Compile status is read nowhere else; a shader that fails to compile makes linking fail,
         * and that failure is caught by link's status check.
         */
        private static int compile(int type, String src) {
            int s = GLES20.glCreateShader(type);
            GLES20.glShaderSource(s, src);
            GLES20.glCompileShader(s);
            return s;
        }
    }
}
