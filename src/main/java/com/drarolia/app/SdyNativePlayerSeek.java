/*
 * Wires the standard and random-chrome seek bars to preview the target time while dragging and to
 * seek when the touch ends. Progress uses a 0 to 1000 scale mapped onto the engine duration.
 * seekDragging tells the clock code to stop overwriting the time label during a drag. When
 * follow-read is on, a drag is never flagged and releasing does not seek.
 */
package com.drarolia.app;

import android.widget.SeekBar;
import android.widget.TextView;

/** 播放页拖条预览与 seek。 */
final class SdyNativePlayerSeek {

    static boolean seekDragging;

    private SdyNativePlayerSeek() {}

    static SdyNativePlayerSession currentSession() { return SdyNativePlayerSession.current(); }

    static void bind() {
        bindOne(R.id.sdy_native_player_seek, R.id.sdy_native_player_time);
        bindOne(R.id.sdy_native_random_seek, R.id.sdy_native_random_time);
    }

    private static void bindOne(int seekId, int timeId) {
        final SeekBar seek = SdyNativePlayerLife.pageView(seekId);
        // A layout without this bar is skipped, so the random bar stays unbound when the page
        // lacks it.
        if (seek == null) return;
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Programmatic progress updates from the clock painting are ignored; only user
                // drags update the preview.
                if (!fromUser) return;
                TextView ct = currentSession().overlay == null ? null : (TextView) SdyNativePlayerLife.pageView(timeId);
                SdyNativePlayerEngine.Snapshot snap = MediaPlaybackService.engineSnapshot();
                if (ct != null && snap.duration > 0.25) {
                    int p = Math.max(0, Math.min(1000, progress));
                    // For example progress 250 on a 200 s track gives 50 s, shown as "0:50".
                    double t = snap.duration * (p / 1000.0);
                    ct.setText(currentSession().formatClock(t));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                if (SdyPlayerState.followReadOn) {
                    seekDragging = false;
                    return;
                }
                seekDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                seekDragging = false;
                if (SdyPlayerState.followReadOn) return;
                SdyNativePlayerEngine.Snapshot snap = MediaPlaybackService.engineSnapshot();
                // Durations of 0.25 s or less count as unknown, so the release is ignored.
                if (snap.duration <= 0.25) return;
                int p = Math.max(0, Math.min(1000, s.getProgress()));
                double t = snap.duration * (p / 1000.0);
                // Sends the target position in seconds to the playback service as a seek action.
                MediaPlaybackService.startAction(s.getContext(), "com.drarolia.app.ENGINE_SEEK", null, t);
            }
        });
    }

}
