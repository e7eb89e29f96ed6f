/*
 * Fills a Capacitor JSObject with diagnostic player state. The what argument selects the layout,
 * fog or lyrics sections, or all of them, while the core fields and the playing flag are always
 * added.
 */
package com.drarolia.app;

import com.getcapacitor.JSObject;

final class SdyPlayerProbe {

    static void fill(JSObject ok, String what) {
        fill(ok, what, false);
    }

    static void fill(JSObject ok, String what, boolean dump) {
        // A null or empty what means "layout". An unrecognised value adds only the core fields and
        // playing.
        String w = (what == null || what.isEmpty()) ? "layout" : what;
        boolean all = "all".equals(w);
        boolean wantLayout = all || "layout".equals(w);
        boolean wantFog = all || "fog".equals(w);
        boolean wantLyrics = all || "lyrics".equals(w);

        SdyPlayerProbeCore.put(ok);

        // The dump flag only affects the layout section.
        if (wantLayout) SdyPlayerProbeLayout.put(ok, dump);

        if (wantFog) SdyPlayerProbeFog.put(ok);

        if (wantLyrics) SdyPlayerProbeLyrics.put(ok);

        ok.put("playing", MediaPlaybackService.engineSnapshot().playing);
    }

    private SdyPlayerProbe() {}
}
