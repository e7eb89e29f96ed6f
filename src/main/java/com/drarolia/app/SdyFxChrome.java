/*
 * Lays out the audio and effect buttons of the short-video overlay as a row of 30dp squares along
 * its bottom start edge, lined up with the loop and sleep buttons looked up through
 * SdyNativePlayerPage. pinShortFxRow works out the row's start and bottom margins, posts one later
 * retry while the loop button has no width, places each visible button through placeShortFx, then
 * calls SdyStudyChromePart.pin with the current session. Every view comes from the current
 * SdyNativePlayerSession, and nothing is placed unless its overlay is a ViewGroup.
 */
package com.drarolia.app;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * 短视频悬浮层里 audio/effect 按钮的定位。
 */
final class SdyFxChrome {
    private SdyFxChrome() {}

    private static int dp(Context ctx, int dp) {
        return SdyNativePlayerSession.current().dp(ctx, dp);
    }

    private static <T extends View> T pageView(int id) {
        return SdyNativePlayerPage.pageView(id);
    }

    /**
     * 把 audio/effect 按钮排成悬浮层左下角的一行：有循环按钮时从它的横向位置起排，
     * 垂直方向与 sleep 按钮居中对齐。
     *
     * <p>在 {@link SdyActionChrome#fxBounceUntil} 之前不重排 effect，audio 不受影响。
     */
    static void pinShortFxRow() {
        View overlay = SdyNativePlayerSession.current().overlay;
        if (overlay == null || !(overlay instanceof ViewGroup)) {
            return;
        }
        Context ctx = overlay.getContext();
        int size = dp(ctx, 30);
        int gap = dp(ctx, 8);
        int pad = dp(ctx, 10);
        // This becomes the start margin of the first button.
        int rowStart = pad;
        int bottom = 0;
        View loop = pageView(R.id.sdy_native_player_loop);
        boolean loopShow = loop != null
                && loop.getVisibility() == View.VISIBLE
                && loop.getWidth() > 0;
        if (loopShow) {
            // 从循环按钮相对悬浮层的横向位置起排。
            int[] loopPos = new int[2];
            int[] rootPos = new int[2];
            loop.getLocationOnScreen(loopPos);
            overlay.getLocationOnScreen(rootPos);
            // The loop button's screen x minus the overlay's, at least 4dp; without a laid-out
            // loop button the row starts at the 10dp pad.
            rowStart = Math.max(dp(ctx, 4), loopPos[0] - rootPos[0]);
        }
        View sleep = pageView(R.id.sdy_native_cloud_sleep);
        if (sleep != null && sleep.getVisibility() == View.VISIBLE && sleep.getHeight() > 0) {
            // Centers the 30dp button on the sleep button's height: a 48dp sleep button gives (48
            // - 30) / 2 = 9dp.
            bottom = Math.max(0, (sleep.getHeight() - size) / 2);
        } else if (sleep != null && sleep.getVisibility() != View.GONE) {
            bottom = 0;
        }
        // 循环按钮还没布局好时，下一帧重试一次。
        if (!loopShow && overlay.getTag(R.id.sdy_native_cloud_audio) == null) {
            overlay.setTag(R.id.sdy_native_cloud_audio, "pin-short-retry");
            overlay.post(() -> {
                // The retry is dropped if the player closed or the chrome left the short, portrait
                // state by the next frame.
                if (!SdyNativePlayerSession.current().isShowing() || !SdyOverlayMetrics.chromeShort() || SdyOverlayMetrics.chromeLand()) {
                    return;
                }
                pinShortFxRow();
            });
        }
        View audioView = pageView(R.id.sdy_native_cloud_audio);
        View effectView = pageView(R.id.sdy_native_cloud_effect);
        int offset = rowStart;
        if (audioView != null && audioView.getVisibility() == View.VISIBLE) {
            placeShortFx(audioView, size, offset, bottom);
            // Effect follows audio: with a 10dp start, audio sits at 10dp and effect at 10 + 8 +
            // 30 = 48dp; with no visible audio, effect takes the row start.
            offset += gap + size;
        }
        // Until fxBounceUntil the effect button keeps whatever position it already has.
        boolean bounceDone = SystemClock.elapsedRealtime() >= SdyActionChrome.fxBounceUntil;
        if (effectView != null && effectView.getVisibility() == View.VISIBLE && bounceDone) {
            placeShortFx(effectView, size, offset, bottom);
        }
        SdyStudyChromePart.pin(SdyNativePlayerSession.current());
    }

    private static void placeShortFx(View view, int size, int start, int bottom) {
        View overlay = SdyNativePlayerSession.current().overlay;
        if (view == null || !(overlay instanceof ViewGroup)) {
            return;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.START | Gravity.BOTTOM;
        lp.setMarginStart(start);
        lp.bottomMargin = bottom;
        // A button already in the overlay is removed first, then handed with the new params to
        // SdyPageLayout.adoptInto.
        if (view.getParent() == overlay) {
            ((ViewGroup) overlay).removeView(view);
        }
        SdyPageLayout.adoptInto((ViewGroup) overlay, view, lp);
        // Padding and minimum sizes are cleared so the button keeps its 30dp box; CENTER_INSIDE
        // keeps the icon from being cropped.
        view.setPadding(0, 0, 0, 0);
        view.setMinimumWidth(0);
        view.setMinimumHeight(0);
        if (view instanceof ImageButton) {
            ((ImageButton) view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }
}
