/*
 * Paints the icons of the native player's Cloud chrome (close, loop, prev/next, play, side
 * actions, lock, sleep timer, audio) from shared player state, tinting vector drawables or Font
 * Awesome glyphs with the chrome ink. paintCloudIcons is the entry point: it builds a string key
 * from every state value the main icons depend on, and it skips the repaint when that key matches
 * the last one painted. The play glyphs keep their own key and are painted by
 * paintFollowPlayGlyphs before that check. resetPaintKeys empties both keys so the next paint
 * redraws everything. Sizes come from the pixel sizes last recorded in SdyPlayerChrome, with
 * SdyOverlayMetrics.chromeGlyphPx as the fallback while those are still zero.
 */
package com.drarolia.app;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * 原生 Cloud 主题：图标绘制与绘制缓存键。
 */
final class SdyCloudIcons {

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private SdyCloudIcons() {
    }

    /**
     * Assigned on each full paint: null when favorited outside immersive chrome, otherwise the
     * chrome ink. It is package-visible and is cleared by resetPaintKeys.
     */
    static Integer lastFavTint = null;

    /**
     * Key of the last full paint. The empty start value can never match a real key, because every
     * built key contains "|" separators, so the first call always paints.
     */
    private static String iconPaintKey = "";
    /**
     * Key of the last play-glyph paint. Like iconPaintKey, an empty value always forces a repaint,
     * since playPaintKey output always contains "|".
     */
    private static String lastPlayPaintKey = "";
    /**
     * followRecOn as it was at the last play-glyph paint; a difference from the current value
     * triggers the fade transition.
     */
    private static boolean lastPlayRec;

    /** 清缓存，确保 paintCloudIcons 下次强制刷新 */
    static void resetPaintKeys() {
        // Resetting lastPlayRec to false means a later paint with followRecOn true counts as a
        // toggle and fades the play buttons.
        lastFavTint = null;
        iconPaintKey = "";
        lastPlayPaintKey = "";
        lastPlayRec = false;
    }

    /**
     * Converts pixels to dp by the display density, rounded and clamped to at least 1; a null view
     * or non-positive px also yields 1. Example: 60 px at density 3 gives 20 dp.
     */
    private static int pxToDp(View view, int px) {
        if (view == null || px <= 0) return 1;
        float d = view.getResources().getDisplayMetrics().density;
        return Math.max(1, Math.round(px / d));
    }

    static void setCloudTextIcon(TextView view, int drawableRes, int size, boolean strokeWhite) {
        // Convenience overload that flat-tints the icon with the current chrome ink.
        setCloudTextIcon(view, drawableRes, size, strokeWhite, Integer.valueOf(SdyOverlayMetrics.chromeIconInk()));
    }

    /**
     * Sets drawableRes as the start compound drawable, size dp tall, and centres it with equal
     * padding. A null flatTint clears any colour filter so the drawable shows its own colours.
     */
    static void setCloudTextIcon(TextView view, int drawableRes, int size, boolean strokeWhite,
            Integer flatTint) {
        if (view == null) {
            return;
        }
        Context ctx = view.getContext();
        Drawable base = ContextCompat.getDrawable(ctx, drawableRes);
        if (base == null) {
            return;
        }
        // mutate gives this drawable its own state, so the bounds and colour filter set below do
        // not carry over to other drawables loaded from the same resource.
        Drawable draw = base.mutate();
        int px = SdyNativePlayerSession.current().dp(ctx, size);
        int iw = draw.getIntrinsicWidth();
        int ih = draw.getIntrinsicHeight();
        // Non-square drawables keep their aspect ratio at a fixed height. Example: intrinsic 48×24
        // with px 30 gives bounds 60×30; square or unsized drawables get px×px.
        if (iw > 0 && ih > 0 && iw != ih) {
            int w = Math.max(1, Math.round(px * ((float) iw / (float) ih)));
            draw.setBounds(0, 0, w, px);
        } else {
            draw.setBounds(0, 0, px, px);
        }
        if (flatTint != null) {
            draw.setColorFilter(flatTint.intValue(), PorterDuff.Mode.SRC_IN);
        } else {
            draw.setColorFilter(null);
        }
        view.setCompoundDrawablesRelative(draw, null, null, null);
        // With strokeWhite false the text is cleared so only the icon shows; every caller in this
        // class passes false.
        if (!strokeWhite) {
            view.setText("");
        }
        view.setGravity(Gravity.CENTER);
        // Only a fixed layout height above the icon size adds padding; WRAP_CONTENT or
        // MATCH_PARENT are negative and fall through to zero. Example: height 120, px 60 gives 30
        // on every side.
        int h = view.getLayoutParams() != null ? view.getLayoutParams().height : 0;
        if (h > px) {
            int avail = h - px;
            int gap = avail / 2;
            view.setPadding(gap, gap, gap, gap);
        } else {
            view.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Maps loopMode to its drawable; "single", "once" and "keep" have their own icons, and any
     * other value, including null, uses the list icon.
     */
    private static int loopIconRes() {
        String loop = SdyNativePlayerSession.current().loopMode;
        if ("single".equals(loop)) {
            return R.drawable.sdy_btn_loop_one;
        }
        if ("once".equals(loop)) {
            return R.drawable.sdy_btn_loop_once;
        }
        if ("keep".equals(loop)) {
            return R.drawable.sdy_btn_loop_keep;
        }
        return R.drawable.sdy_btn_loop_list;
    }

    private static void setCloudImage(View view, int drawableRes) {
        setCloudImage(view, drawableRes, SdyOverlayMetrics.chromeIconInk());
    }

    /**
     * Ignores anything that is not an ImageButton, including null, and applies tint as the
     * button's colour filter.
     */
    private static void setCloudImage(View view, int drawableRes, int tint) {
        if (!(view instanceof ImageButton)) {
            return;
        }
        ImageButton btn = (ImageButton) view;
        btn.setImageResource(drawableRes);
        btn.setColorFilter(tint);
    }

    /**
     * 图标按按钮高度减去上下内边距绘制，最小 16dp。
     */
    static void setCloudFa(View view, int codepoint) {
        // Falls back to a 40dp height when the layout height is not a positive fixed size. Example
        // at density 3: height 120 px with 24+24 padding gives 72 px, above the 48 px minimum.
        if (!(view instanceof ImageButton)) {
            return;
        }
        ImageButton btn = (ImageButton) view;
        Context ctx = btn.getContext();
        int outer = 0;
        ViewGroup.LayoutParams lp = btn.getLayoutParams();
        if (lp != null && lp.height > 0) {
            outer = lp.height;
        }
        if (outer <= 0) {
            outer = SdyNativePlayerSession.current().dp(ctx, 40);
        }
        int padding = btn.getPaddingTop() + btn.getPaddingBottom();
        int size = outer - padding;
        int minPx = SdyNativePlayerSession.current().dp(ctx, 16);
        if (size < minPx) {
            size = minPx;
        }
        int ink = SdyOverlayMetrics.chromeIconInk();
        // The glyph is already drawn in the ink, so an earlier filter, such as one left by
        // setCloudImage, is cleared to keep it from recolouring the glyph.
        btn.setColorFilter(null);
        btn.setImageDrawable(SdyFaIcons.drawable(ctx, codepoint, size, ink));
    }

    // followRecOn 时的纯色圆点，无需 colorFilter
    private static Drawable followRecDot(@SuppressWarnings("unused") Context ctx, int px) {
        // Builds a solid red oval px square, at least 1. The size feeds an ImageButton's intrinsic
        // layout, and the bounds let it be used directly as a compound drawable.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0xFFE53935);
        dot.setSize(Math.max(1, px), Math.max(1, px));
        dot.setBounds(0, 0, Math.max(1, px), Math.max(1, px));
        return dot;
    }

    /**
     * Same sizing as setCloudFa, but drawn in a fixed blue: a pause glyph while myReadPlaying,
     * otherwise play.
     */
    static void setCloudMyReadFa(View view) {
        if (!(view instanceof ImageButton)) { return; }
        ImageButton btn = (ImageButton) view;
        Context ctx = btn.getContext();
        int outer = 0;
        ViewGroup.LayoutParams lp = btn.getLayoutParams();
        if (lp != null && lp.height > 0) { outer = lp.height; }
        if (outer <= 0) { outer = SdyNativePlayerSession.current().dp(ctx, 40); }
        int pad = btn.getPaddingTop() + btn.getPaddingBottom();
        int size = Math.max(SdyNativePlayerSession.current().dp(ctx, 16), outer - pad);
        btn.setColorFilter(null);
        btn.setImageDrawable(SdyFaIcons.drawable(ctx,
            SdyPlayerState.myReadPlaying ? SdyFaIcons.PAUSE : SdyFaIcons.PLAY,
            size, 0xFF4C9EFF));
    }

    /** 调色板入口图标。 */
    private static void setCloudFaPalette(View view) {
        // Same sizing rule as setCloudFa, but the drawable comes from SdyFaIcons.drawablePalette.
        if (!(view instanceof ImageButton)) { return; }
        ImageButton btn = (ImageButton) view;
        Context ctx = btn.getContext();
        int outer = 0;
        ViewGroup.LayoutParams lp = btn.getLayoutParams();
        if (lp != null && lp.height > 0) { outer = lp.height; }
        if (outer <= 0) { outer = SdyNativePlayerSession.current().dp(ctx, 40); }
        int pad = btn.getPaddingTop() + btn.getPaddingBottom();
        int size = Math.max(SdyNativePlayerSession.current().dp(ctx, 16), outer - pad);
        int ink = SdyOverlayMetrics.chromeIconInk();
        btn.setColorFilter(null);
        btn.setImageDrawable(SdyFaIcons.drawablePalette(ctx, size, ink));
    }

    /**
     * Glyph counterpart of setCloudTextIcon: a square px icon as the start drawable, with text
     * always cleared and the same centring padding rule.
     */
    private static void setCloudTextFa(TextView view, int codepoint, int size) {
        if (view == null) {
            return;
        }
        Context ctx = view.getContext();
        int ink = SdyOverlayMetrics.chromeIconInk();
        int px = SdyNativePlayerSession.current().dp(ctx, size);
        Drawable fa = SdyFaIcons.drawable(ctx, codepoint, px, ink);
        fa.setBounds(0, 0, px, px);
        view.setCompoundDrawablesRelative(fa, null, null, null);
        view.setText("");
        view.setGravity(Gravity.CENTER);
        int h = view.getLayoutParams() != null ? view.getLayoutParams().height : 0;
        if (h > px) {
            int avail = h - px;
            int gap = avail / 2;
            view.setPadding(gap, gap, gap, gap);
        } else {
            view.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Encodes every input of the full paint as single-character flags plus sizes, sleep label, ink
     * hex, chrome kind and reading-follow state. A new state that changes these icons must be
     * appended here; otherwise a change in it alone will not trigger a redraw.
     */
    private static String currentIconPaintKey(SdyNativePlayerEngine.Snapshot snap) {
        return (SdyNativePlayerSession.current().usesImmersiveChrome() ? "1" : "0")
                + (snap.playing ? "p" : "-")
                + (SdyPlayerState.locked ? "L" : "u")
                + (SdyPlayerLyrics.pinyinOn() ? "y" : "-")
                + (SdyPlayerLyrics.transOn() ? "t" : "-")
                + (SdyPlayerState.favorited ? "f" : "-")
                + (SdyPlayerState.fxAudioOn ? "a" : "-")
                + SdyNativePlayerSession.current().loopMode + "|"
                + SdyPlayerChrome.lastPlayPx + "|" + SdyPlayerChrome.lastBtnPx + "|" + SdyPlayerChrome.lastLoopPx
                + "|" + SdyPlayerChrome.lastJiaohuPx
                + "|" + (SdyNativePlayerSession.current().hasPinyinData() ? "P" : "-") + (SdyNativePlayerSession.current().hasTransData() ? "Y" : "-")
                + "|" + (SdyPlayerState.sleepOn ? SdyPlayerState.sleepLabel : "")
                + "|ink" + Integer.toHexString(SdyOverlayMetrics.chromeIconInk())
                + "|ch" + SdyOverlayMetrics.chromeKind()
                + "|mr" + (SdyPlayerState.myReadLock ? "1" : "0") + (SdyPlayerState.myReadPlaying ? "p" : "-")
                + "|fc" + SdyPlayerState.followCount
                + "|fr" + (SdyPlayerState.followReadOn ? "1" : "0") + (SdyPlayerState.followRecOn ? "r" : "-");
    }

    /**
     * playing counts as false while myReadPlaying, so the play icon shows during the user's own
     * reading. The ink is blue while followReadOn, matching what applyPlayGlyphDrawables draws.
     */
    private static String playPaintKey(SdyNativePlayerEngine.Snapshot snap) {
        boolean playing = snap != null && snap.playing && !SdyPlayerState.myReadPlaying;
        int playInk = SdyPlayerState.followReadOn ? 0xFF4C9EFF : SdyOverlayMetrics.chromeIconInk();
        return (SdyPlayerState.followRecOn ? "r" : "-")
                + (playing ? "p" : "-")
                + (SdyPlayerState.followReadOn ? "f" : "-")
                + "|" + SdyPlayerChrome.lastPlayPx + "|ink" + Integer.toHexString(playInk);
    }

    /**
     * Random chrome has a single play view; other chromes have three. Entries can be null where
     * the page has no such view.
     */
    private static View[] playGlyphViews() {
        if (SdyNativePlayerSession.current().usesRandomChrome()) {
            return new View[] { SdyNativePlayerPage.pageView(R.id.sdy_native_random_play) };
        }
        return new View[] {
                SdyNativePlayerPage.pageView(R.id.sdy_native_player_play),
                SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_play),
                SdyNativePlayerPage.pageView(R.id.sdy_native_long_play),
        };
    }

    private static void applyPlayGlyphDrawables(SdyNativePlayerEngine.Snapshot snap) {
        TextView mainPlay = SdyNativePlayerPage.pageView(
                SdyNativePlayerSession.current().usesRandomChrome()
                        ? R.id.sdy_native_random_play : R.id.sdy_native_player_play);
        // Uses the last measured play size, or falls back to 70 when the view is not measured yet.
        int ref = SdyPlayerChrome.lastPlayPx;
        if (ref <= 0) {
            ref = SdyOverlayMetrics.chromeGlyphPx(mainPlay, 1.0f, 70);
        }
        // The glyph is 58% of the reference. Example: a reference of 100 px gives 58 px.
        int playPx = Math.max(1, Math.round(ref * 0.58f));
        boolean playing = snap != null && snap.playing && !SdyPlayerState.myReadPlaying;
        int playInk = SdyPlayerState.followReadOn ? 0xFF4C9EFF : SdyOverlayMetrics.chromeIconInk();
        boolean recOn = SdyPlayerState.followRecOn;
        // While recording, the main play button shows the red dot with its text cleared instead of
        // a play or pause icon.
        if (recOn) {
            Drawable dot = followRecDot(SdyNativePlayerSession.current().overlay.getContext(), playPx);
            if (mainPlay != null) {
                mainPlay.setCompoundDrawablesRelative(dot, null, null, null);
                mainPlay.setText("");
            }
        } else {
            int playRes = playing ? R.drawable.sdy_btn_pause : R.drawable.sdy_btn_play;
            // setCloudTextIcon takes dp, so the computed pixel size is converted back through
            // pxToDp.
            setCloudTextIcon(mainPlay, playRes, pxToDp(SdyNativePlayerSession.current().overlay, playPx), false, playInk);
        }
        // Random chrome has no cloud or long play buttons, so it stops here.
        if (SdyNativePlayerSession.current().usesRandomChrome()) {
            return;
        }

        int playRes = recOn || playing ? R.drawable.sdy_btn_pause : R.drawable.sdy_btn_play;
        if (recOn) {
            // The cloud and long buttons use a fixed 18dp dot rather than playPx; their colour
            // filter is cleared so the red stays as drawn.
            int dotPx = SdyNativePlayerSession.current().dp(SdyNativePlayerSession.current().overlay.getContext(), 18);
            Drawable recDot = followRecDot(SdyNativePlayerSession.current().overlay.getContext(), dotPx);
            ImageButton cb = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_play);
            if (cb != null) { cb.setImageDrawable(recDot); cb.setColorFilter(null); }
            ImageButton lb = SdyNativePlayerPage.pageView(R.id.sdy_native_long_play);
            if (lb != null) { lb.setImageDrawable(recDot); lb.setColorFilter(null); }
        } else {
            setCloudImage(SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_play), playRes, playInk);
            setCloudImage(SdyNativePlayerPage.pageView(R.id.sdy_native_long_play), playRes, playInk);
        }
    }

    /** 播放键：followRecOn 切换时先淡出再重绘淡入，其余情况直接重绘 */
    private static void paintFollowPlayGlyphs(SdyNativePlayerEngine.Snapshot snap) {
        // Returns without updating lastPlayPaintKey, so the next call with an overlay and snapshot
        // still paints.
        if (SdyNativePlayerSession.current().overlay == null || snap == null) {
            return;
        }
        String key = playPaintKey(snap);
        if (key.equals(lastPlayPaintKey)) {
            return;
        }
        // Compared before lastPlayRec is overwritten; the stored key is updated first so a repeat
        // call during the fade returns early.
        boolean recChanged = SdyPlayerState.followRecOn != lastPlayRec;
        lastPlayRec = SdyPlayerState.followRecOn;
        lastPlayPaintKey = key;

        if (!recChanged) {
            applyPlayGlyphDrawables(snap);
            return;
        }

        // Fade anchor is the first non-null play view; its animation end drives the redraw.
        View[] views = playGlyphViews();
        View fadeAnchor = null;
        for (View v : views) {
            if (v != null) { fadeAnchor = v; break; }
        }
        // With no play views there is nothing to animate, so the drawables are applied directly.
        if (fadeAnchor == null) {
            applyPlayGlyphDrawables(snap);
            return;
        }
        for (View v : views) {
            if (v != null) {
                // Cancelling first stops an earlier fade from overlapping; each view then dims to
                // 0.4 over 90 ms.
                v.animate().cancel();
                v.animate().alpha(0.4f).setDuration(90).start();
            }
        }
        fadeAnchor.animate()
                .withEndAction(() -> {
                    applyPlayGlyphDrawables(snap);
                    // Views are looked up again inside the end action, so the fade-in uses
                    // whatever views the page has at that moment.
                    for (View v : playGlyphViews()) {
                        if (v != null) { v.animate().alpha(1f).setDuration(140).start(); }
                    }
                })
                .start();
    }

    static void paintCloudIcons() {
        if (SdyNativePlayerSession.current().overlay == null) {
            return;
        }
        SdyNativePlayerEngine.Snapshot snap = MediaPlaybackService.engineSnapshot();
        // Random chrome skips the icon key and repaints its close, like, prev/next and sleep
        // controls on every call; only its play glyph is keyed.
        if (SdyNativePlayerSession.current().usesRandomChrome()) {
            paintFollowPlayGlyphs(snap);
            setCloudFa(SdyNativePlayerPage.pageView(R.id.sdy_native_random_close), SdyFaIcons.CHEVRON_DOWN);
            SdyRandomLikeChrome.paint();
            TextView randomPrev = SdyNativePlayerPage.pageView(R.id.sdy_native_random_prev);
            setCloudTextIcon(randomPrev, R.drawable.sdy_btn_prev, 36, false, Integer.valueOf(0xFFFFFFFF));
            TextView randomNext = SdyNativePlayerPage.pageView(R.id.sdy_native_random_next);
            setCloudTextIcon(randomNext, R.drawable.sdy_btn_next, 36, false, Integer.valueOf(0xFFFFFFFF));
            TextView randomSleep = SdyNativePlayerPage.pageView(R.id.sdy_native_random_sleep);
            if (randomSleep != null) {
                paintCloudSleep(randomSleep);
            }
            return;
        }
        // Play glyphs are painted before the key check because they use their own key and may
        // change when the main key does not.
        paintFollowPlayGlyphs(snap);
        String key = currentIconPaintKey(snap);
        if (key.equals(iconPaintKey)) {
            return;
        }
        iconPaintKey = key;
        TextView mainPrev = SdyNativePlayerPage.pageView(R.id.sdy_native_player_prev);
        int btnRef = SdyPlayerChrome.lastBtnPx;
        if (btnRef <= 0) {
            btnRef = SdyOverlayMetrics.chromeGlyphPx(mainPrev, 1.0f, 50);
        }
        int loopPx = SdyPlayerChrome.lastLoopPx;
        if (loopPx <= 0) {
            loopPx = SdyOverlayMetrics.chromeGlyphPx(SdyNativePlayerPage.pageView(R.id.sdy_native_player_loop), 1.0f, 40);
        }
        // Prev, next and loop are drawn at 70% of their reference. Example: a 50 px button
        // reference gives 35 px.
        int nextPx = Math.max(1, Math.round(btnRef * 0.7f));
        int prevPx = nextPx;
        loopPx = Math.max(1, Math.round(loopPx * 0.7f));

        setCloudTextFa((TextView) SdyNativePlayerPage.pageView(R.id.sdy_native_player_close), SdyFaIcons.CHEVRON_DOWN, 22);
        setCloudTextIcon((TextView) SdyNativePlayerPage.pageView(R.id.sdy_native_player_loop), loopIconRes(),
                pxToDp(SdyNativePlayerSession.current().overlay, loopPx), false);
        setCloudTextIcon(mainPrev, R.drawable.sdy_btn_prev, pxToDp(SdyNativePlayerSession.current().overlay, prevPx), false);
        setCloudTextIcon((TextView) SdyNativePlayerPage.pageView(R.id.sdy_native_player_next), R.drawable.sdy_btn_next,
                pxToDp(SdyNativePlayerSession.current().overlay, nextPx), false);

        // Side actions default to 26dp until a jiaohu size has been measured.
        int sideDp = 26;
        if (SdyPlayerChrome.lastJiaohuPx > 0) {
            sideDp = pxToDp(SdyNativePlayerSession.current().overlay, SdyPlayerChrome.lastJiaohuPx);
        }
        // Set before SdyRandomActCount.paint runs in the next step.
        lastFavTint = (SdyPlayerState.favorited && !SdyNativePlayerSession.current().usesImmersiveChrome()) ? null : Integer.valueOf(SdyOverlayMetrics.chromeIconInk());
        SdyRandomActCount.paint();
        View tingdan = SdyNativePlayerPage.pageView(R.id.sdy_native_player_tingdan);
        // The tingdan button is hidden on every full paint.
        if (tingdan != null) { tingdan.setVisibility(View.GONE); }
        setCloudTextIcon((TextView) SdyNativePlayerPage.pageView(R.id.sdy_native_player_comment),
                R.drawable.sdy_btn_comment, sideDp, false);
        setCloudTextFa((TextView) SdyNativePlayerPage.pageView(R.id.sdy_native_player_share),
                SdyFaIcons.SHARE, sideDp);
        setCloudTextIcon((TextView) SdyNativePlayerPage.pageView(R.id.sdy_native_player_download),
                R.drawable.sdy_btn_download, sideDp, false);
        int ink = SdyOverlayMetrics.chromeIconInk();
        // Pinyin on leaves the drawable in its own colours; off flattens it to the ink. The
        // translation button below follows the same rule.
        setCloudTextIcon((TextView) SdyNativePlayerPage.pageView(R.id.sdy_native_player_pinyin),
                R.drawable.sdy_btn_py_on, sideDp, false,
                SdyPlayerLyrics.pinyinOn() ? null : Integer.valueOf(ink));
        setCloudTextIcon((TextView) SdyNativePlayerPage.pageView(R.id.sdy_native_player_translation),
                R.drawable.sdy_btn_yi_on, sideDp, false,
                SdyPlayerLyrics.transOn() ? null : Integer.valueOf(ink));

        setCloudFa(SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_close), SdyFaIcons.CHEVRON_DOWN);
        setCloudImage(SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_search), R.drawable.sdy_btn_search);
        setCloudFaPalette(SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_mode));
        setCloudFaPalette(SdyNativePlayerPage.pageView(R.id.sdy_native_jiaohu_mode));
        setCloudImage(SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_queue), R.drawable.sdy_btn_queue);
        setCloudImage(SdyNativePlayerPage.pageView(R.id.sdy_native_transport_queue), R.drawable.sdy_btn_queue);
        // 屏幕方向切换入口
        setCloudFa(SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_orient),
                SdyFaIcons.ORIENT);
        setCloudFa(SdyNativePlayerPage.pageView(R.id.sdy_native_long_orient),
                SdyFaIcons.ORIENT);
        setCloudFa(SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_effect),
                SdyFaIcons.STAR);
        paintCloudAudioIcon();
        setCloudFa(SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_study),
                SdyFaIcons.BOOK);
        // 我读：朗读中显示暂停图标，否则显示播放图标
        setCloudMyReadFa(SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_my_read));
        setCloudImage(SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyric_prev), R.drawable.sdy_btn_lyric_prev);
        setCloudImage(SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyric_next), R.drawable.sdy_btn_lyric_next);
        // 锁图标：未锁定时显示开锁图标，锁定时显示闭锁图标。
        SdyPlayerState.lockIconOpen = !SdyPlayerState.locked;
        // Reads the lockIconOpen value that was just set: unlocked shows LOCK_OPEN, locked shows
        // LOCK.
        int lockCp = SdyPlayerState.lockIconOpen ? SdyFaIcons.LOCK_OPEN : SdyFaIcons.LOCK;
        View cloudLock = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_lock);
        View longLock = SdyNativePlayerPage.pageView(R.id.sdy_native_long_lock);
        setCloudFa(cloudLock, lockCp);
        setCloudFa(longLock, lockCp);
        SdyPlayerFabs.applySpin(SdyNativePlayerSession.current().overlay, SdyOverlayMetrics.chromeLand());
        // The description names the action a tap performs: while locked it reads unlock.
        if (cloudLock != null) {
            cloudLock.setContentDescription(cloudLock.getContext().getString(SdyPlayerState.locked
                    ? R.string.sdy_native_player_unlock : R.string.sdy_native_player_lock));
        }
        if (longLock != null) {
            longLock.setContentDescription(longLock.getContext().getString(SdyPlayerState.locked
                    ? R.string.sdy_native_player_unlock : R.string.sdy_native_player_lock));
        }
        TextView cloudSleep = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_sleep);
        if (cloudSleep != null) {
            paintCloudSleep(cloudSleep);
        }
    }

    /**
     * Cloud 顶部定时按钮：计时中显示 sleepLabel 文字胶囊，否则为空文字的图标按钮。
     */
    static void paintCloudSleep(TextView v) {
        if (v == null) return;
        Context ctx = v.getContext();
        // The pill is shown only when the timer is on and the label is non-empty; otherwise the
        // icon state is drawn.
        final boolean on = SdyPlayerState.sleepOn && SdyPlayerState.sleepLabel != null && !SdyPlayerState.sleepLabel.isEmpty();
        // Immersive and random chromes get a 15dp rounded rectangle built in code, with stronger
        // fill and stroke while on: dark tones on ink paper, translucent white otherwise. Other
        // chromes use drawable resources and the page ink.
        if (SdyNativePlayerSession.current().usesImmersiveChrome() || SdyNativePlayerSession.current().usesRandomChrome()) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(SdyNativePlayerSession.current().dp(ctx, 15));
            if (SdyNativePlayerSession.current().usesInkPaper()) {
                if (on) {
                    bg.setColor(0x14111111);
                    bg.setStroke(SdyNativePlayerSession.current().dp(ctx, 2), 0xA6111111);
                } else {
                    bg.setColor(0x0A111111);
                    bg.setStroke(SdyNativePlayerSession.current().dp(ctx, 2), 0x73111111);
                }
                v.setBackground(bg);
                v.setTextColor(0xFF111111);
            } else if (on) {
                bg.setColor(0x47FFFFFF);
                bg.setStroke(SdyNativePlayerSession.current().dp(ctx, 2), 0xA6FFFFFF);
                v.setBackground(bg);
                v.setTextColor(0xFFFFFFFF);
            } else {
                bg.setColor(0x38FFFFFF);
                bg.setStroke(SdyNativePlayerSession.current().dp(ctx, 2), 0x73FFFFFF);
                v.setBackground(bg);
                v.setTextColor(0xFFFFFFFF);
            }
        } else {
            v.setBackgroundResource(on ? R.drawable.sdy_cloud_sleep_on : R.drawable.sdy_cloud_sleep_off);
            v.setTextColor(SdyOverlayMetrics.chromeInkOnPage());
        }
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        v.setIncludeFontPadding(false);
        v.setGravity(Gravity.CENTER);
        if (on) {
            // 计时中：纯文字。
            v.setCompoundDrawablesRelative(null, null, null, null);
            v.setText(SdyPlayerState.sleepLabel);
            // 胶囊：高度 30dp，左右 padding 16dp，minWidth 72dp。
            v.setPadding(SdyNativePlayerSession.current().dp(ctx, 16), 0, SdyNativePlayerSession.current().dp(ctx, 16), 0);
            v.setMinWidth(SdyNativePlayerSession.current().dp(ctx, 72));
            if (v.getLayoutParams() != null) {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = SdyNativePlayerSession.current().dp(ctx, 30);
                v.setLayoutParams(lp);
            }
        } else {
            v.setText("");
            v.setCompoundDrawablesRelative(null, null, null, null);
            v.setPadding(0, 0, 0, 0);
            v.setGravity(Gravity.CENTER);
            // 沉浸 / 随机页：图标叠在背景之上，居中于 60×30dp 的按钮内。
            if (SdyNativePlayerSession.current().usesImmersiveChrome() || SdyNativePlayerSession.current().usesRandomChrome()) {
                int px = SdyNativePlayerSession.current().dp(ctx, 18);
                Drawable fa = SdyFaIcons.drawable(ctx, SdyFaIcons.CLOCK, px, SdyOverlayMetrics.chromeIconInk());
                fa.setBounds(0, 0, px, px);
                // In immersive and random chromes this is the rounded rectangle set just above, so
                // the clock sits on top of it.
                Drawable bg = v.getBackground();
                Drawable[] layers = new Drawable[] { bg, fa };
                LayerDrawable ld = new LayerDrawable(layers);
                int pillW = SdyNativePlayerSession.current().dp(ctx, 60), pillH = SdyNativePlayerSession.current().dp(ctx, 30);
                // Insets centre the 18dp clock in the 60×30dp pill. Example at density 2: 120×60
                // px with a 36 px icon gives insets of 42 px horizontally and 12 px vertically.
                int lpx = Math.max(0, (pillW - px) / 2), lpy = Math.max(0, (pillH - px) / 2);
                ld.setLayerInset(1, lpx, lpy, lpx, lpy);
                v.setBackground(ld);
            }
            if (v.getLayoutParams() != null) {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                // The icon state uses a fixed 60×30dp button, replacing the WRAP_CONTENT width set
                // while the timer is on.
                lp.width = SdyNativePlayerSession.current().dp(ctx, 60);
                lp.height = SdyNativePlayerSession.current().dp(ctx, 30);
                v.setLayoutParams(lp);
            }
        }
    }

    /**
     * 清除主播放页各文字按钮上的复合图标。
     */
    static void clearCloudIcons() {
        // Removes all four compound drawables from each main-page text button, skipping missing
        // views and non-TextViews. It does not reset the paint keys, so a later paintCloudIcons
        // with unchanged state will skip redrawing unless resetPaintKeys is called first.
        if (SdyNativePlayerSession.current().overlay == null) return;
        int[] ids = new int[] { R.id.sdy_native_player_close, R.id.sdy_native_player_loop, R.id.sdy_native_player_prev,
                R.id.sdy_native_player_play, R.id.sdy_native_player_next, R.id.sdy_native_player_fav, R.id.sdy_native_player_like,
                R.id.sdy_native_player_tingdan, R.id.sdy_native_player_comment, R.id.sdy_native_player_share, R.id.sdy_native_player_download,
                R.id.sdy_native_player_pinyin, R.id.sdy_native_player_translation };
        for (int id : ids) {
            View v = SdyNativePlayerPage.pageView(id);
            if (v instanceof TextView) {
                ((TextView) v).setCompoundDrawablesRelative(null, null, null, null);
            }
        }
    }

    /** 音效入口：开启时完全不透明，关闭时略透明。 */
    static void paintCloudAudioIcon() {
        // Chooses the VOLUME or VOLUME_OFF glyph from fxAudioOn and draws it with setCloudFa.
        if (SdyNativePlayerSession.current().overlay == null) {
            return;
        }
        View btn = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_audio);
        int cp = SdyPlayerState.fxAudioOn ? SdyFaIcons.VOLUME : SdyFaIcons.VOLUME_OFF;
        setCloudFa(btn, cp);
        if (btn != null) {
            // When audio effects are off the button is dimmed to 0.85 alpha instead of being
            // hidden.
            btn.setAlpha(SdyPlayerState.fxAudioOn ? 1f : 0.85f);
        }
    }
}
