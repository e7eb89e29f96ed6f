/*
 * Chooses which chrome variant the native player overlay shows and re-applies it to the whole
 * screen in one pass. apply() reads the current session. Random chrome takes an early exit through
 * SdyRandomHostMount and SdyChromeParts. Otherwise it lays out the cloud column, resets the shared
 * shell and applies the cockpit, then runs the first KIND_ROWS entry whose match() holds, and ends
 * with the pinyin, study and my-read chrome and the icon paint. The last*Px statics copy sizes
 * measured by SdyCockpitChromePart, and syncLastPx refreshes them after each cockpit step.
 */
package com.drarolia.app;

import android.view.View;

/**
 * 云功能岛 chrome：KIND 裁定 + 整屏 apply。云 FAB → SdyPlayerFabs；岛格 → SdyCockpitChromePart；共享悬浮 → SdyChromeParts。
 */
final class SdyPlayerChrome {

    /**
     * These five mirror SdyCockpitChromePart's fields of the same names and change only in
     * syncLastPx, so they lag until apply, applyCockpitChrome, applyShortChromeMetrics or
     * applyShortLayout runs.
     */
    static int lastBtnPx;
    static int lastLoopPx;
    static int lastPlayPx;
    static int lastJiaohuPx;
    static int lastJiaohuGap;

    /**
     * Ids of the player's labelled chrome: top controls, title and artist lines, action buttons,
     * the time and duration labels, and the transport keys.
     */
    static final int[] CHROME_TEXT_IDS = {
            R.id.sdy_native_player_close, R.id.sdy_native_player_lock, R.id.sdy_native_player_orient,
            R.id.sdy_native_player_effect, R.id.sdy_native_player_audio, R.id.sdy_native_player_mode_btn,
            R.id.sdy_native_player_queue_btn, R.id.sdy_native_player_title, R.id.sdy_native_player_artist,
            R.id.sdy_native_player_pinyin, R.id.sdy_native_player_translation, R.id.sdy_native_player_like,
            R.id.sdy_native_player_fav, R.id.sdy_native_player_tingdan, R.id.sdy_native_player_comment,
            R.id.sdy_native_player_share, R.id.sdy_native_player_download, R.id.sdy_native_player_time,
            R.id.sdy_native_player_duration, R.id.sdy_native_player_loop, R.id.sdy_native_player_prev,
            R.id.sdy_native_player_play, R.id.sdy_native_player_next, R.id.sdy_native_player_sleep,
    };

    /**
     * Unlike CHROME_TEXT_IDS, this names the wrap containers of like, fav and comment rather than
     * the inner buttons.
     */
    static final int[] JIAOHU_IDS = {
            R.id.sdy_native_jiaohu_mode, R.id.sdy_native_player_translation, R.id.sdy_native_player_pinyin,
            R.id.sdy_native_player_like_wrap, R.id.sdy_native_player_fav_wrap,
            R.id.sdy_native_player_comment_wrap, R.id.sdy_native_player_share, R.id.sdy_native_player_download,
    };

    private SdyPlayerChrome() {
    }

    /**
     * True only when the session uses immersive chrome and the layout string is exactly "short".
     * The constant-first equals returns false, without throwing, when chromeLayout() yields null.
     */
    static boolean chromeShort() {
        return SdyNativePlayerSession.current().usesImmersiveChrome()
                && "short".equals(SdyOverlayMetrics.chromeLayout());
    }

    /**
     * Same test as chromeShort, matching "long".
     */
    static boolean chromeLong() {
        return SdyNativePlayerSession.current().usesImmersiveChrome()
                && "long".equals(SdyOverlayMetrics.chromeLayout());
    }

    /**
     * Same test as chromeShort, matching "land".
     */
    static boolean chromeLand() {
        return SdyNativePlayerSession.current().usesImmersiveChrome()
                && "land".equals(SdyOverlayMetrics.chromeLayout());
    }

    static boolean wantsCockpit() {
        return SdyCockpitChromePart.wantsCockpit(SdyNativePlayerSession.current());
    }

    /** 整屏 apply —— KIND 裁定入口。 */
    static void apply() {
        SdyNativePlayerSession s = SdyNativePlayerSession.current();
        View attached = s.attachedOverlay();
        // With no overlay attached there is nothing to style, and every later step looks up views
        // under it.
        if (attached == null) return;
        // Random chrome mounts its own host and skips the column, shell, cockpit and kind pass
        // entirely.
        if (s.usesRandomChrome()) {
            SdyRandomHostMount.attachRandom(attached);
            SdyChromeParts.applyRandom(s);
            return;
        }
        // Unmounts the random host in case an earlier pass attached it, before the normal column
        // layout runs.
        SdyRandomHostMount.detachRandom(attached);
        SdyPageLayout.layoutCloudColumn();
        applySharedShell();
        SdyChromeParts.applyCockpit(s);
        // Syncs right after applyCockpit so the mirrored sizes match the cockpit before any kind
        // row runs.
        syncLastPx();
        // First match wins, so order is priority. A session that is both immersive and minimal
        // gets only applyImmersiveKind. The last row always matches and does nothing, which ends
        // the loop.
        for (KindRow row : KIND_ROWS) {
            if (row.match()) {
                row.run(attached);
                break;
            }
        }
        // Runs after the kind rows so that the pinyin bar and interaction row are settled on top
        // of whatever layout the row chose.
        applyPinyinChrome();
        SdyChromeParts.applyStudy(s);
        SdyChromeParts.applyMyRead(s);
        SdyCloudIcons.paintCloudIcons();
    }

    /**
     * Copies all five measured sizes. Call it after any SdyCockpitChromePart step that remeasures.
     */
    private static void syncLastPx() {
        lastBtnPx = SdyCockpitChromePart.lastBtnPx;
        lastLoopPx = SdyCockpitChromePart.lastLoopPx;
        lastPlayPx = SdyCockpitChromePart.lastPlayPx;
        lastJiaohuPx = SdyCockpitChromePart.lastJiaohuPx;
        lastJiaohuGap = SdyCockpitChromePart.lastJiaohuGap;
    }

    /**
     * Clears the GL slot background and hides the backdrop and scrim, then lays out by chrome
     * layout and pins the FABs.
     */
    private static void applyImmersiveKind(View attached) {
        View glSlot = attached.findViewById(R.id.sdy_native_gl_slot);
        if (glSlot != null) glSlot.setBackground(null);
        View bg = attached.findViewById(R.id.sdy_native_player_bg);
        if (bg != null) bg.setVisibility(View.GONE);
        View scrim = attached.findViewById(R.id.sdy_native_player_scrim);
        if (scrim != null) scrim.setVisibility(View.GONE);
        applyLayoutChrome();
        applyFabChrome();
    }

    /**
     * Hides the top bar, lyric chrome and every cloud and long FAB except long_play. Cover, title
     * and artist depend on the mode flags.
     */
    private static void applySharedShell() {
        SdyNativePlayerSession s = SdyNativePlayerSession.current();
        boolean imm = s.usesImmersiveChrome();
        boolean locked = s.isLocked();
        // Long lyrics need a classic or zhuokai lyric style together with the lyricLong flag.
        boolean longLyrics = (s.lyricClassic() || s.lyricZhuokai()) && SdyPlayerState.lyricLong;
        int gone = View.GONE;
        // When locked, "visible" collapses to GONE. For example, locked and not immersive leaves
        // the cover, title and artist all hidden.
        int vis = locked ? gone : View.VISIBLE;
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_top, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_cover,
                imm || s.isMinimalMode() || s.usesVinyl() ? gone : vis);
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_title, imm || longLyrics ? gone : vis);
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_artist, imm || longLyrics ? gone : vis);
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_lyric_chrome, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_lock, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_orient, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_mode_btn, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_queue_btn, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_sleep, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_download, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_cloud_mode, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_cloud_queue, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_cloud_lock, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_cloud_orient, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_cloud_play, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_long_lock, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_long_orient, gone);
        SdyOverlayMetrics.setVis(R.id.sdy_native_long_play, longLyrics && !locked ? View.VISIBLE : gone);
        // The long play FAB is re-pinned on every pass in which it is shown.
        if (longLyrics && !locked) {
            SdyPlayerFabs.pinLongPlay(SdyNativePlayerSession.current().attachedOverlay());
        }
        // Only non-immersive chrome forces the column back here. In immersive chrome,
        // applyLayoutChrome decides, and land hides it.
        if (!imm) {
            SdyOverlayMetrics.setVis(R.id.sdy_native_player_column, View.VISIBLE);
        }
    }

    private static void applyLayoutChrome() {
        // Land is checked before long. Reached only from immersive chrome, so any layout string
        // other than "land" or "long" falls to the short layout.
        if (chromeLand()) applyLandLayout();
        else if (chromeLong()) applyLongLayout();
        else applyShortLayout();
    }

    /**
     * Short layout is the only one that also applies the short chrome metrics and then refreshes
     * the mirrored sizes.
     */
    private static void applyShortLayout() {
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_column, View.VISIBLE);
        SdyPlayerLyrics.applyPaint();
        // When lyrics are hosted on the land host, their layout is left to that host, and only the
        // paint is applied.
        if (!SdyNativePlayerSession.current().lyricsOnLandHost()) SdyPlayerLyrics.applyLayout();
        SdyPageLayout.wrapColumnBottom();
        applyShortChromeMetrics();
        SdyPageLayout.pinLandHostZ();
        syncLastPx();
    }

    /**
     * Same as the short layout, minus the chrome metrics and the size sync.
     */
    private static void applyLongLayout() {
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_column, View.VISIBLE);
        SdyPlayerLyrics.applyPaint();
        if (!SdyNativePlayerSession.current().lyricsOnLandHost()) SdyPlayerLyrics.applyLayout();
        SdyPageLayout.wrapColumnBottom();
        SdyPageLayout.pinLandHostZ();
    }

    private static void applyLandLayout() {
        // Land hides the column and leaves the bottom wrap untouched.
        SdyOverlayMetrics.setVis(R.id.sdy_native_player_column, View.GONE);
        SdyPlayerLyrics.applyPaint();
        if (!SdyNativePlayerSession.current().lyricsOnLandHost()) SdyPlayerLyrics.applyLayout();
        SdyPageLayout.pinLandHostZ();
    }

    /**
     * Alias of applyCockpitChrome.
     */
    static void applyJiaohuChrome() {
        applyCockpitChrome();
    }

    static void applyCockpitChrome() {
        SdyChromeParts.applyCockpit(SdyNativePlayerSession.current());
        syncLastPx();
    }

    static void applyFabChrome() {
        SdyChromeParts.applyFabs(SdyNativePlayerSession.current());
    }

    static void applyStudyChrome() {
        SdyChromeParts.applyStudy(SdyNativePlayerSession.current());
    }

    static void applyMyReadChrome() {
        SdyChromeParts.applyMyRead(SdyNativePlayerSession.current());
    }

    /** 拼音条：沉浸 chrome 非短屏或锁定时收回 page_actions 并隐藏；锁定时始终隐藏。 */
    static void applyPinyinChrome() {
        if (SdyNativePlayerSession.current().attachedOverlay() == null) return;
        View pyBar = SdyNativePlayerPage.pageView(R.id.sdy_native_py_bar);
        // Pulls the bar back into page_actions and hides it when immersive chrome is not short, or
        // when it is locked.
        if (pyBar != null && SdyNativePlayerSession.current().usesImmersiveChrome()
                && (!chromeShort() || SdyNativePlayerSession.current().isLocked())) {
            SdyPageLayout.restorePyBarToActions();
            pyBar.setVisibility(View.GONE);
        }
        SdyPlayerLyrics.bindLyricChrome();
        // Re-hidden after bindLyricChrome, so a locked session ends with the bar GONE whatever the
        // binding set.
        if (pyBar != null && SdyNativePlayerSession.current().isLocked()) pyBar.setVisibility(View.GONE);
        applyJiaohuRow();
    }

    static void applyJiaohuRow() {
        SdyCockpitChromePart.applyJiaohuRow(SdyNativePlayerSession.current());
    }

    /**
     * Remeasures through the cockpit part, then syncs the mirrored sizes.
     */
    static void applyShortChromeMetrics() {
        SdyCockpitChromePart.applyShortChromeMetrics(SdyNativePlayerSession.current());
        syncLastPx();
    }

    /**
     * Ordered priority table scanned by apply(): immersive, minimal, shell, random, then a
     * catch-all that does nothing.
     */
    static final KindRow[] KIND_ROWS = {
            new KindRow() { boolean match() { return SdyNativePlayerSession.current().usesImmersiveChrome(); } void run(View a) { applyImmersiveKind(a); } },
            new KindRow() { boolean match() { return SdyNativePlayerSession.current().isMinimalMode(); } void run(View a) { SdyPlayerLyrics.applyLayout(); SdyPageLayout.fillColumnPage(); } },
            new KindRow() { boolean match() { return SdyNativePlayerSession.current().shellChrome(); } void run(View a) { SdyPlayerLyrics.applyLayout(); SdyPageLayout.fillShellPage(); } },
            new KindRow() { boolean match() { return SdyNativePlayerSession.current().usesRandomChrome(); } void run(View a) { SdyChromeParts.applyRandom(SdyNativePlayerSession.current()); } },
            new KindRow() { boolean match() { return true; } void run(View a) { } },
    };

    /**
     * The base row never matches and does nothing. Each entry overrides both methods.
     */
    private static class KindRow {
        boolean match() { return false; }
        void run(View attached) {}
    }
}
