/*
 * Resolves a mode id into a Spec, an immutable bundle that decides the chrome kind, background
 * kind, lyric style, seek-bar colours, optional audio, effect and background assets, and the vinyl
 * and paperInk flags. Lookup first checks LIVE, which putJson fills with specs parsed from JSON.
 * Next it tries a fixed set of built-in ids, and any other id falls back to a "color" spec. Values
 * a constructor or the JSON leaves out are filled by the defaultLyric, defaultVinyl and
 * defaultSeek helpers. current() applies this lookup to SdyPlayerState.modeId.
 */
package com.drarolia.app;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class SdyPlayerMode {
    /**
     * knownChrome accepts exactly these four values. "immersive" and "cream" are also lyric
     * values, and "random" is also compared against the id in defaultLyric and defaultVinyl.
     */
    static final String CHROME_IMMERSIVE = "immersive";
    static final String CHROME_CREAM = "cream";
    static final String CHROME_SHELL = "shell";
    static final String CHROME_RANDOM = "random";

    /**
     * knownBg accepts exactly these eight background values.
     */
    static final String BG_NONE = "none";
    static final String BG_FOG = "fog";
    static final String BG_GIF = "gif";
    static final String BG_GL = "gl";
    static final String BG_STARS = "stars";
    static final String BG_PCM = "pcm";

    static final String BG_COLOR = "color";

    static final String BG_IMAGE = "image";

    /**
     * knownLyric accepts exactly these five values. LYRIC_NONE and BG_NONE share the same string.
     */
    static final String LYRIC_IMMERSIVE = "immersive";
    static final String LYRIC_CLASSIC = "classic";
    static final String LYRIC_ZHUOKAI = "zhuokai";
    static final String LYRIC_CREAM = "cream";
    static final String LYRIC_NONE = "none";

    /**
     * These are ARGB ints for the seek bar. SEEK_COVER is what parseSeek returns for the word
     * "cover".
     */
    static final int SEEK_COVER = 0x00000000;
    static final int SEEK_FILL_INK = 0xFF111111;
    static final int SEEK_FILL_WHITE = 0xFFFFFFFF;
    static final int SEEK_FILL_CREAM = 0xFF8A8074;
    static final int SEEK_TRACK_INK = 0x33111111;
    static final int SEEK_TRACK_WHITE = 0x73FFFFFF;
    static final int SEEK_TRACK_CREAM = 0x338A8074;
    static final int SEEK_TEXT_INK = 0xFF111111;
    static final int SEEK_TEXT_WHITE = 0xFFFFFFFF;
    static final int SEEK_TEXT_CREAM = 0x995C564C;

    /**
     * Checks run in a fixed order, so the id beats the chrome. For example, id "image" with
     * immersive chrome gives zhuokai, and id "minimal" with cream chrome gives cream. Id "random"
     * with shell chrome passes the first four checks and gives none.
     */
    private static String defaultLyric(String id, String chrome) {
        if (BG_IMAGE.equals(id)) return LYRIC_ZHUOKAI;

        if (BG_COLOR.equals(id)) return LYRIC_CLASSIC;
        if (CHROME_CREAM.equals(chrome)) return LYRIC_CREAM;
        if (CHROME_IMMERSIVE.equals(chrome)) return LYRIC_IMMERSIVE;

        if (CHROME_RANDOM.equals(chrome) || CHROME_RANDOM.equals(id)) return LYRIC_NONE;
        return LYRIC_CLASSIC;
    }

    /**
     * This tests the id, not the bg, so a spec with id "starfield" and a color background still
     * defaults to false.
     */
    private static boolean defaultVinyl(String id) {
        return BG_COLOR.equals(id) || BG_IMAGE.equals(id) || CHROME_RANDOM.equals(id);
    }

    /**
     * Cream chrome is checked before the background, so cream chrome with a fog background gives
     * SEEK_FILL_CREAM.
     */
    private static int defaultSeekFill(String chrome, String bg) {
        if (CHROME_CREAM.equals(chrome)) return SEEK_FILL_CREAM;
        if (BG_FOG.equals(bg)) return SEEK_COVER;
        return SEEK_FILL_WHITE;
    }
    private static int defaultSeekTrack(String chrome) {
        return CHROME_CREAM.equals(chrome) ? SEEK_TRACK_CREAM : SEEK_TRACK_WHITE;
    }
    private static int defaultSeekText(String chrome) {
        return CHROME_CREAM.equals(chrome) ? SEEK_TEXT_CREAM : SEEK_TEXT_WHITE;
    }

    /**
     * Four constructors chain 4 to 9 to 12 to 15 arguments. Each one derives what it omits: first
     * the assets become empty, then the seek colours come from chrome and bg, then lyric, vinyl
     * and paperInk come from id and chrome.
     */
    static final class Spec {
        final String id;

        final boolean nativeUi;

        final String chrome;

        final String bg;

        final boolean hasAudio;
        final boolean hasEffect;
        final String audioAsset;
        final String effectId;

        final String bgAsset;

        final int seekFill;
        final int seekTrack;
        final int seekText;

        final String lyric;
        final boolean vinyl;

        final boolean paperInk;

        Spec(String id, boolean nativeUi, String chrome, String bg) {
            this(id, nativeUi, chrome, bg, false, false, "", "", "");
        }

        Spec(String id, boolean nativeUi, String chrome, String bg,
             boolean hasAudio, boolean hasEffect, String audioAsset, String effectId,
             String bgAsset) {
            this(id, nativeUi, chrome, bg, hasAudio, hasEffect, audioAsset, effectId,
                 bgAsset, defaultSeekFill(chrome, bg), defaultSeekTrack(chrome),
                 defaultSeekText(chrome));
        }

        Spec(String id, boolean nativeUi, String chrome, String bg,
             boolean hasAudio, boolean hasEffect, String audioAsset, String effectId,
             String bgAsset, int seekFill, int seekTrack, int seekText) {
            // paperInk defaults to true only when the id is exactly "wave".
            this(id, nativeUi, chrome, bg, hasAudio, hasEffect, audioAsset, effectId,
                 bgAsset, seekFill, seekTrack, seekText, defaultLyric(id, chrome),
                 defaultVinyl(id), "wave".equals(id));
        }

        Spec(String id, boolean nativeUi, String chrome, String bg,
             boolean hasAudio, boolean hasEffect, String audioAsset, String effectId,
             String bgAsset, int seekFill, int seekTrack, int seekText,
             String lyric, boolean vinyl, boolean paperInk) {
            this.id = id;
            this.nativeUi = nativeUi;
            this.chrome = chrome;
            this.bg = bg;
            this.hasAudio = hasAudio;
            this.hasEffect = hasEffect;
            // Null asset strings are stored as empty, so these three fields are never null.
            this.audioAsset = audioAsset == null ? "" : audioAsset;
            this.effectId = effectId == null ? "" : effectId;
            this.bgAsset = bgAsset == null ? "" : bgAsset;
            this.seekFill = seekFill;
            this.seekTrack = seekTrack;
            this.seekText = seekText;
            // A null or empty lyric falls back to defaultLyric, so this field is never null or
            // empty. It is not checked against knownLyric here.
            this.lyric = (lyric == null || lyric.isEmpty()) ? defaultLyric(id, chrome) : lyric;
            this.vinyl = vinyl;
            this.paperInk = paperInk;
        }

        boolean paperInk() { return paperInk; }

        /**
         * These predicates compare fixed strings, so a null chrome, lyric or bg simply makes each
         * of them false.
         */
        boolean immersiveChrome() { return CHROME_IMMERSIVE.equals(chrome); }
        boolean creamChrome()     { return CHROME_CREAM.equals(chrome); }
        boolean shellChrome()     { return CHROME_SHELL.equals(chrome); }
        boolean randomChrome()    { return CHROME_RANDOM.equals(chrome); }

        boolean lyricNone()       { return LYRIC_NONE.equals(lyric); }
        boolean lyricImmersive()  { return LYRIC_IMMERSIVE.equals(lyric); }
        boolean lyricClassic()    { return LYRIC_CLASSIC.equals(lyric); }
        boolean lyricZhuokai()    { return LYRIC_ZHUOKAI.equals(lyric); }
        boolean lyricCream()      { return LYRIC_CREAM.equals(lyric); }


        boolean usesFog()   { return BG_FOG.equals(bg); }
        boolean usesGif()   { return BG_GIF.equals(bg); }
        boolean usesGl()    { return BG_GL.equals(bg); }
        boolean usesStars() { return BG_STARS.equals(bg); }
        boolean usesPcm()   { return BG_PCM.equals(bg); }

        boolean usesColor() { return BG_COLOR.equals(bg); }

        boolean usesImage() { return BG_IMAGE.equals(bg); }
    }

    /**
     * This is the registry of specs parsed from JSON, keyed by Spec id. A later putJson with the
     * same id replaces the earlier entry.
     */
    private static final Map<String, Spec> LIVE = new HashMap<>();

    /**
     * fromJson uses these three checks to reject specs with values outside the declared constants.
     */
    private static boolean knownChrome(String c) {
        return CHROME_CREAM.equals(c) || CHROME_IMMERSIVE.equals(c) || CHROME_SHELL.equals(c) || CHROME_RANDOM.equals(c);
    }
    private static boolean knownBg(String b) {
        return BG_NONE.equals(b) || BG_FOG.equals(b)  || BG_GIF.equals(b)
                || BG_GL.equals(b)   || BG_STARS.equals(b) || BG_PCM.equals(b)
                || BG_COLOR.equals(b) || BG_IMAGE.equals(b);
    }

    private static boolean knownLyric(String l) {
        return LYRIC_IMMERSIVE.equals(l) || LYRIC_CLASSIC.equals(l)
                || LYRIC_ZHUOKAI.equals(l) || LYRIC_CREAM.equals(l)
                || LYRIC_NONE.equals(l);
    }

    /**
     * Accepts "cover", "#RRGGBB" or "RRGGBB" (given full opacity), and "#AARRGGBB" or "AARRGGBB".
     * Anything else, including null, blank, the wrong length or non-hex digits, returns the
     * fallback. For example, "#123456" becomes "123456", then "FF123456", which is parsed.
     */
    private static int parseSeek(String s, int fallback) {
        if (s == null) return fallback;
        String t = s.trim();
        if (t.isEmpty()) return fallback;
        if ("cover".equalsIgnoreCase(t)) return SEEK_COVER;
        if (t.charAt(0) == '#') t = t.substring(1);
        if (t.length() == 6) t = "FF" + t;
        if (t.length() != 8) return fallback;
        try {
            // The digits are parsed as a long and then narrowed. Integer.parseInt would reject
            // values above Integer.MAX_VALUE such as "FF123456", while the cast keeps the low 32
            // bits as a negative int.
            return (int) Long.parseLong(t, 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Returns null for a null object, an empty id, an unknown chrome or bg, or a lyric that is
     * still unknown after an empty value has taken the default. For example,
     * {"id":"x","chrome":"cream","bg":"fog"} gives lyric cream and seek fill SEEK_FILL_CREAM.
     */
    static Spec fromJson(JSONObject o) {
        if (o == null) return null;
        String id     = o.optString("id", "").trim();
        String chrome = o.optString("chrome", "").trim();
        String bg     = o.optString("bg", "").trim();
        String lyric  = o.optString("lyric", "").trim();
        if (id.isEmpty() || !knownChrome(chrome) || !knownBg(bg)) return null;
        if (lyric.isEmpty()) lyric = defaultLyric(id, chrome);
        if (!knownLyric(lyric)) return null;
        // Extras are optional. A missing or non-object value becomes an empty object, so every opt
        // call below returns its default.
        JSONObject x = o.optJSONObject("extras");
        if (x == null) x = new JSONObject();
        boolean pi = x.optBoolean("paperInk", "wave".equals(id));
        // nativeUi defaults to true. Vinyl is read from the top-level object, not extras, and
        // falls back to defaultVinyl only when the key is absent.
        return new Spec(
                id,
                o.optBoolean("nativeUi", true),
                chrome,
                bg,
                x.optBoolean("hasAudio", false),
                x.optBoolean("hasEffect", false),
                x.optString("audioAsset", ""),
                x.optString("effectId", ""),
                x.optString("bgAsset", ""),
                parseSeek(x.optString("seekFill", ""), defaultSeekFill(chrome, bg)),
                parseSeek(x.optString("seekTrack", ""), defaultSeekTrack(chrome)),
                parseSeek(x.optString("seekText", ""), defaultSeekText(chrome)),
                lyric,
                o.has("vinyl") ? o.optBoolean("vinyl", false) : defaultVinyl(id),
                pi);
    }

    /**
     * An invalid object returns false and leaves LIVE unchanged.
     */
    static boolean putJson(JSONObject o) {
        Spec s = fromJson(o);
        if (s == null) return false;
        LIVE.put(s.id, s);
        return true;
    }

    private SdyPlayerMode() {}

    /**
     * A null or empty id is treated as "color". A registered spec wins even over a built-in id
     * such as "cloud". Built-ins build a new Spec on each call, with explicit seek colours, while
     * lyric, vinyl and paperInk still come from the defaults. For example, "wave" gives immersive
     * lyrics, no vinyl and paperInk true.
     */
    static Spec of(String id) {
        String key = (id == null || id.isEmpty()) ? "color" : id;

        Spec live = LIVE.get(key);
        if (live != null) return live;

        switch (key) {
            case "minimal":
                return new Spec("minimal", true, CHROME_CREAM, BG_NONE,
                        false, false, "", "", "",
                        SEEK_FILL_CREAM, SEEK_TRACK_CREAM, SEEK_TEXT_CREAM);

            case "starfield":
                return new Spec("starfield", true, CHROME_IMMERSIVE, BG_STARS,
                        true, true,
                        "/sound/xiaye.mp3",
                        "meteor-shower",
                        "/images/996.jpg",
                        SEEK_FILL_WHITE, SEEK_TRACK_WHITE, SEEK_TEXT_WHITE);

            case "cloud":
                return new Spec("cloud", true, CHROME_IMMERSIVE, BG_FOG,
                        false, false, "", "", "",
                        SEEK_COVER, SEEK_TRACK_WHITE, SEEK_TEXT_WHITE);

            case "color":
                return new Spec("color", true, CHROME_SHELL, BG_COLOR,
                        false, false, "", "", "",
                        SEEK_COVER, SEEK_TRACK_INK, SEEK_TEXT_INK);

            case "image":
                return new Spec("image", true, CHROME_SHELL, BG_IMAGE,
                        false, false, "", "", "",
                        SEEK_FILL_WHITE, SEEK_TRACK_WHITE, SEEK_TEXT_INK);

            case "wave":
                return new Spec("wave", true, CHROME_IMMERSIVE, BG_GIF,
                        false, false, "", "",
                        "/images/shuimo.png",
                        SEEK_FILL_INK, SEEK_TRACK_INK, SEEK_TEXT_INK);

            case "random":
                return new Spec("random", true, CHROME_RANDOM, BG_FOG,
                        false, false, "", "", "",
                        SEEK_COVER, SEEK_TRACK_WHITE, SEEK_TEXT_WHITE);

            // An unrecognised id returns a spec whose id is "color", not the id that was asked
            // for.
            default:
                return new Spec("color", true, CHROME_SHELL, BG_COLOR,
                        false, false, "", "", "",
                        SEEK_COVER, SEEK_TRACK_INK, SEEK_TEXT_INK);
        }
    }

    /**
     * The result follows SdyPlayerState.modeId, so it changes whenever that field or LIVE changes.
     */
    static Spec current() { return of(SdyPlayerState.modeId); }
}
