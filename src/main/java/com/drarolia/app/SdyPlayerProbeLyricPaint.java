package com.drarolia.app;

import com.getcapacitor.JSObject;

/** 歌词绘制度量探针字段：字号、字重、行距、拼音/译词间距与字体。 */
final class SdyPlayerProbeLyricPaint {

    private SdyPlayerProbeLyricPaint() {}

    /** Sizes are sp, gaps are px; weights and the yi line factor are the last values applied. */
    static void putAll(JSObject out) {
        out.put("pyGapPx", SdyPlayerLyrics.pyGapPx());
        out.put("yiDyPx", SdyPlayerLyrics.yiDyPx());
        out.put("pairPadPx", SdyPlayerLyrics.pairPadPx());
        out.put("classicBodySp", SdyPlayerLyrics.classicBodySp());
        out.put("inkBodySp", SdyPlayerLyrics.inkBodySp());
        out.put("appliedBodySp", SdyPlayerLyrics.appliedBodySp());
        out.put("classicPySp", SdyPlayerLyrics.classicPySp());
        out.put("appliedPySp", SdyPlayerLyrics.appliedPySp());
        out.put("classicYiSp", SdyPlayerLyrics.classicYiSp());
        out.put("appliedBodyWt", SdyPlayerLyrics.appliedBodyWt());
        out.put("appliedYiWt", SdyPlayerLyrics.appliedYiWt());
        out.put("appliedPyWt", SdyPlayerLyrics.appliedPyWt());
        out.put("appliedYiLine", SdyPlayerLyrics.appliedYiLine());
        out.put("cue0Align", SdyPlayerLyrics.cueAlignAt(0));
        out.put("pyFaceName", SdyPlayerLyrics.pyFaceName());
    }
}
