/*
 * Picks a CJK sans-serif Typeface for the lyrics and caches it. Family names are tried through
 * Typeface.create first, then each listed font file that exists is loaded, and the first usable
 * one wins. When nothing matches, sans-serif is returned without caching, so each later get
 * repeats the search.
 */
package com.drarolia.app;

import android.graphics.Typeface;
import android.os.Build;

import java.io.File;

/**
 * 歌词用的黑体字族：先按字族名找，再按系统字体文件找，都没有则用 sans-serif。
 * 命中的名字记到 {@link SdyPlayerLyrics#lastHeitiName}。
 */
final class SdyHeitiFace {

    /** 按顺序尝试的字族名 */
    private static final String[] FAMILIES = {
            "Noto Sans CJK SC",
            "Source Han Sans SC",
            "HarmonyOS Sans SC",
            "MiSans",
            "OPPO Sans",
    };

    /** 按顺序尝试的系统字体文件 */
    private static final String[] FILES = {
            "/system/fonts/HarmonyOS_Sans_SC_Regular.ttf",
            "/system/fonts/HarmonyOS_SansSC-Regular.ttf",
            "/system/fonts/NotoSansSC-Regular.otf",
            "/system/fonts/NotoSansHans-Regular.otf",
            "/system/fonts/SourceHanSansSC-Regular.otf",
            "/system/fonts/MiSans-Regular.ttf",
            "/system/fonts/DroidSansFallback.ttf",
            // TTC 需 API 26 以上用 setTtcIndex
            "/system/fonts/NotoSansCJK-Regular.ttc",
    };

    /**
     * Set only after a successful search.
     */
    private static Typeface cached;

    private SdyHeitiFace() {
    }

    static Typeface get() {
        if (cached != null) {
            return cached;
        }
        final Typeface t = search();
        if (t != null) {
            cached = t;
            return cached;
        }
        SdyPlayerLyrics.lastHeitiName = "sans-serif";
        return Typeface.SANS_SERIF;
    }

    private static Typeface search() {
        for (int i = 0; i < FAMILIES.length; i++) {
            // Typeface.create gives a fallback face rather than null for an unknown family, so the
            // result must pass resolved.
            final Typeface t = Typeface.create(FAMILIES[i], Typeface.NORMAL);
            if (resolved(t)) {
                SdyPlayerLyrics.lastHeitiName = FAMILIES[i];
                return t;
            }
        }
        for (int i = 0; i < FILES.length; i++) {
            final Typeface t = fromFile(FILES[i]);
            if (t != null) {
                // Records the full file path, not a family name.
                SdyPlayerLyrics.lastHeitiName = FILES[i];
                return t;
            }
        }
        return null;
    }

    private static boolean resolved(final Typeface t) {
        // A result equal to DEFAULT or SANS_SERIF is treated as the fallback and counts as a miss.
        return t != null
                && !t.equals(Typeface.DEFAULT)
                && !t.equals(Typeface.SANS_SERIF);
    }

    private static Typeface fromFile(final String fileName) {
        final File f = new File(fileName);
        if (!f.isFile()) {
            return null;
        }
        try {
            // A .ttc collection is opened at index 0 through Typeface.Builder on API 26 and up;
            // below that it goes through createFromFile.
            if (fileName.endsWith(".ttc") && Build.VERSION.SDK_INT >= 26) {
                return new Typeface.Builder(fileName).setTtcIndex(0).build();
            }
            return Typeface.createFromFile(f);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
