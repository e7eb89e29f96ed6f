/*
 * Draws a solid white dot at the centre of the given bounds, then a translucent white circle
 * blurred by a 20dp glow, whose radius is the dot's plus half the glow, reusing the caller's paint
 * for both.
 */
package com.drarolia.app;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** 大面板唱盘外环光 / 圆心填白 paint。 */
final class SdyRandomRing {

    private SdyRandomRing() {
    }

    static void paint(Canvas canvas, Paint paint, float dp, float stroke, Rect bounds) {
        float glow = 20f * dp;
        float ext = glow * 0.5f;
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        // Dot radius is half the stroke, with strokes above 1 first divided by 0.95, floored at
        // 1px: stroke 19 gives 20/2 = 10, stroke 0.5 gives 1.
        float eyeR = Math.max(1f, (stroke > 1f ? stroke / 0.95f : stroke) / 2f);

        // Clears any blur left by a previous glow pass so the centre dot stays sharp.
        paint.setMaskFilter(null);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, eyeR, paint);

        paint.setColor(0x99FFFFFF);
        paint.setMaskFilter(new BlurMaskFilter(Math.max(1f, glow), BlurMaskFilter.Blur.NORMAL));
        canvas.drawCircle(cx, cy, eyeR + ext, paint);
    }
}
