/*
 * Loads a bundled OTF face once per process into static fields and, string by string, decides
 * whether a TextView draws it with that face, with the zhuokai face from SdyZhuokaiFont, or with a
 * system CJK face. ensure() fills raw (the bare face) and cached (on API 29+ a chain of this face,
 * then zhuokai, then system serif), and get, rawFace, ready, apply and applyGlyph all call it
 * first, so they share one load. applyGlyph also bumps static hit/miss counters and samples, which
 * resetGlyphCounts clears.
 */
package com.drarolia.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.fonts.FontFamily;
import android.os.Build;
import android.widget.TextView;

import java.io.File;

/**
 * 玄洞楷书 XuandongKaishu.otf：逐字按字形分流，本面有字用玄洞，缺字退 zhuokai，再退系统中文字体。
 */
final class SdyXuandongFont {
    static final String ASSET = "public/app/drarolia/fonts/XuandongKaishu.otf";
    private static final String ASSET_ROOT = "XuandongKaishu.otf";
    private static final String DISK_REL = "fonts/" + "XuandongKaishu.otf";
    private static Typeface raw;
    private static Typeface cached;
    private static boolean tried;

    private SdyXuandongFont() {}

    /** app 可写盘上的字体文件。 */
    static File diskFile(Context context) {
        // A null context gives null, which ensure treats as no file on disk.
        if (context == null) return null;
        return new File(SdySkinStore.packDir(context, "_fonts"), DISK_REL);
    }

    // 未载成功且盘上已有文件时重新加载。
    private static void ensure(Context context) {
        File disk = diskFile(context);
        boolean onDisk = disk != null && disk.isFile() && disk.length() > 0;
        // Retry rule: a successful load is kept for good, and a failed load is retried only once a
        // non-empty disk file exists. For example, the first call has no file and fails; once the
        // file appears, the next call reloads.
        if (tried && raw != null) return;
        if (tried && !onDisk) return;
        tried = true;
        // Both fields are cleared before reloading, so a failed retry leaves get() returning null
        // rather than an old chain.
        raw = null;
        cached = null;
        // tried is already set here, so a later call with a real context only loads if a disk file
        // exists by then.
        if (context == null) return;
        if (onDisk) {
            try { raw = Typeface.createFromFile(disk); } catch (RuntimeException ignored) { raw = null; }
        }
        // 先盘上文件，再 assets 嵌套路径，最后 assets 根目录。
        String assetName = ASSET;
        if (raw == null) {
            try {
                raw = Typeface.createFromAsset(context.getAssets(), "public/app/drarolia/fonts/XuandongKaishu.otf");
            } catch (RuntimeException ignored) {
                raw = null;
            }
        }
        if (raw == null) {
            try {
                // assetName records which asset path produced raw, so the API 29 Font.Builder
                // below reads the same file; if the root path also fails, it goes back to the
                // nested path.
                assetName = ASSET_ROOT;
                raw = Typeface.createFromAsset(context.getAssets(), ASSET_ROOT);
            } catch (RuntimeException fallback) {
                raw = null;
                assetName = "public/app/drarolia/fonts/XuandongKaishu.otf";
            }
        }
        if (raw == null) return;
        // CustomFallbackBuilder needs API 29, so the face is rebuilt from Font and FontFamily
        // there; any exception drops back to raw, so cached is non-null whenever raw is.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                android.graphics.fonts.Font font;
                if (onDisk) {
                    font = new android.graphics.fonts.Font.Builder(disk).build();
                } else {
                    font = new android.graphics.fonts.Font.Builder(context.getAssets(), assetName).build();
                }
                FontFamily family = new FontFamily.Builder(font).build();
                Typeface.CustomFallbackBuilder fb = new Typeface.CustomFallbackBuilder(family);
                // 玄洞为首；zhuokai 可用时加为自定义 fallback，其后系统 serif。
                if (SdyZhuokaiFont.rawFace(context) != null) {
                    try {
                        android.graphics.fonts.Font zkF = new android.graphics.fonts.Font.Builder(context.getAssets(), SdyZhuokaiFont.ASSET).build();
                        fb.addCustomFallback(new FontFamily.Builder(zkF).build());
                    } catch (Exception ignored) { /* zhuokai 建不出则跳过 */ }
                }
                cached = fb.setSystemFallback("serif").build();
            } catch (Exception ex) {
                cached = raw;
            }
        } else {
            cached = raw;
        }
    }

    static Typeface get(Context context) {
        ensure(context);
        return cached;
    }

    static Typeface rawFace(Context context) {
        ensure(context);
        return raw;
    }

    static boolean ready(Context context) {
        return get(context) != null;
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

    /**
     * Sets the face for the whole view with no per-glyph check; if nothing loaded, it hands off to
     * zhuokai's apply, which leaves the view unchanged when zhuokai is also missing.
     */
    static void apply(TextView view) {
        if (view == null) return;
        Typeface face = get(view.getContext());
        if (face != null) {
            view.setTypeface(face);
        } else {
            SdyZhuokaiFont.apply(view);
        }
    }

    // 玄洞有字用本面；否则 zhuokai 有字用 zhuokai；都没有则用系统中文字体并按高度 15% 下移。
    static void applyGlyph(final TextView tv, String text) {
        if (tv == null) return;
        Context ctx = tv.getContext();
        ensure(ctx);
        // The check uses raw, not cached, because Paint.hasGlyph also counts glyphs from fallbacks
        // and cached carries zhuokai and system serif.
        boolean has = hasGlyph(raw, text);
        if (has) {
            glyphHit++;
            if (glyphHitSample.length() < 8 && text != null) glyphHitSample += text;
            // Clears any 15% top shift that an earlier miss may have posted on this view.
            tv.setPadding(0, 0, 0, 0);
            tv.setTypeface(get(ctx));
            return;
        }
        // A zhuokai hit still counts as a hit here, so glyphMiss counts only strings that neither
        // bundled face covers.
        if (SdyZhuokaiFont.hasGlyph(SdyZhuokaiFont.rawFace(ctx), text)) {
            glyphHit++;
            if (glyphHitSample.length() < 8 && text != null) glyphHitSample += text;
            tv.setPadding(0, 0, 0, 0);
            SdyZhuokaiFont.apply(tv);
            return;
        }
        glyphMiss++;
        if (glyphMissSample.length() < 8 && text != null) glyphMissSample += text;
        final Typeface cjk = systemCjk(ctx);
        tv.setTypeface(cjk);
        // The padding is posted so getHeight is read after layout; if the height is still 0, the
        // text size is used instead: height 0 and text size 40px give a top padding of round(6.0)
        // = 6.
        tv.post(new Runnable() {
            @Override
            public void run() {
                // The view may have been given a glyph the fonts cover in the meantime.
                if (tv.getTypeface() != cjk) return;
                int h = tv.getHeight();
                int base = h > 0 ? h : Math.round(tv.getTextSize());
                tv.setPadding(0, Math.round(base * 0.15f), 0, 0);
            }
        });
    }

    private static Typeface systemCjk(Context ctx) {
        // Computed once per process through triedCjk; the result is never null because the last
        // resort is SANS_SERIF.
        if (triedCjk) return systemCjk;
        triedCjk = true;
        // 先取 zhuokai 的系统中文字体，再逐个试 serif 族。
        Typeface s = SdyZhuokaiFont.systemCjk(ctx);
        if (s != null) { systemCjk = s; return systemCjk; }
        String[] serifNames = {"Songti SC", "STSong", "Noto Serif CJK SC", "Source Han Serif SC", "serif"};
        for (String name : serifNames) {
            Typeface tf = Typeface.create(name, Typeface.NORMAL);
            if (SdyZhuokaiFont.hasGlyph(tf, CJK_PROBE)) {
                systemCjk = tf;
                return systemCjk;
            }
        }
        systemCjk = Typeface.SANS_SERIF;
        return systemCjk;
    }

    private static Typeface systemCjk;
    private static boolean triedCjk;

    /**
     * A null face, or null or empty text, counts as missing, so applyGlyph sends an empty string
     * down the miss path.
     */
    private static boolean hasGlyph(Typeface tf, String text) {
        if (tf == null || text == null || text.isEmpty()) return false;
        android.graphics.Paint p = new android.graphics.Paint();
        p.setTypeface(tf);
        return p.hasGlyph(text);
    }

    // 探测系统字体是否含中文用的字。
    private static final String CJK_PROBE = "的";
}
