/*
 * Moves the study button out of the page into the player overlay and pins it to the bottom end
 * corner. Its size and margins come from the audio button's layout params when that button is
 * shown. The end margin is then recomputed so the button's center lines up with the transport
 * queue button. Finally the button is re-parented into the overlay and given a book icon.
 */
package com.drarolia.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * 把学习按钮移入浮层右下角，尺寸随音频按钮，水平中心对齐队列按钮。
 */
final class SdyStudyQueuePin {
    private SdyStudyQueuePin() {}

    /**
     * Returns early unless the session, a ViewGroup overlay and a visible study button all exist.
     * The defaults are a 30dp square, a 10dp end margin and a 3dp bottom margin.
     */
    static void pin(SdyNativePlayerSession s) {
        if (s == null)
            return;
        View overlay = s.overlay;
        if (overlay == null || !(overlay instanceof ViewGroup))
            return;
        View host = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_study);
        if (host == null || host.getVisibility() != View.VISIBLE)
            return;
        Context context = overlay.getContext();
        int size = dp(context, 30);
        int rightMargin = dp(context, 10);
        int bottomMargin = dp(context, 3);

        View audioHost = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_audio);
        if (audioHost != null && audioHost.getVisibility() == View.VISIBLE
                && audioHost.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams audioLp = (FrameLayout.LayoutParams) audioHost.getLayoutParams();
            // Uses the declared height, or the measured height if none is declared. If the result
            // is not positive, the 30dp default stays.
            int audioSize = audioLp.height > 0 ? audioLp.height : audioHost.getHeight();
            if (audioSize > 0)
                size = audioSize;
            rightMargin = audioLp.getMarginStart();
            bottomMargin = audioLp.bottomMargin;
            // A start margin under 4dp is treated as unset and replaced by 10dp.
            if (rightMargin < dp(context, 4))
                rightMargin = dp(context, 10);
        }

        View transportQueue = SdyNativePlayerPage.pageView(R.id.sdy_native_transport_queue);
        if (transportQueue != null && transportQueue.getVisibility() == View.VISIBLE
                && transportQueue.getWidth() > 0) {
            int[] queueLoc = new int[2];
            int[] overlayLoc = new int[2];
            transportQueue.getLocationInWindow(queueLoc);
            overlay.getLocationInWindow(overlayLoc);
            // Converts the queue button's window x into overlay coordinates and takes its center.
            // For example, overlay width 1080, center 900 and size 90 give an end margin of
            // 1080-900-45 = 135, floored at 4dp.
            int queueCenter = queueLoc[0] - overlayLoc[0] + transportQueue.getWidth() / 2;
            int overlayWidth = overlay.getWidth();
            if (overlayWidth <= 0)
                overlayWidth = context.getResources().getDisplayMetrics().widthPixels;
            rightMargin = Math.max(dp(context, 4), overlayWidth - queueCenter - size / 2);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        lp.setMarginEnd(rightMargin);
        lp.bottomMargin = bottomMargin;
        // Detaches the button first when the overlay already holds it, then hands it to
        // SdyPageLayout.adoptInto with the new params.
        if (host.getParent() == overlay)
            ((ViewGroup) overlay).removeView(host);
        SdyPageLayout.adoptInto((ViewGroup) overlay, host, lp);
        host.setPadding(0, 0, 0, 0);
        host.setMinimumWidth(0);
        host.setMinimumHeight(0);
        if (host instanceof ImageButton)
            ((ImageButton) host).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        SdyCloudIcons.setCloudFa(host, SdyFaIcons.BOOK);
    }

    /**
     * Rounds dp to pixels; at density 3, 30dp becomes 90px.
     */
    private static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
