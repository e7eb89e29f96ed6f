/*
 * Plays a short bounce on a tapped view: over 600 ms it raises and then lowers the view's scale
 * and elevation, and also its brightness when the view is an ImageView, then restores the view's
 * rest state. Before animating, it turns off clipping on the current player session's overlay. It
 * also sets SdyActionChrome.fxBounceUntil to 650 ms from now, just past the animation's end.
 */
package com.drarolia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/** 按钮点击跳跃效果。 */
final class SdyActionBounce {

    private SdyActionBounce() {
    }

    static void run(View v) {
        if (v == null)
            return;
        // 关闭 overlay 的 clipChildren，跳跃时缩放与阴影可以超出父容器边界
        if (SdyNativePlayerSession.current().overlay instanceof ViewGroup) {
            ((ViewGroup) SdyNativePlayerSession.current().overlay).setClipChildren(false);
            ((ViewGroup) SdyNativePlayerSession.current().overlay).setClipToPadding(false);
        }
        // 记录跳跃效果的结束时间
        SdyActionChrome.fxBounceUntil = SystemClock.elapsedRealtime() + 650;
        // Stops any running property animation on the view so it cannot fight this animator over
        // scale.
        v.animate().cancel();
        // The value runs 0→1→0, so every effect peaks mid-animation and falls back to zero.
        ValueAnimator ba = ValueAnimator.ofFloat(0f, 1f, 0f);
        ba.setDuration(600);
        ba.setInterpolator(new DecelerateInterpolator());
        ba.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            // At the peak, f=1 gives scale 1.15 and elevation 12.
            float s = 1f + f * 0.15f;
            v.setScaleX(s);
            v.setScaleY(s);
            v.setElevation(f * 12f);
            if (v instanceof ImageView) {
                // 发亮效果：提高整体亮度（对角线）+ 平移偏移
                float brightness = 1f + f * 0.5f;
                // At f=1, each RGB channel is multiplied by 1.5 and shifted by 40 on the 0–255
                // scale, while alpha is left unchanged.
                float offset = f * 40f;
                ColorMatrix m = new ColorMatrix(new float[] {
                        brightness, 0, 0, 0, offset,
                        0, brightness, 0, 0, offset,
                        0, 0, brightness, 0, offset,
                        0, 0, 0, 1, 0
                });
                ((ImageView) v).setColorFilter(new ColorMatrixColorFilter(m));
            }
        });
        ba.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // This also runs when the animator is cancelled, so the view always returns to
                // scale 1 and elevation 0 with its filter removed.
                v.setScaleX(1f);
                v.setScaleY(1f);
                v.setElevation(0f);
                if (v instanceof ImageView)
                    ((ImageView) v).clearColorFilter();
            }
        });
        ba.start();
    }
}
