/*
 * Sets one control's top margin to the largest of zero, the given inset and the cutout height,
 * plus 8dp. For example, inset 60px, cutout 80px and 8dp = 22px give 102px.
 */
package com.drarolia.app;

import android.view.View;
import android.view.ViewGroup;

/**
 * 播放控件顶距：不小于刘海高度，再加 8dp。
 */
final class SdyTopPad {
    private SdyTopPad() {}

    static void apply(View layer, int viewId, int topInset) {
        View host = layer.findViewById(viewId);
        if (host != null && host.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) host.getLayoutParams();
            int top = Math.max(Math.max(0, topInset), SdyOverlayMetrics.cutTopPx);
            mp.topMargin = top + SdyNativePlayerSession.current().dp(host.getContext(), 8);
            host.setLayoutParams(mp);
        }
    }
}
