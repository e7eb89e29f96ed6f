/*
 * Checks two pieces of static shared state under Robolectric. SdyPlayerState's queue key must stay
 * the same when only the index changes, and must differ when a row's contents change.
 * SdyCrashLogStore's drain must return every appended row in order and leave the store empty.
 */
package com.drarolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the shared state the jobs rest on: the queue mirror's key and the crash log's store. */
@RunWith(RobolectricTestRunner.class)
public class StateRulesTest {
    @Test
    public void queueKeyChangesWithTheRowsOnly() {
        SdyPlayerState.setQueue("[{\"title\":\"A\",\"artist\":\"x\"},{\"title\":\"B\"}]", 0);
        String key = SdyPlayerState.queueKey;
        assertEquals("B", SdyPlayerState.queue.get(1).title);
        // Same JSON with a new index: the test expects the key to stay the same, so only the rows
        // feed it.
        SdyPlayerState.setQueue("[{\"title\":\"A\",\"artist\":\"x\"},{\"title\":\"B\"}]", 1);
        assertEquals(key, SdyPlayerState.queueKey);
        assertEquals(1, SdyPlayerState.queueIndex);
        SdyPlayerState.setQueue("[{\"title\":\"A\",\"artist\":\"x\"},{\"title\":\"C\"}]", 1);
        assertNotEquals(key, SdyPlayerState.queueKey);
    }

    @Test
    public void drainHandsBackEachRowOnceThenIsEmpty() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Emptied first so that only the two rows appended below are counted.
        SdyCrashLogStore.drain(ctx);
        JSONObject row = SdyCrashLogStore.fromPluginFields(ctx, "web", "error", "m1", null, "", "", "", false, "x");
        SdyCrashLogStore.append(ctx, row);
        SdyCrashLogStore.appendThrowable(ctx, "exoplayer", new IllegalStateException("m2"));
        JSONArray got = SdyCrashLogStore.drain(ctx);
        assertEquals(2, got.length());
        assertEquals("m1", got.getJSONObject(0).getString("message"));
        assertEquals("", got.getJSONObject(0).getString("stack"));
        assertEquals("exoplayer", got.getJSONObject(1).getString("source"));
        // A second drain right after gets nothing: drain removes what it hands back.
        assertEquals(0, SdyCrashLogStore.drain(ctx).length());
    }
}
