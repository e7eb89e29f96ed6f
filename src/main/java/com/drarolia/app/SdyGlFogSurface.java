/*
 * Hosts the shared fog background, a continuously rendering OpenGL ES 2 surface whose drawing
 * buffer is shrunk to a percentage of its laid-out size. Its static helpers move the single
 * instance held in SdyGlBgHost.fog between parents and report its state. stackFogInsideOverlay
 * inserts it as child 0 of an overlay with rotation and translation cleared, while restoreUnderWeb
 * detaches and hides it and shows the web view again, and both keep
 * SdyGlBgHost.stackedUnderOverlay in step. Most other statics are read-only diagnostics that
 * either give 0, -1, an empty string or "none" when no fog exists, or forward to
 * SdyGlCloudRenderer. hostOnPause and hostOnResume relay the host's lifecycle to the GL thread.
 */
package com.drarolia.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 云雾背景用的 {@link GLSurfaceView}，渲染交给 {@link SdyGlCloudRenderer}；
 * 其余静态方法读写 {@link SdyGlBgHost} 中的共享 fog，并提供诊断值。
 */
final class SdyGlFogSurface extends GLSurfaceView {
    /**
     * Created once in the constructor and passed to setRenderer; the static helpers reach it
     * through SdyGlBgHost.fog to change preset and landscape mode.
     */
    final SdyGlCloudRenderer renderer;

    /**
     * Last measured size above 2 pixels; applyScale falls back to it, so a later measurement of 2
     * or less does not shrink the buffer.
     */
    private int layoutW;
    private int layoutH;

    SdyGlFogSurface(final Context ctx) {
        super(ctx);
        setEGLContextClientVersion(2);
        // RGBA 8888 with no depth or stencil buffer, matching the opaque holder format set on the
        // next line.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.OPAQUE);
        // False keeps the surface behind the window, so it only shows where the views drawn over
        // it are transparent.
        setZOrderOnTop(false);
        renderer = new SdyGlCloudRenderer();
        // The preset is applied before setRenderer starts the GL thread, so the first frame
        // already uses it.
        renderer.setPreset(SdyGlBgHost.preset());
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        // Asks GLSurfaceView to keep the EGL context across onPause, so resuming may not need to
        // rebuild GL resources.
        setPreserveEGLContextOnPause(true);
    }

    void applyScale() {
        int mw = getMeasuredWidth();
        int mh = getMeasuredHeight();
        if (mw > 2 && mh > 2) {
            layoutW = mw;
            layoutH = mh;
        }
        // Prefers the kept size over the current one; before any usable measurement it uses
        // getWidth and getHeight.
        int w = layoutW > 2 ? layoutW : getWidth();
        int h = layoutH > 2 ? layoutH : getHeight();
        // Nothing usable to size before layout, such as the 2×2 warm-up size, so the buffer is
        // left as it is.
        if (w <= 2 || h <= 2) {
            return;
        }
        // 按缩放百分比缩小绘制缓冲
        int pct = SdyGlBgHost.scalePct();
        // Example: a 1080×2400 view at 40 percent gives a 432×960 buffer; Math.max keeps each side
        // at least 1 for tiny percentages.
        int tw = Math.max(1, w * pct / 100);
        int th = Math.max(1, h * pct / 100);
        getHolder().setFixedSize(tw, th);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The fixed buffer size does not follow the view by itself, so it is recomputed on every
        // layout size change.
        applyScale();
    }

    /** 当前旋转角度（取整）。 */
    static int fogRot() {
        return SdyGlBgHost.fog == null ? 0 : Math.round(SdyGlBgHost.fog.getRotation());
    }

    /**
     * fog 是否是该 view 的首个子项。
     */
    static boolean fogIsOverlayChild0(final View overlay) {
        // The parent must be exactly overlay; index 0 then means the fog draws first, beneath
        // every sibling.
        if (SdyGlBgHost.fog == null
                || !(overlay instanceof ViewGroup)
                || SdyGlBgHost.fog.getParent() != overlay) {
            return false;
        }
        return ((ViewGroup) overlay).indexOfChild(SdyGlBgHost.fog) == 0;
    }

    /**
     * 把 fog 满铺叠进 overlay 的子项 0（最底层）。
     * 当前会话不用云雾背景时改为暂停 fog 并保留封面。
     */
    static void stackFogInsideOverlay(final View overlay) {
        // The session check runs before the null check, so a non-fog session pauses the fog even
        // when overlay is null.
        if (!SdyNativePlayerSession.current().usesFogBg()) {
            SdyGlBgHost.pauseFogKeepCover();
            return;
        }
        if (overlay == null) return;
        // ensure is only reached when the overlay's context is an Activity; with any other context
        // and no fog, the method returns at the next check.
        if (SdyGlBgHost.fog == null && overlay.getContext() instanceof Activity) {
            // 还没有 fog 时先建出来
            SdyGlBgHost.ensure((Activity) overlay.getContext(), SdyGlBgHost.web);
        }
        if (SdyGlBgHost.fog == null || !(overlay instanceof ViewGroup)) return;

        final ViewGroup ov = (ViewGroup) overlay;
        // 假横屏时 renderer 走横向
        final boolean bgLand = SdyNativePlayerSession.current().isFakeLandscape();
        // The landscape flag follows the session's fake-landscape state each time the fog is
        // stacked.
        SdyGlBgHost.fog.renderer.setLand(bgLand);
        final ViewGroup.MarginLayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // 清掉旋转与平移，按原尺寸满铺
        SdyGlBgHost.fog.setPivotX(0f);
        SdyGlBgHost.fog.setPivotY(0f);
        SdyGlBgHost.fog.setRotation(0f);
        SdyGlBgHost.fog.setTranslationX(0f);
        SdyGlBgHost.fog.setTranslationY(0f);
        // When the fog hangs under another parent it is detached first, because addView rejects a
        // view that already has a parent.
        if (SdyGlBgHost.fog.getParent() != ov) {
            if (SdyGlBgHost.fog.getParent() instanceof ViewGroup) {
                ((ViewGroup) SdyGlBgHost.fog.getParent()).removeView(SdyGlBgHost.fog);
            }
            // 子项 0 = 最底层
            ov.addView(SdyGlBgHost.fog, 0, lp);
        } else {
            // Already inside ov: the fresh params are applied, and the fog is re-inserted at index
            // 0 only if another child has gone beneath it.
            SdyGlBgHost.fog.setLayoutParams(lp);
            if (ov.indexOfChild(SdyGlBgHost.fog) != 0) {
                ov.removeView(SdyGlBgHost.fog);
                ov.addView(SdyGlBgHost.fog, 0, lp);
            }
        }
        // Z order and visibility are reset here because restoreUnderWeb leaves the fog GONE.
        SdyGlBgHost.fog.setZOrderOnTop(false);
        SdyGlBgHost.fog.setVisibility(View.VISIBLE);
        // Read by isStackedUnderOverlay and parentKind; restoreUnderWeb clears it.
        SdyGlBgHost.stackedUnderOverlay = true;
        // Resizes the buffer now; until the new layout pass runs, the size falls back to the last
        // one kept in layoutW and layoutH.
        SdyGlBgHost.fog.applyScale();
    }

    /** 摘下 fog 并隐藏，恢复 Web 可见。 */
    static void restoreUnderWeb() {
        if (SdyGlBgHost.fog != null && SdyGlBgHost.fog.getParent() instanceof ViewGroup) {
            ((ViewGroup) SdyGlBgHost.fog.getParent()).removeView(SdyGlBgHost.fog);
        }
        SdyGlBgHost.stackedUnderOverlay = false;
        if (SdyGlBgHost.fog != null) {
            // GONE makes isActive, isFogRunning and isFogDisplayed report false until
            // stackFogInsideOverlay makes the fog visible again.
            SdyGlBgHost.fog.setVisibility(View.GONE);
            // 清 land 位
            SdyGlBgHost.fog.renderer.setLand(false);
        }
        // 只恢复可见，不调 restoreWebBox
        SdyGlWebStack.showWeb();
    }

    /**
     * Same test as isFogRunning: the active flag is set, a fog exists and it is VISIBLE;
     * attachment and drawing are not checked.
     */
    static boolean isActive() {
        return SdyGlBgHost.active && SdyGlBgHost.fog != null && SdyGlBgHost.fog.getVisibility() == View.VISIBLE;
    }

    /** fog 是否叠在 overlay 内且仍挂着父层。 */
    static boolean isStackedUnderOverlay() {
        return SdyGlBgHost.stackedUnderOverlay && SdyGlBgHost.fog != null
                && SdyGlBgHost.fog.getParent() != null;
    }

    static SdyGlCloudRenderer liveRenderer() {
        return SdyGlBgHost.fog == null ? null : SdyGlBgHost.fog.renderer;
    }

    static boolean isSurfaceReady() {
        // Both sides must exceed 8 pixels, so the 2×2 warm-up layout counts as not ready.
        return SdyGlBgHost.fog != null && SdyGlBgHost.fog.getWidth() > 8 && SdyGlBgHost.fog.getHeight() > 8;
    }

    static boolean isShaderOk() {
        return SdyGlCloudRenderer.isShaderOk();
    }

    static int cloudCount() {
        return SdyGlCloudRenderer.liveCloudCount();
    }

    /** fog 视图宽。 */
    static int textureW() {
        return SdyGlBgHost.fog == null ? 0 : SdyGlBgHost.fog.getWidth();
    }

    static int textureH() {
        return SdyGlBgHost.fog == null ? 0 : SdyGlBgHost.fog.getHeight();
    }

    static boolean isFogDisplayed() {
        // Stricter than isFogRunning: the fog also needs a parent and the renderer must report at
        // least one drawn frame.
        if (!SdyGlBgHost.active || SdyGlBgHost.fog == null) return false;
        if (SdyGlBgHost.fog.getVisibility() != View.VISIBLE) return false;
        // 必须仍挂在父层上
        if (SdyGlBgHost.fog.getParent() == null) return false;
        return SdyGlBgHost.fog.renderer.hasDrawn();
    }

    static boolean isFogRunning() {
        return SdyGlBgHost.active && SdyGlBgHost.fog != null && SdyGlBgHost.fog.getVisibility() == View.VISIBLE;
    }

    /**
     * These luminance, buffer, timing and jank readings are forwarded unchanged from
     * SdyGlCloudRenderer's static getters, so they answer even when no fog view exists.
     */
    static int fogLumMin() {
        return SdyGlCloudRenderer.fogLumMin();
    }
    static int fogLumMax() {
        return SdyGlCloudRenderer.fogLumMax();
    }

    static int fogLumLow() {
        return SdyGlCloudRenderer.fogLumLow();
    }
    static int fogLumMid() {
        return SdyGlCloudRenderer.fogLumMid();
    }

    static int fogLumTop() {
        return SdyGlCloudRenderer.fogLumTop();
    }

    static int fogLumSpan() {
        return SdyGlCloudRenderer.fogLumSpan();
    }

    static int fogSpread() {
        return SdyGlCloudRenderer.fogSpread();
    }

    static int fogBufW() {
        return SdyGlCloudRenderer.fogBufW();
    }

    static int fogBufH() {
        return SdyGlCloudRenderer.fogBufH();
    }

    static int fogMs() {
        return SdyGlCloudRenderer.fogMs();
    }

    static int fogGap() {
        return SdyGlCloudRenderer.fogGap();
    }

    static int fogJankReady() {
        return SdyGlCloudRenderer.fogJankReady();
    }

    static int fogJankN() {
        return SdyGlCloudRenderer.fogJankN();
    }

    static int fogJankOver() {
        return SdyGlCloudRenderer.fogJankOver();
    }

    static int fogJankMax() {
        return SdyGlCloudRenderer.fogJankMax();
    }

    static int fogJankP95() {
        return SdyGlCloudRenderer.fogJankP95();
    }

    /** 档位 = preset + 1。 */
    static int detailLevel() {
        return SdyGlBgHost.fogPreset + 1;
    }

    static int preset() {
        return SdyGlBgHost.fogPreset;
    }

    static int scalePct() {
        // Gives 50 only for preset 4 and 40 otherwise; because setPreset stores 6, it gives 40
        // after any setPreset call.
        return SdyGlBgHost.fogPreset == 4 ? 50 : 40;
    }

    /** 参数不参与：preset 固定为 6。 */
    static void setPreset(final int p) {
        // Returns early only when 6 is already stored and a fog exists; with no fog it just stores
        // 6.
        if (SdyGlBgHost.fogPreset == 6 && SdyGlBgHost.fog != null) {
            return;
        }
        SdyGlBgHost.fogPreset = 6;
        if (SdyGlBgHost.fog != null) {
            // Pushes the preset to the live renderer and recomputes the buffer size with
            // SdyGlBgHost.scalePct().
            SdyGlBgHost.fog.renderer.setPreset(SdyGlBgHost.fogPreset);
            SdyGlBgHost.fog.applyScale();
        }
    }

    static int land() {
        return SdyGlBgHost.fog == null ? 0 : SdyGlBgHost.fog.renderer.land();
    }

    /**
     * 设置横向；用云雾背景且切到横向时重新应用 {@link SdyPlayerBg}。
     */
    static void setLand(final boolean on) {
        // The renderer flag is set before the session check, so it changes even in non-fog
        // sessions; only turning landscape on re-runs SdyPlayerBg.apply.
        if (SdyGlBgHost.fog != null) {
            SdyGlBgHost.fog.renderer.setLand(on);
        }
        if (!SdyNativePlayerSession.current().usesFogBg()) {
            return;
        }
        if (on) {
            SdyPlayerBg.apply();
        }
    }

    static void setDetailLevel(final int n) {
        // n is ignored; every call routes to setPreset(6).
        setPreset(6);
    }

    static int fogGray() {
        return SdyGlCloudRenderer.fogGray();
    }

    static int fogLift() {
        return SdyGlCloudRenderer.fogLift();
    }

    static int baseColorInt() {
        return SdyGlCloudRenderer.liveBaseColorInt();
    }

    static int fogBaseLum() {
        return SdyGlCloudRenderer.fogBaseLum();
    }

    static int fogPageLum() {
        return SdyGlCloudRenderer.fogPageLum();
    }

    static int fogMistLum() {
        return SdyGlCloudRenderer.fogMistLum();
    }

    static int fogVisW() {
        // Width of the on-screen visible part in window coordinates; 0 when there is no fog or
        // getGlobalVisibleRect reports nothing visible.
        if (SdyGlBgHost.fog == null) return 0;
        Rect r = new Rect();
        return SdyGlBgHost.fog.getGlobalVisibleRect(r) ? r.width() : 0;
    }

    static int fogVisH() {
        if (SdyGlBgHost.fog == null) return 0;
        Rect r = new Rect();
        return SdyGlBgHost.fog.getGlobalVisibleRect(r) ? r.height() : 0;
    }

    static int fogBoxW() {
        return SdyGlBgHost.fog == null ? 0 : SdyGlBgHost.fog.getWidth();
    }

    static int fogBoxH() {
        return SdyGlBgHost.fog == null ? 0 : SdyGlBgHost.fog.getHeight();
    }

    static int fogIndex() {
        // -1 when there is no fog or its parent is not a ViewGroup; otherwise its drawing
        // position, with 0 at the bottom.
        if (SdyGlBgHost.fog == null || !(SdyGlBgHost.fog.getParent() instanceof ViewGroup)) return -1;
        ViewGroup p = (ViewGroup) SdyGlBgHost.fog.getParent();
        return p.indexOfChild(SdyGlBgHost.fog);
    }

    static int fogWebGone() {
        // 1 when the web view is GONE or INVISIBLE; 0 when it is visible or absent.
        return (SdyGlBgHost.web != null && (SdyGlBgHost.web.getVisibility() == View.GONE
                || SdyGlBgHost.web.getVisibility() == View.INVISIBLE)) ? 1 : 0;
    }

    static int fogAlphaPct() {
        if (SdyGlBgHost.fog == null) return 0;
        // Alpha from 0 to 1 scaled to a percent, for example 0.5 gives 50.
        return Math.round(SdyGlBgHost.fog.getAlpha() * 100f);
    }

    /**
     * fog 之上第一个可见的遮盖层的种类；没有则返回空串。
     */
    static String coverKind() {
        if (SdyGlBgHost.fog == null || !(SdyGlBgHost.fog.getParent() instanceof ViewGroup)) return "";
        ViewGroup p = (ViewGroup) SdyGlBgHost.fog.getParent();
        // Scans only the siblings after the fog, which draw over it, in order; the first match
        // decides the result.
        for (int i = p.indexOfChild(SdyGlBgHost.fog) + 1; i < p.getChildCount(); i++) {
            View v = p.getChildAt(i);
            if (v == null || v.getVisibility() != View.VISIBLE) continue;
            int id = v.getId();
            if (id == R.id.sdy_native_player_bg) return "pageBg";
            if (id == R.id.sdy_native_player_scrim) return "scrim";
            // The slot counts only when the fog is taller than 80 px and the slot covers more than
            // 85 percent of its height; width is not checked.
            if (id == R.id.sdy_native_gl_slot && SdyGlBgHost.fog.getHeight() > 80
                    && v.getHeight() > SdyGlBgHost.fog.getHeight() * 0.85f) return "slot";
            // 歌词、播控按钮等层跳过
            if (id == R.id.sdy_native_player_lyrics_scroll || id == R.id.sdy_native_player_column
                    || id == R.id.sdy_native_player_lyrics
                    || id == R.id.sdy_native_cloud_lock || id == R.id.sdy_native_cloud_orient
                    || id == R.id.sdy_native_cloud_play || id == R.id.sdy_native_long_lock
                    || id == R.id.sdy_native_long_orient || id == R.id.sdy_native_long_play
                    || id == R.id.sdy_native_cloud_close || id == R.id.sdy_native_cloud_sleep
                    || id == R.id.sdy_native_cloud_study || id == R.id.sdy_native_cloud_my_read
                    || id == R.id.sdy_native_jiaohu_mode
                    || id == R.id.sdy_native_transport_queue) continue;
            // 只报宽高都超过 fog 85% 且 α>200 的纯色盖层
            if (SdyGlBgHost.fog.getHeight() > 80
                    && v.getHeight() > SdyGlBgHost.fog.getHeight() * 0.85f
                    && v.getWidth() > SdyGlBgHost.fog.getWidth() * 0.85f) {
                // Only a plain ColorDrawable background is inspected; a large sibling with any
                // other background is passed over.
                android.graphics.drawable.Drawable bg = v.getBackground();
                if (bg instanceof android.graphics.drawable.ColorDrawable) {
                    int c = ((android.graphics.drawable.ColorDrawable) bg).getColor();
                    // Example: for a 1080×2400 fog, a 1000×2100 sibling whose color is 0xF0000000
                    // (alpha 240) gives "opaque:" plus its entry name plus ":F0000000".
                    if (Color.alpha(c) > 200) {
                        String ent;
                        // getResourceEntryName throws for a view without an id or with an id
                        // lacking a resource entry; the class name is used instead.
                        try { ent = v.getResources().getResourceEntryName(id); }
                        catch (Exception e) { ent = v.getClass().getSimpleName(); }
                        return "opaque:" + ent + ":" + String.format("%08X", c);
                    }
                }
            }
        }
        return "";
    }

    /** fog 当前父层种类：slot/overlay/under/web/类名，无父层为 none。 */
    static String parentKind() {
        if (SdyGlBgHost.fog == null || SdyGlBgHost.fog.getParent() == null) return "none";
        View p = (View) SdyGlBgHost.fog.getParent();
        int id = p.getId();
        if (id == R.id.sdy_native_gl_slot) return "slot";
        if (id == R.id.sdy_native_player_root) return "overlay";
        // Checks run in order: slot and player root by id, then the overlay's parent, then the
        // overlay itself only while stacked, then the web view's parent; the first hit wins.
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay != null && p == overlay.getParent()) return "under";
        if (SdyGlBgHost.stackedUnderOverlay && p == overlay) return "overlay";
        if (SdyGlBgHost.web != null && p == SdyGlBgHost.web.getParent()) return "web";
        return p.getClass().getSimpleName();
    }

    static void hostOnPause() {
        // Pauses the GL thread whenever a fog exists, without checking the active flag.
        if (SdyGlBgHost.fog != null) {
            SdyGlBgHost.fog.onPause();
        }
    }

    static void hostOnResume() {
        // Nothing is resumed while inactive, so a fog paused by hostOnPause stays paused.
        if (!SdyGlBgHost.active || SdyGlBgHost.fog == null) {
            return;
        }
        if (SdyGlBgHost.web != null) {
            // The web background is cleared to transparent before rendering resumes.
            SdyGlBgHost.web.setBackgroundColor(Color.TRANSPARENT);
        }
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay != null) {
            // bringToFront makes the overlay the last child of its parent, so it draws over its
            // siblings.
            overlay.bringToFront();
        }
        SdyGlBgHost.fog.onResume();
    }

}
