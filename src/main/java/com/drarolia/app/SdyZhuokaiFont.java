/*
 * Loads a bundled TTF once, as a bare face and, on API 29+, as a chain with system sans-serif
 * fallback. Each string is routed either to that face or to a system CJK face, with SdyFontCmap
 * supplying a per-code-point check when it is ready. systemCjk and hasGlyph are also used by
 * SdyXuandongFont, while the hit/miss counters here are kept separately from that class's. A
 * separate set of fields loads the Arimo pinyin face; applyPinyin sets it at weight 700 and
 * records which face was used for pinyinFaceName.
 */
package com.drarolia.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.fonts.FontFamily;
import android.os.Build;
import android.widget.TextView;

/**
 * 桌楷 zhuokai.ttf 的加载与逐字分流；另管拼音字体 Arimo。
 */
final class SdyZhuokaiFont {
    static final String ASSET = "public/app/drarolia/fonts/zhuokai.ttf";
    private static Typeface raw;
    private static Typeface cached;
    private static boolean tried;

    private SdyZhuokaiFont() {}

    private static void ensure(Context context) {
        // Only one attempt is made: once tried is set, a failed load or a null-context call is
        // never retried.
        if (tried) return;
        tried = true;
        if (context == null) return;
        try {
            raw = Typeface.createFromAsset(context.getAssets(), ASSET);
        } catch (RuntimeException canonicalMiss) {
            raw = null;
        }
        // If the asset fails, cached stays null and this method does not reach SdyFontCmap.ensure;
        // applyGlyph calls it directly.
        if (raw == null) return;
        // 29 以下无 CustomFallbackBuilder，直接用 raw。
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                android.graphics.fonts.Font font =
                        new android.graphics.fonts.Font.Builder(context.getAssets(), ASSET).build();
                FontFamily family = new FontFamily.Builder(font).build();
                // 缺字由系统 sans-serif fallback 链补。
                cached = new Typeface.CustomFallbackBuilder(family).setSystemFallback("sans-serif").build();
            } catch (Exception ex) {
                cached = raw;
            }
        } else {
            cached = raw;
        }
        // 载入 cmap 供 applyGlyph 判字。
        SdyFontCmap.ensure(context);
    }

    static Typeface get(Context context) {
        ensure(context);
        return cached;
    }

    static Typeface rawFace(Context context) {
        ensure(context);
        return raw;
    }

    // 探测系统字体是否含中文用的字。
    private static final String CJK_PROBE = "的";

    // 系统中文字体：按列表取首个含探测字的字体，都没有则 SANS_SERIF。
    private static Typeface cached_systemCjk;
    private static boolean tried_systemCjk;

    /**
     * Keeps the first family name whose Typeface.create result passes the probe through
     * Paint.hasGlyph. The result is stored even when it is the SANS_SERIF fallback, so the list is
     * scanned only once per process.
     */
    static Typeface systemCjk(Context context) {
        if (tried_systemCjk) return cached_systemCjk;
        tried_systemCjk = true;
        String[] serifNames = {"Songti SC", "STSong", "Noto Serif CJK SC", "Source Han Serif SC", "serif"};
        for (String n : serifNames) {
            Typeface tf = Typeface.create(n, Typeface.NORMAL);
            if (hasGlyph(tf, CJK_PROBE)) {
                cached_systemCjk = tf;
                return cached_systemCjk;
            }
        }
        cached_systemCjk = Typeface.SANS_SERIF;
        return cached_systemCjk;
    }

    /**
     * Shared with SdyXuandongFont; a null face, or null or empty text, returns false.
     */
    static boolean hasGlyph(Typeface tf, String text) {
        if (tf == null || text == null || text.isEmpty()) return false;
        android.graphics.Paint p = new android.graphics.Paint();
        p.setTypeface(tf);
        return p.hasGlyph(text);
    }

    // 字形命中/退格计数及样本串（样本长度到 8 即不再追加）。
    private static int glyphHit;
    private static int glyphMiss;
    private static String glyphMissSample = "";
    private static String glyphHitSample = "";

    static void resetGlyphCounts() { glyphHit = 0; glyphMiss = 0; glyphMissSample = ""; glyphHitSample = ""; }

    static int glyphHit() { return glyphHit; }

    static int glyphMiss() { return glyphMiss; }

    static String glyphMissSample() { return glyphMissSample; }

    static String glyphHitSample() { return glyphHitSample; }

    static boolean ready(Context context) {
        return get(context) != null;
    }

    /**
     * When nothing loaded, the view keeps whatever typeface it already had.
     */
    static void apply(TextView view) {
        if (view == null) return;
        Typeface face = get(view.getContext());
        if (face != null) {
            view.setTypeface(face);
        }
    }

    // cmap 已就绪时按首字 outline 判字，否则用 rawFace 的 hasGlyph；缺字用系统中文字体并按高度 15% 下移。
    static void applyGlyph(TextView tv, String text) {
        if (tv == null) return;
        Context ctx = tv.getContext();
        SdyFontCmap.ensure(ctx);
        int cp = firstCodePoint(text);
        // With the cmap ready, only the first code point is checked: "a" followed by an uncovered
        // character counts as a hit. Without the cmap, Paint.hasGlyph checks the whole string
        // against the bare face.
        boolean hit = SdyFontCmap.ready()
                ? SdyFontCmap.hasOutline(cp)
                : hasGlyph(rawFace(ctx), text);
        if (hit) {
            glyphHit++;
            if (glyphHitSample.length() < 8 && text != null) glyphHitSample += text;
            tv.setPadding(0, 0, 0, 0);
            // get(ctx) may be the chain with sans-serif fallback, so characters after the first
            // can still draw.
            tv.setTypeface(get(ctx));
            return;
        }
        glyphMiss++;
        if (glyphMissSample.length() < 8 && text != null) glyphMissSample += text;
        final Typeface fallbackFace = systemCjk(ctx);
        tv.setTypeface(fallbackFace);
        // Same deferred shift as the other font: a view 60px tall gets round(9.0) = 9px of top
        // padding.
        tv.post(new Runnable() {
            @Override
            public void run() {
                // Skipped when the view has since been bound to a hit.
                if (tv.getTypeface() != fallbackFace) return;
                int h = tv.getHeight();
                int base = h > 0 ? h : Math.round(tv.getTextSize());
                tv.setPadding(0, Math.round(base * 0.15f), 0, 0);
            }
        });
    }

    private static int firstCodePoint(String text) {
        // Null or empty text gives 0; codePointAt reads a surrogate pair as one code point.
        if (text == null || text.isEmpty()) return 0;
        return Character.codePointAt(text, 0);
    }

    // 拼音字体 Arimo：先 assets 根目录，再嵌套路径。
    private static Typeface pyCached;
    private static boolean pyTried;
    private static String pyFace = "";

    /**
     * Loaded once through pyTried, trying the root asset first and then the nested path. A null
     * context on the first call still sets pyTried, so every later call returns null.
     */
    static Typeface pinyinFace(Context context) {
        if (!pyTried) {
            pyTried = true;
            if (context != null) {
                try {
                    pyCached = Typeface.createFromAsset(context.getAssets(), "Arimo-Regular.ttf");
                } catch (RuntimeException ex) {
                    pyCached = null;
                }
                if (pyCached == null) {
                    try {
                        pyCached = Typeface.createFromAsset(context.getAssets(), ARIMO_NESTED);
                    } catch (RuntimeException ignored) {
                        pyCached = null;
                    }
                }
            }
        }
        return pyCached;
    }

    /**
     * pyFace is set only by applyPinyin, so this returns "" until applyPinyin has run.
     */
    static String pinyinFaceName() {
        return pyFace == null ? "" : pyFace;
    }
    static final String ARIMO = "Arimo-Regular.ttf";
    static final String ARIMO_NESTED = "public/app/drarolia/fonts/" + ARIMO;

    // 拼音施加：有 Arimo 用 Arimo，否则系统 sans-serif，均以字重 700 显示。
    static void applyPinyin(TextView view) {
        if (view == null) return;
        Typeface f = pinyinFace(view.getContext());
        if (f != null) {
            applyPinyinWeight(view, f);
            // Both branches report weight 700 to SdyPlayerLyrics; only the recorded face name
            // differs.
            pyFace = "arimo";
            com.drarolia.app.SdyPlayerLyrics.notePyWeight(700);
        } else {
            applyPinyinWeight(view, Typeface.create("sans-serif", Typeface.NORMAL));
            pyFace = "sans";
            com.drarolia.app.SdyPlayerLyrics.notePyWeight(700);
        }
    }

    private static void applyPinyinWeight(TextView view, Typeface base) {
        // API 28 added Typeface.create with an exact weight; older levels only have the BOLD
        // style, which may be synthesised.
        if (Build.VERSION.SDK_INT >= 28) {
            view.setTypeface(Typeface.create(base, 700, false));
        } else {
            view.setTypeface(base, Typeface.BOLD);
        }
    }

}
