/*
 * Holds the fullscreen player's on-screen state in one shared instance and forwards lifecycle,
 * clock, lyric, lock, toast and queue calls to static helper classes. current() creates the
 * instance on first use, and other classes read and write its package-visible fields directly;
 * SdyNativeTrackCueGate, for example, rewrites openTrackId. Mode questions are answered from
 * SdyPlayerMode.current() on every call, and lyric and queue counts from SdyPlayerLyrics and
 * SdyPlayerState, so nothing here caches them. Whether the player is shown depends on the overlay
 * view having a parent and being VISIBLE.
 */
package com.drarolia.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

/**
 * 全屏播放器会话：保存界面状态，并把生命周期、时钟、歌词等调用转交给各模块。
 */
final class SdyNativePlayerSession {

  /** 墨迹模式 */
  static final int INK_DARK = 0xFF111111;
  /**
   * Same colour value as CREAM_BG.
   */
  static final int INK_LIGHT = 0xFFF6F1E7;
  /** 奶油模式 */
  static final int CREAM_BG = 0xFFF6F1E7;

  /**
   * Bound to the main looper, so anything posted through it runs on the UI thread.
   */
  static final Handler MAIN = new Handler(Looper.getMainLooper());

  // ── 会话状态 ─────────────────────────────────────────────────────────
  View overlay;
  FrameLayout landHost;
  OnBackPressedCallback backCb;
  Activity boundAct;
  Toast liveToast;
  /**
   * Starts at -1 before any lyric touch is recorded.
   */
  float lastLyricTouchRawY = -1;
  int hideGen;
  boolean sheetHiding;
  boolean sheetMoving;
  boolean sheetInSettled;
  boolean miniExpandOnShow;
  boolean parentPinned;

  /**
   * Default to empty strings rather than null. openTrackId is replaced only by non-blank track
   * ids.
   */
  String openTitle = "";
  String openArtist = "";
  String openTrackId = "";
  /**
   * Read by lyricInk only when the mode is neither classic, zhuokai or ink paper nor immersive
   * chrome.
   */
  int ink = INK_DARK;
  final SparseArray<View> pageViews = new SparseArray<>();
  String loopLabel = "";
  String loopMode = "list";
  boolean sheetSlide = true;

  static SdyNativePlayerSession LIVE;

  /**
   * Created lazily without synchronization; every later call returns the same instance.
   */
  static SdyNativePlayerSession current() {
    if (LIVE == null) LIVE = new SdyNativePlayerSession();
    return LIVE;
  }

  View attachedOverlay() { return overlay; }
  /**
   * isShowing adds the VISIBLE check to this, and isSuspended combines it with the global
   * suspended flag, so that flag reads false while detached.
   */
  boolean isAttached() { return overlay != null && overlay.getParent() != null; }
  boolean isShowing() { return isAttached() && overlay.getVisibility() == View.VISIBLE; }
  boolean isSuspended() { return isAttached() && SdyPlayerState.suspended; }
  boolean isLocked() { return SdyPlayerState.locked; }
  boolean isFakeLandscape() { return SdyPlayerState.fakeLandscape; }

  /**
   * The measured overlay size is used only when both sides exceed 8px. A view not yet laid out
   * (0x0) falls back to the visible layout box; 1080x2340 is returned as it is.
   */
  int[] overlayBox() {
    if (overlay != null && overlay.getWidth() > 8 && overlay.getHeight() > 8)
      return new int[]{overlay.getWidth(), overlay.getHeight()};
    return SdyPageLayout.visibleLayoutBox();
  }

  /**
   * A null or empty mode id resolves to "color".
   */
  String activeModeId() {
    return SdyPlayerState.modeId != null && !SdyPlayerState.modeId.isEmpty() ? SdyPlayerState.modeId : "color";
  }

  int cueCount() { return SdyPlayerLyrics.cueCount(); }
  boolean lyricsAreTimed() { return SdyPlayerLyrics.lyricsAreTimed(); }
  int lyricsDrawnCount() { return SdyPlayerLyrics.lyricsDrawnCount(); }
  int queueCount() { return SdyPlayerState.queue.size(); }
  int queueActiveIndex() { return SdyPlayerState.queueIndex; }
  boolean lyricsPinyinShown() { return SdyPlayerLyrics.lyricsPinyinShown(); }
  boolean lyricsTransShown() { return SdyPlayerLyrics.lyricsTransShown(); }
  boolean hasPinyinData() { return SdyPlayerLyrics.hasPinyinData(); }
  boolean hasTransData() { return SdyPlayerLyrics.hasTransData(); }
  int pinyinCueCount() { return SdyPlayerLyrics.pinyinCueCount(); }
  int transCueCount() { return SdyPlayerLyrics.transCueCount(); }

  /**
   * True only when the lyrics scroll view's direct parent is the landscape host. It is false when
   * either view is missing.
   */
  boolean lyricsOnLandHost() {
    View ly = pageView(R.id.sdy_native_player_lyrics_scroll);
    return landHost != null && ly != null && ly.getParent() == landHost;
  }

  boolean usesInkPaper() { return SdyPlayerMode.current().paperInk(); }
  boolean lyricImmersive() { return SdyPlayerMode.current().lyricImmersive(); }
  boolean lyricClassic() { return SdyPlayerMode.current().lyricClassic(); }
  boolean lyricZhuokai() { return SdyPlayerMode.current().lyricZhuokai(); }
  boolean lyricCream() { return SdyPlayerMode.current().lyricCream(); }
  boolean lyricNone() { return SdyPlayerMode.current().lyricNone(); }
  boolean usesVinyl() { return SdyPlayerMode.current().vinyl; }
  boolean usesRandomChrome() { return SdyPlayerMode.current().randomChrome(); }

  /**
   * Classic, zhuokai or ink-paper lyrics force dark ink even under immersive chrome. Otherwise
   * immersive chrome gives opaque white, and any other mode uses the session's ink.
   */
  int lyricInk() {
    if (lyricClassic() || lyricZhuokai() || usesInkPaper()) return INK_DARK;
    return usesImmersiveChrome() ? 0xFFFFFFFF : ink;
  }

  boolean isImageMode() { return SdyPlayerState.imageMode; }
  boolean usesImmersiveChrome() { return SdyPlayerMode.current().immersiveChrome(); }
  boolean isMinimalMode() { return SdyPlayerMode.current().creamChrome(); }
  boolean shellChrome() { return SdyPlayerMode.current().shellChrome(); }
  boolean usesFogBg() { return SdyPlayerMode.current().usesFog(); }
  boolean immersiveOnlyActive() { return usesImmersiveChrome(); }
  /**
   * True for zhuokai lyrics, or for immersive lyrics that are not on ink paper.
   */
  boolean lyricUsesZhuokai() {
    SdyPlayerMode.Spec mode = SdyPlayerMode.current();
    return mode.lyricZhuokai() || (mode.lyricImmersive() && !mode.paperInk());
  }
  boolean lockAutoHidden() { return SdyPlayerState.lockAutoHidden; }

  // ── 生命周期 ─────────────────────────────────────────────────────────

  void show(Activity act, String title, String artist, String cues,
            boolean timed, boolean pinyinOn, boolean transOn,
            boolean hasPinyin, boolean hasTrans) {
    SdyNativePlayerLife.show(act, title, artist, cues,
        timed, pinyinOn, transOn, hasPinyin, hasTrans);
  }

  void updateTrack(String title, String artist, String cues, boolean timed,
                   boolean pinyinOn, boolean transOn,
                   boolean hasPinyin, boolean hasTrans) {
    SdyNativePlayerLife.updateTrack(title, artist, cues, timed,
        pinyinOn, transOn, hasPinyin, hasTrans);
  }

  void onEngineChanged() { SdyNativePlayerClock.onEngineChanged(); }

  <T extends View> T pageView(int resId) { return SdyNativePlayerLife.pageView(resId); }

  void bindChrome() { SdyNativePlayerClock.bindChrome(); }
  void startPositionPulse() { SdyNativePlayerClock.startPositionPulse(); }
  void stopPositionPulse() { SdyNativePlayerClock.stopPositionPulse(); }
  void pulseClock() { SdyNativePlayerClock.pulseClock(); }
  void setLoopLabel(String label) { SdyLoopSleepChrome.setLoopLabel(label); }

  boolean noteLyricTouch(View v, MotionEvent ev) {
    return SdyLyricClicks.noteLyricTouch(v, ev);
  }

  void revealLockBtn() { SdyLockChrome.revealLockBtn(); }

  void toast(String msg) { SdyNativePlayerLife.toast(msg); }
  void toast(String msg, int ms) { SdyNativePlayerLife.toast(msg, ms); }

  int sheetHeightPx() { return SdyNativePlayerLife.sheetHeightPx(); }
  void hide(boolean notify) { SdyNativePlayerLife.hide(notify); }
  void finishHide() { SdyNativePlayerLife.finishHide(); }

  /**
   * The queue is stored in SdyPlayerState; queueCount and queueActiveIndex read it back from
   * there.
   */
  void setQueue(String json, int idx) { SdyPlayerState.setQueue(json, idx); }

  int dp(Context c, int v) { return SdyNativePlayerClock.dp(c, v); }
  String formatClock(double sec) { return SdyNativePlayerClock.formatClock(sec); }
  void ensureBack(Activity act) { SdyNativePlayerLife.ensureBack(act); }
}
