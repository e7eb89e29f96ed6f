/*
 * Keeps the lyric cue table tied to the session's openTrackId, clearing it when a different track
 * id arrives. Also groups the background and theme-colour priming done on a track update.
 */
package com.drarolia.app;

/** cue 表与曲目 track_id 对齐：换曲时清空 cue 表。 */
final class SdyNativeTrackCueGate {
  private SdyNativeTrackCueGate() {}

  static void clearOnTrackId(String trackId) {
    String tid = trackId == null ? "" : trackId.trim();
    // Blank ids are ignored, so an unknown track never clears the cues.
    if (tid.isEmpty()) return;
    SdyNativePlayerSession s = SdyNativePlayerSession.current();
    String cur = s.openTrackId == null ? "" : s.openTrackId;
    // A repeated id keeps the existing cues; only a change clears them and records the new id.
    if (!tid.equals(cur)) {
      SdyLyricCues.clearTable();
      s.openTrackId = tid;
    }
  }

  static void rememberOpenTrackId(String trackId) {
    String tid = trackId == null ? "" : trackId.trim();
    if (!tid.isEmpty()) SdyNativePlayerSession.current().openTrackId = tid;
  }

  /** updateTrack 接曲：背景 prime + Gl 主题色 + cue 对齐一次收口。 */
  static void primeUpdateTrack(String displayTitle, String uiCover, String themeHex, String trackId) {
    SdyImageBg.prime(displayTitle);
    SdyGlBgHost.bindCoverColor(uiCover, themeHex);
    SdyColorBg.prime(themeHex);
    SdyPlayerBg.current().setCoverHex(themeHex);
    // Cue alignment runs after all background and colour priming.
    clearOnTrackId(trackId);
  }
}
