/*
 * Keeps one black full-screen FrameLayout holding a SurfaceView, added at index 0 of the
 * activity's content so it sits beneath later views. ensure builds it lazily and rebuilds it when
 * the activity changes. show and hide toggle it, bindPlayer hands the surface to ExoPlayer, and
 * layoutVideo sizes the surface from the video dimensions. The last video size is kept so
 * setLandscape can lay the surface out again after rotation.
 */
package com.drarolia.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * 视频浮层宿主：黑底 + SurfaceView，按视频比例排布，支持横竖屏切换。
 */
final class SdyVideoHost {
    /**
     * This static state belongs to one activity at a time; dropStaleHost clears it for another
     * activity.
     */
    private static FrameLayout wrap;
    private static SurfaceView surface;
    private static boolean shown;
    private static int lastVw;
    private static int lastVh;

    static void ensure(Activity a) {
        if (a == null || a.isFinishing() || a.isDestroyed()) {
            return;
        }
        // A host built for a different activity is detached and discarded, so a new one is built
        // for a.
        if (wrap != null && wrap.getContext() != a) {
            dropStaleHost();
        }
        if (wrap != null) {
            return;
        }
        wrap = new FrameLayout(a);
        wrap.setBackgroundColor(0xFF000000);
        wrap.setVisibility(View.GONE);
        wrap.setClickable(false);
        wrap.setFocusable(false);
        surface = new SurfaceView(a);
        surface.setZOrderMediaOverlay(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        wrap.addView(surface, lp);
        ViewGroup content = a.findViewById(android.R.id.content);
        if (content != null) {
            content.addView(wrap, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    static SurfaceView surface() {
        return surface;
    }

    /** 显示黑幕 */
    static void show(Activity a) {
        ensure(a);
        // shown records the request even if ensure built nothing, for example for a finishing
        // activity.
        shown = true;
        if (wrap != null) {
            wrap.setVisibility(View.VISIBLE);
        }
    }

    /** 隐藏黑幕并恢复屏幕方向 */
    static void hide(Activity a) {
        shown = false;
        if (wrap != null) {
            wrap.setVisibility(View.GONE);
        }
        if (a != null) {
            // Hiding also releases any orientation lock set by setLandscape.
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /** 横向视频按比例适配宿主尺寸，竖向视频铺满 */
    static void layoutVideo(int vw, int vh) {
        if (wrap == null || surface == null || vw <= 0 || vh <= 0) {
            return;
        }
        lastVw = vw;
        lastVh = vh;
        int bw = wrap.getWidth();
        int bh = wrap.getHeight();
        // Before the first layout pass the wrap has no size, so the screen size is used instead.
        if (bw <= 0 || bh <= 0) {
            bw = wrap.getResources().getDisplayMetrics().widthPixels;
            bh = wrap.getResources().getDisplayMetrics().heightPixels;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(0, 0, Gravity.CENTER);
        }
        lp.gravity = Gravity.CENTER;
        // Wide video fills the width, then shrinks to fit the height. For example, a 2340x1080 box
        // with 1920x1080 video first gives 2340x1316, which is too tall, so it becomes 1920x1080.
        if (vw >= vh) {
            lp.width = bw;
            lp.height = Math.max(1, bw * vh / vw);
            if (lp.height > bh) {
                lp.height = bh;
                lp.width = Math.max(1, bh * vw / vh);
            }
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        surface.setLayoutParams(lp);
    }

    /** 切换横竖屏；post 等方向变化后重排 */
    static void setLandscape(Activity a, boolean on) {
        if (a == null) {
            return;
        }
        a.setRequestedOrientation(on
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (wrap != null && lastVw > 0 && lastVh > 0) {
            // Posting defers the new layout until the wrap has been measured in the new
            // orientation.
            wrap.post(() -> layoutVideo(lastVw, lastVh));
        }
    }

    static void bindPlayer(ExoPlayer p) {
        // Has no effect until ensure has created the surface.
        if (p != null && surface != null) {
            p.setVideoSurfaceView(surface);
        }
    }

    static boolean isShown() {
        return shown;
    }

    private static void dropStaleHost() {
        if (wrap != null && wrap.getParent() instanceof ViewGroup) {
            ((ViewGroup) wrap.getParent()).removeView(wrap);
        }
        wrap = null;
        surface = null;
        shown = false;
    }
}
