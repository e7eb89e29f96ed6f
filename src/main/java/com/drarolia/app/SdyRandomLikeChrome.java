/*
 * Handles the random-mode like button and its counts. bind sets a click that emits "like" unless
 * the player is locked. apply sends likeN and favN payloads to the count store, and stores the
 * "liked" flag in player state before repainting the counts. geom adds the screen positions of the
 * fav and like buttons to a probe object.
 */
package com.drarolia.app;

import android.view.View;

import com.getcapacitor.JSObject;

/** Random-mode like/fav chrome and counts. */
final class SdyRandomLikeChrome {

    private SdyRandomLikeChrome() {
    }

    static void bind() {
        View like = SdyNativePlayerPage.pageView(R.id.sdy_native_random_like);
        if (like == null) {
            return;
        }
        like.setOnClickListener(
            v -> {
                // While the player is locked, taps are ignored and no action is emitted.
                if (SdyPlayerState.locked) return;
                PlayerUiPlugin.emitAction("like");
            }
        );
    }

    static void apply(String type, JSObject payload) {
        // Other type values are ignored.
        if ("likeN".equals(type) || "favN".equals(type)) {
            SdyRandomActCount.num(type, payload);
        } else if ("liked".equals(type)) {
            SdyPlayerState.liked = SdyActionChrome.actionChromeTruth(payload, "liked");
            SdyRandomActCount.paint();
        }
    }

    static void paint() {
        // The click is bound again on each paint, so a newly attached like view also gets it.
        bind();
        SdyRandomActCount.paint();
    }

    static void geom(JSObject out) {
        out.put("rFavT", SdyOverlayMetrics.screenY(R.id.sdy_native_random_fav));
        out.put("rFavL", SdyOverlayMetrics.screenX(R.id.sdy_native_random_fav));
        out.put("rLikeT", SdyOverlayMetrics.screenY(R.id.sdy_native_random_like));
        out.put("rLikeL", SdyOverlayMetrics.screenX(R.id.sdy_native_random_like));
    }
}
