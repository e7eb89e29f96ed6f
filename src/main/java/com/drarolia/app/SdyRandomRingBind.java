/*
 * Sizes the ring view inside a stage and gives it the halo background, or strips the stage and
 * ring backgrounds again. bind derives the ring's square size from the disc's layout width, scaled
 * by 1/0.95, plus 38dp on each side; clear only removes backgrounds and tolerates a null stage or
 * a missing ring.
 */
package com.drarolia.app;

import android.view.View;
import android.view.ViewGroup;

/** 随机面板外环光的绑定与清除。 */
final class SdyRandomRingBind {

    private SdyRandomRingBind() {
    }

    static void bind(View stage) {
        View ring = ring(stage);
        if (stage == null || ring == null) {
            return;
        }
        View disc = stage.findViewById(R.id.sdy_native_random_disc);
        stage.setLayerType(View.LAYER_TYPE_NONE, null);
        stage.setBackground(null);

        // Layout width is in pixels; MATCH_PARENT, WRAP_CONTENT or a missing disc all give a value
        // of 1 or less, which leaves the ring's size untouched below.
        int baseDp = disc == null || disc.getLayoutParams() == null ? 0 : disc.getLayoutParams().width;
        if (baseDp > 1) {
            // Example: a 190px disc becomes round(190 / 0.95) = 200px.
            baseDp = Math.round(baseDp / 0.95f);
        }
        // At density 2 this is 2 * 76 = 152px, so a 200px base gives a 352px ring.
        int extra = 2 * Math.round(38f * stage.getResources().getDisplayMetrics().density);
        int sizePx = baseDp + extra;
        ViewGroup.LayoutParams rp = ring.getLayoutParams();
        if (rp != null && baseDp > 1) {
            rp.width = sizePx;
            rp.height = sizePx;
            ring.setLayoutParams(rp);
        }
        ring.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ring.setBackground(SdyRandomHalo.forStage(stage));
    }

    static void clear(View stage) {
        View ring = ring(stage);
        if (stage != null) {
            stage.setBackground(null);
        }
        if (ring != null) {
            ring.setBackground(null);
        }
    }

    private static View ring(View stage) {
        return stage == null ? null : stage.findViewById(R.id.sdy_native_random_ring);
    }
}
