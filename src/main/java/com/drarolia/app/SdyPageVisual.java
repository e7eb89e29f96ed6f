/*
 * Switches the player page's visual mode, chrome layout, loop and sleep labels and paused state,
 * writing to SdyPlayerState and the current session, and repaints when the session is showing.
 * applyModeFlags only updates flags and the ink colour. applyVisual then redraws from them in a
 * fixed order: overlay fill, cover, text ink, lyrics, action chrome, bar icons, background entity,
 * vinyl, immersive layout, and system bars last. setSuspended either pauses the background and
 * raises the web layer for a sheet, or undoes that and calls applyVisual.
 */
package com.drarolia.app;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

/**
 * 视觉 / 浮层 / 背景：铺底、墨色、弹层、visual attach、顶栏。
 */
final class SdyPageVisual {
    private SdyPageVisual() {
    }

    static void stackCloudGlIfNeeded() {
        SdyPlayerBg.apply();
    }

    static void paintCreamPage() {
        // Random-chrome modes get a transparent overlay in applyVisual, so the cream fill is
        // skipped for them.
        if (SdyNativePlayerSession.current().usesRandomChrome()) {
            return;
        }
        if (SdyNativePlayerSession.current().overlay != null) {
            SdyNativePlayerSession.current().overlay.setBackgroundColor(SdyNativePlayerSession.CREAM_BG);
        }
    }

    static void setChromeLayout(String layout) {
        // Any layout other than "long" or "land", including null, becomes "short". Fake landscape
        // forces "land", and without it a requested "land" drops to "long". As a result, "land" is
        // stored only in fake landscape.
        String chromeLayout = "long".equals(layout) || "land".equals(layout) ? layout : "short";
        if (SdyPlayerState.fakeLandscape) {
            chromeLayout = "land";
        } else if ("land".equals(chromeLayout)) {
            chromeLayout = "long";
        }
        SdyNativePlayerSession sess = SdyNativePlayerSession.current();
        // When the resolved layout already matches and immersive chrome is showing, nothing is
        // redone, not even the system bars.
        if (chromeLayout.equals(SdyOverlayMetrics.chromeLayout())
                && sess.isShowing() && sess.usesImmersiveChrome()) {
            return;
        }
        // The layout is stored even while hidden, so the next visual pass uses it. Only showing
        // immersive chrome is rebuilt at once, but system bars are applied in either case.
        SdyPlayerState.layout = chromeLayout;
        if (sess.isShowing() && sess.usesImmersiveChrome()) {
            SdyPageLayout.applyImmersiveChrome();
            SdyActionChrome.bindFxChrome();
            SdyPlayerLyrics.relight();
        }
        SdyPageLayout.applySystemBars();
    }

    static void setVisual(String mode) {
        setVisual(mode, false);
    }

    static void setVisual(String mode, boolean slideShowImages) {
        // The mode before the change, compared after applyModeFlags to decide whether the vinyl
        // card must be detached.
        String before = SdyPlayerState.modeId;
        applyModeFlags(mode, slideShowImages);
        if (SdyNativePlayerSession.current().isShowing()) {
            // A vinyl card built for another mode holds that mode's disc and needle: build it anew.
            if (!SdyPlayerState.modeId.equals(before)) SdyVinyl.detach();
            // While hidden only the flags change, and a later applyVisual picks them up.
            applyVisual();
        }
    }

    static void setSheetSlide(boolean slide) {
        SdyNativePlayerSession.current().sheetSlide = slide;
    }

    static void setMiniExpandOnShow(boolean expand) {
        SdyNativePlayerSession.current().miniExpandOnShow = expand;
    }

    static void setLoopChrome(String loopLabel, String loopMode) {
        // A null label becomes "" and others are trimmed. An unknown loopMode keeps the previous
        // mode while the label is still updated.
        SdyNativePlayerSession.current().loopLabel = loopLabel == null ? "" : loopLabel.trim();
        if ("single".equals(loopMode) || "once".equals(loopMode)
                || "list".equals(loopMode) || "keep".equals(loopMode)) {
            SdyNativePlayerSession.current().loopMode = loopMode;
        }
        if (SdyNativePlayerSession.current().isShowing()) {
            SdyLoopSleepChrome.bindLoopSleepChrome();
        }
    }

    static void setSleepChrome(String sleepLabel, boolean sleepOn) {
        SdyPlayerState.sleepLabel = sleepLabel == null ? "" : sleepLabel.trim();
        SdyPlayerState.sleepOn = sleepOn;
        if (SdyNativePlayerSession.current().isShowing()) {
            SdyLoopSleepChrome.bindLoopSleepChrome();
        }
    }

    static void setSuspended(boolean pause) {
        // Without an attached session and overlay, even the suspended flag is left unchanged.
        if (!SdyNativePlayerSession.current().isAttached() || SdyNativePlayerSession.current().overlay == null) {
            return;
        }
        SdyPlayerState.suspended = pause;
        if (pause) {
            // Backgrounds other than fog keep their cover while paused, while fog pauses its
            // surface.
            if (!SdyNativePlayerSession.current().usesFogBg()) {
                SdyGlBgHost.pauseFogKeepCover();
            } else {
                SdyGlBgHost.pauseFogSurface();
            }
            SdyGlBgHost.prepareWebPaintForSheet();
            final View overlay = SdyNativePlayerSession.current().overlay;
            // Two nested posts delay raising the web layer by two passes of the UI queue. Each
            // pass bails out if the page was resumed or the overlay replaced in the meantime, so a
            // quick resume does not end with the web layer on top.
            overlay.post(() -> {
                if (!SdyPlayerState.suspended || SdyNativePlayerSession.current().overlay != overlay) {
                    return;
                }
                overlay.post(() -> {
                    if (!SdyPlayerState.suspended || SdyNativePlayerSession.current().overlay != overlay) {
                        return;
                    }
                    SdyGlBgHost.raiseWebForSheet();
                });
            });
            if (SdyNativePlayerSession.current().backCb != null) {
                SdyNativePlayerSession.current().backCb.setEnabled(false);
            }
            SdyPageLayout.applyPageBarIcons(true);
        } else {
            // On resume the overlay is shown and brought to front before the web layer is lowered,
            // then the full visual is reapplied.
            SdyNativePlayerSession.current().overlay.setVisibility(View.VISIBLE);
            SdyNativePlayerSession.current().overlay.bringToFront();
            SdyPageLayout.pinLandHostZ();
            SdyGlBgHost.lowerWebAfterSheet();
            if (SdyNativePlayerSession.current().backCb != null) {
                SdyNativePlayerSession.current().backCb.setEnabled(true);
            }
            SdyPageVisual.applyVisual();
        }
    }

    static void applyModeFlags(String mode, boolean slideShowImages) {
        // A null or empty mode falls back to "color". imageMode is true only for the exact id
        // "image".
        SdyPlayerState.modeId = mode == null || mode.isEmpty() ? "color" : mode;
        SdyPlayerState.imageMode = "image".equals(SdyPlayerState.modeId);
        SdyPlayerMode.Spec spec = SdyPlayerMode.of(SdyPlayerState.modeId);
        SdyPlayerState.immersiveBg = spec.immersiveChrome();
        // Long lyrics are switched off for any mode whose spec supports neither the classic nor
        // the zhuokai lyric style.
        if (!spec.lyricClassic() && !spec.lyricZhuokai()) {
            SdyPlayerState.lyricLong = false;
        }
        SdyNativePlayerSession sess = SdyNativePlayerSession.current();
        // Ink is opaque white for random chrome and INK_LIGHT for immersive chrome that is neither
        // ink paper nor shell chrome. Every other case gets INK_DARK.
        sess.ink = sess.usesRandomChrome() ? 0xFFFFFFFF
                : (sess.usesImmersiveChrome() && !sess.usesInkPaper() && !sess.shellChrome()
                ? SdyNativePlayerSession.INK_LIGHT : SdyNativePlayerSession.INK_DARK);
    }

    static void applyInkChrome() {
        if (SdyNativePlayerSession.current().overlay == null) {
            return;
        }
        if (SdyNativePlayerSession.current().usesRandomChrome()) {
            return;
        }
        // Only views that are TextViews get the ink, and other ids are skipped.
        for (int id : SdyPlayerChrome.CHROME_TEXT_IDS) {
            View view = SdyNativePlayerPage.pageView(id);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(SdyNativePlayerSession.current().ink);
            }
        }
        View cover = SdyNativePlayerPage.pageView(R.id.sdy_native_player_cover);
        if (cover != null) {
            // The cover is hidden in immersive, minimal or vinyl modes. Its fill is translucent
            // white in immersive chrome and solid beige otherwise.
            cover.setVisibility(SdyNativePlayerSession.current().usesImmersiveChrome()
                    || SdyNativePlayerSession.current().isMinimalMode()
                    || SdyNativePlayerSession.current().usesVinyl() ? View.GONE : View.VISIBLE);
            cover.setBackgroundColor(SdyNativePlayerSession.current().usesImmersiveChrome() ? 0x33FFFFFF : 0xFFE8E0D4);
        }
    }

    static void applyVisual() {
        if (SdyNativePlayerSession.current().overlay == null) {
            return;
        }
        // Random chrome gets a transparent overlay. Colour, image and fog modes get no fill here.
        // The rest get the GL host page colour under immersive chrome, or a light fill otherwise.
        if (SdyNativePlayerSession.current().usesRandomChrome()) {
            SdyNativePlayerSession.current().overlay.setBackgroundColor(0x00000000);
        } else if (!SdyPlayerMode.current().usesColor() && !SdyPlayerMode.current().usesImage()
                && !SdyNativePlayerSession.current().usesFogBg()) {
            SdyNativePlayerSession.current().overlay.setBackgroundColor(
                    SdyNativePlayerSession.current().usesImmersiveChrome()
                            ? SdyGlBgHost.pageColorInt() : 0xFFF6F1E7);
        }
        SdyCoverChrome.bindBgCover();
        applyInkChrome();
        // The lyric bind time is stored in lyricMs and is near zero when the views are already
        // current.
        long lyricBindT0 = SystemClock.uptimeMillis();
        if (!SdyPlayerLyrics.viewsCurrent()) {
            SdyPlayerLyrics.bind(false);
        }
        SdyNativePlayerLife.lyricMs = SystemClock.uptimeMillis() - lyricBindT0;
        // A second bind with true runs when immersive chrome has lyric cues but no chrome lyric
        // rows yet.
        if (SdyNativePlayerSession.current().usesImmersiveChrome() && !SdyNativePlayerSession.current().lyricNone()
                && SdyLyricCues.cueCount() > 0 && SdyPlayerLyrics.chromeLyricsCount() == 0) {
            SdyPlayerLyrics.bind(true);
        }
        SdyActionChrome.bindFxChrome();
        SdyNativePlayerSession.current().bindChrome();
        SdyPageLayout.applyPageBarIcons(SdyPlayerState.suspended || !SdyNativePlayerSession.current().usesImmersiveChrome()
                || SdyNativePlayerSession.current().usesInkPaper());
        // The background attach time is recorded only for colour or image modes, each into its own
        // field.
        long visualT0 = SystemClock.uptimeMillis();
        SdyPlayerBg.apply();
        if (SdyPlayerMode.current().usesColor()) {
            SdyNativePlayerLife.colorAttachMs = SystemClock.uptimeMillis() - visualT0;
        } else if (SdyPlayerMode.current().usesImage()) {
            SdyNativePlayerLife.imageAttachMs = SystemClock.uptimeMillis() - visualT0;
        }
        SdyVinyl.apply();
        SdyPageLayout.applyImmersiveChrome();
        // Fake landscape and fx chrome are redone after applyImmersiveChrome for immersive modes,
        // and system bars are applied last on every path.
        if (SdyNativePlayerSession.current().usesImmersiveChrome()) {
            SdyPageLayout.applyFakeLandscape();
            SdyActionChrome.bindFxChrome();
        }
        SdyPageLayout.applySystemBars();
    }

}
