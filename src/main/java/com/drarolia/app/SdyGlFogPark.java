/*
 * Schedules a check on the fog view's queue that hides it after 800 ms if the native player is not
 * showing then.
 */
package com.drarolia.app;

import android.view.View;
import android.view.ViewGroup;

/** 延迟 800ms，若播放器界面未显示则隐藏迷雾视图。 */
final class SdyGlFogPark {

    private SdyGlFogPark() {}

    static void park(SdyGlFogSurface fog) {
        if (fog == null) return;
        fog.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This is checked when the delay ends, so a player shown during the delay keeps
                // the fog.
                if (fog.getParent() instanceof ViewGroup
                        && !SdyNativePlayerSession.current().isShowing())
                    fog.setVisibility(View.GONE);
            }
        }, 800);
    }
}
