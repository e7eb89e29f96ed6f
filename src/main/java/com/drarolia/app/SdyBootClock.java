/*
 * Records boot segment durations measured from class initialization and lists them in a fixed
 * order. Each markSeg stores the time since the previous mark, so segments must be marked in the
 * order they occur.
 */
package com.drarolia.app;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Boot timing: monotonic stamps from process start.
 */
final class SdyBootClock {

    private SdyBootClock() {
    }

    static final long ELAPSED0 = SystemClock.elapsedRealtime();

    private static long lastMark = 0L;

    private static final String[] SEG_ORDER = {"install", "capconfig", "bootpick", "bridge"};

    private static final Map<String, Long> SEGS =
            new HashMap<>();

    static long elapsedMs() {
        long e = SystemClock.elapsedRealtime() - ELAPSED0;
        return e < 0 ? 0 : e;
    }

    /**
     * The body is empty, but calling it still forces class initialization, which fixes ELAPSED0.
     */
    static void touch() {
    }

    static synchronized void markSeg(String id) {
        if (id == null || id.isEmpty()) return;
        long now = elapsedMs();
        // The first mark is measured from ELAPSED0; e.g. marks at 120 ms and 300 ms store 120 and
        // 180.
        SEGS.put(id, now - lastMark);
        lastMark = now;
    }

    static synchronized String segList() {
        StringBuilder b = new StringBuilder();
        for (String id : SEG_ORDER) {
            Long ms = SEGS.get(id);
            if (ms == null) continue;
            if (b.length() > 0) b.append(',');
            b.append(id).append('=').append(ms.longValue());
        }
        return b.toString();
    }
}
