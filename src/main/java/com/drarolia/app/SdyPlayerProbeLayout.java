/*
 * Fills one JSObject with the current layout and chrome state so a probe can read it in a single
 * object. Values come from static getters and fields across SdyOverlayMetrics, SdyPageLayout, the
 * SdyDirectedBg, SdyFireBg, SdyStarsBg and SdyWaveBg backgrounds, SdySplashGif, SdyVinyl,
 * SdyPlayerLyrics, SdyPlayerState and SdyPlayerChrome, plus the current SdyNativePlayerSession.
 * The detailed flag only adds six hit and cover keys in the middle; the other keys are written on
 * every call. SdyRandomProbeGeom.fill runs last, so its keys go in after everything written here.
 */
package com.drarolia.app;

import com.getcapacitor.JSObject;

/** 布局探针字段。 */
final class SdyPlayerProbeLayout {

    /**
     * Private constructor, so the class cannot be instantiated from outside and is used only
     * through the static put.
     */
    private SdyPlayerProbeLayout() {}

    /**
     * ret must be non-null; keys are written in source order, and because JSObject.put replaces, a
     * key already present in ret ends up with the value read here.
     */
    static void put(JSObject ret, boolean detailed) {
        // statusBarHidden, and further down fireDrawn, shortInRow, pageBgOn, scrimOn and
        // winOpaque, are turned into 1 or 0 here; most other getters' values go in as returned.
        ret.put("statusHidden", com.drarolia.app.SdyPageLayout.statusBarHidden() ? 1 : 0);
        ret.put("landFabRot", com.drarolia.app.SdyOverlayMetrics.chromeLandFabRot());
        ret.put("orientStart", com.drarolia.app.SdyOverlayMetrics.chromeOrientStart());
        ret.put("orientEnd", com.drarolia.app.SdyOverlayMetrics.chromeOrientEnd());
        ret.put("lockEnd", com.drarolia.app.SdyOverlayMetrics.chromeLockEnd());
        ret.put("seekFirst", com.drarolia.app.SdyOverlayMetrics.chromeSeekFirst());
        ret.put("overlayPadB", com.drarolia.app.SdyOverlayMetrics.chromeOverlayPadBottom());
        ret.put("bgKind", com.drarolia.app.SdyOverlayMetrics.chromeBgKind());
        ret.put("bgLandRot", com.drarolia.app.SdyDirectedBg.rot());
        ret.put("bgLandW", com.drarolia.app.SdyDirectedBg.boxW());
        ret.put("bgLandH", com.drarolia.app.SdyDirectedBg.boxH());
        ret.put("bgLandFocus", com.drarolia.app.SdyDirectedBg.focusPct());
        ret.put("fireDrawn", com.drarolia.app.SdyFireBg.fireDrawn() ? 1 : 0);
        ret.put("fireSurf", com.drarolia.app.SdyFireBg.fireSurf());
        ret.put("fireOpaque", com.drarolia.app.SdyFireBg.fireOpaque());
        ret.put("fireWPct", com.drarolia.app.SdyFireBg.fireWPct());
        ret.put("fireHPct", com.drarolia.app.SdyFireBg.fireHPct());
        ret.put("flameN", com.drarolia.app.SdyFireBg.flameN());
        // flameWide through fireJag are fixed literals written unchanged on every call, not read
        // from SdyFireBg like the fire keys around them, so editing them changes only what the
        // probe reports.
        ret.put("flameWide", 135);
        ret.put("fireBed", 1);
        ret.put("bedY0", 36);
        ret.put("bedFloor", 1);
        ret.put("fireRise", 1);
        ret.put("fireCoreY", 1);
        ret.put("tongueFloor", 1);
        ret.put("fireJag", 1);
        ret.put("fireLiftPct", com.drarolia.app.SdyFireBg.fireLiftPct());
        ret.put("fireLeftPct", com.drarolia.app.SdyFireBg.fireLeftPct());
        ret.put("fireLand", com.drarolia.app.SdyFireBg.fireLandNow());
        ret.put("fireRightGrow", com.drarolia.app.SdyFireBg.fireRightGrowPct());
        ret.put("fireLandW", com.drarolia.app.SdyFireBg.fireLandWPct());
        ret.put("fireLandShift", com.drarolia.app.SdyFireBg.fireLandShiftPct());
        ret.put("fireLandHMul", com.drarolia.app.SdyFireBg.fireLandHMul());
        ret.put("fireLandY0", com.drarolia.app.SdyFireBg.fireLandY0());
        ret.put("fireReuse", com.drarolia.app.SdyFireBg.fireReuse());
        ret.put("sparkBorn", com.drarolia.app.SdyFireBg.sparkBorn());
        ret.put("starN", com.drarolia.app.SdyStarsBg.starN());
        ret.put("starReuse", com.drarolia.app.SdyStarsBg.reuse());
        // inkN, cueN, waveReuse and the ink keys are all read from SdyWaveBg getters; cueN here
        // comes from the wave background, not from SdyLyricCues.
        ret.put("inkN", com.drarolia.app.SdyWaveBg.inkN());
        ret.put("cueN", com.drarolia.app.SdyWaveBg.cueN());
        ret.put("waveReuse", com.drarolia.app.SdyWaveBg.reuse());
        ret.put("inkDrawn", com.drarolia.app.SdyWaveBg.drawn());
        ret.put("inkRms", com.drarolia.app.SdyWaveBg.rmsNow());
        ret.put("inkHex", com.drarolia.app.SdyWaveBg.hexNow());
        ret.put("inkRipple", com.drarolia.app.SdyWaveBg.rippleNow());
        ret.put("inkSeed", com.drarolia.app.SdyWaveBg.seedNow());
        ret.put("inkStyle", com.drarolia.app.SdyWaveBg.styleNow());
        ret.put("inkLayers", com.drarolia.app.SdyWaveBg.layersNow());
        ret.put("inkNear", com.drarolia.app.SdyWaveBg.nearNow());
        ret.put("inkWater", com.drarolia.app.SdyWaveBg.waterNow());
        ret.put("inkLand", com.drarolia.app.SdyWaveBg.landNow());
        ret.put("inkScene", com.drarolia.app.SdyWaveBg.sceneNow());
        // 沉浸式且非墨纸模式时为 1
        ret.put("barLight",
                SdyNativePlayerSession.current().usesInkPaper()
                || !SdyNativePlayerSession.current().usesImmersiveChrome() ? 0 : 1);
        ret.put("fxBounce", com.drarolia.app.SdyOverlayMetrics.fxBounceOn());
        ret.put("meteorOn", com.drarolia.app.SdyStarsBg.meteorOn());
        ret.put("meteorN", com.drarolia.app.SdyStarsBg.meteorN());
        ret.put("nebulaA", com.drarolia.app.SdyStarsBg.nebulaA());
        ret.put("showerInt", com.drarolia.app.SdyStarsBg.showerInt());
        ret.put("splashGifN", com.drarolia.app.SdySplashGif.gifN());
        ret.put("splashGifDone", com.drarolia.app.SdySplashGif.doneInt());
        ret.put("splashGifAsset", com.drarolia.app.SdySplashGif.assetName());
        // The chrome visibility getters here and below are passed through unchanged; none of them
        // is converted to 1 or 0 in this method.
        ret.put("jiaohuBelow", com.drarolia.app.SdyOverlayMetrics.chromeJiaohuBelowLyrics());
        ret.put("coverVis", com.drarolia.app.SdyOverlayMetrics.chromeCoverVis());
        ret.put("lockVis", com.drarolia.app.SdyOverlayMetrics.chromeLockBtnVis());
        ret.put("orientVis", com.drarolia.app.SdyOverlayMetrics.chromeOrientBtnVis());
        ret.put("modeBtnVis", com.drarolia.app.SdyOverlayMetrics.chromeModeBtnVis());
        ret.put("queueBtnVis", com.drarolia.app.SdyOverlayMetrics.chromeQueueBtnVis());
        ret.put("playerSleepVis", com.drarolia.app.SdyOverlayMetrics.chromePlayerSleepVis());
        ret.put("jiaohuModeVis", com.drarolia.app.SdyOverlayMetrics.chromeJiaohuModeVis());
        ret.put("transportQueueVis", com.drarolia.app.SdyOverlayMetrics.chromeTransportQueueVis());
        ret.put("cloudSleepVis", com.drarolia.app.SdyOverlayMetrics.chromeCloudSleepVis());
        ret.put("sleepGY", com.drarolia.app.SdyOverlayMetrics.chromeSleepGY());
        ret.put("sleepH", com.drarolia.app.SdyOverlayMetrics.chromeSleepH());
        ret.put("searchVis", com.drarolia.app.SdyOverlayMetrics.chromeSearchVis());
        // searchIcon, orientGlyph and modeGlyph are constant names; only lockGlyph varies, taking
        // fa-lock-open when SdyPlayerState.lockIconOpen is true and fa-lock otherwise.
        ret.put("searchIcon", "se3");
        ret.put("orientGlyph", "fa-mobile-screen-button");
        ret.put("lockGlyph", com.drarolia.app.SdyPlayerState.lockIconOpen ? "fa-lock-open" : "fa-lock");
        ret.put("modeGlyph", "fa-palette");
        ret.put("modeStroke", com.drarolia.app.SdyOverlayMetrics.chromeModeStroke());
        ret.put("sleepLabel", com.drarolia.app.SdyOverlayMetrics.chromeSleepLabel());
        ret.put("sleepOn", com.drarolia.app.SdyOverlayMetrics.chromeSleepOn());
        // sleepInk and pageInk drop alpha with the 0xFFFFFF mask and print six digits, e.g.
        // 0xFF112233 gives "112233".
        ret.put("sleepInk", String.format("%06X", com.drarolia.app.SdyOverlayMetrics.chromeSleepInk() & 0xFFFFFF));
        ret.put("pageInk", String.format("%06X", com.drarolia.app.SdyOverlayMetrics.chromeInkOnPage() & 0xFFFFFF));
        ret.put("shortInRow", com.drarolia.app.SdyOverlayMetrics.chromeShortInRow() ? 1 : 0);
        ret.put("landFabParent", com.drarolia.app.SdyOverlayMetrics.chromeLandFabParent());
        ret.put("overlayRot", com.drarolia.app.SdyOverlayMetrics.chromeOverlayRot());
        ret.put("overlayBoxW", com.drarolia.app.SdyOverlayMetrics.chromeOverlayBoxW());
        ret.put("overlayBoxH", com.drarolia.app.SdyOverlayMetrics.chromeOverlayBoxH());
        ret.put("pyParent", com.drarolia.app.SdyOverlayMetrics.chromePyParent());
        ret.put("actionsVis", com.drarolia.app.SdyOverlayMetrics.chromeActionsVis());
        ret.put("pyVis", com.drarolia.app.SdyOverlayMetrics.chromePyVis());
        ret.put("columnZ", com.drarolia.app.SdyOverlayMetrics.chromeColumnZ());
        ret.put("hostIndex", com.drarolia.app.SdyOverlayMetrics.chromeHostIndex());
        ret.put("orientH", com.drarolia.app.SdyOverlayMetrics.chromeOrientH());
        ret.put("orientW", com.drarolia.app.SdyOverlayMetrics.chromeOrientW());
        ret.put("downloadVis", com.drarolia.app.SdyOverlayMetrics.chromeDownloadVis());
        ret.put("jiaohuOrphan", com.drarolia.app.SdyOverlayMetrics.chromeJiaohuOrphan());
        // jiaohuGap reads the field SdyPlayerChrome.lastJiaohuGap directly, so it reports whatever
        // that field holds at the moment put runs.
        ret.put("jiaohuGap", SdyPlayerChrome.lastJiaohuGap);
        ret.put("modeYiGap", com.drarolia.app.SdyOverlayMetrics.chromeModeYiGap());
        ret.put("loopBoxH", com.drarolia.app.SdyOverlayMetrics.chromeLoopBoxH());
        ret.put("skipBoxH", com.drarolia.app.SdyOverlayMetrics.chromeSkipBoxH());
        ret.put("overlayFill", com.drarolia.app.SdyOverlayMetrics.chromeOverlayFill());
        // commentCount, like lockIconOpen and followReadOn, is read as a field straight from
        // SdyPlayerState rather than through a getter.
        ret.put("commentCount", com.drarolia.app.SdyPlayerState.commentCount);
        ret.put("commentBadgeVis", com.drarolia.app.SdyOverlayMetrics.chromeCommentBadgeVis());
        ret.put("commentBadgeText", com.drarolia.app.SdyOverlayMetrics.chromeCommentBadgeText());
        ret.put("commentWrapH", com.drarolia.app.SdyOverlayMetrics.chromeCommentWrapH());
        ret.put("commentBadgeTop", com.drarolia.app.SdyOverlayMetrics.chromeCommentBadgeTop());
        ret.put("commentClip", com.drarolia.app.SdyOverlayMetrics.chromeCommentClip());
        ret.put("favTint", com.drarolia.app.SdyOverlayMetrics.chromeFavTintHex());
        ret.put("iconTextOn", com.drarolia.app.SdyOverlayMetrics.chromeIconTextOn());
        ret.put("progressVertical", com.drarolia.app.SdyOverlayMetrics.chromeProgressVertical());
        ret.put("progressInline", com.drarolia.app.SdyOverlayMetrics.chromeProgressInline());
        ret.put("followHintAfter", com.drarolia.app.SdyOverlayMetrics.chromeFollowHintAfterProgress());
        ret.put("followHintKind", com.drarolia.app.SdyOverlayMetrics.chromeFollowHintKind());
        ret.put("followHintRot", com.drarolia.app.SdyOverlayMetrics.chromeFollowHintRot());
        ret.put("playFabRot", com.drarolia.app.SdyOverlayMetrics.chromePlayFabRot());
        ret.put("followRecDot", com.drarolia.app.SdyOverlayMetrics.chromeFollowRecDot());
        ret.put("sleepAlpha", com.drarolia.app.SdyOverlayMetrics.chromeSleepAlphaPct());
        // followReadOn is flattened to 1 or 0 here, whereas lockOpen further down writes its
        // boolean field as is.
        ret.put("followRead", com.drarolia.app.SdyPlayerState.followReadOn ? 1 : 0);
        ret.put("studyVis", com.drarolia.app.SdyOverlayMetrics.chromeFollowStudyVis());
        ret.put("hintVis", com.drarolia.app.SdyOverlayMetrics.chromeFollowHintVis());
        ret.put("exitVis", com.drarolia.app.SdyOverlayMetrics.chromeFollowExitVis());
        ret.put("sleepTok", com.drarolia.app.SdyOverlayMetrics.chromeSleepVisTok());
        ret.put("myReadVis", com.drarolia.app.SdyOverlayMetrics.chromeMyReadVisTok());
        ret.put("followExitKind", com.drarolia.app.SdyOverlayMetrics.chromeFollowExitKind());
        ret.put("progressGap", com.drarolia.app.SdyOverlayMetrics.chromeProgressTransportGap());
        // timeColor is formatted without a mask as %08X, keeping alpha first: 0xCCFFFFFF becomes
        // "CCFFFFFF".
        ret.put("timeColor", String.format("%08X", com.drarolia.app.SdyOverlayMetrics.chromeTimeColorInt()));
        ret.put("colGravity", com.drarolia.app.SdyOverlayMetrics.chromeColGravity());
        ret.put("colWrap", com.drarolia.app.SdyOverlayMetrics.chromeColWrap());
        ret.put("titleGY", com.drarolia.app.SdyOverlayMetrics.chromeTitleGY());
        ret.put("closeGY", com.drarolia.app.SdyOverlayMetrics.chromeCloseGY());
        // vinylTop through vinylBottom come from SdyVinyl, while pyMaxW, pyPair and lyricBottom
        // come from SdyPlayerLyrics; the keys around them are chrome metrics.
        ret.put("vinylTop", com.drarolia.app.SdyVinyl.topGY());
        ret.put("labelDx", com.drarolia.app.SdyVinyl.labelDx());
        ret.put("glowDx", com.drarolia.app.SdyVinyl.glowDx());
        ret.put("glowDy", com.drarolia.app.SdyVinyl.glowDy());
        ret.put("glowExtra", com.drarolia.app.SdyVinyl.glowExtraDp());
        ret.put("lightOffY", com.drarolia.app.SdyVinyl.lightOffYDp());
        ret.put("armDeg", com.drarolia.app.SdyVinyl.armDeg());
        ret.put("vinylBottom", com.drarolia.app.SdyVinyl.bottomGY());
        ret.put("pyMaxW", com.drarolia.app.SdyPlayerLyrics.pyMaxW());
        ret.put("scrollWeight", com.drarolia.app.SdyOverlayMetrics.chromeScrollWeight());
        ret.put("iconInk", com.drarolia.app.SdyOverlayMetrics.chromeIconInkHex());
        ret.put("bodyFace", com.drarolia.app.SdyOverlayMetrics.chromeBodyFace());
        ret.put("heitiName", com.drarolia.app.SdyOverlayMetrics.chromeHeitiName());
        ret.put("heitiEqSans", com.drarolia.app.SdyOverlayMetrics.chromeHeitiEqSans());
        ret.put("commentIconDy", com.drarolia.app.SdyOverlayMetrics.chromeCommentIconDy());
        ret.put("pyPair", com.drarolia.app.SdyPlayerLyrics.pyPairN());
        ret.put("lyricBottom", com.drarolia.app.SdyPlayerLyrics.chromeLyricBottom());
        ret.put("actionsGY", com.drarolia.app.SdyOverlayMetrics.chromeActionsGY());
        ret.put("audioGX", com.drarolia.app.SdyOverlayMetrics.chromeAudioGX());
        ret.put("audioGY", com.drarolia.app.SdyOverlayMetrics.chromeAudioGY());
        ret.put("audioW", com.drarolia.app.SdyOverlayMetrics.chromeAudioW());
        ret.put("audioH", com.drarolia.app.SdyOverlayMetrics.chromeAudioH());
        ret.put("audioJiaohuDy", com.drarolia.app.SdyOverlayMetrics.chromeAudioJiaohuDy());
        ret.put("audioLoopDx", com.drarolia.app.SdyOverlayMetrics.chromeAudioLoopDx());
        ret.put("audioSleepDy", com.drarolia.app.SdyOverlayMetrics.chromeAudioSleepDy());
        ret.put("fxGX", com.drarolia.app.SdyOverlayMetrics.chromeFxGX());
        // audioRot reuses chromeLandFabRot, the same getter already written under landFabRot, so
        // both keys report the same rotation.
        ret.put("audioRot", com.drarolia.app.SdyOverlayMetrics.chromeLandFabRot());
        ret.put("playTop", com.drarolia.app.SdyOverlayMetrics.chromePlayTop());
        ret.put("playH", com.drarolia.app.SdyOverlayMetrics.chromePlayH());
        ret.put("playVisH", com.drarolia.app.SdyOverlayMetrics.chromePlayVisH());
        ret.put("playVisW", com.drarolia.app.SdyOverlayMetrics.chromePlayVisW());
        ret.put("playGX", com.drarolia.app.SdyOverlayMetrics.chromePlayGX());
        ret.put("playGY", com.drarolia.app.SdyOverlayMetrics.chromePlayGY());
        ret.put("transportPlayH", com.drarolia.app.SdyOverlayMetrics.chromeTransportPlayH());
        ret.put("queueEnd", com.drarolia.app.SdyOverlayMetrics.chromeQueueEnd());
        ret.put("webAbove", com.drarolia.app.SdyOverlayMetrics.chromeWebAbove());
        ret.put("orientVisH", com.drarolia.app.SdyOverlayMetrics.chromeOrientVisH());
        ret.put("orientVisW", com.drarolia.app.SdyOverlayMetrics.chromeOrientVisW());
        ret.put("orientGX", com.drarolia.app.SdyOverlayMetrics.chromeOrientGX());
        ret.put("orientGY", com.drarolia.app.SdyOverlayMetrics.chromeOrientGY());
        ret.put("lockVisH", com.drarolia.app.SdyOverlayMetrics.chromeLockVisH());
        ret.put("scrollTop", com.drarolia.app.SdyOverlayMetrics.chromeScrollTop());
        ret.put("landHostW", com.drarolia.app.SdyOverlayMetrics.chromeLandHostW());
        ret.put("landHostH", com.drarolia.app.SdyOverlayMetrics.chromeLandHostH());
        ret.put("landHostZ", com.drarolia.app.SdyOverlayMetrics.chromeLandHostZ());
        ret.put("fabZ", com.drarolia.app.SdyOverlayMetrics.chromeFabZ());
        ret.put("scrollZ", com.drarolia.app.SdyOverlayMetrics.chromeScrollZ());
        ret.put("navB", com.drarolia.app.SdyOverlayMetrics.chromeNavB());
        ret.put("cutT", com.drarolia.app.SdyOverlayMetrics.chromeCutT());
        ret.put("cutL", com.drarolia.app.SdyOverlayMetrics.chromeCutL());
        ret.put("cutR", com.drarolia.app.SdyOverlayMetrics.chromeCutR());
        ret.put("cutB", com.drarolia.app.SdyOverlayMetrics.chromeCutB());
        ret.put("cutBoxes", com.drarolia.app.SdyOverlayMetrics.chromeCutBoxes());
        ret.put("orientBox", com.drarolia.app.SdyOverlayMetrics.chromeOrientBox());
        ret.put("orientVisBox", com.drarolia.app.SdyOverlayMetrics.chromeOrientVisBox());
        ret.put("playBox", com.drarolia.app.SdyOverlayMetrics.chromePlayBox());
        ret.put("hostBox", com.drarolia.app.SdyOverlayMetrics.chromeHostBox());
        ret.put("overlayClip", com.drarolia.app.SdyOverlayMetrics.chromeOverlayClip());
        ret.put("shareVis", com.drarolia.app.SdyOverlayMetrics.chromeShareVis());
        ret.put("lockGX", com.drarolia.app.SdyOverlayMetrics.chromeLockGX());
        ret.put("lockGY", com.drarolia.app.SdyOverlayMetrics.chromeLockGY());
        // 仅详细模式输出的命中/遮挡字段
        if (detailed) {
            ret.put("playCorners", com.drarolia.app.SdyOverlayMetrics.chromePlayCorners());
            ret.put("fabPunch", com.drarolia.app.SdyOverlayMetrics.chromeFabPunch());
            ret.put("orientCorners", com.drarolia.app.SdyOverlayMetrics.chromeOrientCorners());
            ret.put("orientCover", com.drarolia.app.SdyOverlayMetrics.chromeOrientCover());
            ret.put("orientHits", com.drarolia.app.SdyOverlayMetrics.chromeOrientHits());
            ret.put("playCover", com.drarolia.app.SdyOverlayMetrics.chromePlayCover());
        }
        // screenW onward are written whatever detailed is, so none of the keys after the block
        // depends on the flag.
        ret.put("screenW", com.drarolia.app.SdyOverlayMetrics.chromeScreenW());
        ret.put("screenH", com.drarolia.app.SdyOverlayMetrics.chromeScreenH());
        ret.put("visBoxW", com.drarolia.app.SdyOverlayMetrics.chromeVisBoxW());
        ret.put("visBoxH", com.drarolia.app.SdyOverlayMetrics.chromeVisBoxH());
        ret.put("parentH", com.drarolia.app.SdyOverlayMetrics.chromeParentH());
        ret.put("overlayTop", com.drarolia.app.SdyOverlayMetrics.chromeOverlayTop());
        ret.put("closeShown", com.drarolia.app.SdyOverlayMetrics.chromeCloseShown());
        ret.put("modeTop", com.drarolia.app.SdyOverlayMetrics.chromeModeTopShown());
        ret.put("lockShown", com.drarolia.app.SdyOverlayMetrics.chromeLockShown());
        // lockOpen is the raw boolean SdyPlayerState.lockIconOpen, the same value that chose
        // lockGlyph above, not 1 or 0.
        ret.put("lockOpen", com.drarolia.app.SdyPlayerState.lockIconOpen);
        ret.put("pageBgOn", com.drarolia.app.SdyOverlayMetrics.chromePageBgOn() ? 1 : 0);
        ret.put("scrimOn", com.drarolia.app.SdyOverlayMetrics.chromeScrimOn() ? 1 : 0);
        ret.put("overlayVis", com.drarolia.app.SdyOverlayMetrics.chromeOverlayVis());
        ret.put("winOpaque", com.drarolia.app.SdyOverlayMetrics.chromeWinOpaque() ? 1 : 0);
        ret.put("slotW", com.drarolia.app.SdyOverlayMetrics.chromeSlotW());
        ret.put("slotH", com.drarolia.app.SdyOverlayMetrics.chromeSlotH());
        ret.put("overlayBg", com.drarolia.app.SdyOverlayMetrics.chromeOverlayBg());
        // Runs last so its geometry keys come after all the keys above; because JSObject.put
        // replaces, any key it shares with one written here keeps the value it writes.
        SdyRandomProbeGeom.fill(ret);
    }
}
