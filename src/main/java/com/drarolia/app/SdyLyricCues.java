/*
 * Holds the shared lyric cue table as static state that the highlight, layout and logging code
 * read directly. applyCues parses a JSON array of cue objects into cues, first cancelling any
 * pending fill and resetting activeCue, and skips the work when the same JSON and timing flag
 * arrive again. The other methods only read the table: its size, the first, active or first
 * non-header text.
 */
package com.drarolia.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lyric cue table + apply pipeline. */
final class SdyLyricCues {

    /**
     * One parsed lyric line; py and yi also accept the keys pinyin and translation, and breakLines
     * stays null unless the source listed more than one line.
     */
    static final class Cue {
        String text = "";
        String py = "";
        String yi = "";
        String align = "";
        double start;
        double end;
        boolean meta;
        List<String> breakLines;
    }

    static final List<Cue> cues = new ArrayList<>();
    static boolean lyricsTimed;
    static int activeCue = -1;
    static String cuesKey = "";

    private SdyLyricCues() {}

    static void applyCues(String json, boolean timed) {
        // Inputs longer than 2,000,000 characters are treated as an empty array rather than
        // parsed.
        if (json != null && json.length() > 2000000) {
            json = "[]";
        }
        String key = (timed ? "1:" : "0:") + (json == null ? "" : json);
        // A repeat of the same key is skipped only if it produced cues or was empty; a key that
        // parsed to nothing is parsed again.
        if (key.equals(cuesKey) && (!cues.isEmpty() || json == null || json.isEmpty() || "[]".equals(json.trim()))) {
            return;
        }
        cuesKey = key;
        lyricsTimed = timed;
        SdyPlayerLyrics.cancelFill();
        cues.clear();
        activeCue = -1;
        if (json == null || json.isEmpty() || "[]".equals(json.trim())) {
            return;
        }
        // A parse error leaves in place whatever cues were added before it.
        try {
            JSONArray arr = new JSONArray(json);
            // At most the first 400 entries are read, and non-object entries and cues with blank
            // text are dropped, so an index into cues need not match the JSON array position.
            int n = Math.min(arr.length(), 400);
            for (int i = 0; i < n; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                Cue cue = new Cue();
                cue.start = o.optDouble("start", 0);
                cue.end = o.optDouble("end", 0);
                cue.text = o.optString("text", "").trim();
                cue.py = o.optString("py", o.optString("pinyin", "")).trim();
                cue.yi = o.optString("yi", o.optString("translation", "")).trim();
                cue.align = o.optString("align", "").trim();
                cue.meta = o.optBoolean("meta", false);
                JSONArray br = o.optJSONArray("breakLines");
                if (br != null && br.length() > 1) {
                    cue.breakLines = new ArrayList<>();
                    for (int j = 0; j < br.length(); j++) {
                        String line = br.optString(j, "").trim();
                        if (!line.isEmpty()) {
                            cue.breakLines.add(line);
                        }
                    }
                }
                if (!cue.text.isEmpty()) {
                    cues.add(cue);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike applyCues, this leaves lyricsTimed unchanged and does not cancel the fill.
     */
    static void clearTable() {
        cues.clear();
        cuesKey = "";
        activeCue = -1;
    }

    static int cueCount() {
        return cues.size();
    }

    static boolean lyricsAreTimed() {
        return lyricsTimed;
    }

    static int activeCue() {
        return activeCue;
    }

    static String cue0Sample() {
        if (cues.isEmpty()) {
            return "";
        }
        String t = cues.get(0).text;
        if (t == null || t.isEmpty()) {
            return "";
        }
        return t.length() > 12 ? t.substring(0, 12) : t;
    }

    static String firstText() {
        for (Cue c : cues) {
            if (c != null && c.text != null && !c.text.isEmpty()) {
                return c.text;
            }
        }
        return "";
    }

    static String activeText() {
        if (activeCue >= 0 && activeCue < cues.size() && cues.get(activeCue) != null) {
            String t = cues.get(activeCue).text;
            if (t != null && !t.isEmpty()) {
                return t;
            }
        }
        return firstText();
    }

    /** First non-meta cue text; with several cues, skips the first one that equals firstText(). */
    static String firstBodyText() {
        // With cues meta "T", "T", "Line": firstText is "T", the meta cue is skipped, the first
        // non-meta "T" is passed as the header, and "Line" is returned; if no other body text
        // exists the result falls back to firstText.
        boolean headerPassed = false;
        String first = firstText();
        for (Cue c : cues) {
            if (c != null && c.text != null && !c.text.isEmpty() && !c.meta) {
                if (!headerPassed && cues.size() > 1 && c.text.equals(first)) {
                    headerPassed = true;
                    continue;
                }
                return c.text;
            }
        }
        return first;
    }
}
