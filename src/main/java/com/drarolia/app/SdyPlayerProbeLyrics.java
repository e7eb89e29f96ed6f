package com.drarolia.app;

import com.getcapacitor.JSObject;

/** 歌词探针字段。 */
final class SdyPlayerProbeLyrics {

    private SdyPlayerProbeLyrics() {}

    /**
     * Lyric view, pinyin and font fields, then the lyric paint and cue fields of
     * SdyPlayerProbeJavaCue, which replace any key of the same name.
     */
    static void put(JSObject ok) {
        ok.put("lyricsCount", SdyOverlayMetrics.chromeLyricsCount());
        ok.put("visibleLyrics", SdyOverlayMetrics.chromeVisibleLyrics());
        ok.put("activeCue", SdyOverlayMetrics.chromeActiveCue());
        ok.put("lyricMid", SdyOverlayMetrics.chromeLyricMid());
        ok.put("lyricBottom", SdyOverlayMetrics.chromeLyricBottom());
        ok.put("lyricBodyH", SdyOverlayMetrics.chromeLyricBodyH());
        ok.put("scrollH", SdyOverlayMetrics.chromeScrollH());
        ok.put("lyricParent", SdyOverlayMetrics.chromeLyricParent());
        ok.put("lyricStroke", SdyOverlayMetrics.chromeLyricStroke());
        ok.put("lyricStrokeHex", SdyOverlayMetrics.chromeLyricStrokeHex());
        ok.put("divineChars", SdyOverlayMetrics.chromeDivineChars());
        ok.put("pyNeed", SdyOverlayMetrics.chromePyNeed());
        ok.put("pyHave", SdyOverlayMetrics.chromePyHave());
        // paintBoxN writes cue0 and parsedN itself and returns the row count of the lyric box.
        ok.put("boxN", SdyLyricText.paintBoxN(ok));
        ok.put("zhuokai", SdyOverlayMetrics.chromeZhuokai());
        ok.put("zkHit", SdyZhuokaiFont.glyphHit());
        ok.put("zkMiss", SdyZhuokaiFont.glyphMiss());
        ok.put("zkHitSample", SdyZhuokaiFont.glyphHitSample());
        ok.put("zkMissSample", SdyZhuokaiFont.glyphMissSample());
        ok.put("xuandong", SdyOverlayMetrics.chromeXuandong());
        ok.put("xdHit", SdyXuandongFont.glyphHit());
        ok.put("xdMiss", SdyXuandongFont.glyphMiss());
        ok.put("xdHitSample", SdyXuandongFont.glyphHitSample());
        ok.put("xdMissSample", SdyXuandongFont.glyphMissSample());
        SdyPlayerProbeJavaCue.put(ok);
    }
}
