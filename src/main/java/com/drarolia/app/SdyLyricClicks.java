/*
 * Turns taps on the lyric area into lyric view toggles. noteLyricTouch stores the raw screen Y of
 * each down and up event on the session, and onCloudLyricAreaClick reads it back through
 * isBelowLyricToggleLine, so the touch must be recorded before the click is handled.
 */
package com.drarolia.app;

import android.view.MotionEvent;
import android.view.View;

final class SdyLyricClicks {
    private SdyLyricClicks() {}

    /**
     * Returns false so the event is never consumed and the host's own click still fires; only the
     * position is kept.
     */
    static boolean noteLyricTouch(View lyricHost, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN
                || ev.getAction() == MotionEvent.ACTION_UP) {
            SdyNativePlayerSession.current().lastLyricTouchRawY = ev.getRawY();
        }
        return false;
    }

    /** True when the touch is at or below 10dp above the visible actions row. */
    static boolean isBelowLyricToggleLine(float lyricClientY) {
        if (SdyNativePlayerSession.current().overlay == null || lyricClientY < 0) {
            return false;
        }
        View actions = SdyNativePlayerSession.current().pageView(R.id.sdy_native_player_actions);
        if (actions == null || actions.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] loc = new int[2];
        actions.getLocationOnScreen(loc);
        int margin10 = SdyNativePlayerSession.current().dp(SdyNativePlayerSession.current().overlay.getContext(), 10);
        // Both sides are screen coordinates: with the row's top at 900px and 10dp equal to 30px,
        // any Y from 870 up counts as below the line.
        return lyricClientY >= loc[1] - margin10;
    }

    static void onCloudLyricAreaClick() {
        if (SdyPlayerState.locked) {
            SdyNativePlayerSession.current().revealLockBtn();
            return;
        }
        if (SdyNativePlayerSession.current().lyricClassic() || SdyNativePlayerSession.current().lyricZhuokai()) {
            // Only expanding is blocked near the actions row; collapsing the long view works from
            // a tap anywhere.
            if (!SdyPlayerState.lyricLong && isBelowLyricToggleLine(SdyNativePlayerSession.current().lastLyricTouchRawY)) {
                return;
            }
            SdyPlayerState.lyricLong = !SdyPlayerState.lyricLong;
            SdyVinyl.apply();
            SdyPlayerChrome.apply();
            PlayerUiPlugin.emitLyricViewToggle();
            return;
        }
        if ("land".equals(SdyOverlayMetrics.chromeLayout())) {
            return;
        }
        if (isBelowLyricToggleLine(SdyNativePlayerSession.current().lastLyricTouchRawY)) {
            return;
        }
        PlayerUiPlugin.emitLyricViewToggle();
    }
}
