/*
 * Holds a JSON snapshot of the play queue as a string set from outside, and answers navigation
 * questions from it. These cover the next or previous index under the loop mode, the row and URL
 * at an index, and which upcoming rows are usable. Every query parses the string again, so an
 * empty or malformed snapshot yields -1, null, "" or an empty array. skipEngine ties these
 * together: it picks the target, writes the index back into the snapshot, then seeks the engine or
 * prepares a new item.
 */
package com.drarolia.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** native-compose.queue — play.queue 栈镜像 / 下一曲 guard。 */
final class SdyPlayQueue {
    /**
     * Starts as "", which parse treats as no queue.
     */
    private static String raw = "";

    private SdyPlayQueue() {
    }

    static void setSnap(String json) {
        raw = json == null ? "" : json.trim();
    }

    static String snap() {
        return raw;
    }

    static JSONObject parse() {
        if (raw.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 队列推进下标，-1=无下一首；dir 为 prev 时后退一首。
     */
    static int nextIndex(String dir) {
        JSONObject o = parse();
        if (o == null) {
            return -1;
        }
        JSONArray q = o.optJSONArray("queue");
        if (q == null || q.length() == 0) {
            return -1;
        }
        int len = q.length();
        // An out-of-range index is treated as 0.
        int index = o.optInt("index", 0);
        if (index < 0 || index >= len) {
            index = 0;
        }
        String loop = o.optString("loop", "list");
        boolean prev = "prev".equals(dir);
        // "single", or a one-row queue, stays on the current index in both directions.
        if ("single".equals(loop) || len == 1) {
            return index;
        }
        // "once" ends after the last row when going forward, but going back still wraps. With len
        // 5: in "once", index 4 next gives -1; index 0 prev gives 4; in "list", index 4 next gives
        // 0. Other modes such as "keep" wrap like "list".
        if ("once".equals(loop) && !prev && index >= len - 1) {
            return -1;
        }
        if (prev) {
            return index <= 0 ? len - 1 : index - 1;
        }
        return index < len - 1 ? index + 1 : 0;
    }

    static JSONObject rowAt(int index) {
        JSONObject o = parse();
        if (o == null) {
            return null;
        }
        JSONArray q = o.optJSONArray("queue");
        if (q == null || index < 0 || index >= q.length()) {
            return null;
        }
        return q.optJSONObject(index);
    }

    static String urlAt(int index) {
        return rowUrl(rowAt(index));
    }

    static String rowUrl(JSONObject row) {
        if (row == null) {
            return "";
        }
        String url = row.optString("playback_url", "");
        return url == null ? "" : url.trim();
    }

    static boolean neighborOk(JSONObject row) {
        String url = rowUrl(row);
        // A row is usable when its URL is non-empty, does not contain "follow-read" in any case,
        // and is not stale per SdyLockEnd for its expiresAt, which is 0 when absent.
        return !url.isEmpty()
                && url.toLowerCase().indexOf("follow-read") < 0
                && !SdyLockEnd.urlStale(url, row.optLong("expiresAt", 0L));
    }

    static JSONObject[] nextSigned(int max) {
        JSONObject o = parse();
        if (o == null || max < 1) {
            return new JSONObject[0];
        }
        String loop = o.optString("loop", "list");
        if ("once".equals(loop) || "single".equals(loop)) {
            return new JSONObject[0];
        }
        JSONArray q = o.optJSONArray("queue");
        if (q == null || q.length() < 2) {
            return new JSONObject[0];
        }
        int len = q.length();
        int index = o.optInt("index", 0);
        if (index < 0 || index >= len) {
            index = 0;
        }
        JSONObject[] picks = new JSONObject[max];
        int found = 0;
        // Only "list" wraps past the end, while other modes such as "keep" stop at the last row.
        // Example: len 4, index 2, list, max 2 checks row 3 then row 0. Unusable rows are skipped,
        // and the walk stops before it reaches index 2 again.
        for (int step = 1; step <= len && found < max; step++) {
            int ni = index + step;
            if (ni >= len) {
                if ("list".equals(loop)) {
                    ni %= len;
                } else {
                    break;
                }
            }
            if (ni == index) {
                break;
            }
            JSONObject row = q.optJSONObject(ni);
            if (!neighborOk(row)) {
                continue;
            }
            picks[found++] = row;
        }
        if (found == max) {
            return picks;
        }
        // The array is trimmed to the number of rows found.
        JSONObject[] out = new JSONObject[found];
        System.arraycopy(picks, 0, out, 0, found);
        return out;
    }

    static boolean skipEngine(SdyNativePlayerEngine engine, Context ctx, String dir) {
        int ti = nextIndex(dir);
        // A -1 from nextIndex gives a null row here, so the method returns false.
        JSONObject row = rowAt(ti);
        if (engine == null || row == null) {
            return false;
        }
        String url = urlAt(ti);
        if (url.isEmpty() || SdyLockEnd.rowStale(row)) {
            return false;
        }
        // The index is committed before the engine is touched, so the snapshot already points at
        // the new row.
        putIndex(ti);
        String mid = row.optString("id", "");
        // An id the engine already holds is sought directly. Otherwise the item is prepared from
        // the row fields, with cover_url falling back to player_cover_url.
        if (engine.hasMediaId(mid)) {
            engine.seekToMediaId(mid);
        } else {
            engine.prepare(ctx, url,
                    row.optString("title", ""),
                    row.optString("cover_url", row.optString("player_cover_url", "")),
                    mid,
                    row.optString("artist", ""),
                    row.optString("genre_name", ""),
                    false);
        }
        return true;
    }

    static void putIndex(int index) {
        JSONObject o = parse();
        if (o == null) {
            return;
        }
        try {
            // The whole snapshot is re-serialized with the new index, and nothing is stored when
            // there is no snapshot.
            o.put("index", index);
            raw = o.toString();
        } catch (Exception ignored) {
        }
    }
}
