/*
 * Fills a JSObject with visibility and geometry probes for the random-mode chrome. Visibility is
 * encoded as 1 for visible, 0 for not visible and -1 for a missing view; missing positions are
 * written as -1 and missing widths as 0. There are three paths: no overlay, overlay outside random
 * mode, and random mode. Only the random-mode path adds searchV, the fav/like positions from
 * SdyRandomLikeChrome.geom and the fields written by SdyRandomVinylPad.geom. Every path writes
 * cutTop.
 */
package com.drarolia.app;

import android.view.View;

import com.getcapacitor.JSObject;

final class SdyRandomProbeGeom {

    private SdyRandomProbeGeom() {
    }

    static void fill(JSObject out) {
        View root = SdyNativePlayerSession.current().attachedOverlay();
        boolean usesRandomChrome = SdyNativePlayerSession.current().usesRandomChrome();
        // With no overlay, both visibility probes are -1 and the geometry fields use the same
        // placeholders as outside random mode.
        if (root == null) {
            out.put("rHostV", -1);
            out.put("colV", -1);
            out.put("rPlayW", 0);
            out.put("rPlayX", -1);
            out.put("rHostX", -1);
            out.put("rHostW", 0);
            out.put("rPlayOn", -1);
            out.put("rTitleT", -1);
            out.put("rFavT", -1);
            out.put("rVinylT", -1);
            out.put("rCloseT", -1);
            out.put("cutTop", SdyOverlayMetrics.cutTopPx);
            return;
        }
        View host = root.findViewById(R.id.sdy_native_random_host);
        View col = root.findViewById(R.id.sdy_native_player_column);
        int rHostV = host != null ? (host.getVisibility() == View.VISIBLE ? 1 : 0) : -1;
        int colV = col != null ? (col.getVisibility() == View.VISIBLE ? 1 : 0) : -1;
        // All fields are written; outside random mode they get -1/0 placeholders.
        out.put("rHostV", rHostV);
        out.put("colV", colV);
        // Outside random mode, only the visibility of the host and column is measured.
        if (!usesRandomChrome) {
            out.put("rPlayW", 0);
            out.put("rPlayX", -1);
            out.put("rHostX", -1);
            out.put("rHostW", 0);
            out.put("rPlayOn", -1);
            out.put("rTitleT", -1);
            out.put("rFavT", -1);
            out.put("rVinylT", -1);
            out.put("rCloseT", -1);
            out.put("cutTop", SdyOverlayMetrics.cutTopPx);
            return;
        }
        out.put("rPlayW", SdyOverlayMetrics.visibleW(R.id.sdy_native_random_play));
        out.put("rPlayX", SdyOverlayMetrics.screenX(R.id.sdy_native_random_play));
        // The host position and width fall back to -1 and 0 when the host is absent.
        out.put("rHostX", host != null ? SdyOverlayMetrics.screenX(R.id.sdy_native_random_host) : -1);
        out.put("rHostW", host != null ? host.getWidth() : 0);
        out.put(
            "rPlayOn",
            MediaPlaybackService.engineSnapshot().playing ? 1 : 0
        );
        out.put("rTitleT", SdyOverlayMetrics.screenY(R.id.sdy_native_random_title));
        // This call writes rFavT again along with the fav left edge and the like position.
        SdyRandomLikeChrome.geom(out);
        SdyRandomVinylPad.geom(root, out);
        out.put("rCloseT", SdyOverlayMetrics.screenY(R.id.sdy_native_random_close));
        out.put("cutTop", SdyOverlayMetrics.cutTopPx);
        // searchV is written only on this path and is always 0.
        out.put("searchV", 0);
    }

}
