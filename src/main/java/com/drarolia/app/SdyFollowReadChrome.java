/*
 * Drives the follow-read chrome on the native player overlay from shared flags in SdyPlayerState.
 * applyFollowReadHint picks one of three hint variants (short, long, land) from
 * SdyOverlayMetrics.chromeFollowHintKind(). It writes that variant's text and color, pins the
 * landscape one, and starts a looping alpha pulse, while hiding the other two. It also calls
 * applyFollowExitBtn to show the matching exit button and hide the sleep buttons, and
 * applyFollowNavLock to dim and disable the prev/next and random-group buttons. The cached
 * lastFollowHint fields let repeated refreshes skip setText, and every non-private entry returns
 * early while the session overlay is null.
 */
package com.drarolia.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 跟读模式：播放器视图部分。
 * - 跟读提示条三变体（短 / 长 / 横屏）+ 脉动动画
 * - 退出跟读按钮置位
 * - 云朵睡眠按钮跟随隐藏 / 回显
 * - 底部导航 ◀/▶ + 随机组 跟读时锁定（开启置灰，关闭还原）
 * - 无字幕条（短版才显）
 * - 跟读遍数数字（cloudFollowCount）
 */
final class SdyFollowReadChrome {

  /**
   * Single shared animator, so at most one hint pulses at a time; startFollowReadPulse cancels any
   * previous one before creating the next.
   */
  private static ValueAnimator followReadPulse;
  /**
   * The update listener reads this field on each frame instead of capturing the view, so clearing
   * it in stopFollowReadPulse also stops the alpha writes.
   */
  private static TextView followReadPulseView; // 当前脉动目标（变体切换时迁移）
  /**
   * Only stores intent; applyNoSrtHint also requires a showing session and the short variant.
   */
  private static boolean noSrtHintOn;          // 无字幕条开关（短版才显）

  private SdyFollowReadChrome() {}

  /** 停止跟读提示条脉动。 */
  static void stopFollowReadPulse() {
    if (followReadPulse != null) {
      // Cancel leaves the view at whatever alpha it last reached; hideFollowHint is what restores
      // alpha to 1.
      followReadPulse.cancel();
      followReadPulse = null;
    }
    followReadPulseView = null;
  }

  static void startFollowReadPulse(TextView target) {
    // A repeat call for the same view while running does nothing, so each refresh of
    // applyFollowReadHint does not restart the 3-second cycle from 0.4.
    if (target == followReadPulseView && followReadPulse != null) return;
    stopFollowReadPulse();
    followReadPulseView = target;
    // 透明度 0.4 → 1.0 → 0.4，周期 3 秒，无限循环
    followReadPulse = ValueAnimator.ofFloat(0.40f, 1f, 0.40f).setDuration(3000);
    // With INFINITE repeats the animator runs until stopFollowReadPulse cancels it.
    followReadPulse.setRepeatCount(ValueAnimator.INFINITE);
    followReadPulse.addUpdateListener(a -> {
      TextView v = followReadPulseView;
      // ofFloat animators report their value as a boxed Float, hence the cast.
      if (v != null) v.setAlpha((Float) a.getAnimatedValue());
    });
    followReadPulse.start();
  }

  /** 跟读提示条：按当前变体显示其一并脉动，其余变体收起。 */
  static void applyFollowReadHint() {
    // Nothing is touched until the session has an overlay.
    if (SdyNativePlayerSession.current().overlay == null) return;
    TextView shortHint = SdyNativePlayerPage.pageView(R.id.sdy_native_follow_read_hint);
    TextView longHint = SdyNativePlayerPage.pageView(R.id.sdy_native_follow_read_hint_long);
    TextView landHint = SdyNativePlayerPage.pageView(R.id.sdy_native_follow_read_hint_land);
    // 三变体互斥显示（模式切到别的变体 → 老变体立收）
    String kind = SdyOverlayMetrics.chromeFollowHintKind();
    // Any kind other than the three known strings gives a null target, which sends control to the
    // else branch and hides all variants.
    TextView target = "land".equals(kind) ? landHint : ("long".equals(kind) ? longHint : ("short".equals(kind) ? shortHint : null));
    // Runs before the show/hide decision so the exit button follows the same kind in both
    // branches.
    applyFollowExitBtn(kind); // 退出按钮随当前变体位置
    if (SdyNativePlayerSession.current().isShowing() && SdyPlayerState.followReadOn && target != null) {
      // 变体切换 / 重开时重写文案；同状态重复刷新只校色/校显
      boolean switched = !SdyPlayerState.lastFollowHintOn || !kind.equals(SdyPlayerState.lastFollowHintKind) || target.getVisibility() != View.VISIBLE;
                            if (switched) {                // 变体切换：老变体立收，强制重写（同文案也要写到新控件）
                hideFollowHint(shortHint);
                hideFollowHint(longHint);
                hideFollowHint(landHint);
                SdyPlayerState.lastFollowHintCopy = "";
            }
            String copy = followHintText();
            if (!switched && copy.equals(SdyPlayerState.lastFollowHintCopy)) { // 同状态重复刷新：只校色/校显，不重 setText
                target.setTextColor(followHintColor());
                target.setVisibility(View.VISIBLE);
            } else {
                paintFollowHintCopy(target);
                // The cache holds the text computed just above, which matches what
                // paintFollowHintCopy writes because both read the same state.
                SdyPlayerState.lastFollowHintCopy = copy;
            }
      // Only the landscape view is rotated 90°, so other targets get rotation reset to 0.
      if ("land".equals(kind)) pinLandFollowHint(target); else target.setRotation(0f);
      startFollowReadPulse(target);
      SdyPlayerState.lastFollowHintOn = true;
      SdyPlayerState.lastFollowHintKind = kind;
      // The nav lock is reapplied in both branches so the buttons always follow followReadOn.
      applyFollowNavLock();
    } else {
      hideFollowHint(shortHint);
      hideFollowHint(longHint);
      hideFollowHint(landHint);
      stopFollowReadPulse();
      applyFollowNavLock();
      SdyPlayerState.lastFollowHintOn = false; // 关闭即收且清缓存，下次跟读从首态起
      SdyPlayerState.lastFollowHintCopy = ""; // 关闭清文本缓存，下次跟读强制重写
      SdyPlayerState.lastFollowHintKind = ""; // 关闭清变体缓存，下次首显必切
    }
  }

  /** 收起跟读提示（一次到位）。 */
  private static void hideFollowHint(TextView v) {
    if (v == null) return;
    v.setVisibility(View.GONE);
    // Alpha goes back to 1 because the pulse may have left the view faded, so the next show starts
    // opaque.
    v.setAlpha(1f);
  }

  private static String followHintText() {
    // In aloud mode, followPauseOn alone picks between the recording label and the press-record
    // prompt.
    if (SdyPlayerState.followAloudOn) return SdyPlayerState.followPauseOn ? "录制中" : "请点击录制键，开始录制";
    SdyNativePlayerEngine.Snapshot s = MediaPlaybackService.engineSnapshot();
    // A null snapshot counts as not playing.
    boolean playing = s != null && s.playing;
    // When playing or paused, a pause shows the recording or following label depending on
    // followArmedOn; otherwise playback shows the model-reading label.
    if (playing || SdyPlayerState.followPauseOn) return SdyPlayerState.followPauseOn ? (SdyPlayerState.followArmedOn ? "录制中" : "跟读中") : "范读中";
    return SdyPlayerState.followArmedOn ? "请点击播放，开始跟读录制" : "请点击播放，开始跟读";
  }

  private static int followHintColor() {
    if (SdyPlayerState.followAloudOn) return 0xFFE53935;
    SdyNativePlayerEngine.Snapshot s = MediaPlaybackService.engineSnapshot();
    boolean playing = s != null && s.playing;
    // The condition reduces to !followArmedOn || (playing && !followPauseOn): blue when not armed
    // or when playing unpaused, red otherwise. For example, armed and paused gives red.
    return (!SdyPlayerState.followArmedOn || (playing || SdyPlayerState.followPauseOn) && !SdyPlayerState.followPauseOn) ? 0xFF4C9EFF : 0xFFE53935;
  }

  /** 写入跟读条文案与颜色并显示。 */
  private static void paintFollowHintCopy(TextView target) {
    if (target == null) return;
    target.setText(followHintText());
    target.setTextColor(followHintColor());
    target.setVisibility(View.VISIBLE);
  }

  /** 横屏提示条：挂到 overlay，与云朵播放键同左缘、位于其上方 8dp，旋转 90°。 */
  private static void pinLandFollowHint(TextView v) {
    // The overlay must be a ViewGroup because the hint is reparented into it.
    if (v == null || SdyNativePlayerSession.current().overlay == null || !(SdyNativePlayerSession.current().overlay instanceof ViewGroup)) return;
    Context ctx = SdyNativePlayerSession.current().overlay.getContext();
    View cloudPlay = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_play);
    // 56dp size and 8dp margins are fallbacks used when the cloud play button is missing or lacks
    // FrameLayout params.
    int d = SdyNativePlayerSession.current().dp(ctx, 56);
    int my = SdyNativePlayerSession.current().dp(ctx, 56);
    int ml = SdyNativePlayerSession.current().dp(ctx, 8);
    int mb = SdyNativePlayerSession.current().dp(ctx, 8);
    if (cloudPlay != null && cloudPlay.getLayoutParams() instanceof FrameLayout.LayoutParams) {
      FrameLayout.LayoutParams sl = (FrameLayout.LayoutParams) cloudPlay.getLayoutParams();
      // Measured size is preferred, but a zero size before the first layout keeps the 56dp
      // fallback.
      if (cloudPlay.getWidth() > 0) d = cloudPlay.getWidth();
      if (cloudPlay.getHeight() > 0) my = cloudPlay.getHeight();
      ml = sl.getMarginStart();
      mb = sl.bottomMargin;
    }
    FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    slp.gravity = Gravity.START | Gravity.BOTTOM;
    slp.setMarginStart(ml);                                   // 与云朵播放键同左缘对齐
    // With the fallbacks this is 8 + 56 + 8 = 72dp from the bottom.
    slp.bottomMargin = mb + my + SdyNativePlayerSession.current().dp(ctx, 8);                          // 位于播放键上方 8dp
    // A view can have only one parent, so it is detached before being adopted into the overlay.
    if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    SdyPageLayout.adoptInto((ViewGroup) SdyNativePlayerSession.current().overlay, v, slp);
    // The pivot is the top-left corner, so the 90° turn swings the bar about the anchored corner
    // and its text reads top to bottom.
    v.setPivotX(0f); v.setPivotY(0f);
    v.setRotation(90f);
  }

  /** 无字幕条开关（短版才显）。 */
  static void setNoSrtHint(boolean on) {
    // Kept in a field so later applyNoSrtHint calls, for example after a variant change, reuse it.
    noSrtHintOn = on;
    applyNoSrtHint();
  }

  static void applyNoSrtHint() {
    if (SdyNativePlayerSession.current().overlay == null) return;
    TextView no = SdyNativePlayerPage.pageView(R.id.sdy_native_no_srt_hint);
    // Visible only when all three conditions hold.
    boolean shortMode = SdyNativePlayerSession.current().isShowing() && noSrtHintOn && "short".equals(SdyOverlayMetrics.chromeFollowHintKind());
    if (no != null) no.setVisibility(shortMode ? View.VISIBLE : View.GONE);
  }

  /** 退出跟读按钮：按变体只显示其一，入场 280ms 上滑+淡入。
   *  显示时隐藏睡眠按钮；退出跟读时在短版回显云朵睡眠按钮。 */
  static void applyFollowExitBtn(String kind) {
    if (SdyNativePlayerSession.current().overlay == null) return;
    View e = SdyNativePlayerPage.pageView(R.id.sdy_native_follow_exit);
    View el = SdyNativePlayerPage.pageView(R.id.sdy_native_follow_exit_long);
    View ek = SdyNativePlayerPage.pageView(R.id.sdy_native_follow_exit_land);
    boolean wantOn = SdyNativePlayerSession.current().isShowing() && SdyPlayerState.followReadOn;
    // changed gates the entry animation and the sleep-button restore, so repeated calls in the
    // same state do not replay them.
    boolean changed = wantOn != SdyPlayerState.followExitShown;
    SdyPlayerState.followExitShown = wantOn;
    if (e != null) e.setVisibility(wantOn && "short".equals(kind) ? View.VISIBLE : View.GONE);
    if (el != null) el.setVisibility(wantOn && "long".equals(kind) ? View.VISIBLE : View.GONE);
    if (ek != null) ek.setVisibility(wantOn && "land".equals(kind) ? View.VISIBLE : View.GONE);
    if (wantOn) {
      View cur = "land".equals(kind) ? ek : ("long".equals(kind) ? el : e); // 其余情况用短版按钮
      boolean isLand = "land".equals(kind);
      // Restyled and reparented on every call, not only when the shown state flips.
      pinFollowExitHome(cur, isLand);                      // 标准样式 + 居中；横屏落进 landHost
      if (cur instanceof TextView) {
        android.content.Context ctx = cur.getContext();
        ((TextView) cur).setText(SdyPlayerState.followAloudOn ? ctx.getString(R.string.sdy_native_follow_exit_aloud) : ctx.getString(R.string.sdy_native_follow_exit));
      }
      // Sleep buttons are hidden on every call while follow-read is showing.
      hideSleepViews(SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_sleep), SdyNativePlayerPage.pageView(R.id.sdy_native_player_sleep));
      if (changed && cur != null) {
        // Entry starts 48dp lower and fully transparent, then slides up and fades in over 280ms.
        cur.setTranslationY(SdyNativePlayerSession.current().dp(SdyNativePlayerSession.current().overlay.getContext(), 48));
        cur.setAlpha(0f);
        cur.animate().translationY(0f).alpha(1f).setDuration(280).start();
      }
    } else if (changed) {                                  // 退出跟读时回显云朵睡眠按钮
      View sl = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_sleep);
      // wantsCockpitSleep only passes while the session is still showing, so the button comes back
      // only when follow-read ends with the player open.
      if (sl != null && "short".equals(kind) && wantsCockpitSleep()) {
        sl.setVisibility(View.VISIBLE);
        sl.setTranslationY(SdyNativePlayerSession.current().dp(SdyNativePlayerSession.current().overlay.getContext(), 48));
        sl.setAlpha(0f);
        sl.animate().translationY(0f).alpha(1f).setDuration(280).start();
      }
    }
  }

  private static void hideSleepViews(View cloudSleep, View playerSleep) {
    if (cloudSleep != null) {
      // Cancelling first keeps a running fade-in from continuing. Alpha 0 and the 48dp offset
      // match the start pose of the restore animation.
      cloudSleep.animate().cancel();
      cloudSleep.setVisibility(View.GONE);
      cloudSleep.setAlpha(0f);
      cloudSleep.setTranslationY(SdyNativePlayerSession.current().dp(cloudSleep.getContext(), 48));
    }
    if (playerSleep != null) playerSleep.setVisibility(View.GONE);
  }

  private static boolean wantsCockpitSleep() {
    return SdyNativePlayerSession.current().isShowing() && !SdyPlayerState.followReadOn;
  }

  /** 退出跟读按钮的标准样式：挂到 overlay（横屏挂 landHost）底部居中，高 30dp，深色字。 */
  private static void pinFollowExitHome(View e, boolean isLand) {
    if (e == null || SdyNativePlayerSession.current().overlay == null) return;
    Context ctx = SdyNativePlayerSession.current().overlay.getContext();
    // landHost is used only for landscape and only when it exists; otherwise the button goes into
    // the overlay.
    ViewGroup targetOverlay = (isLand && SdyNativePlayerSession.current().landHost != null) ? SdyNativePlayerSession.current().landHost : (ViewGroup) SdyNativePlayerSession.current().overlay;
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, SdyNativePlayerSession.current().dp(ctx, 30));
    lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    // Zero margin sits the button flush with the host's bottom edge.
    lp.bottomMargin = 0;
    if (e.getParent() instanceof ViewGroup) ((ViewGroup) e.getParent()).removeView(e);
    SdyPageLayout.adoptInto((ViewGroup) targetOverlay, e, lp);
    e.setMinimumWidth(SdyNativePlayerSession.current().dp(ctx, 76));
    e.setPadding(SdyNativePlayerSession.current().dp(ctx, 16), 0, SdyNativePlayerSession.current().dp(ctx, 16), 0);
    e.setBackgroundResource(R.drawable.sdy_follow_exit_home);
    if (e instanceof TextView) {
      TextView tv = (TextView) e;
      tv.setTextColor(0xFF111111); tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13); tv.setGravity(Gravity.CENTER);
    }
  }

  /** 跟读语境下底部导航 ◀/▶ + 随机组锁定（开启置灰；跟读结束即还原）。 */
  static void applyFollowNavLock() {
    if (SdyNativePlayerSession.current().overlay == null) return;
    // Locked buttons drop to 0.35 alpha.
    float a = SdyPlayerState.followReadOn ? 0.35f : 1f;
    int[] ids = {R.id.sdy_native_player_prev, R.id.sdy_native_player_next, R.id.sdy_native_random_prev, R.id.sdy_native_random_next};
    for (int id : ids) {
      View v = SdyNativePlayerPage.pageView(id);
      // Both enabled and clickable are cleared so taps are ignored and the buttons draw their
      // disabled state.
      if (v != null) { v.setAlpha(a); v.setEnabled(!SdyPlayerState.followReadOn); v.setClickable(!SdyPlayerState.followReadOn); }
    }
  }

  /** 主播放键（main / cloud / long）始终保持不透明、可点。 */
  static void applyMainPlayLock() {
    if (SdyNativePlayerSession.current().overlay == null) return;
    // Unlike the nav buttons, these stay usable in follow mode.
    int[] ids = {R.id.sdy_native_player_play, R.id.sdy_native_cloud_play, R.id.sdy_native_long_play};
    for (int id : ids) {
      View v = SdyNativePlayerPage.pageView(id);
      if (v != null) { v.setAlpha(1f); v.setEnabled(true); v.setClickable(true); }
    }
  }

  /** 跟读遍数数字：遍数为 0 时隐藏；学习按钮可见时与其同尺寸、同底边，放在其左侧 8dp。 */
  static void pinCloudFollowCount() {
    if (SdyNativePlayerSession.current().overlay == null || !(SdyNativePlayerSession.current().overlay instanceof ViewGroup)) return;
    TextView v = SdyNativePlayerPage.pageView(R.id.sdy_native_follow_count);
    if (v == null) return;
    // A zero or negative count hides the number and skips layout.
    if (SdyPlayerState.followCount <= 0) { v.setVisibility(View.GONE); return; }
    Context ctx = SdyNativePlayerSession.current().overlay.getContext();
    int sz = SdyNativePlayerSession.current().dp(ctx, 30);
    int marginRight = SdyNativePlayerSession.current().dp(ctx, 10);
    int bottomLift = 0;
    View sp = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_study);
    if (sp != null && sp.getVisibility() == View.VISIBLE
        && sp.getLayoutParams() instanceof FrameLayout.LayoutParams) {
      FrameLayout.LayoutParams spLp = (FrameLayout.LayoutParams) sp.getLayoutParams();
      // Layout-param height is preferred over measured height, so a fixed-height study button
      // sizes the count even before layout.
      int sh = spLp.height > 0 ? spLp.height : sp.getHeight();
      if (sh > 0) sz = sh;
      // With marginEnd 10dp and size 30dp this gives 10 + 30 + 8 = 48dp from the right edge,
      // leaving an 8dp gap.
      marginRight = spLp.getMarginEnd() + sz + SdyNativePlayerSession.current().dp(ctx, 8);
      bottomLift = spLp.bottomMargin;
    }
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sz, sz);
    lp.gravity = Gravity.END | Gravity.BOTTOM;
    lp.setMarginEnd(marginRight);
    lp.bottomMargin = bottomLift;
    // If the view is already in the overlay it is removed first, so it is added back with the new
    // params.
    if (v.getParent() == SdyNativePlayerSession.current().overlay) ((ViewGroup) SdyNativePlayerSession.current().overlay).removeView(v);
    SdyPageLayout.adoptInto((ViewGroup) SdyNativePlayerSession.current().overlay, v, lp);
    v.setText(String.valueOf(SdyPlayerState.followCount));
    v.setVisibility(View.VISIBLE);
    v.setTextColor(0xFF4C9EFF);
    v.setGravity(Gravity.CENTER);
    v.setClickable(false);
    v.setFocusable(false);
  }

}
