/*
 * Builds a fire-themed background inside a host view group. It stacks a full-size plate holding
 * the current mode's background image, then a transparent GL flame view sized to a computed "fire
 * box", then a sparks layer where small glowing dots rise on timers. attach either reuses the
 * plate or rebuilds it, and each path ends in layoutFire. layoutFire recomputes the box through
 * fireBox, restarts the render thread and restarts the spark timers. detach and pause stop the
 * timers and the render thread. Every view and cache is held in static fields, so only one plate
 * is live at a time and each attach replaces the previous one.
 */
package com.drarolia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * 火焰背景：底图（当前模式的背景图）+ GL 火焰（{@link SdyFireRenderer}，TextureView 自管 EGL 渲染线程）+ 间歇星火。
 *
 * <p>火焰盒的位置大小集中在 {@link #portFireBox}/{@link #landFireBox}。
 */
final class SdyFireBg implements SdyNativeBg {

    /**
     * Single shared instance; all state below is static, so this object carries no fields of its
     * own.
     */
    static final SdyFireBg I = new SdyFireBg();
    private SdyFireBg() {}

    @Override public String bgId() { return "gl"; }

    /**
     * Tags on the created views so they can be told apart inside the host.
     */
    private static final Object PLATE_TAG = "sdy-fire-plate";
    private static final Object IMG_TAG = "sdy-fire-img";
    private static final Object FIRE_TAG = "sdy-fire-gl";
    private static final Object SPARK_TAG = "sdy-fire-spark";

    /** 横屏时背景图的纵向焦点（与火焰位置对齐）。 */
    static final float fireFocusY() { return 0.661f; }

    /** 火焰盒在视图盒上的宽/高占比。 */
    private static final float FIRE_W = 0.364f;
    private static final float FIRE_H = 0.220f;
    /** 竖屏火焰中心线 = 视图高 × 0.65。 */
    private static final float FIRE_TOP = 0.65f;
    /** 竖屏盒顶相对中心线上移的幅度（占盒高比）。 */
    private static final float FIRE_LIFT = 0.45f;
    /** 盒宽在基础宽上的放大倍数。 */
    private static final float FIRE_RIGHT_GROW = 1.15f;

    /**
     * The views below are null between detach and the next attach; layoutFire, setLand and the
     * spark code all check for null before touching them.
     */
    private static FireSurface fire;            // 火焰本体（GL，透明背景）
    private static FrameLayout sparks;          // 星火容器层（与火焰盒同位，高为火焰盒两倍）
    private static FrameLayout plate;
    private static View image;
    /**
     * Last applied fire box size in pixels, read by the spark timers for column positions and
     * flight distance.
     */
    private static int fireW, fireH;
    /**
     * Set to 1 when the last attach took the reuse path, 0 when it rebuilt the plate.
     */
    private static int fireReuse; // 最近一次 attach 是否复用底板
    /** 最近一次火焰盒布局快照（诊断读数用）。 */
    private static int lastBoxW, lastBoxH, lastBoxLeft, lastBoxTop, lastDestW, lastDestH;
    /** 上次布局分流：0 竖屏 / 1 横屏。 */
    private static int lastLand;

    /** 上次解码的背景图及其路径，同路径复用不再解码。 */
    private static Bitmap bgBmp;
    /**
     * Kept non-null so equals() can be called on it before any image has been decoded.
     */
    private static String bgBmpPath = "";

    @Override
    public void attach(View bgView, String coverHex) {
        if (!(bgView instanceof ViewGroup)) return;
        ViewGroup host = (ViewGroup) bgView;
        // The landscape flag is read once here and decides both the reuse path and the box
        // geometry.
        final boolean land = SdyNativePlayerSession.current().isFakeLandscape();
        // 先求背景图路径，便于同图重进横屏时复用底板
        SdyPlayerMode.Spec sp = SdyPlayerMode.current();
        File f = SdyChazuoAsset.file(bgView.getContext(), sp != null ? sp.bgAsset : "");
        // Empty when the mode has no spec or the asset file is missing, so no plate can match a
        // cached path in that case.
        String wantPath = (f != null && f.isFile()) ? f.getAbsolutePath() : "";
        // 复用须同时满足：①已挂载（parent==host）②横屏 ③图路径相同
        if (plate != null && plate.getParent() == host && land && wantPath.equals(bgBmpPath)) {
            fireReuse = 1;
            bgView.setBackgroundColor(0xFF000000);
            SdyDirectedBg.apply(plate, image, land, fireFocusY());
            // Only the fire box and sparks are recomputed; the image view and its bitmap stay as
            // they are.
            layoutFire(plate); // 复用底板：火焰盒/星火按新尺寸重排一次
            return;
        }
        fireReuse = 0;
        // Removes any previous plate and stops its timers and render thread before a new one is
        // added.
        detach();
        FrameLayout fe = new FrameLayout(host.getContext());
        fe.setTag(PLATE_TAG);
        // Index 0 puts the plate beneath every existing child of the host.
        host.addView(fe, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        plate = fe;

        // 背景 = 当前模式的背景图（paintBg 内缓存同路径位图）
        if (f != null && f.isFile()) {
            ImageView img = new ImageView(fe.getContext());
            img.setTag(IMG_TAG);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP); // 锁原图比例居中裁剪
            // Reuses the cached bitmap when the path matches; otherwise it decodes the file and
            // replaces the cache.
            paintBg(img, f);
            fe.addView(img, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image = img;
        }
        // Black shows through wherever neither the image nor the flame covers the host.
        bgView.setBackgroundColor(0xFF000000);

        // 火焰 GL 视图（透明背景，容器内绝对定位）+ 星火层
        int[] box0 = fireBox(fe);
        FireSurface fe2 = new FireSurface(fe.getContext());
        fe2.setTag(FIRE_TAG);
        fe2.setClickable(false); fe2.setFocusable(false); // 不拦触摸
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(box0[0], box0[1]);
        flp.leftMargin = box0[2]; flp.topMargin = box0[3];
        // With an image at index 0, the flame goes right above it; without one it becomes the
        // bottom child.
        fe.addView(fe2, image != null ? 1 : 0, flp); // 盖在图上（无图则最底）
        fire = fe2;

        FrameLayout sl = new FrameLayout(fe.getContext());
        sl.setTag(SPARK_TAG);
        sl.setClickable(false); sl.setFocusable(false);
        sl.setClipChildren(true); // 星火裁切在星火层内
        // The sparks layer shares the flame's left and top but is twice as tall, giving rising
        // dots room to travel.
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(box0[0], box0[1] * 2); // 高为火焰盒两倍
        slp.leftMargin = box0[2]; slp.topMargin = box0[3];
        fe.addView(sl, slp); // 叠在火焰之上
        sparks = sl;

        SdyDirectedBg.apply(fe, image, SdyNativePlayerSession.current().isFakeLandscape(), fireFocusY());
        // Applies the box now and starts the render thread and sparks, so something shows before
        // layout finishes.
        layoutFire(fe); // 首排：火焰/星火按视图盒套用（绝对像素）
        // 布局落定后再排一次火焰盒并重绘底图
        fe.post(() -> {
            // Runs again after layout, when getWidth and getHeight are real; the first pass may
            // have used screen metrics instead.
            layoutFire(fe);
            SdyDirectedBg.paintCover(image, SdyNativePlayerSession.current().isFakeLandscape() ? fireFocusY() : 0.5f,
                    SdyNativePlayerSession.current().isFakeLandscape());
        });
    }

    @Override
    public void detach() {
        // Timers are cancelled first so no pending tick spawns into a layer that is about to be
        // dropped.
        stopSparkles();
        if (fire != null) fire.onPause();
        if (plate != null) {
            // The plate is removed only when it still has a parent group, so a second detach does
            // nothing.
            if (plate.getParent() instanceof ViewGroup) ((ViewGroup) plate.getParent()).removeView(plate);
            plate = null;
        }
        sparks = null; fire = null; image = null;
    }

    @Override
    public void setLand(boolean land) {
        // Does nothing until attach has created a plate.
        if (plate == null) return;
        SdyDirectedBg.apply(plate, image, land, fireFocusY());
        // The posted task re-checks plate because detach may run before the post executes; the
        // cover focus is the fire focus in landscape and the centre (0.5) otherwise.
        plate.post(() -> { if (plate != null) { layoutFire(plate); SdyDirectedBg.paintCover(image, land ? fireFocusY() : 0.5f, land); } });
    }

    @Override public void setCoverHex(String colorHex) { }

    // ---- 诊断读数 ----
    static boolean fireDrawn() { return fire != null && fire.renderer.drawn(); }
    /**
     * Diagnostic readouts: the percentages divide the last box by the last host size, and fall
     * back to the configured ratios while that size is below 8 px.
     */
    static String fireSurf() { return fire == null ? "none" : "texture"; }
    static int fireOpaque() { return fire != null && fire.isOpaque() ? 1 : 0; }
    /**
     * Fallback example: 0.364 × 1.15 × 100 = 41.86, so 42.
     */
    static int fireWPct() { int dw = lastDestW; return dw < 8 ? Math.round(FIRE_W * FIRE_RIGHT_GROW * 100) : Math.round(100f * lastBoxW / dw); }
    static int fireHPct() { int dh = lastDestH; return dh < 8 ? Math.round(FIRE_H * 100) : Math.round(100f * lastBoxH / dh); }
    static int fireLeftPct() { int dw = lastDestW; return dw < 8 ? Math.round((1f - FIRE_W) / 2f * 100) : Math.round(100f * lastBoxLeft / dw); }

    static int fireLandNow() { return lastLand; }
    static int fireRightGrowPct() { return Math.round(FIRE_RIGHT_GROW * 100); }
    /**
     * Landscape box tuning: width factor on the grown base width, pixels the box overhangs the
     * bottom edge, right shift as a share of the base width, and height multiple of the base
     * height.
     */
    private static final float FIRE_LAND_W = 0.77f;
    private static final int   FIRE_LAND_Y0 = 10;
    private static final float FIRE_LAND_SHIFT = 0.10f;
    private static final float FIRE_LAND_H = 2.8f;
    static int fireLandWPct() { return Math.round(FIRE_LAND_W * 100); }
    static int fireLandShiftPct() { return Math.round(FIRE_LAND_SHIFT * 100); }
    static int fireLandHMul() { return Math.round(FIRE_LAND_H); }
    static int fireLandY0() { return FIRE_LAND_Y0; }
    static int flameN() { return FLAME_X.length; }
    static int fireLiftPct() { return Math.round(FIRE_LIFT * 100); }
    static int sparkBorn() { return sparkBorn; }
    static int fireReuse() { return fireReuse; }

    /**
     * Stops sparks and rendering but keeps the views, so a later layoutFire can restart both.
     */
    static void pause() {
        stopSparkles();
        if (fire != null) fire.onPause();
    }

    // ================= 火焰盒 =================

    /** 求火焰盒 {宽, 高, left, top}（视图未布局时用屏幕尺寸），并记下快照。 */
    private static int[] fireBox(View v) {
        int w = v.getWidth(), h = v.getHeight();
        // Anything under 8 px counts as not yet laid out.
        if (w < 8 || h < 8) {
            DisplayMetrics dm = v.getResources().getDisplayMetrics();
            w = dm.widthPixels; h = dm.heightPixels;
        }
        // The snapshot is written on every call, including the first pass that used screen size.
        lastDestW = w; lastDestH = h;
        int[] box;
        if (SdyNativePlayerSession.current().isFakeLandscape()) {
            lastLand = 1;
            box = landFireBox(w, h);
        } else {
            lastLand = 0;
            box = portFireBox(w, h);
        }
        lastBoxW = box[0]; lastBoxH = box[1]; lastBoxLeft = box[2]; lastBoxTop = box[3];
        return box;
    }

    /**
     * Example at 1080×1920: the base width of 393 gives left 343 and a grown width of 452, and the
     * box is 422 high; with the centre line at 1248 the top is 1248 − 190 = 1058. The box is {452,
     * 422, 343, 1058}.
     */
    private static int[] portFireBox(int w, int h) {
        int baseW = Math.max(8, Math.round(w * FIRE_W));
        int boxH = Math.max(8, Math.round(FIRE_H * h));
        // left is taken from the ungrown base width, so the ×1.15 growth extends the box only to
        // the right.
        int left = (w - baseW) / 2;
        int center = Math.round(h * FIRE_TOP);
        return new int[]{Math.max(8, Math.round(baseW * FIRE_RIGHT_GROW)), boxH, left, center - Math.round(boxH * FIRE_LIFT)};
    }

    /**
     * Example at 1920×1080: base 699×238 and left 610; the width is 699 × 1.15 × 0.77 ≈ 619, the
     * height is 238 × 2.8 ≈ 666, and the left becomes 610 + 70 = 680. The top is 1080 − 666 + 10 =
     * 424, so the bottom sits 10 px below the view.
     */
    private static int[] landFireBox(int w, int h) {
        int baseW = Math.max(8, Math.round(w * FIRE_W));
        int baseH = Math.max(8, Math.round(h * FIRE_H));
        int left = (w - baseW) / 2;
        int boxW = Math.max(8, Math.round(FIRE_RIGHT_GROW * baseW * FIRE_LAND_W));
        int boxH = Math.max(8, Math.round(baseH * FIRE_LAND_H));
        int boxLeft = left + Math.round(baseW * FIRE_LAND_SHIFT);
        // 横屏盒贴底，下沿伸出 FIRE_LAND_Y0 像素
        return new int[]{boxW, boxH, boxLeft, h - boxH + FIRE_LAND_Y0};
    }

    private static void paintBg(ImageView img, File f) {
        String abs = f.getAbsolutePath();
        // A cache hit needs a live bitmap and the same absolute path, so no second decode happens.
        if (bgBmp != null && !bgBmp.isRecycled() && abs.equals(bgBmpPath)) {
            img.setImageBitmap(bgBmp);
            return;
        }
        Bitmap bmp = BitmapFactory.decodeFile(abs);
        // When decoding fails, the view loads the file URI itself and the cache is left unchanged.
        if (bmp == null) {
            img.setImageURI(Uri.fromFile(f));
            return;
        }
        // The old bitmap is recycled only after a new one has decoded, and never when they are the
        // same object.
        if (bgBmp != null && bgBmp != bmp && !bgBmp.isRecycled()) bgBmp.recycle();
        bgBmp = bmp;
        bgBmpPath = abs;
        img.setImageBitmap(bmp);
    }

    private static void layoutFire(ViewGroup host) {
        // Does nothing until attach has created the flame view.
        if (fire == null || host == null) return;
        int[] box = fireBox(host);
        int w = box[0], h = box[1], left = box[2], top = box[3];
        fireW = w;
        fireH = h;
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w, h);
        flp.leftMargin = left; flp.topMargin = top;
        fire.setLayoutParams(flp);
        // onResume is a no-op until the SurfaceTexture exists, and also while the thread is
        // already running.
        fire.onResume();
        if (sparks != null) {
            FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(w, h * 2);
            slp.leftMargin = left; slp.topMargin = top;
            sparks.setLayoutParams(slp);
            // Restarting clears existing dots and timers, so each re-layout begins a fresh set of
            // sparks.
            startSparkles();
        }
    }

    // ================= 火焰本体 =================

    /** 透明背景的 TextureView，自建 EGL context/surface 并在独立线程约 60fps 驱动 {@link SdyFireRenderer}。 */
    static final class FireSurface extends TextureView implements TextureView.SurfaceTextureListener {
        /**
         * Standard EGL values for the client-version attribute and the ES 2 renderable bit, used
         * in the config and context attribute lists.
         */
        private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        private static final int EGL_OPENGL_ES2_BIT = 4;

        /**
         * tex, surfW, surfH and loop are shared by the UI thread and the render thread and are
         * only touched under lock.
         */
        private SurfaceTexture tex;
        private int surfW, surfH;
        final SdyFireRenderer renderer = new SdyFireRenderer();

        private Thread loop;
        /**
         * Volatile so the render loop sees a stop request without taking the lock.
         */
        private volatile boolean running;
        private final Object lock = new Object();

        FireSurface(Context context) {
            super(context);
            // Non-opaque lets the plate's image show wherever the renderer draws transparent
            // pixels.
            setOpaque(false); // 透明背景，火焰缝隙透出底图
            setSurfaceTextureListener(this);
        }

        /** SurfaceTexture 已就绪时起渲染线程。 */
        void onResume() { startLoop(); }

        void onPause() { stopLoop(); }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
            // The size is stored before startLoop so the first frame already has valid dimensions.
            synchronized (lock) { tex = surface; surfW = w; surfH = h; }
            startLoop();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
            // The new size is only stored here; the render thread compares it with its last size
            // before each frame and calls onSurfaceChanged on a change.
            synchronized (lock) { surfW = w; surfH = h; } // 渲染线程下一帧按新尺寸调 onSurfaceChanged
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The loop is stopped before tex is cleared so the thread does not keep drawing into a
            // released surface.
            stopLoop();
            synchronized (lock) { tex = null; }
            // Returning true lets the system release the SurfaceTexture.
            return true; // 渲染已停，由系统释放 SurfaceTexture
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

        private void startLoop() {
            synchronized (lock) {
                // The running check stops a second thread from starting when both onResume and
                // onSurfaceTextureAvailable fire.
                if (tex == null || running) return;
                running = true;
                loop = new Thread(this::runGl, "sdy-fire");
                loop.start();
            }
        }

        private void stopLoop() {
            Thread t;
            // The thread reference is taken and cleared under lock, then joined outside it,
            // because the render loop also locks on every frame.
            synchronized (lock) { running = false; t = loop; loop = null; }
            if (t != null) {
                t.interrupt();
                // The join waits at most 500 ms, and an interrupt of the caller is passed back on.
                try { t.join(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }

        /** 渲染线程：EGL 选配置、建 context+surface、循环出帧，退出时释放。 */
        private void runGl() {
            SurfaceTexture st;
            synchronized (lock) { st = tex; }
            // The surface can vanish between start and run; running is then reset so a later
            // startLoop can try again.
            if (st == null) { running = false; return; }

            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(dpy, new int[2]);
            // Asks for an 8-bit RGBA config with alpha so the transparent background works,
            // renderable with ES 2.
            int[] cfgAttr = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
            EGLConfig[] cfgs = new EGLConfig[1];
            int[] n = new int[1];
            egl.eglChooseConfig(dpy, cfgAttr, cfgs, 1, n);
            // Each setup failure clears running and terminates the display, so a later resume can
            // start a new thread.
            if (n[0] < 1 || cfgs[0] == null) { running = false; egl.eglTerminate(dpy); return; }
            EGLConfig cfg = cfgs[0];
            int[] ctxAttr = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            EGLContext ctx = egl.eglCreateContext(dpy, cfg, EGL10.EGL_NO_CONTEXT, ctxAttr);
            EGLSurface win = egl.eglCreateWindowSurface(dpy, cfg, st, null);
            if (win == null || win == EGL10.EGL_NO_SURFACE
                    || !egl.eglMakeCurrent(dpy, win, win, ctx)) {
                running = false; egl.eglTerminate(dpy); return;
            }
            // Called on this thread after eglMakeCurrent, so the renderer's GL calls go to this
            // context.
            renderer.onSurfaceCreated(null, null);
            int lastW = 0, lastH = 0;
            while (running) {
                int w, h;
                synchronized (lock) {
                    w = surfW; h = surfH;
                    // A destroyed texture ends the loop even when running is still true.
                    if (tex == null) break;
                }
                // onSurfaceChanged runs on the first valid size and again whenever the size
                // changes; a zero size skips both it and drawing.
                if (w >= 1 && h >= 1 && (w != lastW || h != lastH)) {
                    renderer.onSurfaceChanged(null, w, h);
                    lastW = w; lastH = h;
                }
                if (w >= 1 && h >= 1) {
                    renderer.onDrawFrame(null);
                    egl.eglSwapBuffers(dpy, win);
                }
                // About 60 frames per second; the interrupt from stopLoop breaks out of the sleep
                // right away.
                try { Thread.sleep(16); } catch (InterruptedException e) { break; }
            }
            // Unbinds, then destroys the surface and context, then terminates the display.
            egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(dpy, win);
            egl.eglDestroyContext(dpy, ctx);
            egl.eglTerminate(dpy);
            running = false;
        }
    }

    // ================= 星火 =================

    /** 各火焰柱在盒宽上的位置：每柱每 1–3 秒一批，每批 1–2 颗向上飞。 */
    private static final float[] FLAME_X = {0.2f, 0.35f, 0.5f, 0.65f, 0.8f};
    /**
     * Every pending column tick is kept here so stopSparkles can remove it from the main handler.
     */
    private static final ArrayList<Runnable> sparkTimers = new ArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Random rnd = new Random();
    private static int sparkBorn;

    /**
     * Removes queued ticks and all dots; animators already running still end and detach their own
     * dots.
     */
    private static void stopSparkles() {
        for (int i = 0; i < sparkTimers.size(); i++) MAIN.removeCallbacks(sparkTimers.get(i));
        sparkTimers.clear();
        if (sparks != null) sparks.removeAllViews();
        sparkBorn = 0;
    }

    private static void startSparkles() {
        stopSparkles();
        // With no layer, or a box under 8 px, no timers are scheduled.
        if (sparks == null || fireW < 8 || fireH < 8) return;
        for (int s = 0; s < FLAME_X.length; s++) {
            // Column x in pixels, e.g. 452 × 0.35 = 158.2 for the second column.
            final float cx = fireW * FLAME_X[s];
            final Runnable tick = new Runnable() {
                @Override public void run() {
                    // A layer that has been detached makes the tick stop, without rescheduling
                    // itself.
                    if (sparks == null || sparks.getParent() == null) return;
                    for (int b = 0, bn = 1 + rnd.nextInt(2); b < bn; b++) {
                        // Flight distance is 1–2 fire heights, never more than the layer's
                        // twice-height span.
                        float dist = fireH * (1f + rnd.nextFloat()); // 飞行距离 1–2 个火焰高
                        spawnSparkle(cx, dist);
                    }
                    // The tick reschedules itself, so each column keeps firing until its callback
                    // is removed.
                    MAIN.postDelayed(this, 1000 + (long) (rnd.nextFloat() * 2000)); // 1–3s
                }
            };
            sparkTimers.add(tick);
            // First tick staggered per column: column index s starts 500·s ms plus 0–1000 ms, e.g.
            // the fourth column at 1500–2500 ms.
            MAIN.postDelayed(tick, (long) (s * 500) + (long) (rnd.nextFloat() * 1000));
        }
    }

    private static final int SPARK_COLOR = 0xFFFDE36E;

    private static void spawnSparkle(float cx, float dist) {
        if (sparks == null) return;
        // Core diameter in pixels, between 1 and 3.
        float size = 1f + rnd.nextFloat() * 2f; // 1–3px
        float xLeft = cx + (rnd.nextFloat() - 0.5f) * 30f; // 左右漂移 ±15px
        // Each dot lives 1.5–2.5 s.
        float lifeSec = 1.5f + rnd.nextFloat();

        final SparkleDot dot = new SparkleDot(sparks.getContext(), size);
        float box = size + 12f;
        // The view is 12 px wider than the core so the glow has room around it.
        int boxPx = Math.max(2, Math.round(box));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(boxPx, boxPx);
        lp.leftMargin = Math.round(xLeft - box / 2f);
        // Placed at the bottom of the sparks layer; upward motion comes from translationY alone.
        lp.topMargin = fireH * 2 - Math.round(box); // 从星火层底部起飞
        sparks.addView(dot, lp);
        sparkBorn++;

        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        long dur = Math.round(lifeSec * 1000f);
        va.setDuration(dur);
        va.setInterpolator(new DecelerateInterpolator());
        // Phases over t: 0–0.1 fades in and grows from 0.5 to 1 scale; 0.1–0.9 rises the full
        // distance while shrinking to 0.8; 0.9–1 fades out and shrinks to 0.3 at the top.
        va.addUpdateListener(anim -> {
            float t = (float) anim.getAnimatedValue();
            float alpha, scale, dy;
            // Example: t = 0.05 gives lt = 0.5, so alpha 0.5 and scale 0.75.
            if (t < 0.1f) {
                float lt = t / 0.1f; alpha = lt; scale = 0.5f + lt * 0.5f; dy = 0f;
            } else if (t < 0.9f) {
                // Example: t = 0.5 gives lt = 0.5, so the dot has risen half the distance at scale
                // 0.9.
                float lt = (t - 0.1f) / 0.8f; alpha = 1f; scale = 1f - lt * 0.2f; dy = -dist * lt;
            } else {
                float lt = (t - 0.9f) / 0.1f; alpha = 1f - lt; scale = 0.8f - lt * 0.5f; dy = -dist;
            }
            dot.setAlpha(alpha); dot.setScaleX(scale); dot.setScaleY(scale); dot.setTranslationY(dy);
        });
        // The dot removes itself when its animation ends, so the layer does not keep finished
        // dots.
        va.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator anim) {
                if (dot.getParent() instanceof ViewGroup) ((ViewGroup) dot.getParent()).removeView(dot);
            }
        });
        va.start();
        // Forces end() shortly after the planned duration so removal also runs if the animation
        // never finishes on its own.
        MAIN.postDelayed(va::end, dur + 100); // 防 end() 未触发致永不摘
    }

    /** 星火点：实点 + 柔光晕（软件层让 shadowLayer 晕生效）。 */
    static final class SparkleDot extends View {
        private final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius;

        /**
         * The core takes the spark colour; the glow uses the same hue at partial alpha with a 12
         * px shadow blur.
         */
        SparkleDot(Context c, float size) {
            super(c);
            radius = size / 2f;
            core.setColor(SPARK_COLOR);
            glow.setColor(0x99FDE36E);
            glow.setShadowLayer(12f, 0f, 0f, 0x99FDE36E);
            // The software layer makes the shadow-layer blur render; the glow paint is passed in
            // as the layer paint.
            setLayerType(LAYER_TYPE_SOFTWARE, glow); // 软件层画 shadowLayer 模糊
        }

        @Override protected void onDraw(Canvas cv) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The glow circle is 3 px larger than the core and drawn first, so the core sits on
            // top.
            cv.drawCircle(cx, cy, radius + 3f, glow);
            cv.drawCircle(cx, cy, radius, core);
        }
    }
}
