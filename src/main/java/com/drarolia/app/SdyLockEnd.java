package com.drarolia.app;

import com.getcapacitor.JSObject;

import org.json.JSONObject;

final class SdyLockEnd {
  /** 无法投递给前端时保存的跳歌方向;由 takePendingDir 消费。 */
  static volatile String pendingDir = "";

  private SdyLockEnd() {}

  /**
   * Returns the stored direction and clears it; a second call gets "".
   */
  static String takePendingDir() {
    String dir = pendingDir == null ? "" : pendingDir;
    pendingDir = "";
    return dir;
  }

  // ── 播完→下一首:Java 侧直接接上下一首 URL,queue/index 由 SdyPlayQueue 持有 ──

  static boolean rowStale(JSONObject row) {
    if (row == null) return false;
    return urlStale(SdyPlayQueue.rowUrl(row), row.optLong("expiresAt", 0L));
  }

  /** 解析过期时间(秒):显式 expiresAt 优先;否则取 URL 里的 Expires 参数。 */
  static long expiresUnix(String url, long expiresAt) {
    if (url == null || url.isEmpty()) return 0L;
    String lower = url.toLowerCase();
    // Local schemes carry no expiry and always return 0.
    if (lower.startsWith("file:") || lower.startsWith("content:") || lower.startsWith("blob:")) return 0L;
    long e = expiresAt;
    // Values above 1e12 are treated as milliseconds: 1_700_000_000_000 becomes 1_700_000_000.
    if (e > 1_000_000_000_000L) e = e / 1000L;
    if (e <= 0L) {
      // Only the exact spellings "Expires=" and "expires=" are recognised.
      int marker = url.indexOf("Expires=");
      if (marker < 0) marker = url.indexOf("expires=");
      if (marker >= 0) {
        // 8 is the length of "Expires=". Digits are read up to the first non-digit:
        // "Expires=1700000000&x" gives 1700000000.
        int start = marker + 8;
        int end = start;
        while (end < url.length() && Character.isDigit(url.charAt(end))) end++;
        if (end > start) {
          try {
            e = Long.parseLong(url.substring(start, end));
          } catch (NumberFormatException ignored) {
            e = 0L;
          }
        }
      }
      if (e > 1_000_000_000_000L) e = e / 1000L;
    }
    return e > 0L ? e : 0L;
  }

  /** URL 在原生时钟下是否已过期/即将过期(60s 余量)。 */
  static boolean urlStale(String url, long expiresAt) {
    if (url == null || url.isEmpty()) return false;
    long e = expiresUnix(url, expiresAt);
    if (e <= 0L) return false; // 无过期数据按可用处理
    long now = System.currentTimeMillis() / 1000L;
    // Stale when less than 60 s remain; expiry 1000 with now 950 leaves 50, so stale. A time
    // already past is stale too.
    return e - now < 60L;
  }

  /**
   * 按 dir 推进队列并让引擎续播,同时更新会话、封面和通知。
   * 成功返回 true;service 缺失或推进失败返回 false。
   */
  static boolean advanceFromSnap(MediaPlaybackService service, String dir) {
    if (service == null) return false;
    // If the queue cannot move, the engine is not started and no session, cover or notification
    // work happens.
    if (!SdyPlayQueue.skipEngine(service.engine, service.getApplicationContext(), dir)) return false;
    service.engine.play();
    service.ensureSession();
    JSONObject q = SdyPlayQueue.parse();
    // The queue is parsed again, so the cover comes from the row that is current after the skip.
    JSONObject row = q == null ? null : SdyPlayQueue.rowAt(q.optInt("index", 0));
    service.requestCover(row == null ? "" : row.optString("cover_url", ""));
    service.refreshNotification();
    return true;
  }

  /** 锁屏/通知栏跳歌入口。 */
  static void skipFromSnap(String dir) {
    skipFromSnap(dir, false);
  }

  static void skipFromSnap(String dir, boolean forceDeliver) {
    JSONObject q = SdyPlayQueue.parse();
    boolean randomLive = q != null && q.optBoolean("randomLive", false);
    // A null or empty dir means "next".
    String safeDir = dir == null || dir.isEmpty() ? "next" : dir;

    // 随机模式下非 ended 的跳歌交给前端处理。
    if (!forceDeliver && randomLive
        && !"ended".equals(safeDir)
        && PlaybackKeepAlivePlugin.canDeliver()) {
      JSObject payload = new JSObject();
      payload.put("dir", safeDir);
      PlaybackKeepAlivePlugin.emitEngine("engineSkip", payload);
      return;
    }

    MediaPlaybackService service = MediaPlaybackService.instance();
    if (advanceFromSnap(service, safeDir)) {
      JSObject payload = new JSObject();
      payload.put("dir", safeDir);
      payload.put("nativeAdvanced", 1);
      // service is non-null here, because advanceFromSnap returns false for null.
      String trackId = service == null ? "" : service.engine.snapshot().trackId;
      payload.put("trackId", trackId != null ? trackId : "");
      PlaybackKeepAlivePlugin.emitEngine("engineSkip", payload);
      return;
    }

    // Native advance failed. The direction goes to the frontend, or into pendingDir when forced or
    // when it can't be delivered.
    if (!forceDeliver && PlaybackKeepAlivePlugin.canDeliver()) {
      JSObject payload = new JSObject();
      payload.put("dir", safeDir);
      PlaybackKeepAlivePlugin.emitEngine("engineSkip", payload);
    } else {
      pendingDir = safeDir;
    }
  }

  /** 引擎播完:last 时 Java 尝试推进到下一首,并把结果通过 engineEnded 上报。 */
  static void onEnded(MediaPlaybackService service, boolean last) {
    // Read before any advance, so sameTrack can tell whether the track changed.
    String trackId = service.engine.snapshot().trackId;
    JSONObject q = SdyPlayQueue.parse();
    boolean randomLive = q != null && q.optBoolean("randomLive", false);
    boolean hasUrl;       // 队列持有下一首播放 URL
    boolean stale;        // 下一首 URL 在原生时钟下已过期
    boolean javaNext;     // 只有 URL 未过期且 advance 成功才 true
    if (last) {
      // Random mode advances with "ended"; otherwise with "next".
      String endDir = randomLive ? "ended" : "next";
      int nextIndex = SdyPlayQueue.nextIndex(endDir);
      JSONObject nextRow = SdyPlayQueue.rowAt(nextIndex);
      hasUrl = !SdyPlayQueue.rowUrl(nextRow).isEmpty();
      stale = rowStale(nextRow);
      // A stale next URL is never played natively; the report carries stale=1 instead.
      if (stale) {
        javaNext = false;
      } else {
        javaNext = advanceFromSnap(service, endDir);
      }
    } else {
      hasUrl = false;
      stale = false;
      javaNext = false;
    }
    String live = service.engine.snapshot().trackId;
    // A missing live trackId counts as the same track.
    boolean sameTrack = live == null || live.isEmpty() || live.equals(trackId == null ? "" : trackId);
    // 推进后仍是同一首,不算 Java 接上了下一首。
    if (javaNext && sameTrack) javaNext = false;
    JSObject debug = new JSObject();
    debug.put("last", last ? 1 : 0);
    debug.put("trackId", live);
    debug.put("javaNext", javaNext ? 1 : 0);
    debug.put("stale", stale ? 1 : 0);
    debug.put("hasUrl", hasUrl ? 1 : 0);
    debug.put("sameTrack", sameTrack ? 1 : 0);
    debug.put("randomLive", randomLive ? 1 : 0);
    debug.put("queueLive", PlaybackKeepAlivePlugin.queueLive() ? 1 : 0);
    debug.put("itemN", service.engine.snapshot().itemN);
    PlaybackKeepAlivePlugin.emitEngine("engineEnded", debug);
    service.refreshNotification();
  }

}
