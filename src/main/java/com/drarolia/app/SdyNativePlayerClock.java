/*
 * Paints the player page's clock face (title, artist, play button, elapsed time, duration and seek
 * bar) from the playback engine snapshot, and keeps it moving with a Choreographer frame callback.
 * bindClockFace does a full repaint, while pulseClock only refreshes the position-dependent parts.
 * positionPulse calls pulseClock and reposts itself only while the snapshot reports playing, so
 * the loop ends by itself on pause or when the page stops showing. bindChrome runs the BIND_ROWS
 * binders in array order, and onEngineChanged reruns them later through the overlay's message
 * queue. Every method reads the session again through currentSession() on each use.
 */
package com.drarolia.app;

import android.content.Context;
import android.view.Choreographer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

final class SdyNativePlayerClock {

    private SdyNativePlayerClock() {}

    static SdyNativePlayerSession currentSession() { return SdyNativePlayerSession.current(); }

    static void bindClockFace() {
        // Nothing is bound until show has inflated an overlay; the random chrome variant paints
        // its own face and skips the standard views entirely.
        if (currentSession().overlay == null) return;
        if (currentSession().usesRandomChrome()) {
            SdyRandomChromePart.bindFace();
            return;
        }
        Context c = currentSession().overlay.getContext();
        TextView title = currentSession().pageView(R.id.sdy_native_player_title);
        TextView artist = currentSession().pageView(R.id.sdy_native_player_artist);
        TextView play = currentSession().pageView(R.id.sdy_native_player_play);
        TextView ct = currentSession().pageView(R.id.sdy_native_player_time);
        TextView dt = currentSession().pageView(R.id.sdy_native_player_duration);
        SeekBar seek = currentSession().pageView(R.id.sdy_native_player_seek);
        String engT = MediaPlaybackService.engineDisplayTitle();
        String engA = MediaPlaybackService.engineDisplayArtist();
        String shownTitle = SdyNativeTitleGate.shownTitleForClock(
                currentSession().openTitle, currentSession().openTrackId, engT);
        if (title != null) {
            // An empty shown title falls back to the app name, but only when the overlay has a
            // context to read the string from.
            title.setText(shownTitle.isEmpty() && c != null ? c.getString(R.string.app_name) : shownTitle);
        }
        // The artist passed to show or updateTrack wins, and the engine's artist is used only when
        // that one is empty.
        if (artist != null) artist.setText(!currentSession().openArtist.isEmpty() ? currentSession().openArtist : engA);
        SdyNativePlayerEngine.Snapshot snap = MediaPlaybackService.engineSnapshot();
        if (play != null && c != null && !currentSession().usesImmersiveChrome()) {
            play.setText("");
        }
        // The label is left alone during a drag so the preview time written by the seek listener
        // is not overwritten.
        if (ct != null && !SdyNativePlayerSeek.seekDragging) {
            ct.setText(formatClock(snap.currentTime));
        }
        // 时长未知时显示占位
        if (dt != null) dt.setText(snap.duration > 0.25 ? formatClock(snap.duration) : "--:--");
        SdySeekPaint.bindPlay(seek, snap);
    }

    /**
     * Reposting with a 100 ms delay refreshes about ten times a second rather than on every frame;
     * when the page is hidden or playback is paused, no repost happens and the loop ends.
     */
    static final Choreographer.FrameCallback positionPulse = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!currentSession().isShowing()) return;
            SdyNativePlayerClock.pulseClock();
            SdyNativePlayerEngine.Snapshot snap = MediaPlaybackService.engineSnapshot();
            if (snap.isPlaying) {
                Choreographer.getInstance().postFrameCallbackDelayed(this, 100);
            }
        }
    };

    static void startPositionPulse() {
        if (currentSession().overlay == null || !currentSession().isShowing()) return;
        // Removing first keeps at most one pending callback, so repeated starts never stack
        // parallel loops.
        Choreographer.getInstance().removeFrameCallback(positionPulse);
        Choreographer.getInstance().postFrameCallback(positionPulse);
    }

    static void stopPositionPulse() {
        Choreographer.getInstance().removeFrameCallback(positionPulse);
        // One last pulse paints the position where playback stopped.
        pulseClock();
    }

    static void pulseClock() {
        if (currentSession().overlay == null || !currentSession().isShowing()) return;
        if (currentSession().usesRandomChrome()) {
            SdyNativePlayerEngine.Snapshot snap = MediaPlaybackService.engineSnapshot();
            SdyRandomChromePart.pulseFace();
            SdyRandomChromePart.paintCue(snap.currentTime);
            // Passes true on the random chrome path and false on the standard path below, so the
            // lyric acceptor can tell which face is active.
            SdyLyricClockAccept.pulse(true, snap.currentTime);
            return;
        }
        TextView ct = currentSession().pageView(R.id.sdy_native_player_time);
        SeekBar seek = currentSession().pageView(R.id.sdy_native_player_seek);
        SdyNativePlayerEngine.Snapshot snap = MediaPlaybackService.engineSnapshot();
        if (ct != null && !SdyNativePlayerSeek.seekDragging) {
            ct.setText(formatClock(snap.currentTime));
        }
        SdySeekPaint.bindPulse(seek, snap);
        SdyPlayerLyrics.highlight(snap.currentTime);
        SdyLyricClockAccept.pulse(false, snap.currentTime);
    }

    /**
     * The order matters: the clock face first, then cover art, lyric highlight, cue, loop/sleep,
     * cloud icons, follow-read hints and finally vinyl.
     */
    static final Runnable[] BIND_ROWS = {
            SdyNativePlayerClock::bindClockFace,
            () -> {
                SdyCoverChrome.bindCover((ImageView) currentSession().pageView(R.id.sdy_native_player_cover));
                SdyCoverChrome.bindBgCover();
            },
            () -> SdyPlayerLyrics.highlight(MediaPlaybackService.engineSnapshot().currentTime),
            () -> SdyRandomChromePart.paintCue(MediaPlaybackService.engineSnapshot().currentTime),
            SdyLoopSleepChrome::bindLoopSleepChrome,
            SdyCloudIcons::paintCloudIcons,
            () -> SdyFollowReadChrome.applyFollowReadHint(),
            () -> SdyFollowReadChrome.applyNoSrtHint(),
            () -> SdyVinyl.apply(),
    };

    static void bindChrome() {
        if (currentSession().overlay == null) return;
        for (Runnable row : BIND_ROWS) row.run();
    }

    static void onEngineChanged() {
        if (!currentSession().isShowing() || currentSession().overlay == null) return;
        // The rebind runs later through the overlay's queue, and the pulse restarts only if the
        // engine is still playing at that moment.
        currentSession().overlay.post(() -> {
            currentSession().bindChrome();
            if (MediaPlaybackService.engineSnapshot().isPlaying) {
                currentSession().startPositionPulse();
            }
        });
    }

    /**
     * NaN and negatives become 0:00, and minutes never wrap into hours; for example 125.7 gives
     * s=125, m=2, r=5, so "2:05", and 3725 gives "62:05".
     */
    static String formatClock(double seconds) {
        if (Double.isNaN(seconds) || seconds < 0) seconds = 0;
        int s = (int) Math.floor(seconds);
        int m = s / 60;
        int r = s % 60;
        return m + ":" + (r < 10 ? "0" : "") + r;
    }

    /**
     * Scales by display density and rounds; for example 16 at density 2.75 gives 44 px.
     */
    static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }
}
