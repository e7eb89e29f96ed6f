package com.drarolia.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

final class SdyLoopSleepChrome {
  private SdyLoopSleepChrome() {}

  static void bindLoopSleepChrome() {
    if (SdyNativePlayerSession.current().overlay == null) return;
    // Random chrome repaints only the cloud icons and skips the loop and sleep labels.
    if (SdyNativePlayerSession.current().usesRandomChrome()) {
      SdyCloudIcons.paintCloudIcons();
      return;
    }
    TextView loop = SdyNativePlayerPage.pageView(R.id.sdy_native_player_loop);
    if (loop != null && !SdyNativePlayerSession.current().usesImmersiveChrome()) loop.setText("");
    TextView sleep = SdyNativePlayerPage.pageView(R.id.sdy_native_player_sleep);
    if (sleep != null && !SdyNativePlayerSession.current().usesImmersiveChrome()) {
      // The custom label is shown only when sleep is on and the label is non-empty; otherwise the
      // default string is used.
      if (SdyPlayerState.sleepOn && SdyPlayerState.sleepLabel != null && !SdyPlayerState.sleepLabel.isEmpty()) {
        sleep.setText(SdyPlayerState.sleepLabel);
      } else {
        sleep.setText(R.string.sdy_native_player_sleep);
      }
    }
    TextView cloudSleep = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_sleep);
    if (cloudSleep != null) SdyCloudIcons.paintCloudSleep(cloudSleep);
    SdyCloudIcons.paintCloudIcons();
  }

  static void setLoopLabel(String label) {
    SdyPageVisual.setLoopChrome(label, SdyNativePlayerSession.current().loopMode);
  }

  static void pinCloudSleep() {
    View overlay = SdyNativePlayerSession.current().attachedOverlay();
    if (overlay == null) return;
    // With follow-read on, the cloud sleep view is hidden and its layout is left as it is.
    if (SdyPlayerState.followReadOn) {
      SdyOverlayMetrics.setVis(R.id.sdy_native_cloud_sleep, View.GONE);
      return;
    }
    Context ctx = overlay.getContext();
    View sleep = overlay.findViewById(R.id.sdy_native_cloud_sleep);
    if (sleep != null && sleep.getLayoutParams() instanceof FrameLayout.LayoutParams) {
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sleep.getLayoutParams();
      // 30 dp high, flush with the bottom and centred horizontally.
      lp.height = dp(ctx, 30);
      lp.bottomMargin = 0;
      lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
      sleep.setLayoutParams(lp);
    }
  }

  private static int dp(Context ctx, int p) {
    // Rounds to whole pixels: 30 dp at density 1.5 is 45 px.
    return Math.round(p * ctx.getResources().getDisplayMetrics().density);
  }
}
