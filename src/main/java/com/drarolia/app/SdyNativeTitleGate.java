/*
 * Picks the title to display. The opened title wins unless both the session and engine track ids
 * are known and differ; in that case, or when the opened title is empty, the fallback (null read
 * as "") is used.
 */
package com.drarolia.app;

/** 曲目名仅当会话曲目与原生引擎曲目一致时才外显。 */
final class SdyNativeTitleGate {
  private SdyNativeTitleGate() {}

  /**
   * Any exception while reading the snapshot, or a null id, yields "". shownTitle treats "" as
   * unknown, so no mismatch is assumed.
   */
  static String engineTrackId() {
    try {
      String t = MediaPlaybackService.engineSnapshot().trackId;
      return t == null ? "" : t.trim();
    } catch (Exception ignored) {
      return "";
    }
  }

  /** 唱片页 / 拉帘标题：会话曲目与引擎曲目不一致时回落 fallback。 */
  static String shownTitle(String openedTitle, String sessionTrackId, String fallback, String engineTrackId) {
    String sid = sessionTrackId == null ? "" : sessionTrackId.trim();
    String eid = engineTrackId == null ? "" : engineTrackId.trim();
    // Example: session "a" with engine "b" gives the fallback; session "" with engine "b" skips
    // this check.
    if (!sid.isEmpty() && !eid.isEmpty() && !sid.equals(eid)) {
      return fallback == null ? "" : fallback;
    }
    if (openedTitle != null && !openedTitle.isEmpty()) return openedTitle;
    return fallback == null ? "" : fallback;
  }

  /** 以当前原生引擎曲目为准读标题。 */
  static String shownTitleForClock(String openedTitle, String sessionTrackId, String fallback) {
    return shownTitle(openedTitle, sessionTrackId, fallback, engineTrackId());
  }
}
