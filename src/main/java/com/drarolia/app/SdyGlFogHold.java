/*
 * Decides whether enabling fog must wait for a cover color, reading SdyGlCoverHex.lastBaseHex and
 * setting SdyGlBgHost.pendingOn and active as side effects.
 */
package com.drarolia.app;

import android.view.View;

/** 空色或 stock 绿时挂起迷雾开启并返回 true；已有非 stock 封面色时返回 false。 */
final class SdyGlFogHold {

    private SdyGlFogHold() {}

    static boolean block(boolean fog, String coverHex) {
        // An empty but non-null hex clears the last applied color and resets the renderer to a
        // fixed base before the hold decision.
        if (fog && coverHex != null && coverHex.isEmpty()) {
            SdyGlCoverHex.lastBaseHex = "";
            SdyGlCoverHex.lastBaseHexUrl = "";
            if (SdyGlBgHost.fog != null)
                SdyGlBgHost.fog.renderer.setBaseRgb(0.72f, 0.86f, 0.84f);
        }
        if (!fog || coverHex == null || (!coverHex.isEmpty() && !SdyGlCoverHex.isStockGreen(coverHex)))
            return false;
        // A stock hex is not held back if a non-stock cover color is already applied.
        if (!coverHex.isEmpty() && SdyGlCoverHex.lastBaseHex != null
                && !SdyGlCoverHex.lastBaseHex.isEmpty()
                && !SdyGlCoverHex.isStockGreen(SdyGlCoverHex.lastBaseHex))
            return false;
        SdyGlBgHost.pendingOn = true;
        // active is set only once the fog view is visible and has drawn.
        if (SdyGlBgHost.fog != null && SdyGlBgHost.fog.getVisibility() == View.VISIBLE
                && SdyGlBgHost.fog.renderer.hasDrawn())
            SdyGlBgHost.active = true;
        return true;
    }
}
