/*
 * Lyric TextView that paints an outline by drawing its text layout four times in the stroke color,
 * each copy shifted diagonally by a density-scaled radius, and then once more in its own text
 * color on top. Whether it outlines is decided again on every draw through strokeOn. That check
 * reads the session's lyric mode and, in classic or zhuokai mode, compares the nearest Integer tag
 * up the parent chain with the active cue.
 */
package com.drarolia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** Lyric text view that draws an outline behind its glyphs when the stroke is on. */
final class SdyLyricStrokeText extends TextView {

    SdyLyricStrokeText(Context c) {
        super(c);
    }

    boolean strokeOn() {
        if (!SdyLyricStroke.wanted() || getText() == null || getText().length() == 0) {
            return false;
        }
        // Outside classic and zhuokai modes every non-empty line is outlined. In those modes only
        // the line whose tag matches the active cue is outlined.
        if (!SdyNativePlayerSession.current().lyricClassic() && !SdyNativePlayerSession.current().lyricZhuokai()) {
            return true;
        }
        // Climbs from this view through its parents and stops at the first Integer tag, so a
        // closer tag hides any tag higher up. If no tag is found, there is no outline.
        View walk = this;
        while (walk != null) {
            Object tag = walk.getTag();
            if (tag instanceof Integer) {
                return ((Integer) tag) == SdyPlayerLyrics.activeCue();
            }
            walk = walk.getParent() instanceof View ? (View) walk.getParent() : null;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (!strokeOn() || layout == null) {
            super.onDraw(canvas);
            return;
        }
        // The shift is 1dp, or 1.5dp in zhuokai mode. At density 2 that is 2 or 3 pixels in each
        // direction.
        float r = getResources().getDisplayMetrics().density
                * (SdyNativePlayerSession.current().lyricZhuokai() ? 1.5f : 1f);
        int left = getCompoundPaddingLeft();
        int top = textDrawTop(layout);
        TextPaint paint = getPaint();
        // Saved before the paint color is overwritten, so the last pass draws in the view's real
        // text color and the paint is left holding it.
        int fill = getCurrentTextColor();
        paint.setColor(SdyLyricStroke.color());
        // Each save/restore pair undoes its own translate, so the four shifts never add up.
        canvas.save();
        canvas.translate(left - r, top - r);
        layout.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.translate(left + r, top - r);
        layout.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.translate(left - r, top + r);
        layout.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.translate(left + r, top + r);
        layout.draw(canvas);
        canvas.restore();
        paint.setColor(fill);
        // The fill pass sits at the unshifted position and covers the middle of the four copies,
        // so only their edges show as the outline.
        canvas.save();
        canvas.translate(left, top);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Matches TextView's vertical gravity. Measured 100, paddings 10/10, layout 50 gives free 30:
     * top is 10, center 25, bottom 40. Free is taken as zero when the text is taller than the view.
     */
    private int textDrawTop(Layout layout) {
        int free = getMeasuredHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom() - layout.getHeight();
        free = Math.max(free, 0);
        int vgrav = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        if (vgrav == Gravity.BOTTOM) {
            return getExtendedPaddingTop() + free;
        }
        if (vgrav == Gravity.CENTER_VERTICAL || vgrav == Gravity.CENTER) {
            return getExtendedPaddingTop() + (free / 2);
        }
        return getExtendedPaddingTop();
    }

}
