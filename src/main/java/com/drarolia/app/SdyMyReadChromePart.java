/*
 * Decides on every apply whether the cloud my-read button shows. When it shows, the button is
 * moved into the overlay and pinned to the bottom end corner, next to the study or audio button.
 * When the player state reports followed friends, the button is hidden and parked and the follow
 * count is pinned instead. Otherwise the follow count is hidden, and the button shows only while
 * the session is showing and unlocked, not using random chrome, the chrome layout is "short", and
 * my-read is allowed.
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
 * Cloud my-read button chrome.
 * Owns only its visibility and slot pinning.
 */
final class SdyMyReadChromePart implements SdyChromePart {

    @Override
    public void apply(SdyNativePlayerSession session) {
        if (session == null) {
            return;
        }
        View overlay = session.attachedOverlay();
        if (overlay == null) {
            return;
        }
        boolean hasFollowFriends = SdyPlayerState.followCount > 0;
        boolean canMyRead = session.isShowing() && !session.isLocked() && !session.usesRandomChrome()
                && ((SdyPlayerState.myReadAllowed || hasFollowFriends)
                && "short".equals(SdyOverlayMetrics.chromeLayout()));

        View myRead = overlay.findViewById(R.id.sdy_native_cloud_my_read);
        View followCount = overlay.findViewById(R.id.sdy_native_follow_count);
        // The two branches never overlap. When there are followed friends, my-read is hidden
        // whatever canMyRead says.
        if (hasFollowFriends) {
            SdyOverlayMetrics.setVis(R.id.sdy_native_cloud_my_read, View.GONE);
            SdyPageLayout.parkGoneChrome(myRead);
            SdyFollowReadChrome.pinCloudFollowCount();
        } else {
            if (followCount != null) {
                followCount.setVisibility(View.GONE);
            }
            SdyOverlayMetrics.setVis(R.id.sdy_native_cloud_my_read,
                    canMyRead ? View.VISIBLE : View.GONE);
            if (canMyRead) {
                pin(session);
            } else {
                SdyPageLayout.parkGoneChrome(myRead);
            }
        }
    }

    static void pin(SdyNativePlayerSession session) {
        if (session == null) {
            return;
        }
        View ov = session.overlay;
        if (!(ov instanceof ViewGroup)) {
            return;
        }
        View v = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_my_read);
        // Only a visible button is moved, which is why apply sets the visibility before calling
        // pin.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        Context ctx = ov.getContext();
        int size = dp(ctx, 30);
        int end = dp(ctx, 10);
        int bottom = 0;
        View study = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_study);
        // Next to a visible study button, the size is taken from its height: the layout height,
        // else the measured height, else 30dp. The button then sits that far plus 8dp beyond the
        // study button's end margin, at the same bottom margin. At density 1, a study button 30 px
        // high with end margin 10 gives an end of 48.
        if (study != null && study.getVisibility() == View.VISIBLE
                && study.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams slp = (FrameLayout.LayoutParams) study.getLayoutParams();
            int h = slp.height > 0 ? slp.height : study.getHeight();
            end = (h > 0 ? h : size) + slp.getMarginEnd() + dp(ctx, 8);
            bottom = slp.bottomMargin;
            size = h > 0 ? h : size;
        } else {
            // Without a study button, the audio button's start margin becomes this button's end
            // margin and its bottom margin is shared. With neither button, the margins stay at
            // 10dp end and 0 bottom.
            View audio = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_audio);
            if (audio != null && audio.getVisibility() == View.VISIBLE
                    && audio.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams alp = (FrameLayout.LayoutParams) audio.getLayoutParams();
                end = alp.getMarginStart();
                bottom = alp.bottomMargin;
            }
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        lp.setMarginEnd(end);
        lp.bottomMargin = bottom;
        // If the button is already a child of the overlay it is taken out first, so it is added
        // again with the new params.
        if (v.getParent() == ov) {
            ((ViewGroup) ov).removeView(v);
        }
        SdyPageLayout.adoptInto((ViewGroup) ov, v, lp);
        // Clears padding and minimum sizes so they cannot grow the view past the square size set
        // in lp.
        v.setPadding(0, 0, 0, 0);
        v.setMinimumWidth(0);
        v.setMinimumHeight(0);
        if (v instanceof ImageButton) {
            ((ImageButton) v).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        SdyCloudIcons.setCloudMyReadFa(v);
    }

    static void pinCloudMyRead() {
        pin(SdyNativePlayerSession.current());
    }

    private static int dp(Context ctx, int v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
