/*
 * Adds the lyric paint probe fields through SdyPlayerProbeLyricPaint, then the SdyLyricCues cue
 * count as javaCueN.
 */
package com.drarolia.app;

import com.getcapacitor.JSObject;

/** 歌词 cue 探针字段。 */
final class SdyPlayerProbeJavaCue {

    private SdyPlayerProbeJavaCue() {}

    static void put(JSObject out) {
        SdyPlayerProbeLyricPaint.putAll(out);
        out.put("javaCueN", com.drarolia.app.SdyLyricCues.cueCount());
    }
}
