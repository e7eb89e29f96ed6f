/*
 * Checks two player-page rules that live in static state: how SdyLyricCues.applyCues turns a JSON
 * cue string into its static cue table, and which chrome layout SdyPlayerState reports after
 * SdyPageVisual.setChromeLayout. Both tests write shared static fields, so the @After hook resets
 * them before the next test runs.
 */
package com.drarolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player page's rules: cue parsing limits and the chrome-layout choice. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    /**
     * Runs after each test: it empties the static cue table and sets the landscape flag and layout
     * field back to false and "short", so no test sees another's leftovers.
     */
    @After
    public void reset() {
        SdyLyricCues.clearTable();
        SdyPlayerState.fakeLandscape = false;
        SdyPlayerState.layout = "short";
    }

    @Test
    public void cuesAreParsedWithinTheirLimits() throws Exception {
        // At most 400 entries are looked at; non-objects and blank texts count but are dropped.
        JSONArray arr = new JSONArray().put("x").put(new JSONObject().put("text", "  "));
        // Adds 400 cue objects after the two bad entries, 402 in all. Only the first 400 are
        // looked at, so c398 and c399 are never read, and the count is 400 - 2 = 398, starting at
        // c0.
        for (int i = 0; i < 400; i++) arr.put(new JSONObject().put("text", "c" + i).put("start", i));
        SdyLyricCues.applyCues(arr.toString(), true);
        assertEquals(398, SdyLyricCues.cueCount());
        assertEquals("c0", SdyLyricCues.firstText());

        // "py" wins over "pinyin", "translation" stands in for "yi"; a one-line breakLines is dropped.
        SdyLyricCues.applyCues("[{\"text\":\" a \",\"py\":\"p\",\"pinyin\":\"q\",\"translation\":\"t\","
                + "\"breakLines\":[\"l\"]},{\"text\":\"b\",\"pinyin\":\"q\",\"breakLines\":[\"l1\",\" \",\"l2\"]}]", false);
        // The cues list is read directly, and its order follows the JSON array.
        SdyLyricCues.Cue a = SdyLyricCues.cues.get(0), b = SdyLyricCues.cues.get(1);
        // The text " a " comes back trimmed to "a".
        assertEquals("a|p|t", a.text + "|" + a.py + "|" + a.yi);
        assertNull(a.breakLines);
        assertEquals("q", b.py);
        // The blank middle line is dropped, and the two lines left are kept because there is more
        // than one.
        assertEquals(java.util.List.of("l1", "l2"), b.breakLines);

        // Input over 2,000,000 chars, or that is not JSON, gives an empty table.
        StringBuilder big = new StringBuilder("[{\"text\":\"");
        while (big.length() <= 2_000_000) big.append("长长长长长长长长长长");
        // Each loop pass adds ten chars, so the text stops just past 2,000,000 chars and the whole
        // input is over the limit.
        SdyLyricCues.applyCues(big.append("\"}]").toString(), true);
        assertEquals(0, SdyLyricCues.cueCount());
        // A good parse first fills the table, so the zero after the non-JSON input shows the table
        // is emptied, not just left empty.
        SdyLyricCues.applyCues("[{\"text\":\"ok\"}]", true);
        SdyLyricCues.applyCues("not json", true);
        assertEquals(0, SdyLyricCues.cueCount());
    }

    @Test
    public void chromeLayoutIsShortLongOrLandInFakeLandscapeOnly() {
        // Each pair is an input and its expected layout. Only "long" and "land" give "long".
        // Empty, null and unknown names give "short".
        String[][] cases = {{"long", "long"}, {"short", "short"}, {"", "short"}, {null, "short"},
                {"wide", "short"}, {"land", "long"}};
        for (String[] c : cases) {
            SdyPageVisual.setChromeLayout(c[0]);
            // String.valueOf labels a failure with its input and prints "null" for the null case.
            assertEquals(String.valueOf(c[0]), c[1], SdyPlayerState.chromeLayout());
        }
        // With fakeLandscape set, even a "short" request reports "land".
        SdyPlayerState.fakeLandscape = true;
        SdyPageVisual.setChromeLayout("short");
        assertEquals("land", SdyPlayerState.chromeLayout());
    }
}
