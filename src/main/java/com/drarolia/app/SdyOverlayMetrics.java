/*
 * Reads the live layout of the native player overlay held by the current session and reports it as
 * small ints, booleans and short strings: visibility tokens, sizes, screen positions, child order,
 * colours and overlaps between views. Most queries fetch the session through s(), return a
 * sentinel such as 0, -1, "" or "none" when the overlay or the view is absent, and otherwise look
 * the view up by id with pageView. The static cutout, navigation-bar and visible-box fields are
 * not assigned in this class; their getters only echo them. Lower helpers turn views into screen
 * rectangles, walk the children drawn above a FAB to find overlaps, and clamp or shrink pixel
 * sizes, and setVis is the one method here that changes a view.
 */
package com.drarolia.app;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Layout / chrome measurement (screen px, corners, visible rect, clamps …).
 */
final class SdyOverlayMetrics {
    /**
     * Cutout insets in px for each edge; cutBoxes holds cutout rectangles as
     * "left,top,right,bottom" entries joined by "|", the format chromeFabPunch parses.
     */
    static int cutBottomPx;
    /**
     * Starts empty; chromeFabPunch treats an empty or null list as having no cutouts to test
     * against.
     */
    static String cutBoxes = "";
    static int cutLeftPx;
    static int cutRightPx;
    static int cutTopPx;
    /**
     * Bottom navigation inset in px, only read back by chromeNavB.
     */
    static int navBottomPx;
    /**
     * Visible box size in px, only read back by chromeVisBoxW and chromeVisBoxH.
     */
    static int visBoxH;
    static int visBoxW;

    private SdyOverlayMetrics() {}

    /**
     * Calls current() again on every use, so no query holds on to a session between calls.
     */
    private static SdyNativePlayerSession s() { return SdyNativePlayerSession.current(); }


    static int chromeLyricsCount() { return SdyPlayerLyrics.chromeLyricsCount(); }
    static int chromeLyricMid() { return SdyPlayerLyrics.chromeLyricMid(); }
    /**
     * Returns 0 both when there is no overlay and when the scroll view is missing or not yet laid
     * out, so 0 does not tell these cases apart.
     */
    static int chromeScrollH() {
        if (s().overlay == null) return 0;
        View sc = s().pageView(R.id.sdy_native_player_lyrics_scroll);
        return sc != null ? sc.getHeight() : 0;
    }
    static int chromeSlotW() { return chromeViewW(R.id.sdy_native_gl_slot); }
    static int chromeSlotH() { return chromeViewH(R.id.sdy_native_gl_slot); }
    static int chromeColH() { return chromeViewH(R.id.sdy_native_player_column); }
    /**
     * Bottom is tested before top. Gravity.FILL_VERTICAL contains the BOTTOM bits, so it reports
     * "bottom"; any value without BOTTOM or TOP bits, such as CENTER (17), is returned as its
     * decimal number.
     */
    static String chromeColGravity() {
        View c = s().overlay == null ? null : s().pageView(R.id.sdy_native_player_column);
        if (c == null || !(c.getLayoutParams() instanceof FrameLayout.LayoutParams)) return "";
        int g = ((FrameLayout.LayoutParams) c.getLayoutParams()).gravity;
        if ((g & Gravity.BOTTOM) == Gravity.BOTTOM) return "bottom";
        if ((g & Gravity.TOP) == Gravity.TOP) return "top";
        return String.valueOf(g);
    }
    /**
     * Gives 1 only for an exact WRAP_CONTENT height; MATCH_PARENT or a fixed pixel height both
     * give 0.
     */
    static int chromeColWrap() {
        View c = s().overlay == null ? null : s().pageView(R.id.sdy_native_player_column);
        return (c != null && c.getLayoutParams() != null
                && c.getLayoutParams().height == FrameLayout.LayoutParams.WRAP_CONTENT) ? 1 : 0;
    }
    static int chromeTitleGY() { return screenY(R.id.sdy_native_player_title); }
    static int chromeVinylTop() { return SdyVinyl.topGY(); }
    static int chromeLabelDx() { return SdyVinyl.labelDx(); }
    static int chromeGlowDx() { return SdyVinyl.glowDx(); }
    static int chromeGlowDy() { return SdyVinyl.glowDy(); }
    static int chromeGlowExtra() { return SdyVinyl.glowExtraDp(); }
    static int chromeLightOffY() { return SdyVinyl.lightOffYDp(); }
    static int chromeArmDeg() { return SdyVinyl.armDeg(); }
    static int chromeVinylBottom() { return SdyVinyl.bottomGY(); }
    static int chromePyMaxW() { return SdyPlayerLyrics.pyMaxW(); }
    /**
     * The LinearLayout weight is rounded to an int, so 0.5 reports 1 and 0.4 reports 0.
     */
    static int chromeScrollWeight() {
        if (s().overlay == null) return 0;
        View sc = s().pageView(R.id.sdy_native_player_lyrics_scroll);
        if (sc == null || !(sc.getLayoutParams() instanceof LinearLayout.LayoutParams)) return 0;
        return Math.round(((LinearLayout.LayoutParams) sc.getLayoutParams()).weight);
    }
    /**
     * Formats the ARGB ink as eight uppercase hex digits, for example 0xFFFFFFFF becomes
     * "FFFFFFFF".
     */
    static String chromeIconInkHex() { return String.format("%08X", chromeIconInk()); }
    /**
     * The checks run in a fixed order, so when several lyric styles hold at once the first true
     * one decides the name.
     */
    static String chromeBodyFace() {
        // 歌词正文字体：卓凯 / sans / cream，其余为空
        if (s().lyricUsesZhuokai()) return "zhuokai";
        if (s().lyricClassic()) return "sans";
        if (s().lyricCream()) return "cream";
        return "";
    }
    static String chromeHeitiName() { return SdyPlayerLyrics.lastHeitiName == null ? "" : SdyPlayerLyrics.lastHeitiName; }
    /**
     * The first true flag wins: an immersive chrome reports "immersive" even if the minimal, shell
     * or random flags are also set.
     */
    static String chromeKind() {
        if (s().usesImmersiveChrome()) return "immersive";
        if (s().isMinimalMode()) return "cream";
        if (s().shellChrome()) return "shell";
        if (s().usesRandomChrome()) return "random";
        return "";
    }
    static String chromeVisTok(int id) {
        // 可见态 token：vis/inv/gone + 实测尺寸；无 overlay / 找不到 View 时分别报 no-ov / miss
        if (s().overlay == null) return "no-ov";
        View v = s().pageView(id);
        if (v == null) return "miss";
        int vis = v.getVisibility();
        // A visible 120 by 48 px view gives "vis:120x48"; the size is read from the view whatever
        // its visibility.
        return (vis == View.VISIBLE ? "vis" : vis == View.INVISIBLE ? "inv" : "gone")
                + ":" + v.getWidth() + "x" + v.getHeight();
    }
    static String chromeFollowStudyVis() { return chromeVisTok(R.id.sdy_native_cloud_study); }
    /**
     * Joins the short, long and land variants, for example "s=vis:200x40|l=gone:0x0|d=miss".
     */
    static String chromeFollowHintVis() {
        return "s=" + chromeVisTok(R.id.sdy_native_follow_read_hint)
            + "|l=" + chromeVisTok(R.id.sdy_native_follow_read_hint_long)
            + "|d=" + chromeVisTok(R.id.sdy_native_follow_read_hint_land);
    }
    static String chromeFollowExitVis() {
        return "s=" + chromeVisTok(R.id.sdy_native_follow_exit)
            + "|l=" + chromeVisTok(R.id.sdy_native_follow_exit_long)
            + "|d=" + chromeVisTok(R.id.sdy_native_follow_exit_land);
    }
    static String chromeSleepVisTok() {
        return "cloud=" + chromeVisTok(R.id.sdy_native_cloud_sleep)
            + "|shell=" + chromeVisTok(R.id.sdy_native_player_sleep);
    }
    static String chromeMyReadVisTok() { return chromeVisTok(R.id.sdy_native_cloud_my_read); }
    static int chromeCloseGY() { return screenY(R.id.sdy_native_cloud_close); }
    static int chromeLyricBottom() { return SdyPlayerLyrics.chromeLyricBottom(); }
    static int chromeActionsGY() { return screenY(R.id.sdy_native_player_actions); }
    static int chromeAudioGX() { return screenX(R.id.sdy_native_cloud_audio); }
    static int chromeAudioGY() { return screenY(R.id.sdy_native_cloud_audio); }
    static int chromeAudioW() { return viewW(R.id.sdy_native_cloud_audio); }
    static int chromeAudioH() { return viewH(R.id.sdy_native_cloud_audio); }
    // 竖向对齐：音效钮中心 − 交互行中心（任一不可见 → -1）
    static int chromeAudioJiaohuDy() {
        View a = s().pageView(R.id.sdy_native_cloud_audio);
        View j = s().pageView(R.id.sdy_native_player_actions);
        if (a == null || j == null || a.getVisibility() != View.VISIBLE
                || j.getVisibility() != View.VISIBLE || a.getHeight() <= 0 || j.getHeight() <= 0) return -1;
        // Compares vertical centres in screen px: audio at y 800 with height 40 (centre 820)
        // against actions at y 790 with height 60 (centre 820) gives 0; a negative result means
        // the audio centre is higher.
        return screenY(R.id.sdy_native_cloud_audio) + a.getHeight() / 2
             - (screenY(R.id.sdy_native_player_actions) + j.getHeight() / 2);
    }
    // 横向对齐：音效钮左沿 − 循环键左沿（任一不可见 → -1）
    static int chromeAudioLoopDx() {
        View a = s().pageView(R.id.sdy_native_cloud_audio);
        View l = s().pageView(R.id.sdy_native_player_loop);
        if (a == null || l == null || a.getVisibility() != View.VISIBLE
                || l.getVisibility() != View.VISIBLE || a.getWidth() <= 0 || l.getWidth() <= 0) return -1;
        // Difference of left edges on screen; a positive value means the audio button starts to
        // the right of the loop key.
        return screenX(R.id.sdy_native_cloud_audio) - screenX(R.id.sdy_native_player_loop);
    }
    // 竖向对齐：音效钮中心 − 定时钮中心（任一不可见 → -1）
    static int chromeAudioSleepDy() {
        View a = s().pageView(R.id.sdy_native_cloud_audio);
        View t = s().pageView(R.id.sdy_native_cloud_sleep);
        if (a == null || t == null || a.getVisibility() != View.VISIBLE
                || t.getVisibility() != View.VISIBLE || a.getHeight() <= 0 || t.getHeight() <= 0) return -1;
        return screenY(R.id.sdy_native_cloud_audio) + a.getHeight() / 2
             - (screenY(R.id.sdy_native_cloud_sleep) + t.getHeight() / 2);
    }
    static int chromeFxGX() { return screenX(R.id.sdy_native_cloud_effect); }
    static String chromeLyricParent() { return SdyPlayerLyrics.chromeLyricParent(); }
    /**
     * With no overlay, or a background that is not a plain ColorDrawable, it reports opaque white
     * 0xFFFFFFFF.
     */
    static int chromeOverlayBg() {
        return (s().overlay != null
                && s().overlay.getBackground() instanceof android.graphics.drawable.ColorDrawable)
                ? ((android.graphics.drawable.ColorDrawable) s().overlay.getBackground()).getColor() : 0xFFFFFFFF;
    }
    static boolean chromePageBgOn() { return chromeViewShown(R.id.sdy_native_player_bg); }
    static boolean chromeScrimOn() { return chromeViewShown(R.id.sdy_native_player_scrim); }
    /**
     * Only the view's own visibility flag is read; a VISIBLE view inside a hidden parent still
     * counts as shown.
     */
    static boolean chromeViewShown(int id) {
        if (s().overlay == null) return false;
        View v = s().pageView(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }
    static int chromeViewW(int id) {
        if (s().overlay == null) return 0;
        View v = s().pageView(id);
        return v != null ? v.getWidth() : 0;
    }
    static int chromeViewH(int id) {
        if (s().overlay == null) return 0;
        View v = s().pageView(id);
        return v != null ? v.getHeight() : 0;
    }
    /**
     * Counts direct children of the lyrics LinearLayout whose flag is VISIBLE; INVISIBLE and GONE
     * rows are both left out.
     */
    static int chromeVisibleLyrics() {
        if (s().overlay == null) return 0;
        LinearLayout ll = s().pageView(R.id.sdy_native_player_lyrics);
        if (ll == null) return 0;
        int n = 0;
        for (int i = 0; i < ll.getChildCount(); i++) if (ll.getChildAt(i).getVisibility() == View.VISIBLE) n++;
        return n;
    }
    static String chromeLayout() { return SdyPlayerState.chromeLayout(); }
    /**
     * Order matters: random chrome forces white first, then ink-paper or shell forces the dark
     * ink, then immersive forces white, and only otherwise the session's own ink is used.
     */
    static int chromeIconInk() {
        if (s().usesRandomChrome()) return 0xFFFFFFFF;
        if (s().usesInkPaper() || s().shellChrome()) return SdyNativePlayerSession.INK_DARK;
        if (s().usesImmersiveChrome()) return 0xFFFFFFFF;
        return s().ink;
    }
    /**
     * Ink-paper is tested first, so it gives "black" even when the immersive chrome is also on;
     * "white" comes only from immersive without ink-paper.
     */
    static String chromeModeStroke() {
        // 深底白描边 / 浅底黑描边
        return s().usesInkPaper() ? "black" : s().usesImmersiveChrome() ? "white" : "black";
    }
    /**
     * Random chrome is answered before the page colour is looked at, so it always gives white
     * here.
     */
    static int chromeInkOnPage() {
        if (s().usesRandomChrome()) return 0xFFFFFFFF;
        // 按页面底色亮度判：浅底 → 深色墨，深底 → 浅色
        int pc = s().usesFogBg() ? SdyGlBgHost.pageColorInt() : 0xFFF6F1E7;
        // The 299/587/114 weights sum to 1000, so lum spans 0 to 255000 and the alpha byte is
        // masked away. For 0xFFF6F1E7: 246×299 + 241×587 + 231×114 = 73554 + 141467 + 26334 =
        // 241355.
        int lum = ((pc >> 16) & 0xFF) * 299 + ((pc >> 8) & 0xFF) * 587 + (pc & 0xFF) * 114;
        // 140000 is a brightness of 140 on the 0–255 scale; the 241355 example is above it and
        // gets INK_DARK.
        return lum >= 140000 ? SdyNativePlayerSession.INK_DARK : SdyNativePlayerSession.INK_LIGHT;
    }
    static int chromeSleepInk() {
        if (s().overlay == null) return 0;
        TextView t = s().pageView(R.id.sdy_native_cloud_sleep);
        return t != null ? t.getCurrentTextColor() : 0;
    }
    /**
     * Reports 1 only when the sleep timer is on and its label is non-null and non-empty.
     */
    static int chromeSleepOn() { return (SdyPlayerState.sleepOn && SdyPlayerState.sleepLabel != null && !SdyPlayerState.sleepLabel.isEmpty()) ? 1 : 0; }
    static String chromeBgKind() { return SdyPlayerMode.current().bg; }
    static int chromeDivineChars() { return SdyPlayerLyrics.divineChars(); }
    static int chromeLyricStroke() { return SdyPlayerLyrics.lyricStrokeCount(); }
    static int chromeActiveCue() { return SdyPlayerLyrics.activeCue(); }
    static int chromePyNeed() { return SdyDivineCharAnim.lastPyNeed(); }
    static int chromePyHave() { return SdyDivineCharAnim.lastPyHave(); }
    static boolean chromeZhuokai() { return s().overlay != null && s().lyricUsesZhuokai() && SdyZhuokaiFont.ready(s().overlay.getContext()); }
    static boolean chromeXuandong() { return s().overlay != null && s().usesInkPaper() && SdyXuandongFont.ready(s().overlay.getContext()); }
    static String chromeLyricStrokeHex() { return SdyPlayerLyrics.chromeLyricStrokeHex(); }

    /**
     * Picks the overlay's context first and the view's context second; the floor is converted from
     * dp only when one of them exists, otherwise floorDp is returned as raw px.
     */
    static int chromeGlyphPx(View t, float ratio, int floorDp) {
        Context ctx = s().overlay != null ? s().overlay.getContext() : (t != null ? t.getContext() : null);
        int floor = ctx != null ? s().dp(ctx, floorDp) : floorDp;
        if (t == null) return floor;
        // A fixed layout height wins over the measured one; MATCH_PARENT (-1) and WRAP_CONTENT
        // (-2) are not positive, so they fall through to getHeight.
        int h = t.getLayoutParams() != null ? t.getLayoutParams().height : 0;
        if (h <= 0) h = t.getHeight();
        if (h <= 0) return floor;
        // The floor is used only when no height is known; with a height of 48 and ratio 0.5 the
        // result is 24, and it never drops below 1.
        return Math.max(1, Math.round(h * ratio));
    }

    static int chromeLandFabRot() { return SdyPlayerFabs.landFabRot(s().overlay); }
    static int chromeOverlayPadBottom() { return s().overlay == null ? 0 : s().overlay.getPaddingBottom(); }
    static int chromeOrientStart() { return fabMarginStart(visibleFabOrientId()); }
    static int chromeOrientEnd() { return fabMarginEnd(visibleFabOrientId()); }
    static int chromeLockEnd() { return fabMarginEnd(visibleFabLockId()); }
    /**
     * Gives 1 only when the seek bar is the very first child of the progress row.
     */
    static int chromeSeekFirst() {
        if (s().overlay == null) return 0;
        View row = s().pageView(R.id.sdy_native_player_progress_row);
        if (!(row instanceof ViewGroup)) return 0;
        ViewGroup g = (ViewGroup) row;
        return (g.getChildCount() > 0 && g.getChildAt(0).getId() == R.id.sdy_native_player_seek) ? 1 : 0;
    }
    /**
     * Returns -1 until the overlay and the progress row are measured, and also when any of time,
     * seek or duration is not a direct child of the row.
     */
    static int chromeProgressInline() {
        if (s().overlay == null) return -1;
        if (s().overlay.getWidth() <= 0 || s().overlay.getHeight() <= 0) return -1;
        View row = s().pageView(R.id.sdy_native_player_progress_row);
        if (!(row instanceof ViewGroup) || row.getWidth() <= 0) return -1;
        ViewGroup g = (ViewGroup) row;
        int iTime = -1, iSeek = -1, iDur = -1;
        for (int i = 0; i < g.getChildCount(); i++) {
            View ch = g.getChildAt(i);
            if (ch == null) continue;
            int id = ch.getId();
            if (id == R.id.sdy_native_player_time) iTime = i;
            else if (id == R.id.sdy_native_player_seek) iSeek = i;
            else if (id == R.id.sdy_native_player_duration) iDur = i;
        }
        // If an id appears twice among the children, the last index found is the one compared.
        if (iTime < 0 || iSeek < 0 || iDur < 0) return -1;
        // 1 means the children run time, seek, duration from first to last; any other order gives
        // 0.
        return (iTime < iSeek && iSeek < iDur) ? 1 : 0;
    }
    static int chromeFollowHintAfterProgress() {
        // 同一 column 里 progress → hint 为相邻 sibling 时返回 1
        if (s().overlay == null) return 0;
        ViewGroup col = s().pageView(R.id.sdy_native_player_column);
        View row = s().pageView(R.id.sdy_native_player_progress_row);
        View hint = s().pageView(R.id.sdy_native_follow_read_hint);
        if (col == null || row == null || hint == null) return 0;
        // Both views must be direct children of the column; otherwise the answer is 0 even if they
        // sit next to each other elsewhere.
        if (row.getParent() != col || hint.getParent() != col) return 0;
        return col.indexOfChild(hint) == col.indexOfChild(row) + 1 ? 1 : 0;
    }
    /**
     * Returns -1 when there is no overlay or either row is missing or not VISIBLE.
     */
    static int chromeProgressTransportGap() {
        if (s().overlay == null) return -1;
        View row = s().pageView(R.id.sdy_native_player_progress_row);
        View tp = s().pageView(R.id.sdy_native_player_transport);
        if (row == null || tp == null
                || row.getVisibility() != View.VISIBLE || tp.getVisibility() != View.VISIBLE) return -1;
        // getTop and getBottom are relative to each view's parent, so this is a true pixel gap
        // only when both share a parent; a negative value means the transport starts above the
        // progress row's bottom.
        return tp.getTop() - row.getBottom();
    }
    static int chromeTimeColorInt() {
        View t = s().overlay == null ? null : s().pageView(R.id.sdy_native_player_time);
        return t instanceof TextView ? ((TextView) t).getCurrentTextColor() : 0;
    }
    static boolean chromeShort() { return SdyPlayerChrome.chromeShort(); }
    static boolean chromeLong() { return SdyPlayerChrome.chromeLong(); }
    static boolean chromeLand() { return SdyPlayerChrome.chromeLand(); }
    static boolean chromeCloseShown() { return vis(R.id.sdy_native_cloud_close); }
    static boolean chromeModeTopShown() { return vis(R.id.sdy_native_cloud_mode); }
    /**
     * In immersive chrome the lock FAB for the current layout is checked; otherwise the player's
     * own lock button.
     */
    static boolean chromeLockShown() { return s().usesImmersiveChrome() ? vis(visibleFabLockId()) : vis(R.id.sdy_native_player_lock); }
    static int chromeCoverVis() { return vis(R.id.sdy_native_player_cover) ? 1 : 0; }
    static int chromeShareVis() { return 0; }
    static int chromeLockBtnVis() { return vis(R.id.sdy_native_player_lock) ? 1 : 0; }
    static int chromeOrientBtnVis() { return vis(R.id.sdy_native_player_orient) ? 1 : 0; }
    static int chromeModeBtnVis() { return vis(R.id.sdy_native_player_mode_btn) ? 1 : 0; }
    static int chromeQueueBtnVis() { return vis(R.id.sdy_native_player_queue_btn) ? 1 : 0; }
    static int chromePlayerSleepVis() { return vis(R.id.sdy_native_player_sleep) ? 1 : 0; }
    static int chromeJiaohuModeVis() { return vis(R.id.sdy_native_jiaohu_mode) ? 1 : 0; }
    static int chromeTransportQueueVis() { return vis(R.id.sdy_native_transport_queue) ? 1 : 0; }
    static int chromeCloudSleepVis() { return vis(R.id.sdy_native_cloud_sleep) ? 1 : 0; }
    /**
     * Alpha as a rounded percentage, so 0.5 gives 50; -1 when the overlay or the view is missing.
     */
    static int chromeSleepAlphaPct() {
        if (s().overlay == null) return -1;
        View v = s().pageView(R.id.sdy_native_cloud_sleep);
        return v == null ? -1 : Math.round(v.getAlpha() * 100f);
    }
    /**
     * The land hint is checked first, then long, then short; the first VISIBLE one supplies its
     * rotation, rounded to whole degrees.
     */
    static int chromeFollowHintRot() {
        if (s().overlay == null) return 0;
        int[] hintIds = {R.id.sdy_native_follow_read_hint_land,
            R.id.sdy_native_follow_read_hint_long, R.id.sdy_native_follow_read_hint};
        for (int id : hintIds) {
            View h = s().pageView(id);
            if (h != null && h.getVisibility() == View.VISIBLE) return Math.round(h.getRotation());
        }
        return 0;
    }
    static int chromePlayFabRot() {
        if (s().overlay == null) return 0;
        View p = s().pageView(R.id.sdy_native_cloud_play);
        return p == null ? 0 : Math.round(p.getRotation());
    }
    static int chromeFollowRecDot() { return SdyPlayerState.followRecOn ? 1 : 0; }
    static int chromeSleepGY() { return screenY(R.id.sdy_native_cloud_sleep); }
    static int chromeSleepH() { return viewH(R.id.sdy_native_cloud_sleep); }
    static int chromeSearchVis() { return vis(R.id.sdy_native_cloud_search) ? 1 : 0; }
    static String chromeSleepLabel() { return (SdyPlayerState.sleepOn && SdyPlayerState.sleepLabel != null) ? SdyPlayerState.sleepLabel : ""; }
    /**
     * Requires the mode button to sit directly in the actions row and the actions row directly in
     * the column before their order is compared.
     */
    static boolean chromeJiaohuBelowLyrics() {
        if (s().overlay == null) return false;
        View jh = s().pageView(R.id.sdy_native_jiaohu_mode);
        ViewGroup actions = s().pageView(R.id.sdy_native_player_actions);
        ViewGroup col = s().pageView(R.id.sdy_native_player_column);
        View scroll = s().pageView(R.id.sdy_native_player_lyrics_scroll);
        if (jh == null || actions == null || col == null || scroll == null) return false;
        if (jh.getParent() != actions || actions.getParent() != col) return false;
        // 歌词行已不在列中时视为在歌词下方
        if (scroll.getParent() != col) return true;
        // indexOfChild follows layout order in the column, so a larger index for actions puts it
        // after the lyrics scroll.
        return col.indexOfChild(actions) > col.indexOfChild(scroll);
    }
    /**
     * True only when all four views are direct children of the named rows.
     */
    static boolean chromeShortInRow() { return parentIs(R.id.sdy_native_jiaohu_mode, R.id.sdy_native_player_actions)
        && parentIs(R.id.sdy_native_transport_queue, R.id.sdy_native_player_transport)
        && parentIs(R.id.sdy_native_player_lyric_prev, R.id.sdy_native_player_transport)
        && parentIs(R.id.sdy_native_player_lyric_next, R.id.sdy_native_player_transport); }
    /**
     * Names the orient FAB's parent as "overlay", "host" or, for any other parent, its simple
     * class name.
     */
    static String chromeLandFabParent() {
        if (s().overlay == null) return "none";
        View f = s().pageView(visibleFabOrientId());
        if (f == null || f.getParent() == null) return "none";
        if (f.getParent() == s().overlay) return "overlay";
        if (s().landHost != null && f.getParent() == s().landHost) return "host";
        return f.getParent().getClass().getSimpleName();
    }
    static int chromeOverlayRot() { return s().overlay == null ? 0 : Math.round(s().overlay.getRotation()); }
    /**
     * A positive fixed layout width wins; MATCH_PARENT or WRAP_CONTENT fall back to the measured
     * width, and a missing overlay or layout params give 0.
     */
    static int chromeOverlayBoxW() { return (s().overlay != null && s().overlay.getLayoutParams() != null) ? (s().overlay.getLayoutParams().width > 0 ? s().overlay.getLayoutParams().width : s().overlay.getWidth()) : 0; }
    static int chromeOverlayBoxH() { return (s().overlay != null && s().overlay.getLayoutParams() != null) ? (s().overlay.getLayoutParams().height > 0 ? s().overlay.getLayoutParams().height : s().overlay.getHeight()) : 0; }
    /**
     * The actions row is matched by id before the parent is compared with the overlay and the land
     * host; any other parent is named by viewIdName.
     */
    static String chromePyParent() {
        if (s().overlay == null) return "none";
        View py = s().pageView(R.id.sdy_native_py_bar);
        if (py == null || py.getParent() == null) return "none";
        View par = (View) py.getParent();
        // getParent is cast to View here, which assumes the pinyin bar's parent is a View.
        if (par.getId() == R.id.sdy_native_player_actions) return "actions";
        if (par == s().overlay) return "overlay";
        if (s().landHost != null && par == s().landHost) return "host";
        return viewIdName(par);
    }
    /**
     * Returns the raw visibility constant (0 visible, 4 invisible, 8 gone) or -1 when the overlay
     * or view is missing.
     */
    static int chromeActionsVis() { return visInt(R.id.sdy_native_player_actions); }
    static int chromePyVis() {
        if (visInt(R.id.sdy_native_player_pinyin) == 1) return 1;
        if (visInt(R.id.sdy_native_player_translation) == 1) return 1;
        return visInt(R.id.sdy_native_py_bar);
    }
    /**
     * Child index inside the overlay; later indices are drawn on top, and -1 means the view is not
     * a direct child.
     */
    static int chromeColumnZ() { return s().overlay == null ? -1 : overlayIndex(s().pageView(R.id.sdy_native_player_column)); }
    static int chromeHostIndex() { return overlayIndex(s().landHost); }
    static int chromeOrientH() { return viewH(visibleFabOrientId()); }
    static int chromeOrientW() { return viewW(visibleFabOrientId()); }
    static int chromeDownloadVis() { return vis(R.id.sdy_native_player_download) ? 1 : 0; }
    /**
     * Reports 1 as soon as any of the listed views, or the pinyin bar, is found with no parent.
     */
    static int chromeJiaohuOrphan() {
        for (int id : SdyPlayerChrome.JIAOHU_IDS) {
            View v = s().pageView(id);
            if (v != null && v.getParent() == null) return 1;
        }
        View py = s().pageView(R.id.sdy_native_py_bar);
        if (py != null && py.getParent() == null) return 1;
        return 0;
    }
    /**
     * Horizontal gap from the mode button's right edge to the translation's left edge: a[0] 100,
     * width 80 and b[0] 196 give 16.
     */
    static int chromeModeYiGap() {
        View jh = s().pageView(R.id.sdy_native_jiaohu_mode);
        View tr = s().pageView(R.id.sdy_native_player_translation);
        if (jh == null || tr == null || jh.getVisibility() != View.VISIBLE
                || tr.getVisibility() != View.VISIBLE) return -1;
        int[] a = new int[2]; int[] b = new int[2];
        jh.getLocationOnScreen(a); tr.getLocationOnScreen(b);
        return b[0] - (a[0] + jh.getWidth());
    }
    static int chromeLoopBoxH() { return viewH(R.id.sdy_native_player_loop); }
    static int chromeSkipBoxH() { return viewH(R.id.sdy_native_player_prev); }
    /**
     * Allows 2 px of slack on each axis, so an overlay of 1078×2398 inside a 1080×2400 parent
     * still counts as filling it.
     */
    static int chromeOverlayFill() {
        if (s().overlay == null || !(s().overlay.getParent() instanceof ViewGroup)) return 0;
        ViewGroup par = (ViewGroup) s().overlay.getParent();
        return (s().overlay.getHeight() >= par.getHeight() - 2 && s().overlay.getWidth() >= par.getWidth() - 2) ? 1 : 0;
    }
    static int chromeCommentBadgeVis() { return vis(R.id.sdy_native_player_comment_count) ? 1 : 0; }
    static String chromeCommentBadgeText() {
        if (s().overlay == null) return "";
        View v = s().pageView(R.id.sdy_native_player_comment_count);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }
    static int chromeCommentWrapH() {
        View wrap = s().pageView(R.id.sdy_native_player_comment_wrap);
        return wrap == null ? 0 : wrap.getHeight();
    }
    static int chromeCommentIconDy() {
        View cm = s().pageView(R.id.sdy_native_player_comment);
        View fv = s().pageView(R.id.sdy_native_player_fav);
        if (cm == null || fv == null || cm.getHeight() <= 0 || fv.getHeight() <= 0) return 0;
        int[] c = new int[2]; int[] f = new int[2];
        cm.getLocationOnScreen(c); fv.getLocationOnScreen(f);
        return (c[1] + cm.getHeight() / 2) - (f[1] + fv.getHeight() / 2);
    }
    static int chromeHeitiEqSans() { return "sans-serif".equals(SdyPlayerLyrics.lastHeitiName) ? 1 : 0; }
    /**
     * Badge top minus wrapper top in screen px; a negative value means the badge sticks out above
     * its wrapper, which chromeCommentClip reports as 1.
     */
    static int chromeCommentBadgeTop() {
        View badge = s().pageView(R.id.sdy_native_player_comment_count);
        View wrap = s().pageView(R.id.sdy_native_player_comment_wrap);
        if (badge == null || wrap == null || badge.getVisibility() != View.VISIBLE) return 0;
        int[] b = new int[2]; int[] w = new int[2];
        badge.getLocationOnScreen(b); wrap.getLocationOnScreen(w);
        return b[1] - w[1];
    }
    static int chromeCommentClip() { return chromeCommentBadgeTop() < 0 ? 1 : 0; }
    static String chromeFavTintHex() {
        return SdyCloudIcons.lastFavTint == null ? "none" : String.format("%08X", SdyCloudIcons.lastFavTint.intValue());
    }
    /**
     * Gives 1 when any of the play, loop or favourite views is a TextView with non-empty text.
     */
    static int chromeIconTextOn() {
        int[] icons = {R.id.sdy_native_player_play, R.id.sdy_native_player_loop, R.id.sdy_native_player_fav};
        for (int id : icons) { View v = s().pageView(id);
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) return 1;
        }
        return 0;
    }
    static int chromeProgressVertical() {
        if (s().overlay == null) return 0;
        View row = s().pageView(R.id.sdy_native_player_progress_row);
        if (!(row instanceof LinearLayout)) return 0;
        return ((LinearLayout) row).getOrientation() == LinearLayout.VERTICAL ? 1 : 0;
    }
    /**
     * getTop is relative to the FAB's parent, not the screen; -1 when the overlay or the FAB is
     * missing.
     */
    static int chromePlayTop() {
        if (s().overlay == null) return -1;
        View f = s().pageView(visibleFabPlayId());
        return f != null ? f.getTop() : -1;
    }
    static int chromePlayH() { return viewH(visibleFabPlayId()); }
    static int chromePlayVisH() { return visibleH(visibleFabPlayId()); }
    static int chromePlayVisW() { return visibleW(visibleFabPlayId()); }
    static int chromePlayGX() { return screenX(visibleFabPlayId()); }
    static int chromePlayGY() { return screenY(visibleFabPlayId()); }
    static int chromeTransportPlayH() { return viewH(R.id.sdy_native_player_play); }
    /**
     * Right edge of the queue button on screen (left x plus width); 0 when it is missing or not
     * VISIBLE.
     */
    static int chromeQueueEnd() {
        if (s().overlay == null) return 0;
        View q = s().pageView(R.id.sdy_native_transport_queue);
        if (q == null || q.getVisibility() != View.VISIBLE) return 0;
        int[] xy = new int[2]; q.getLocationOnScreen(xy);
        return xy[0] + q.getWidth();
    }
    static int chromeWebAbove() { return SdyGlBgHost.webAboveOverlay(s().overlay); }
    static int chromeOrientVisH() { return visibleH(visibleFabOrientId()); }
    static int chromeOrientVisW() { return visibleW(visibleFabOrientId()); }
    static int chromeOrientGY() { return screenY(visibleFabOrientId()); }
    static int chromeOrientGX() { return screenX(visibleFabOrientId()); }
    static int chromeLockVisH() { return visibleH(visibleFabLockId()); }
    static int chromeScrollTop() {
        if (s().overlay == null) return -1;
        View sc = s().pageView(R.id.sdy_native_player_lyrics_scroll);
        return sc != null ? sc.getTop() : -1;
    }
    static int chromeLandHostW() { return s().landHost == null ? 0 : s().landHost.getWidth(); }
    static int chromeLandHostH() { return s().landHost == null ? 0 : s().landHost.getHeight(); }
    static int chromeLandHostZ() { return overlayIndex(s().landHost); }
    static int chromeFabZ() { return hostIndex(visibleFabPlayId()); }
    static int chromeScrollZ() { return hostIndex(R.id.sdy_native_player_lyrics_scroll); }
    static int chromeNavB() { return SdyOverlayMetrics.navBottomPx; }
    static int chromeCutT() { return SdyOverlayMetrics.cutTopPx; }
    static int chromeCutL() { return SdyOverlayMetrics.cutLeftPx; }
    static int chromeCutR() { return SdyOverlayMetrics.cutRightPx; }
    static int chromeCutB() { return SdyOverlayMetrics.cutBottomPx; }
    static String chromeCutBoxes() { return SdyOverlayMetrics.cutBoxes != null ? SdyOverlayMetrics.cutBoxes : ""; }
    static String chromeOrientBox() { return screenBoxCsv(visibleFabOrientId()); }
    static String chromeOrientVisBox() { return visBoxCsv(visibleFabOrientId()); }
    static String chromePlayBox() { return screenBoxCsv(visibleFabPlayId()); }
    /**
     * Formats the host as "x,y,w,h,rDEG,txPX,clip0|1"; rotation and translation are cut toward
     * zero by the int cast.
     */
    static String chromeHostBox() {
        if (s().landHost == null) return "";
        int[] loc = new int[2]; s().landHost.getLocationOnScreen(loc);
        return loc[0] + "," + loc[1] + "," + s().landHost.getWidth() + "," + s().landHost.getHeight()
            + ",r" + (int) s().landHost.getRotation()
            + ",tx" + (int) s().landHost.getTranslationX() + ",clip" + (s().landHost.getClipChildren() ? 1 : 0);
    }
    /**
     * instanceof is false for null, so a missing overlay also gives -1.
     */
    static int chromeOverlayClip() { return !(s().overlay instanceof ViewGroup) ? -1 : (((ViewGroup) s().overlay).getClipChildren() ? 1 : 0); }
    static int chromeLockGX() { return screenX(visibleFabLockId()); }
    static int chromeLockGY() { return screenY(visibleFabLockId()); }
    static String chromeOrientCorners() { return viewCorners(visibleFabOrientId()); }
    static String chromePlayCorners() { return viewCorners(visibleFabPlayId()); }
    static String chromeOrientCover() { return firstHitAbove(visibleFabOrientId()); }
    static String chromeOrientHits() { return hitsAbove(visibleFabOrientId()); }
    /**
     * Tests the orient FAB's screen box against each cutout box and returns the first overlapping
     * entry exactly as written, or "" when none overlaps.
     */
    static String chromeFabPunch() {
        Rect r = screenBox(s().overlay == null ? null : s().pageView(visibleFabOrientId()));
        if (r.isEmpty() || SdyOverlayMetrics.cutBoxes == null || SdyOverlayMetrics.cutBoxes.isEmpty()) return "";
        // The bar is escaped because split takes a regular expression, where a bare "|" would
        // match the empty string.
        String[] boxes = SdyOverlayMetrics.cutBoxes.split("\\|");
        for (int i = 0; i < boxes.length; i++) {
            String[] p = boxes[i].split(",");
            // Entries with fewer than four fields, or with a field that is not an integer, are
            // skipped rather than ending the scan.
            if (p.length < 4) continue;
            try {
                Rect punch = new Rect(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
                // Rect.intersects needs a real overlap; boxes that only touch along an edge do not
                // count. A cutout "0,0,200,80" against a FAB box 150,40,250,140 is returned.
                if (Rect.intersects(r, punch)) return boxes[i];
            } catch (NumberFormatException ignored) { }
        }
        return "";
    }
    static int chromeVisBoxW() { return SdyOverlayMetrics.visBoxW; }
    static int chromeVisBoxH() { return SdyOverlayMetrics.visBoxH; }
    static int[] chromeVisibleLayoutBox() {
        return SdyPageLayout.visibleLayoutBox();
    }
    static int chromeParentH() { return s().overlay == null || !(s().overlay.getParent() instanceof ViewGroup) ? 0 : ((ViewGroup) s().overlay.getParent()).getHeight(); }
    static int chromeScreenH() { return s().boundAct == null ? 0 : s().boundAct.getResources().getDisplayMetrics().heightPixels; }
    static int chromeScreenW() { return s().boundAct == null ? 0 : s().boundAct.getResources().getDisplayMetrics().widthPixels; }
    /**
     * Scans from the last child down, so the answer is the topmost VISIBLE child in drawing order.
     */
    static String chromeOverlayTop() {
        if (!(s().overlay instanceof ViewGroup)) return "";
        ViewGroup g = (ViewGroup) s().overlay;
        if (g.getChildCount() <= 0) return "";
        // Children with VISIBLE set win even if they are fully covered or zero-sized.
        for (int i = g.getChildCount() - 1; i >= 0; i--) {
            View c = g.getChildAt(i);
            if (c != null && c.getVisibility() == View.VISIBLE) return viewIdName(c);
        }
        return "";
    }
    /**
     * Looks for the first VISIBLE view drawn above the play FAB whose screen box overlaps it:
     * later siblings in the land host, then overlay children after the host, then the lyrics
     * scroll, reported as "lyrics-under".
     */
    static String chromePlayCover() {
        View play = s().overlay == null ? null : s().pageView(visibleFabPlayId());
        if (play == null || play.getVisibility() != View.VISIBLE) return "gone";
        Rect pr = screenBox(play);
        if (pr.isEmpty()) return "empty";
        if (s().landHost != null) {
            // indexOfChild gives -1 when the FAB is not in the host, so +1 turns that into a scan
            // of every host child.
            int startIdx = s().landHost.indexOfChild(play) + 1;
            for (int i = startIdx; i < s().landHost.getChildCount(); i++) {
                View c = s().landHost.getChildAt(i);
                if (c == null || c == play || c.getVisibility() != View.VISIBLE) continue;
                if (Rect.intersects(pr, screenBox(c))) return viewIdName(c);
            }
        }
        if (s().overlay instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) s().overlay;
            // When the land host is absent or not a direct child of the overlay, the scan starts
            // at the overlay's first child.
            int startIdx = s().landHost != null ? g.indexOfChild(s().landHost) : -1;
            startIdx = startIdx >= 0 ? startIdx + 1 : 0;
            for (int i = startIdx; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c == null || c == s().landHost || c.getVisibility() != View.VISIBLE) continue;
                if (Rect.intersects(pr, screenBox(c))) return viewIdName(c);
            }
        }
        // lyrics scroll overlapping the play FAB on screen.
        View scroll = s().pageView(R.id.sdy_native_player_lyrics_scroll);
        // The lyrics scroll is checked on its own because it can sit inside the column rather than
        // among the overlay's direct children.
        if (scroll != null && scroll.getVisibility() == View.VISIBLE
            && Rect.intersects(pr, screenBox(scroll))) return "lyrics-under";
        return "";
    }
    static int chromeOverlayVis() { return s().overlay == null ? -1 : s().overlay.getVisibility(); }
    static boolean chromeSheetHiding() { return s().sheetHiding; }
    /**
     * Reads the decor view's background through the bound activity's window; false when either is
     * missing.
     */
    static boolean chromeWinOpaque() {
        if (s().boundAct == null) return false;
        Window w = s().boundAct.getWindow(); if (w == null) return false;
        Drawable bg = w.getDecorView().getBackground();
        // Only a ColorDrawable counts, and its alpha must be above 8 out of 255; any other
        // drawable type reports false.
        return bg instanceof ColorDrawable && ((ColorDrawable) bg).getAlpha() > 8;
    }
    static int chromeLyricBodyH() { return SdyPlayerLyrics.lyricBodyH(); }
    /**
     * Layout "land" wins, then "long" or the shell long-play case, and "short" is given only while
     * the progress row is VISIBLE.
     */
    static String chromeFollowHintKind() {
        if ("land".equals(chromeLayout())) return "land";
        if ("long".equals(chromeLayout()) || shellLongPlay()) return "long";
        View progress = s().overlay == null ? null : s().pageView(R.id.sdy_native_player_progress_row);
        if (progress != null && progress.getVisibility() == View.VISIBLE) return "short";
        return "";
    }
    /**
     * Needs the overlay, follow-read mode on and the player showing; then land, long and short
     * exit buttons are checked in that order.
     */
    static String chromeFollowExitKind() {
        if (s().overlay == null || !SdyPlayerState.followReadOn || !s().isShowing()) return "";
        View land = s().pageView(R.id.sdy_native_follow_exit_land);
        if (land != null && land.getVisibility() == View.VISIBLE) return "land";
        View lv = s().pageView(R.id.sdy_native_follow_exit_long);
        if (lv != null && lv.getVisibility() == View.VISIBLE) return "long";
        View st = s().pageView(R.id.sdy_native_follow_exit);
        if (st != null && st.getVisibility() == View.VISIBLE) return "short";
        return "";
    }

    // ── 底层小工具：几何 / 可见性 / 边距 / 命中包围盒 ────────────────────────────────────────
    static int fabMarginStart(int id) {
        // Margins are read only from FrameLayout params; any other param type, or a missing view,
        // gives 0.
        if (s().overlay == null) return 0;
        View v = s().pageView(id); return (v != null && v.getLayoutParams() instanceof FrameLayout.LayoutParams) ? ((FrameLayout.LayoutParams) v.getLayoutParams()).getMarginStart() : 0;
    }
    static int fabMarginEnd(int id) {
        if (s().overlay == null) return 0;
        View v = s().pageView(id); return (v != null && v.getLayoutParams() instanceof FrameLayout.LayoutParams) ? ((FrameLayout.LayoutParams) v.getLayoutParams()).getMarginEnd() : 0;
    }
    static boolean vis(int id) { if (s().overlay == null) return false; View v = s().pageView(id); return v != null && v.getVisibility() == View.VISIBLE; }
    /**
     * Long layout switches to the long-layout orient FAB; every other layout uses the cloud orient
     * FAB.
     */
    static int visibleFabOrientId() { return chromeLong() ? R.id.sdy_native_long_orient : R.id.sdy_native_cloud_orient; }
    /**
     * The long play FAB is also chosen in the shell long-play case, not only in the long layout.
     */
    static int visibleFabPlayId() { return (chromeLong() || shellLongPlay()) ? R.id.sdy_native_long_play : R.id.sdy_native_cloud_play; }
    // 非沉浸式、长歌词且为 classic / 卓凯 歌词样式时，播放键用长版
    static boolean shellLongPlay() {
        return !s().usesImmersiveChrome() && SdyPlayerState.lyricLong && (s().lyricClassic() || s().lyricZhuokai());
    }
    static int visibleFabLockId() { return chromeLong() ? R.id.sdy_native_long_lock : R.id.sdy_native_cloud_lock; }
    /**
     * Returns the raw visibility constant, so VISIBLE reads as 0, not 1; -1 marks a missing
     * overlay or view.
     */
    static int visInt(int id) { if (s().overlay == null) return -1; View v = s().pageView(id); return v != null ? v.getVisibility() : -1; }
    // ── 几何：取 View 四角映射后的屏幕坐标 ────────
    static String viewCorners(int id) {
        View v = s().overlay == null ? null : s().pageView(id);
        if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) return "";
        float w = v.getWidth(), h = v.getHeight();
        // Local corners in the order top-left, top-right, bottom-left, bottom-right; after
        // mapping, each pair is cut to int and written as "x,y;x,y;x,y;x,y", so a rotated view
        // shows its corners in rotated positions.
        float[] p = {0, 0, w, 0, 0, h, w, h};
        mapViewToScreen(v, p);
        return (int) p[0] + "," + (int) p[1] + ";" + (int) p[2] + "," + (int) p[3] + ";"
            + (int) p[4] + "," + (int) p[5] + ";" + (int) p[6] + "," + (int) p[7];
    }
    /**
     * Built from screenBox, so the size is the untransformed layout size starting at the view's
     * on-screen top-left.
     */
    static String screenBoxCsv(int id) {
        Rect r = screenBox(s().overlay == null ? null : s().pageView(id));
        return r.isEmpty() ? "" : r.left + "," + r.top + "," + r.right + "," + r.bottom;
    }

    /** 把 View 局部坐标点映射到全局坐标（含各层变换，不做 getGlobalVisibleRect 的裁剪）。 */
    static void mapViewToScreen(View v, float[] pts) {
        if (v == null || pts == null) return;
        Matrix m = new Matrix();
        // From API 29 the platform builds the whole local-to-global matrix; older versions rebuild
        // it by walking up the parents.
        if (Build.VERSION.SDK_INT >= 29) {
            v.transformMatrixToGlobal(m);
        } else {
            View cur = v;
            while (cur != null) {
                // For each level the scroll is undone, the view's own transform applied, then the
                // offset in its parent added; postTranslate and postConcat append, so inner views'
                // transforms apply before their parents'.
                m.postTranslate(-cur.getScrollX(), -cur.getScrollY());
                m.postConcat(cur.getMatrix());
                m.postTranslate(cur.getLeft(), cur.getTop());
                // The walk stops at the first parent that is not a View, which ends the chain at
                // the root of the hierarchy.
                cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
            }
        }
        m.mapPoints(pts);
    }
    /**
     * Returns an empty rect for null or non-VISIBLE views; otherwise the rect is clipped by every
     * ancestor, unlike mapViewToScreen.
     */
    static Rect visRect(View v) {
        Rect r = new Rect();
        if (v == null || v.getVisibility() != View.VISIBLE) return r;
        v.getGlobalVisibleRect(r);
        return r;
    }
    /**
     * Takes the name before the first comma, so "web" or "empty" come back unchanged when they
     * lead the list.
     */
    static String firstHitAbove(int fabId) {
        String hits = hitsAbove(fabId); if (hits.isEmpty()) return "";
        int c = hits.indexOf(',');
        return c >= 0 ? hits.substring(0, c) : hits;
    }
    /**
     * Lists, comma-separated, what is drawn above the FAB and overlaps its clipped visible rect;
     * "empty" means the FAB itself has no visible area.
     */
    static String hitsAbove(int fabId) {
        if (s().overlay == null) return "";
        View fab = s().pageView(fabId);
        Rect fr = visRect(fab);
        if (fr.isEmpty()) return "empty";
        StringBuilder hits = new StringBuilder();
        // "web" is written first whenever the web layer reports being above the overlay, before
        // any view names.
        if (SdyGlBgHost.webAboveOverlay(s().overlay) == 1) hits.append("web");
        if (s().landHost != null && fab != null && fab.getParent() == s().landHost)
            appendHits(hits, s().landHost, s().landHost.indexOfChild(fab) + 1, fr, fab);
        if (s().overlay instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) s().overlay;
            // If the land host is not a direct child, indexOfChild gives -1 and +1 makes the scan
            // start at the overlay's first child.
            appendHits(hits, g, s().landHost != null ? g.indexOfChild(s().landHost) + 1 : 0, fr, fab);
        }
        return hits.toString();
    }
    /**
     * Skips the FAB itself, the land host and non-VISIBLE children; each overlapping child adds
     * its id name with a comma between entries.
     */
    static void appendHits(StringBuilder hits, ViewGroup g, int start, Rect fr, View fab) {
        if (g == null || fr.isEmpty()) return;
        // A negative start is raised to 0, so every child is scanned.
        for (int i = Math.max(0, start); i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c == null || c == fab || c == s().landHost || c.getVisibility() != View.VISIBLE) continue;
            if (!Rect.intersects(fr, visRect(c))) continue;
            if (hits.length() > 0) hits.append(',');
            hits.append(viewIdName(c));
        }
    }
    /**
     * Empty when getGlobalVisibleRect returns false, which happens when no part of the view is
     * visible.
     */
    static String visBoxCsv(int id) {
        View v = s().overlay == null ? null : s().pageView(id);
        if (v == null) return "";
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r)) return "";
        return r.left + "," + r.top + "," + r.right + "," + r.bottom;
    }
    /**
     * Visible height after clipping by ancestors; 0 when the view is missing or fully clipped.
     */
    static int visibleH(int id) {
        View v = s().overlay == null ? null : s().pageView(id); if (v == null) return 0;
        Rect r = new Rect(); return v.getGlobalVisibleRect(r) ? r.height() : 0;
    }
    static int visibleW(int id) {
        View v = s().overlay == null ? null : s().pageView(id); if (v == null) return 0;
        Rect r = new Rect(); return v.getGlobalVisibleRect(r) ? r.width() : 0;
    }
    /**
     * Left edge on screen; -1 when the overlay or the view is missing.
     */
    static int screenX(int id) {
        View v = s().overlay == null ? null : s().pageView(id); if (v == null) return -1;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return loc[0];
    }
    static int screenY(int id) {
        View v = s().overlay == null ? null : s().pageView(id); if (v == null) return -1;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return loc[1];
    }
    /** 屏幕矩形：locationOnScreen 起点 + View 宽高（至少 1px）。 */
    static Rect screenBox(View v) {
        Rect r = new Rect();
        if (v == null) return r;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        // Width and height are raised to at least 1 px so a zero-sized view still gives a
        // non-empty rect that Rect.intersects can match.
        int w = Math.max(v.getWidth(), 1);
        int h = Math.max(v.getHeight(), 1);
        r.set(loc[0], loc[1], loc[0] + w, loc[1] + h);
        return r;
    }
    /**
     * indexOfChild returns -1 when the view is not a direct child of the overlay.
     */
    static int overlayIndex(View child) { return (s().overlay instanceof ViewGroup && child != null) ? ((ViewGroup) s().overlay).indexOfChild(child) : -1; }
    /**
     * Child index of the view inside the land host; -1 when the host, overlay or view is missing,
     * or the view is not a direct child.
     */
    static int hostIndex(int id) { return (s().landHost == null || s().overlay == null || s().pageView(id) == null) ? -1 : s().landHost.indexOfChild(s().pageView(id)); }
    /** id → 资源名；无 id 或查不到时回 simple class name */
    static String viewIdName(View v) {
        if (v == null) return "";
        int id = v.getId();
        if (id == View.NO_ID) return v.getClass().getSimpleName();
        // getResourceEntryName throws for ids that are not resources, such as ones made by
        // View.generateViewId, so these fall back to the class name.
        try { return v.getResources().getResourceEntryName(id); }
        catch (Exception e) { return v.getClass().getSimpleName(); }
    }
    static int viewH(int id) { if (s().overlay == null) return 0; View v = s().pageView(id); return v != null ? v.getHeight() : 0; }
    static int viewW(int id) { if (s().overlay == null) return 0; View v = s().pageView(id); return v != null ? v.getWidth() : 0; }
    static boolean parentIs(int childId, int parentId) { if (s().overlay == null) return false; View c = s().pageView(childId), p = s().pageView(parentId); return c != null && p != null && c.getParent() == p; }
    /**
     * The ceiling is applied first and the floor last, so floor wins if it exceeds ceil: (10, 50,
     * 40) gives 40 and (10, 5, 40) gives 10.
     */
    static int clampPx(int floor, int want, int ceil) {
        return Math.max(floor, Math.min(ceil, want));
    }
    /** want = k × (cssDp / density / 100)，夹于 [gFloorCss, gCeilCss] 后乘 density 取整。 */
    static int cssClampPx(Context c, int cssDp, float gFloorCss, float k, float gCeilCss) {
        float density = c.getResources().getDisplayMetrics().density;
        if (density < 0.5f) density = 1f;  // 密度异常时按 1 处理
        // Density cancels unless the clamp bites: cssDp 1080, density 2.75, k 10 gives 3.927 × 10
        // = 39.27, inside [12, 48], times 2.75 → 108, the same as 1080 × 10 / 100. With a ceiling
        // of 30 it becomes 30 × 2.75 = 82.5 → 83.
        float cssVw = (cssDp / density) / 100f;
        return Math.round(Math.max(gFloorCss, Math.min(gCeilCss, cssVw * k)) * density);
    }

    /** 短版 transport 超出 groupW − 2×pad 时，按比例缩小各按钮宽度（最少 1px）。
     * 计数的按钮（可见、非 "sdy-spread"、非 loop/play/sleep）每枚按 btnW 计。 */
    static int[] fitShortTransport(int groupW, int pad, int btnW, int loopW, int playW) {
        View tr = s().overlay == null ? null : s().pageView(R.id.sdy_native_player_transport);
        // If the transport row is missing or not a ViewGroup, counted stays 0 and only loop/play
        // are fitted.
        int counted = 0;
        if (tr instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) tr;
            for (int i = 0; i < g.getChildCount(); i++) {
                View ch = g.getChildAt(i);
                if (ch == null || ch.getVisibility() != View.VISIBLE) continue;
                // equals on the literal is null-safe, so untagged children are counted normally.
                if ("sdy-spread".equals(ch.getTag())) continue;
                int id = ch.getId();
                if (id == R.id.sdy_native_player_loop || id == R.id.sdy_native_player_play) continue;
                if (id == R.id.sdy_native_player_sleep || id == R.id.sdy_native_cloud_sleep) continue;
                counted++;
            }
        }
        // avail never goes below 0; when the padding eats the whole width, f is 0 and every
        // returned width is raised to 1.
        int avail = Math.max(0, groupW - pad * 2);
        int nat = loopW + playW + counted * btnW;
        // nat > 0 guards the division. Example: groupW 300, pad 10 gives avail 280. With loopW 40,
        // playW 40, four counted buttons and btnW 60, nat is 320 and f is 0.875, giving {53, 35,
        // 35}. Each width is rounded on its own, so the new total (282) can be a pixel or two off
        // avail.
        if (nat > avail && nat > 0) {
            float f = (float) avail / nat;
            int tgt = Math.max(1, Math.round(btnW * f));
            int tgtLoop = Math.max(1, Math.round(loopW * f));
            int tgtPlay = Math.max(1, Math.round(playW * f));
            return new int[]{tgt, tgtLoop, tgtPlay};
        }
        // Without shrinking, the three inputs come back unchanged in the same order: button, loop,
        // play.
        return new int[]{btnW, loopW, playW};
    }

    // 进度条填充色：色底已绘色优先；其次 mode 的 seekFill；为 0 时取封面色（无色 → 白）
    static int seekBarFillInt() {
        // The painted colour is used only while the mode uses a colour background and the painted
        // value is non-zero.
        if (SdyPlayerMode.current().usesColor() && SdyColorBg.painted() != 0) return SdyColorBg.painted();
        int f = SdyPlayerMode.current().seekFill;
        if (f != SdyPlayerMode.SEEK_COVER) return f;
        int r = SdyGlBgHost.rawCoverColorInt();
        // The mask ignores alpha, so a cover colour whose red, green and blue are all zero is
        // replaced with opaque white.
        return (r & 0x00FFFFFF) != 0 ? r : 0xFFFFFFFF;
    }
    static int seekBarTrackInt() {
        return SdyPlayerMode.current().seekTrack;
    }
    static int seekBarTimeInt() {
        return SdyPlayerMode.current().seekText;
    }
    /**
     * Any fill that is not one of the three named constants is reported as "custom".
     */
    static String seekBarKind() {
        int f = SdyPlayerMode.current().seekFill;
        if (f == SdyPlayerMode.SEEK_COVER) return "cover";
        if (f == SdyPlayerMode.SEEK_FILL_CREAM) return "cream";
        if (f == SdyPlayerMode.SEEK_FILL_WHITE) return "white";
        return "custom";
    }
    /**
     * elapsedRealtime is monotonic and keeps counting in deep sleep, so 1 holds only until the
     * stored deadline passes.
     */
    static int fxBounceOn() {
        return SystemClock.elapsedRealtime() < SdyActionChrome.fxBounceUntil ? 1 : 0;
    }
    /**
     * setVisibility is called only when the value differs, so repeated calls with the same value
     * leave the view untouched; there is no overlay check, only a null check on the looked-up
     * view.
     */
    static void setVis(int id, int vis) {
        View v = s().pageView(id);
        if (v != null && v.getVisibility() != vis) v.setVisibility(vis);
    }
}
