/*
 * Writes a crash-log entry when timed lyrics have no cues while the overlay is showing. pulse
 * builds a key from the reason, cue count, matched cue index and skip flag, and keeps it in
 * lastKey so the same state is logged only once until some part of it changes.
 */
package com.drarolia.app;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

/** Logs a lyric clock problem once per distinct state key. */
final class SdyLyricClockAccept {
    static String lastKey = "";

    private SdyLyricClockAccept() {}

    static void pulse(boolean randomSkip, double currentTime) {
        SdyNativePlayerSession s = SdyNativePlayerSession.current();
        View overlay = s.overlay;
        if (overlay == null || !s.isShowing()) {
            return;
        }
        int n = SdyLyricCues.cues.size();
        boolean timed = SdyLyricCues.lyricsTimed;
        int idx = cueIndexAt(currentTime);
        String reason = "ok";
        if (timed && n == 0) {
            reason = "cues-empty";
        }
        if ("ok".equals(reason)) {
            return;
        }
        String key = reason + ":" + n + ":" + idx + ":" + (randomSkip ? 1 : 0);
        if (key.equals(lastKey)) {
            return;
        }
        // lastKey is updated before the context check, so a missing context still suppresses later
        // repeats of the same key.
        lastKey = key;
        Context ctx = overlay.getContext();
        if (ctx == null) {
            return;
        }
        try {
            JSONObject p = new JSONObject();
            p.put("via", "js");
            p.put("reason", reason);
            p.put("nCue", n);
            p.put("timed", timed ? 1 : 0);
            p.put("idx", idx);
            p.put("randomSkip", randomSkip ? 1 : 0);
            p.put("showing", 1);
            p.put("activeCue", idx);
            SdyCrashLogStore.append(ctx, SdyCrashLogStore.fromPluginFields(ctx, "accept", "error",
                    "[accept] lyric.clock", "", "", "", "", true, p.toString()));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Scans every cue and keeps the last one whose inclusive start to end range contains ts, so
     * overlapping cues resolve to the later one; for example cues 0–5 and 4–8 at ts 4.5 give 1.
     * Returns -1 when untimed, empty or unmatched.
     */
    static int cueIndexAt(double ts) {
        if (!SdyLyricCues.lyricsTimed || SdyLyricCues.cues.isEmpty()) {
            return -1;
        }
        int idx = -1;
        for (int i = 0; i < SdyLyricCues.cues.size(); i++) {
            SdyLyricCues.Cue cue = SdyLyricCues.cues.get(i);
            if (ts >= cue.start && ts <= cue.end) {
                idx = i;
            }
        }
        return idx;
    }
}
