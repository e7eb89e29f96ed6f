package com.drarolia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The queue and URL rules native skips and neighbours rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {

    private static void snap(int n, int index, String loop, String... urls) throws Exception {
        JSONArray q = new JSONArray();
        for (int i = 0; i < n; i++) {
            q.put(new JSONObject().put("id", String.valueOf(i)).put("playback_url", i < urls.length ? urls[i] : "https://h.example/" + i + ".wav"));
        }
        SdyPlayQueue.setSnap(new JSONObject().put("queue", q).put("index", index).put("loop", loop).toString());
    }

    private static String[] ids(JSONObject[] rows) {
        String[] out = new String[rows.length];
        for (int i = 0; i < rows.length; i++) out[i] = rows[i].optString("id");
        return out;
    }

    @Test
    public void skipIndexFollowsTheLoopModeAndWraps() throws Exception {
        snap(3, 2, "list");
        assertEquals(0, SdyPlayQueue.nextIndex("next"));
        assertEquals(1, SdyPlayQueue.nextIndex("prev"));
        snap(3, 0, "list");
        assertEquals(2, SdyPlayQueue.nextIndex("prev"));
        snap(3, 2, "once");
        assertEquals(-1, SdyPlayQueue.nextIndex("next"));
        assertEquals(1, SdyPlayQueue.nextIndex("prev"));
        snap(3, 0, "once");
        assertEquals(2, SdyPlayQueue.nextIndex("prev"));
        snap(3, 1, "single");
        assertEquals(1, SdyPlayQueue.nextIndex("next"));
        // An index out of range counts as the first row.
        snap(3, 7, "list");
        assertEquals(1, SdyPlayQueue.nextIndex("next"));
        SdyPlayQueue.setSnap("{");
        assertEquals(-1, SdyPlayQueue.nextIndex("next"));
    }

    @Test
    public void expiresInTheUrlMakesItStaleWithinAMinute() {
        long now = System.currentTimeMillis() / 1000L;
        assertEquals(1700000000L, SdyLockEnd.expiresUnix("https://o.example/a.mp3?Expires=1700000000&x=1", 0));
        assertEquals(1700000000L, SdyLockEnd.expiresUnix("https://o.example/a.mp3?expires=1700000000123", 0));
        assertEquals(1700000000L, SdyLockEnd.expiresUnix("https://o.example/a.mp3?Expires=5", 1700000000123L));
        assertEquals(0L, SdyLockEnd.expiresUnix("file:///a.mp3?Expires=1700000000", 0));
        assertTrue(SdyLockEnd.urlStale("https://o.example/a.mp3?Expires=" + (now + 30), 0));
        assertTrue(SdyLockEnd.urlStale("https://o.example/a.mp3?Expires=" + (now - 30), 0));
        assertFalse(SdyLockEnd.urlStale("https://o.example/a.mp3?Expires=" + (now + 120), 0));
        assertFalse(SdyLockEnd.urlStale("https://o.example/a.mp3", 0));
    }

    @Test
    public void neighboursSkipUnusableRowsAndWrapOnlyInListMode() throws Exception {
        long past = System.currentTimeMillis() / 1000L - 10;
        snap(4, 2, "list");
        assertArrayEquals(new String[] {"3", "0"}, ids(SdyPlayQueue.nextSigned(2)));
        snap(5, 0, "list", "https://h.example/0.wav", "https://h.example/follow-read/1.wav",
                "https://h.example/2.wav?Expires=" + past, "", "https://h.example/4.wav");
        assertArrayEquals(new String[] {"4"}, ids(SdyPlayQueue.nextSigned(2)));
        snap(4, 2, "once");
        assertEquals(0, SdyPlayQueue.nextSigned(2).length);
        snap(4, 2, "single");
        assertEquals(0, SdyPlayQueue.nextSigned(2).length);
    }
}
