/*
 * Pre-creates the shared fog surface once per activity by queueing a SdyRandomHostKeep warm-up on
 * the decor, having SdyGlBgHost build the fog, and attaching it at 2×2 as the decor's bottom child
 * if it has no parent. It then makes the fog visible, resumes it and hands it to
 * SdyGlFogPark.park.
 */
package com.drarolia.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * GL 预热：提前在 decor 上挂一个 2×2 的 {@link SdyGlFogSurface}，让 Surface 先建好，
 * 之后交给 {@link SdyGlFogPark} 停放。
 */
final class SdyGlWarm {

    private static boolean armed;

    private SdyGlWarm() {
    }

    static void arm(final Activity act) {
        if (act == null) {
            return;
        }
        // A repeat call for the activity already held in SdyGlBgHost.activity does nothing.
        if (armed && act == SdyGlBgHost.activity) {
            return;
        }
        armed = true;
        final View decor = act.getWindow() != null ? act.getWindow().getDecorView() : null;
        // 先 post 暖随机图，再建并挂 fog
        if (decor != null) {
            decor.post(() -> SdyRandomHostKeep.warm(decor));
        }
        SdyGlBgHost.ensure(act, null);
        final SdyGlFogSurface fog = SdyGlBgHost.fog;
        if (fog == null) {
            // Cleared when no fog could be built, so a later call tries again.
            armed = false;
            return;
        }
        // 未挂时以 2×2 挂在 decor 首位
        if (fog.getParent() == null && decor instanceof ViewGroup) {
            final ViewGroup.MarginLayoutParams lp = new FrameLayout.LayoutParams(2, 2);
            ((ViewGroup) decor).addView(fog, 0, lp);
        }
        fog.setVisibility(View.VISIBLE);
        // onResume restarts rendering if an earlier onPause stopped the GL thread.
        fog.onResume();
        SdyGlFogPark.park(fog);
    }
}
