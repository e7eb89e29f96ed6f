package com.drarolia.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class SdyLockChrome {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * One Runnable instance, so removeCallbacks cancels exactly what postDelayed queued.
   */
  private static final Runnable hideLockTick = SdyLockChrome::autoHideLockBtn;

  private SdyLockChrome() {}

  static void cancelHide() {
    MAIN.removeCallbacks(hideLockTick);
  }

  static void toggleLock() {
    // Locking is ignored in minimal mode.
    if (SdyNativePlayerSession.current().isMinimalMode()) return;
    SdyPlayerState.locked = !SdyPlayerState.locked;
    SdyPlayerState.lockAutoHidden = false;
    if (!SdyPlayerState.locked) MAIN.removeCallbacks(hideLockTick);
    applyLockUi();
    PlayerUiPlugin.emitLock(SdyPlayerState.locked);
    // Starts the 3 s countdown that auto-hides the lock button.
    if (SdyPlayerState.locked) SdyLockChrome.scheduleHideLockBtn();
  }

  static void applyLockUi() {
    if (SdyNativePlayerSession.current().overlay == null) return;
    SdyActionChrome.bindFxChrome();
    if (SdyNativePlayerSession.current().usesImmersiveChrome()) {
      SdyPlayerChrome.applyJiaohuChrome();
      SdyPlayerChrome.applyFabChrome();
      SdyPlayerChrome.applyPinyinChrome();
    } else {
      SdyPlayerChrome.applyJiaohuChrome();
      SdyPlayerChrome.applyPinyinChrome();
    }
    TextView lockBtn = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lock);
    if (lockBtn != null && !SdyNativePlayerSession.current().usesImmersiveChrome()) {
      lockBtn.setAlpha(1f);
      lockBtn.setText(SdyPlayerState.locked ? R.string.sdy_native_player_unlock
          : R.string.sdy_native_player_lock);
    }
    SeekBar seekBar = SdyNativePlayerPage.pageView(R.id.sdy_native_player_seek);
    if (seekBar != null) {
      SdyNativePlayerEngine.Snapshot s = MediaPlaybackService.engineSnapshot();
      // The seek bar works only when unlocked and when the engine reports a duration above 0.25.
      seekBar.setEnabled(!SdyPlayerState.locked && s.duration > 0.25);
    }
    // Unlocking cancels a pending hide; staying locked restarts the countdown.
    if (!SdyPlayerState.locked) {
      MAIN.removeCallbacks(hideLockTick);
    } else {
      SdyLockChrome.scheduleHideLockBtn();
    }
  }

  static void setCloudFabMargin(View fab, int startDp, int bottomDp) {
    if (fab == null || !(fab.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fab.getLayoutParams();
    lp.setMarginStart(SdyNativePlayerSession.current().dp(fab.getContext(), startDp));
    lp.bottomMargin = SdyNativePlayerSession.current().dp(fab.getContext(), bottomDp);
    fab.setLayoutParams(lp);
  }

  static void scheduleHideLockBtn() {
    // Removing first keeps a single pending tick, so repeated calls push the hide back instead of
    // stacking.
    MAIN.removeCallbacks(hideLockTick);
    MAIN.postDelayed(hideLockTick, 3000);
  }

  static void applyMinimalLockBtn() {
    if (SdyNativePlayerSession.current().overlay == null || SdyNativePlayerSession.current().usesImmersiveChrome()) return;
    View lockBtn = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lock);
    if (lockBtn == null) return;
    // GONE only while locked and auto-hidden; every other case shows the button.
    lockBtn.setVisibility(SdyPlayerState.locked && SdyPlayerState.lockAutoHidden ? View.GONE : View.VISIBLE);
    lockBtn.setAlpha(1f);
  }

  static void autoHideLockBtn() {
    // A tick that fires after unlocking, or after the overlay is gone, does nothing.
    if (!SdyPlayerState.locked || SdyNativePlayerSession.current().overlay == null) return;
    SdyPlayerState.lockAutoHidden = true;
    if (SdyNativePlayerSession.current().usesImmersiveChrome()) {
      SdyPlayerChrome.applyFabChrome();
    } else {
      SdyLockChrome.applyMinimalLockBtn();
    }
    PlayerUiPlugin.emitLockChrome(false);
  }

  static void revealLockBtn() {
    if (!SdyPlayerState.locked || SdyNativePlayerSession.current().overlay == null) return;
    SdyPlayerState.lockAutoHidden = false;
    if (SdyNativePlayerSession.current().usesImmersiveChrome()) {
      SdyPlayerChrome.applyFabChrome();
    } else {
      SdyLockChrome.applyMinimalLockBtn();
    }
    // Revealing restarts the 3 s countdown, so the button hides again if left untouched.
    SdyLockChrome.scheduleHideLockBtn();
    PlayerUiPlugin.emitLockChrome(SdyOverlayMetrics.chromeLockShown());
  }

}
