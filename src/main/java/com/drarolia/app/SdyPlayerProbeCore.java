/*
 * Writes the always-present probe fields: session status flags, mode, vinyl measurements,
 * background and chrome state.
 */
package com.drarolia.app;

import com.getcapacitor.JSObject;

final class SdyPlayerProbeCore {

    static void put(JSObject ok) {
        ok.put("showing", SdyNativePlayerSession.current().isShowing());
        ok.put("attached", SdyNativePlayerSession.current().isAttached());
        ok.put("suspended", SdyNativePlayerSession.current().isSuspended());
        ok.put("locked", SdyNativePlayerSession.current().isLocked());

        // Some flags are written as 1 or 0 ints while others, such as showing and rotated, are raw
        // booleans, so readers must handle both forms.
        ok.put("lockAutoHidden", SdyPlayerState.lockAutoHidden ? 1 : 0);
        ok.put("rotated", SdyNativePlayerSession.current().isFakeLandscape());

        ok.put("modeId", SdyNativePlayerSession.current().activeModeId());
        ok.put("paperInk", SdyNativePlayerSession.current().usesInkPaper() ? 1 : 0);

        // lyric and bgAsset come from SdyPlayerMode.current(), which resolves
        // SdyPlayerState.modeId. They do not use the session's activeModeId written above.
        ok.put("lyric", SdyPlayerMode.current().lyric);

        ok.put("vinyl", SdyNativePlayerSession.current().usesVinyl() ? 1 : 0);
        ok.put("vinylVis", SdyVinyl.vis());
        ok.put("vinylSideDp", SdyVinyl.sideDp());
        ok.put("vinylSpinMs", SdyVinyl.spinMs());
        ok.put("armDeg", SdyVinyl.armDeg());
        ok.put("labelPct", SdyVinyl.labelPct());
        ok.put("armLeftDp", SdyVinyl.armLeftDp());
        ok.put("armTopDp", SdyVinyl.armTopDp());
        ok.put("armWDp", SdyVinyl.armWDp());
        ok.put("vinylLight", SdyVinyl.lightOn());
        ok.put("vinylGlow", SdyVinyl.glowOn());

        ok.put("lyricLong", SdyPlayerState.lyricLong ? 1 : 0);

        ok.put("paintedHex", SdyColorBg.paintedHex());

        ok.put("scenicUrl", SdyImageBg.paintedUrl());

        ok.put("scenicPrime", SdyImageBg.primedUrl());

        ok.put("bgAsset", SdyPlayerMode.current().bgAsset);

        ok.put("chromeLayout", SdyPlayerState.chromeLayout());
        ok.put("chromeKind", SdyOverlayMetrics.chromeKind());
        ok.put("chromeOn", SdyNativePlayerSession.current().usesImmersiveChrome() ? 1 : 0);
        ok.put("sheetHiding", SdyOverlayMetrics.chromeSheetHiding() ? 1 : 0);
    }

    private SdyPlayerProbeCore() {}
}
