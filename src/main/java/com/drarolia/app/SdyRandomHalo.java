/*
 * Creates the ring drawable for a random-mode vinyl stage. forStage takes the disc size from the
 * disc's layout-param width, which the chrome sizing pass sets, and otherwise uses the larger of
 * its measured width and height. It passes that size and the screen density to a Disc. Disc's draw
 * hands its paint, the density, the size and its bounds to SdyRandomRing.paint, and its alpha and
 * color filter are applied to that one Paint.
 */
package com.drarolia.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Drawable that paints the ring around the random-mode vinyl disc. */
final class SdyRandomHalo {

    private SdyRandomHalo() {
    }

    static Drawable forStage(View stage) {
        View disc = stage.findViewById(R.id.sdy_native_random_disc);
        int discPx =
            disc != null && disc.getLayoutParams() != null
                ? disc.getLayoutParams().width
                : 0;
        // A non-positive param width, such as MATCH_PARENT or WRAP_CONTENT, falls back to the
        // measured size; with no disc view the size stays 0.
        if (discPx <= 0 && disc != null) {
            discPx = Math.max(disc.getWidth(), disc.getHeight());
        }
        float density = stage.getResources().getDisplayMetrics().density;
        return new Disc(density, discPx);
    }

    private static final class Disc extends Drawable {
        private final float density;
        private final float discPx;
        /**
         * Anti-aliased paint that carries the alpha and color filter set on the drawable.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Disc(float density, int discPx) {
            this.density = density;
            this.discPx = discPx;
        }

        @Override
        public void draw(Canvas canvas) {
            SdyRandomRing.paint(canvas, paint, density, discPx, getBounds());
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent, so views behind the ring are still drawn.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
