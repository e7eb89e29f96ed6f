/*
 * Builds a spinning-record card, inserts it into the native player overlay directly after the
 * artist row, and animates it to match the playback state. apply() is the only way in: it checks
 * the session, then attach() builds the view tree once and stores each view in static fields,
 * layout() sizes everything from one side length, and setPlaying() drives the arm swing, the label
 * spin and a delayed light and glow switch. All state is static and shared, and detach() removes
 * the card and clears those fields so the next apply() rebuilds it. Timed light changes are
 * Runnables posted to a main-looper Handler, and pending posts are removed before new ones are
 * scheduled. The small int getters expose geometry and on/off flags for diagnostics.
 */
package com.drarolia.app;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

/**
 * CD 唱片动画。
 *
 * 多层叠加，z 从下到上：
 *   ① restShade 静止阴影。
 *   ② playGlow 播放中阴影，显示时替换 restShade。
 *   ③ art 圆容器 = 圆形渐变底 + 唱片 + 标签。
 *   ④ armBox 唱针阴影 + 唱针 + 灯光，整体绕支点旋转。
 *
 * 动效时序：
 *   playing=true  → 唱针摆上 + 标签开始旋转；1050ms 后 glowOn + art 发白 + 灯光淡入。
 *   playing=false → 灯光淡出 + art 恢复 + 唱针回位 + 停止旋转。
 * spin：label 20s 一圈，线性、无限循环。
 *
 * 资源：/images/changpian.png（唱片）、/images/changzhen3.png（唱针）。
 *
 * 入口 apply()（刷新）/ detach()（拆除）。
 */
final class SdyVinyl {

    /**
     * Single instance; every field and method is static, so it carries no state of its own.
     */
    static final SdyVinyl I = new SdyVinyl();

    private SdyVinyl() {}

    // ---- view 引用 ----
    private static ViewGroup stage;
    /**
     * layout() sizes it to side × (side + 28dp). Clipping is off so the shadows and the arm, which
     * reach past this box, still draw.
     */
    private static FrameLayout wrap;        // 子元素可溢出，不裁剪
    private static FrameLayout art;          // 圆形裁剪容器：渐变底 + 唱片 + 标签
    private static View restShade;           // 静止阴影
    private static View playGlow;            // 播放中阴影，显示时替换 restShade
    private static ImageView disc;
    private static ImageView label;
    private static ImageView arm;
    private static ImageView armShade;
    /**
     * The same object as armStack in attach(). Its rotation is what setPlaying animates, so the
     * shade and the light turn with the needle.
     */
    private static View armBox;              // arm + armShade + light 包一起旋转
    private static View light;               // 灯光椭圆，与唱针同层

    /**
     * Non-null means a label animator exists. setPlaying treats null as "visuals not started yet",
     * even when playing has not changed.
     */
    private static ObjectAnimator spin;
    /**
     * Last state passed to setPlaying. Both delayed Runnables re-check it when they run, so a post
     * left over from the other state does nothing.
     */
    private static boolean playing;
    /**
     * Target angle of the last arm animation, set when the animation starts, not the live
     * rotation.
     */
    private static float armDeg;
    // 给 Process 透出的诊断数值
    private static int sideDp = SdyVinyl.SIDE_DP;
    /**
     * Written by layout(), showLightNow() and hideLightNow(). detach() clears only the light, glow
     * and offset values; the arm numbers keep their last values.
     */
    private static int armLeftDpReported;
    private static int armTopDpReported;
    private static int armWDpReported;
    private static int lightOnReported;
    private static int glowOnReported;
    private static int glowExtraDpReported;
    private static int lightOffYDpReported;

    /**
     * Base side length in dp. In image mode it is also passed to the clamp in vinylSide().
     */
    private static final int SIDE_DP = 230;            // 基准：圆形宽高（dp）
    private static final float DISC_PCT = 0.95f;
    private static final float LABEL_PCT = 0.52f;
    // 唱片旋转时间（ms）：20s / 整圈。
    private static final int SPIN_MS = 20000;
    private static final float ARM_PIVOT_Y = 0.135f;   // 唱针旋转支点：高度的 13.5%
    private static final float ARM_W_PCT = 0.152f;      // 唱针宽占唱片直径
    /**
     * Worked example: side 230px gives left = 115 + 129.95 ≈ 245px, so the arm box starts past
     * wrap's 230px right edge and draws outside it.
     */
    private static final float ARM_LEFT_PCT = 0.565f;   // 唱针左边距：半径之外再加直径的 56.5%
    private static final float ARM_TOP_PCT = 0.10f;    // 唱针上边距：直径的 10%
    private static final float ARM_ON = 32f;            // 播放时唱针转角（度）
    // 唱针摆动时间（ms）。
    private static final int ARM_MS = 1000;
    /**
     * Because y1 = 1.56 is above 1, the curve overshoots. At t = 0.5, y ≈ 0.585 + 0.375 + 0.125 =
     * 1.085, so the arm briefly passes 32° (about 34.7°) before settling.
     */
    private static final TimeInterpolator ARM_EASE = new CssBezier(0.34f, 1.56f, 0.64f, 1f);
    /**
     * 1050ms is 50ms past the 1000ms arm swing, so the light comes on after the needle has landed.
     */
    private static final int LIGHT_MS = 1050;          // 开始播放后延迟开灯
    /**
     * Longer than the 350ms alpha fade in hideLightNow, so GONE is applied only after the light
     * has faded out.
     */
    private static final int LIGHT_HIDE_MS = 500;      // 关灯淡出后延迟 GONE
    private static final int LABEL_BG = 0xFF16213E;    // 标签底色

    private static final Object TAG = "sdy-vinyl";
    /**
     * Bound to the main looper, so the posted Runnables touch views on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Kept as fixed instances so removeCallbacks matches exactly what was posted; a fresh lambda
     * on each call could not be removed.
     */
    private static final Runnable SHOW_LIGHT = SdyVinyl::showLightNow;
    /**
     * The !playing check keeps the light visible if playback resumed during the 500ms delay.
     */
    private static final Runnable HIDE_LIGHT_GONE = () -> {
        if (light != null && !playing) light.setVisibility(View.GONE);
    };

    /** wrap 底在屏幕上的 Y。 */
    static int wrapBottomOnScreen() {
        // Returns 0 before attach() or after detach(). Otherwise it returns the screen top plus
        // the current height, which is still 0 before the first layout pass.
        if (wrap == null) return 0;
        int[] loc = new int[2];
        wrap.getLocationOnScreen(loc);
        return loc[1] + wrap.getHeight();
    }

    /**
     * 1 only while the card exists and is VISIBLE. apply() hides it with GONE for random chrome
     * and for long lyrics.
     */
    static int vis() {
        return stage != null && stage.getVisibility() == View.VISIBLE ? 1 : 0;
    }
    static int sideDp() { return sideDp; }
    /**
     * Reports the target angle, so it reads 32 while playing even mid-swing.
     */
    static int armDeg() { return Math.round(armDeg); }
    static int labelPct() { return Math.round(LABEL_PCT * 100f); }
    static int armLeftDp() { return armLeftDpReported; }
    static int armTopDp() { return armTopDpReported; }
    static int armWDp() { return armWDpReported; }
    static int lightOn() { return lightOnReported; }
    static int glowOn() { return glowOnReported; }
    static int glowExtraDp() { return glowExtraDpReported; }
    static int lightOffYDp() { return lightOffYDpReported; }
    /** 整张卡片底在屏幕上的 Y；不可见时为 0。 */
    static int bottomGY() {
        if (stage == null || stage.getVisibility() != View.VISIBLE) return 0;
        int[] o = new int[2]; stage.getLocationOnScreen(o);
        return o[1] + stage.getHeight();
    }

    /** 卡片顶在屏幕上的 Y；不可见时为 0。 */
    static int topGY() {
        if (stage == null || stage.getVisibility() != View.VISIBLE) return 0;
        int[] o = new int[2]; stage.getLocationOnScreen(o);
        return o[1];
    }

    /** label 中心 X 相对唱盘中心 X 的位移（px）；非水平居中时返回 -1。 */
    static int labelDx() {
        // Returns 0 until both views have been laid out with a width.
        if (label == null || art == null || art.getWidth() <= 0 || label.getWidth() <= 0) return 0;
        int[] o = new int[2]; int[] a = new int[2];
        label.getLocationOnScreen(o); art.getLocationOnScreen(a);
        int gravity = label.getLayoutParams() instanceof FrameLayout.LayoutParams
                ? ((FrameLayout.LayoutParams) label.getLayoutParams()).gravity : -1;
        // A gravity of -1 is FrameLayout's unspecified value and is excluded. layout() sets
        // Gravity.CENTER, whose horizontal bits pass this test.
        if (gravity >= 0 && (gravity & Gravity.CENTER_HORIZONTAL) != 0) {
            return o[0] + label.getWidth() / 2 - (a[0] + art.getWidth() / 2);
        }
        return -1;
    }

    static int glowDx() { return glowDelta(true); }
    static int glowDy() { return glowDelta(false); }

    /**
     * Distance in px between the glow centre and the art centre on one axis. layout() sizes the
     * glow at side + 2·pad and shifts it up by pad, so the two centres normally coincide. Returns
     * 0 until both views have a width.
     */
    private static int glowDelta(boolean x) {
        if (playGlow == null || art == null || art.getWidth() <= 0 || playGlow.getWidth() <= 0) return 0;
        int[] p = new int[2]; int[] a = new int[2];
        playGlow.getLocationOnScreen(p); art.getLocationOnScreen(a);
        return x
                ? p[0] + playGlow.getWidth() / 2 - (a[0] + art.getWidth() / 2)
                : p[1] + playGlow.getHeight() / 2 - (a[1] + art.getHeight() / 2);
    }

    static int spinMs() { return SPIN_MS; }

    /** 入口：不可用则拆；随机图底或长歌词时隐藏；否则挂载并刷新布局 + 当前封面 + 播放态。 */
    static void apply() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        // With no overlay, or with vinyl turned off, the whole card is torn down rather than
        // hidden.
        if (overlay == null || !SdyNativePlayerSession.current().usesVinyl()) {
            detach();
            return;
        }
        // 随机图底：只隐藏卡片。
        if (SdyNativePlayerSession.current().usesRandomChrome()) {
            // Only visibility changes here; the views, the spin animator and the light state are
            // left as they are.
            if (stage != null) stage.setVisibility(View.GONE);
            return;
        }
        if (SdyPlayerState.lyricLong) {
            // This branch also stops the spin and the light. When the card is shown again, spin is
            // null, so setPlaying restarts the visuals.
            if (stage != null) { stopSpin(); hideLightNow(); stage.setVisibility(View.GONE); }
            return;
        }
        // Read before attach(). If the overlay is not measured yet, layout() falls back to the
        // screen height. One post then re-runs apply() once a height exists; if the height is
        // still 0 at that point, nothing is posted again.
        boolean needsLayoutRetry = overlay.getHeight() <= 0;
        attach(overlay);
        layout();
        if (needsLayoutRetry) {
            overlay.post(() -> {
                View current = SdyNativePlayerSession.current().attachedOverlay();
                if (current != null && current.getHeight() > 0) SdyVinyl.apply();
            });
        }
        // Runs after layout(), and undoes any GONE set by the earlier branches.
        if (stage != null) stage.setVisibility(View.VISIBLE);
        if (armBox != null) armBox.setVisibility(View.VISIBLE);
        // 封面 & 播放态：每次 apply() 都同步图 + 状态。
        Bitmap cover = MediaPlaybackService.enginePlayerCover();
        if (label != null && cover != null && !cover.isRecycled()) label.setImageBitmap(cover);
        // 首播 / 重挂时姿态并未变化，但 spin 仍空，setPlaying 会补起视觉与动画。
        setPlaying(MediaPlaybackService.engineSnapshot().playing);
    }

    static void detach() {
        // Pending posts are removed first so neither Runnable fires against a tree that is being
        // dropped.
        MAIN.removeCallbacks(SHOW_LIGHT);
        MAIN.removeCallbacks(HIDE_LIGHT_GONE);
        stopSpin();
        hideLightNow();
        if (stage != null && stage.getParent() instanceof ViewGroup) {
            ((ViewGroup) stage.getParent()).removeView(stage);
        }
        // attach() returns early only while stage is non-null, so clearing every reference here
        // makes the next apply() build a new tree.
        stage = null; wrap = null; art = null; restShade = null; playGlow = null;
        disc = null; label = null;
        arm = null; armShade = null; armBox = null; light = null;
        // With playing false and spin null, the next setPlaying(true) swings the arm, starts the
        // spin and schedules the light.
        playing = false;
        armDeg = 0f;
        lightOnReported = 0; glowOnReported = 0; glowExtraDpReported = 0; lightOffYDpReported = 0;
    }

    private static void attach(View ov) {
        // stage is assigned last, and only after the card is inserted. If the artist row is
        // missing or has a different parent, stage stays null, layout() does nothing, and the next
        // apply() builds the views again.
        if (stage != null) return;
        // 唱盘与封面同父布局，插在 artist 行之后。
        View cover = ov.findViewById(R.id.sdy_native_player_cover);
        if (cover == null || !(cover.getParent() instanceof ViewGroup)) return;
        ViewGroup host = (ViewGroup) cover.getParent();
        File disc_png = SdyChazuoAsset.file(ov.getContext(), "/images/changpian.png");
        File needle = SdyChazuoAsset.file(ov.getContext(), "/images/changzhen3.png");
        // Both asset files must resolve; otherwise nothing is built.
        if (disc_png == null || needle == null) return;
        FrameLayout card = new FrameLayout(ov.getContext());
        card.setTag(TAG);
        card.setClipChildren(false); card.setClipToPadding(false);
        card.setPadding(0, dp(ov, 8), 0, dp(ov, 4));

        wrap = new FrameLayout(ov.getContext());
        wrap.setClipChildren(false); wrap.setClipToPadding(false);

        // 静止阴影：blur 28dp、下移 8dp、35% 黑。
        restShade = new ShadowOval(ov.getContext(), 28, 0, 8, 0x00000000, 0x59000000, 0);
        // 播放中阴影：白底 + 白色投影，默认隐藏。
        playGlow = new ShadowOval(ov.getContext(), 20, 0, 0, 0xFFFFFFFF, 0x99FFFFFF, 10);
        playGlow.setVisibility(View.GONE);

        art = new FrameLayout(ov.getContext());
        // Clipping to the oval outline cuts the square disc and label images to the circle.
        art.setClipChildren(true);
        art.setOutlineProvider(ovalOutline());
        art.setClipToOutline(true);
        paintRestArt();
        disc = image(ov, disc_png, ImageView.ScaleType.CENTER_CROP);
        disc.setOutlineProvider(ovalOutline());
        disc.setClipToOutline(true);
        // No image yet; apply() sets the current cover after attach().
        label = image(ov, null, ImageView.ScaleType.CENTER_CROP);
        label.setOutlineProvider(ovalOutline());
        label.setClipToOutline(true);
        // label 铺深色底 + 3dp 白描边。
        paintLabelBed();
        // Added in this order so the label draws on top of the disc.
        art.addView(disc); art.addView(label);

        // Decoded only to read the needle's aspect ratio. It is stored as arm's tag for layout()
        // to use.
        Bitmap needle_bmp = BitmapFactory.decodeFile(needle.getAbsolutePath());
        // Uses the same file as arm and is added to the stack first, so the tinted copy sits
        // underneath the needle.
        armShade = image(ov, needle, ImageView.ScaleType.FIT_START);
        armShade.setAdjustViewBounds(true);
        // 同素材加 SRC_IN 染黑，模拟唱针投影。
        armShade.setColorFilter(new PorterDuffColorFilter(0x4D000000, PorterDuff.Mode.SRC_IN));
        arm = image(ov, needle, ImageView.ScaleType.FIT_START);
        arm.setAdjustViewBounds(true);
        // The tag is set only when decoding worked; otherwise layout() uses a height of 4 × width.
        if (needle_bmp != null) arm.setTag(needle_bmp);
        // 灯光：蓝色椭圆 + 半透明蓝色光晕，默认隐藏、alpha 0。
        light = new ShadowOval(ov.getContext(), 25, 0, 15, 0xFF2CABFF, 0x992CABFF, 10);
        // Starting GONE at alpha 0 makes the first showLightNow() fade in from nothing.
        light.setVisibility(View.GONE);
        light.setAlpha(0f);
        // 唱针阴影 + 唱针 + 灯光同层，一起旋转。
        FrameLayout armStack = new FrameLayout(ov.getContext());
        armStack.setClipChildren(false); armStack.setClipToPadding(false);
        armStack.addView(armShade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));  // 阴影压底
        armStack.addView(arm, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        armStack.addView(light);
        // Insertion order is the z order: rest shadow, glow, art, then the arm stack on top.
        wrap.addView(restShade);
        wrap.addView(playGlow);
        wrap.addView(art);
        wrap.addView(armStack);
        armBox = armStack;
        card.addView(wrap);
        // The arm stack is clickable, so taps on the needle toggle playback and are consumed there
        // instead of reaching this card listener.
        card.setOnClickListener(v -> SdyPlayerLyrics.onCloudLyricAreaClick());
        armStack.setOnClickListener(v -> MediaPlaybackService.startAction(v.getContext(),
                "com.drarolia.app.ENGINE_TOGGLE"));
        armStack.setClickable(true);

        // 尺寸统一交 layout() 计算。
        // 固定插在 artist 之后；artist 不在同一父布局时不挂载。
        View artist = ov.findViewById(R.id.sdy_native_player_artist);
        if (artist != null && artist.getParent() == host) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            // Index + 1 places the card directly after the artist row.
            host.addView(card, host.indexOfChild(artist) + 1, lp);
            stage = card;
        }
    }

    private static void layout() {
        // Any missing view, including stage when the insert was skipped, makes sizing a no-op.
        if (stage == null || wrap == null || art == null || disc == null
                || label == null || arm == null || armBox == null) return;
        View top = SdyNativePlayerSession.current().attachedOverlay();
        if (top == null) return;
        // 容器尚未测量时退回屏幕高度。
        int displayHeight = top.getHeight() > 0 ? top.getHeight() : top.getResources().getDisplayMetrics().heightPixels;
        // The side length in px drives every size below.
        int side = vinylSide(top, displayHeight);
        sideDp = Math.round(side / top.getResources().getDisplayMetrics().density);
        // Example with side = 230px: disc = round(218.5) = 219, label = round(119.6) = 120,
        // needle_w = round(34.96) = 35.
        int disc_d = Math.round(side * DISC_PCT);
        int label_d = Math.round(side * LABEL_PCT);
        int needle_w = Math.round(side * ARM_W_PCT);
        // needle_h 按原图宽高比决定；读不到原图时按宽的 4 倍。
        int needle_h = needle_w * 4;
        Object tag = arm.getTag();
        if (tag instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) tag;
            // Example: a 100×400 needle image gives 35 × 4.0 = 140px, the same as the fallback.
            if (bitmap.getWidth() > 0) needle_h = Math.round(needle_w * ((float) bitmap.getHeight() / bitmap.getWidth()));
        }
        int needle_l = Math.round(side * 0.5f + side * ARM_LEFT_PCT);
        int needle_t = Math.round(side * ARM_TOP_PCT);
        armLeftDpReported = Math.round(needle_l / top.getResources().getDisplayMetrics().density);
        armTopDpReported = Math.round(needle_t / top.getResources().getDisplayMetrics().density);
        armWDpReported = Math.round(needle_w / top.getResources().getDisplayMetrics().density);
        // wrap 在唱片下方多留 28dp。
        int gap = dp(top, 28);
        // A fixed 30, the same number as the glow padding in dp (20 blur + 10 spread).
        glowExtraDpReported = 30;
        // 阴影 padding 按 blur/spread/offset 核算，圆心不漂。
        int shadowPadding = restShade instanceof ShadowOval ? ((ShadowOval) restShade).padPx() : dp(top, 36);
        int glowPadding = playGlow instanceof ShadowOval ? ((ShadowOval) playGlow).padPx() : dp(top, 30);
        FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams(side, gap + side);
        wrapParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        wrap.setLayoutParams(wrapParams);

        // Example with side 230 and pad 36: a 302 square placed at top 0 and shifted up 36 spans
        // −36…266, so its centre at 115 matches the art centre.
        place(restShade, side + 2 * shadowPadding, side + 2 * shadowPadding, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        if (restShade != null) restShade.setTranslationY(-shadowPadding);
        place(playGlow, side + 2 * glowPadding, side + 2 * glowPadding, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        if (playGlow != null) playGlow.setTranslationY(-glowPadding);

        FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(side, side);
        artParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        art.setLayoutParams(artParams);

        FrameLayout.LayoutParams discParams = new FrameLayout.LayoutParams(disc_d, disc_d);
        discParams.gravity = Gravity.CENTER;
        disc.setLayoutParams(discParams);

        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(label_d, label_d);
        labelParams.gravity = Gravity.CENTER;
        label.setLayoutParams(labelParams);
        label.setPadding(0, 0, 0, 0);

        // Margins are measured from wrap's top-left corner, not from the circle's centre.
        FrameLayout.LayoutParams armParams = new FrameLayout.LayoutParams(needle_w, needle_h);
        armParams.gravity = Gravity.START | Gravity.TOP;
        armParams.leftMargin = needle_l; armParams.topMargin = needle_t;
        armBox.setLayoutParams(armParams);
        // The pivot is horizontally centred and 13.5% down. With needle_h = 140 that is 18.9px
        // from the top, so the needle swings about a point near its upper end.
        armBox.setPivotX(needle_w / 2f);
        armBox.setPivotY(needle_h * ARM_PIVOT_Y);
        // 唱针阴影偏右下 3dp。
        if (armShade != null) {
            // This offset is applied inside the arm stack, so the shadow keeps its 3dp offset as
            // the stack rotates.
            armShade.setTranslationX(dp(top, 3));
            armShade.setTranslationY(dp(top, 3));
        }

        // A fixed 15, the same number as the light's dy.
        lightOffYDpReported = 15;
        // 灯光贴在唱针底部：8dp × 3dp 的核心，四周留出阴影 padding。
        FrameLayout.LayoutParams lightParams = new FrameLayout.LayoutParams(
                2 * (light instanceof ShadowOval ? ((ShadowOval) light).padPx() : dp(top, 50)) + dp(top, 8),
                2 * (light instanceof ShadowOval ? ((ShadowOval) light).padPx() : dp(top, 50)) + dp(top, 3));
        lightParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // The margin is 4 − 50 = −46dp, so the view reaches below the arm box. Its core centre
        // ends up about 5.5dp above the arm box's bottom.
        lightParams.bottomMargin = dp(top, 4) - (light instanceof ShadowOval ? ((ShadowOval) light).padPx() : dp(top, 50));
        light.setLayoutParams(lightParams);
    }

    private static void place(View v, int w, int h, int gravity) {
        // A null view is skipped so callers can pass optional layers.
        if (v == null) return;
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
        p.gravity = gravity;
        v.setLayoutParams(p);
    }

    // 唱盘边长：图片模式按高度 clamp，否则固定 SIDE_DP。
    private static int vinylSide(View reference, int heightPx) {
        if (SdyPlayerMode.current().usesImage()) {
            return SdyOverlayMetrics.cssClampPx(reference.getContext(), heightPx, 132f, 28f, SIDE_DP);
        }
        return dp(reference, SIDE_DP);
    }

    /**
     * A null file leaves the ImageView empty, as for the label before a cover is set.
     */
    private static ImageView image(View v, File f, ImageView.ScaleType st) {
        ImageView iv = new ImageView(v.getContext());
        iv.setScaleType(st);
        if (f != null) iv.setImageURI(Uri.fromFile(f));
        return iv;
    }

    private static View oval(View v, int c) {
        View view = new View(v.getContext());
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(c);
        view.setBackground(gd);
        view.setClickable(false);
        view.setFocusable(false);
        return view;
    }

    /**
     * Each call returns a new provider. It uses the view's own current size whenever the outline
     * is requested.
     */
    private static ViewOutlineProvider ovalOutline() {
        return new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline out) {
                out.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        };
    }

    /**
     * Builds a new gradient on each call, replacing the plain white that showLightNow() sets.
     */
    private static void paintRestArt() {
        if (art == null) return;
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0x99C8C8C8, 0x66505050});
        gd.setShape(GradientDrawable.OVAL);
        art.setBackground(gd);
    }

    /**
     * The stroke is at least 1px even when 3dp rounds to less.
     */
    private static void paintLabelBed() {
        if (label == null) return;
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(LABEL_BG);
        gd.setStroke(Math.max(1, dp(label, 3)), 0xE6FFFFFF);
        label.setBackground(gd);
    }

    /**
     * Example: on the first apply() while playing, playing is false, so the arm swings to 32°, the
     * spin starts and the light is posted. A second apply() only re-checks the arm. While paused,
     * spin is null, so each apply() re-runs the pause branch, restarting the 350ms fade and the
     * GONE post.
     */
    private static void setPlaying(boolean p) {
        // 唱针转到 ARM_ON：1s + 弹力贝塞尔。
        // rotation 放 armBox（arm + shade 一起转），label 在 art 内不受唱针影响。
        if (armBox != null && (p != playing || Math.abs(armDeg - (p ? ARM_ON : 0f)) > 0.5f)) {
            armBox.animate().cancel();
            armBox.animate().rotation(p ? ARM_ON : 0f).setDuration(ARM_MS).setInterpolator(ARM_EASE).start();
            armDeg = p ? ARM_ON : 0f;
        }
        // Nothing more to do when the state is unchanged and the spin is already set up.
        if (p == playing && spin != null) return;
        playing = p;
        // 先撤掉待执行的显示/隐藏，再按新状态调度。
        MAIN.removeCallbacks(SHOW_LIGHT);
        MAIN.removeCallbacks(HIDE_LIGHT_GONE);
        if (p) {
            startSpin();
            // LIGHT_MS 后开灯。
            MAIN.postDelayed(SHOW_LIGHT, LIGHT_MS);
        } else {
            // 灯光淡出 + art 恢复；HIDE_LIGHT_GONE 延迟后 GONE。
            hideLightNow();
            stopSpin();
        }
    }

    private static void showLightNow() {
        // Re-checks the state, since this runs 1050ms after being posted and playback may have
        // stopped in the meantime.
        if (!playing || light == null || art == null) return;
        light.setVisibility(View.VISIBLE);
        light.animate().alpha(0.7f).setDuration(350).start();
        // art 发白 + 阴影换成 glow。
        art.setBackgroundColor(Color.WHITE);
        if (playGlow != null) playGlow.setVisibility(View.VISIBLE);
        if (restShade != null) restShade.setVisibility(View.GONE);
        glowOnReported = 1; lightOnReported = 1;
    }

    private static void hideLightNow() {
        // The art, glow and flags reset at once; only the light fades. Those resets still run when
        // light is null, as during detach().
        MAIN.removeCallbacks(SHOW_LIGHT); MAIN.removeCallbacks(HIDE_LIGHT_GONE);
        paintRestArt();
        if (playGlow != null) playGlow.setVisibility(View.GONE);
        if (restShade != null) restShade.setVisibility(View.VISIBLE);
        glowOnReported = 0; lightOnReported = 0;
        if (light == null) return;
        light.animate().alpha(0f).setDuration(350).start();
        MAIN.postDelayed(HIDE_LIGHT_GONE, LIGHT_HIDE_MS);
    }

    private static void startSpin() {
        if (label == null) return;
        // A running animator is left alone, so repeated starts do not restart the rotation.
        if (spin != null && spin.isRunning()) return;
        stopSpin();
        // from=当前角度 → to=当前+360°，重挂时接着原角度、不跳。
        spin = ObjectAnimator.ofFloat(label, View.ROTATION,
                label.getRotation(), label.getRotation() + 360f);
        spin.setDuration(SPIN_MS);
        // Each repeat starts again from the same value; the range is exactly 360°, so the loop
        // looks seamless.
        spin.setRepeatCount(ObjectAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.start();
    }

    private static void stopSpin() {
        // Cancelling leaves the label at its current rotation, and the null marks the spin as not
        // started for setPlaying.
        if (spin != null) { spin.cancel(); spin = null; }
    }

    private static void unclip(ViewGroup g) {
        if (g == null) return;
        g.setClipChildren(false); g.setClipToPadding(false);
    }

    /** 阴影在指定 bounds 内内缩，复刻 box-shadow(offsetX, offsetY, blur, spread, color)。 */
    private static final class ShadowOval extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float blur, dx, dy, spread;
        private final int fill, shadow;

        ShadowOval(Context context, float blurDp, float dxDp, float dyDp,
                   int fillColor, int shadowColor, float spreadDp) {
            super(context);
            float d = context.getResources().getDisplayMetrics().density;
            // Every dp argument is turned into px once, here, using the display density.
            blur = blurDp * d; dx = dxDp * d; dy = dyDp * d; spread = spreadDp * d;
            fill = fillColor; shadow = shadowColor;
            // Software layer so the BlurMaskFilter in onDraw takes effect; hardware acceleration
            // ignores it on older API levels.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            setWillNotDraw(false);
            setClickable(false); setFocusable(false);
        }

        /**
         * Example: blur 28, spread 0, offset 8 gives 36dp. layout() adds this margin on each side
         * of the circle.
         */
        int padPx() { return Math.round(blur + spread + Math.max(Math.abs(dx), Math.abs(dy))); }

        @Override protected void onDraw(Canvas canvas) {
            // The fill oval is inset by blur + spread + offset so the grown, shifted and blurred
            // shadow stays inside the bounds. For a 302px rest shadow with pad 36, rx = 151 − 36 =
            // 115, exactly the art radius.
            float pad = blur + spread + Math.max(Math.abs(dx), Math.abs(dy));
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float rx = Math.max(1, getWidth() / 2f - pad);
            float ry = Math.max(1, getHeight() / 2f - pad);
            // The blur radius must be positive, so it is floored at 1px.
            paint.setMaskFilter(new BlurMaskFilter(Math.max(1, blur), BlurMaskFilter.Blur.NORMAL));
            paint.setColor(shadow);
            canvas.drawOval(cx - rx - spread + dx, cy - ry - spread + dy,
                    cx + rx + spread + dx, cy + ry + spread + dy, paint);
            paint.setMaskFilter(null);
            // Skipped for fully transparent fills, such as the rest shadow.
            if (Color.alpha(fill) > 0) {
                paint.setColor(fill);
                canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, paint);
            }
        }
    }

    /** 解数值的三次贝塞尔，复刻 CSS cubic-bezier(x1,y1,x2,y2)，x 轴只作反解宿主。 */
    private static final class CssBezier implements TimeInterpolator {
        private final float x1, y1, x2, y2;
        CssBezier(float x1, float y1, float x2, float y2) {
            this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
        }
        /**
         * Inputs at or beyond the ends return 0 or 1 exactly, without iterating.
         */
        @Override public float getInterpolation(float x) {
            if (x <= 0f) return 0f;
            if (x >= 1f) return 1f;
            // y(t) 经 x(t) 反解，牛顿法初猜 x。
            float t = x;
            for (int i = 0; i < 6; i++) {
                float diff = cubic(t, x1, x2) - x;
                float d = cubicDeriv(t, x1, x2);
                if (Math.abs(d) < 1e-5f) break;
                t -= diff / d;
            }
            return cubic(t, y1, y2);
        }
        /**
         * Bernstein form with end points fixed at 0 and 1, so only the two control values a and b
         * vary.
         */
        private static float cubic(float t, float a, float b) {
            float m = 1f - t;
            return 3f * m * m * t * a + 3f * m * t * t * b + t * t * t;
        }
        /**
         * Derivative of cubic() with respect to t, used as the Newton slope.
         */
        private static float cubicDeriv(float t, float a, float b) {
            float m = 1f - t;
            return 3f * m * m * a + 6f * m * t * (b - a) + 3f * t * t * (1f - b);
        }
    }

    /**
     * Converts dp to px, rounding to the nearest pixel.
     */
    private static int dp(View v, int value) {
        return Math.round(value * v.getResources().getDisplayMetrics().density);
    }
}
