/*
 * Collects system-bar, display-cutout and navigation-bar insets into the shared pixel fields of
 * SdyOverlayMetrics, and turns them into margins or padding on the player overlay views.
 * rememberCutout only ever raises the stored edges, so a later pass with smaller insets never
 * shrinks them. applyOverlaySysPad reads the navigation bar height again and pads the overlay
 * bottom unless fake landscape is on. onHomeNavBottom stores a bottom value and reapplies padding
 * only while the session is showing.
 */
package com.drarolia.app;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * 安全区：系统栏 / 刘海 / 导航栏下界 → overlay 内边距。
 */
final class SdyPageSafe {
    private SdyPageSafe() {
    }

    static void padTopMargin(View root, int viewId, int topInsetPx) {
        SdyTopPad.apply(root, viewId, topInsetPx);
    }

    /**
     * Same effect as padTopMargin, with every argument passed through unchanged.
     */
    static void padCloudTop(View root, int viewId, int topInsetPx) {
        padTopMargin(root, viewId, topInsetPx);
    }

    /**
     * Converts startDp to pixels through the session's dp helper and sets it as the start margin.
     * It returns unchanged when the view is missing or its params are not FrameLayout params,
     * since only those are cast.
     */
    static void padCloudStartDp(View root, int viewId, int startDp) {
        View target = root.findViewById(viewId);
        if (target == null || !(target.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) target.getLayoutParams();
        lp.setMarginStart(SdyNativePlayerSession.current().dp(target.getContext(), startDp));
        target.setLayoutParams(lp);
    }

    static void rememberCutout(WindowInsetsCompat insetsCompat) {
        if (insetsCompat == null) {
            return;
        }
        Insets bars = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets cutout = insetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout());
        // Each edge takes the larger of the cutout and system-bar insets. For example, bars.top 72
        // and cutout.top 96 give top 96.
        int top = Math.max(cutout.top, bars.top);
        int left = Math.max(cutout.left, bars.left);
        int right = Math.max(cutout.right, bars.right);
        int bottom = Math.max(cutout.bottom, bars.bottom);
        StringBuilder boxes = new StringBuilder();
        DisplayCutoutCompat dc = insetsCompat.getDisplayCutout();
        if (dc != null) {
            top = Math.max(top, dc.getSafeInsetTop());
            left = Math.max(left, dc.getSafeInsetLeft());
            right = Math.max(right, dc.getSafeInsetRight());
            bottom = Math.max(bottom, dc.getSafeInsetBottom());
            List<Rect> rects = dc.getBoundingRects();
            if (rects != null) {
                for (int i = 0; i < rects.size(); i++) {
                    Rect r = rects.get(i);
                    if (r == null) {
                        continue;
                    }
                    // Only a box that touches the top screen edge can raise the top inset with
                    // its bottom edge.
                    if (r.top <= 0) {
                        // Example: a notch box 420,0,660,110 raises a top of 96 to 110.
                        top = Math.max(top, r.bottom);
                    }
                    // Boxes are joined as left,top,right,bottom with '|' between them, for example
                    // "420,0,660,110|0,2300,80,2400".
                    if (boxes.length() > 0) {
                        boxes.append('|');
                    }
                    boxes.append(r.left).append(',').append(r.top)
                            .append(',').append(r.right).append(',').append(r.bottom);
                }
            }
        }
        // Zero edges are skipped, and each stored edge keeps the larger of its old and new value.
        // A pass without a cutout therefore cannot clear an earlier one.
        if (top > 0) {
            SdyOverlayMetrics.cutTopPx = Math.max(SdyOverlayMetrics.cutTopPx, top);
        }
        if (left > 0) {
            SdyOverlayMetrics.cutLeftPx = Math.max(SdyOverlayMetrics.cutLeftPx, left);
        }
        if (right > 0) {
            SdyOverlayMetrics.cutRightPx = Math.max(SdyOverlayMetrics.cutRightPx, right);
        }
        if (bottom > 0) {
            SdyOverlayMetrics.cutBottomPx = Math.max(SdyOverlayMetrics.cutBottomPx, bottom);
        }
        // The box string is replaced only when at least one non-null box was seen.
        if (boxes.length() > 0) {
            SdyOverlayMetrics.cutBoxes = boxes.toString();
        }
    }

    static void applyCloudLandSafe() {
        applyOverlaySysPad();
        SdyPageLayout.pinPageFabs();
    }

    static void onHomeNavBottom(int bottom) {
        SdyOverlayMetrics.navBottomPx = Math.max(0, bottom);
        if (SdyNativePlayerSession.current().isShowing()) {
            applyOverlaySysPad();
        }
    }

    static void applyOverlaySysPad() {
        if (SdyNativePlayerSession.current().overlay == null) {
            return;
        }
        // Top padding is reset to 0 and left and right padding are kept. navBottomPx is
        // overwritten from StatusBarPlugin, replacing any value set by onHomeNavBottom. The bottom
        // padding is 0 in fake landscape.
        boolean virtual = SdyPlayerState.fakeLandscape;
        SdyOverlayMetrics.navBottomPx = StatusBarPlugin.homeNavBottomPx();
        SdyNativePlayerSession.current().overlay.setPadding(
                SdyNativePlayerSession.current().overlay.getPaddingLeft(),
                0,
                SdyNativePlayerSession.current().overlay.getPaddingRight(),
                virtual ? 0 : SdyOverlayMetrics.navBottomPx);
    }
}
