/*
 * Reports the random panel's vinyl cell geometry into a plugin result and writes a crash-store
 * entry when the cell is taller than the computed disc side. geom fills rVinylT, rVinylH and
 * rSide; miss packages those numbers into a JSON record for SdyCrashLogStore.
 */
package com.drarolia.app;

import android.content.Context;
import android.view.View;

import com.getcapacitor.JSObject;

import org.json.JSONObject;

final class SdyRandomVinylPad {

    /**
     * Last reported cell height; -1 means nothing logged yet. Being static, it persists for the
     * process, so a height is logged once across all layers.
     */
    private static int lastMiss = -1;

    private SdyRandomVinylPad() {
    }

    static void geom(View layer, JSObject out) {
        View vinyl = layer.findViewById(R.id.sdy_native_random_vinyl);
        View host = layer.findViewById(R.id.sdy_native_random_host);
        int vinylH = vinyl == null ? 0 : vinyl.getHeight();
        int rowW = host == null ? 0 : host.getWidth();
        float dp = layer.getResources().getDisplayMetrics().density;
        // Disc side is the smaller of 72% of the row width and 280dp: a 1000px row at density 3
        // gives min(720, 840) = 720. A row not yet laid out gives 0, which disables the check
        // below.
        int side = rowW > 0 ? Math.min(Math.round(rowW * 0.72f), Math.round(280f * dp)) : 0;
        out.put("rVinylT", SdyOverlayMetrics.screenY(R.id.sdy_native_random_vinyl));
        out.put("rVinylH", vinylH);
        out.put("rSide", side);
        // 唱片格高度超过圆盘边长时上报 ui-miss，同一 rVinylH 只记一次。
        if (side > 0 && vinylH > side && lastMiss != vinylH) {
            lastMiss = vinylH;
            miss(layer.getContext(), vinylH, side);
        }
    }

    private static void miss(Context ctx, int vinylH, int side) {
        // Any failure while building or storing the record is swallowed so geometry reporting
        // never throws.
        try {
            JSONObject o = new JSONObject();
            o.put("reason", "ui-miss");
            o.put("key", "vinyl-pad");
            o.put("via", "java");
            o.put("rVinylH", vinylH);
            o.put("rSide", side);
            SdyCrashLogStore.append(ctx, SdyCrashLogStore.fromPluginFields(ctx, "accept", "error", "[accept] random.vinyl-pad", "", "", "", "", true, o.toString()));
        } catch (Throwable ignored) {
        }
    }
}
