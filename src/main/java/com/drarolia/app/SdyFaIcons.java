/*
 * Renders a single Font Awesome Solid glyph into a bitmap-backed Drawable. The glyph is drawn
 * either in one color or, for the palette glyph, as a rainbow gradient fill over a colored
 * outline. The typeface is loaded from the assets file on the first request and cached in a static
 * field that both drawing methods share.
 */
package com.drarolia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Font Awesome Solid 字形 → Drawable：单色 / 渐变通用。
 */
final class SdyFaIcons {

    /**
     * Glyph codepoints for drawable. Character.toChars turns each one into a one-char string for
     * drawText.
     */
    static final int PALETTE = 0xF53F;
    static final int SHARE = 0xF064;
    static final int STAR = 0xF005;
    static final int CLOCK = 0xF017;
    static final int LOCK = 0xF023;
    static final int LOCK_OPEN = 0xF3C1;
    static final int PAUSE = 0xF04C;
    static final int PLAY = 0xF04B;
    static final int ORIENT = 0xF3CD;
    static final int BOOK = 0xF02D;
    static final int VOLUME = 0xF028;
    static final int VOLUME_OFF = 0xF026;
    static final int CHEVRON_DOWN = 0xF078;
    /** 调色板彩虹渐变 stops。 */
    static final int[] PALETTE_RAINBOW = {
        0xFFFF6B6B, 0xFF4ECDC4, 0xFF45B7D1, 0xFF96CEB4,
        0xFFFFEAA7, 0xFFFDCB6E, 0xFFE17055, 0xFFD63031,
    };

    /**
     * Set by the first typeface call and reused after that.
     */
    private static Typeface solid;

    private SdyFaIcons() {}

    static Typeface typeface(Context ctx) {
        if (solid == null) solid = Typeface.createFromAsset(ctx.getAssets(), "fa-solid-900.ttf");
        return solid;
    }

    /** 单色 FA solid 字形 → Drawable。 */
    static Drawable drawable(Context ctx, int codepoint, int sizePx, int color) {
        // Sizes below 8 px are raised to 8.
        int s = Math.max(8, sizePx);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(typeface(ctx));
        p.setColor(color);
        p.setTextSize(s);
        p.setTextAlign(Paint.Align.CENTER);
        String g = new String(Character.toChars(codepoint));
        Paint.FontMetrics fm = p.getFontMetrics();
        // The bitmap is at least the font size in each direction, with 2 px of slack over the
        // measured glyph width and line height.
        int w = Math.max(s, (int) Math.ceil(p.measureText(g) + 2));
        int h = Math.max(s, (int) Math.ceil(fm.descent - fm.ascent + 2));
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        // The baseline sits at half the height minus the mean of ascent and descent, which centers
        // the glyph vertically. For example, ascent -40 and descent 10 with h = 52 give a baseline
        // at 26 + 15 = 41.
        c.drawText(g, w / 2f, h / 2f - (fm.ascent + fm.descent) / 2f, p);
        return new BitmapDrawable(ctx.getResources(), bm);
    }

    /** 调色板彩虹渐变（PALETTE_RAINBOW）+ 单 fa-palette 字形 → Drawable，stroke 由调用方传 strokeColor。 */
    static Drawable drawablePalette(Context ctx, int sizePx, int strokeColor) {
        int s = Math.max(8, sizePx);
        // 描边宽度取字号的 4%，至少 1px
        float strokePx = Math.max(1f, s * 0.04f);
        int w = s + (int) Math.ceil(strokePx) * 2;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setTypeface(typeface(ctx));
        fill.setTextSize(s);
        fill.setTextAlign(Paint.Align.CENTER);
        fill.setStyle(Paint.Style.FILL);
        // The gradient runs diagonally from the top-left corner to the bottom-right corner. null
        // positions spread the eight stops evenly.
        fill.setShader(
                new LinearGradient(
                        0,
                        0,
                        w,
                        w,
                        PALETTE_RAINBOW,
                        null,
                        Shader.TileMode.CLAMP));
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setTypeface(typeface(ctx));
        stroke.setTextSize(s);
        stroke.setTextAlign(Paint.Align.CENTER);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(strokePx);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setColor(strokeColor);
        String g = new String(Character.toChars(PALETTE));
        Paint.FontMetrics fm = fill.getFontMetrics();
        // Unlike in drawable, the bitmap here is square and sized from the font size plus the
        // stroke, not from measured text.
        Bitmap bm = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        float cx = w / 2f;
        float cy = w / 2f - (fm.ascent + fm.descent) / 2f;
        // The outline is drawn first, so the gradient fill covers its inner half and only the
        // outer edge shows strokeColor.
        c.drawText(g, cx, cy, stroke);
        c.drawText(g, cx, cy, fill);
        return new BitmapDrawable(ctx.getResources(), bm);
    }
}
