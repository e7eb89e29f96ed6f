/*
 * Stand-in for the phone's audio output under Robolectric (a shadow of AudioTrack, named in
 * src/test/resources/robolectric.properties). Robolectric's own AudioTrack counts every written frame
 * as played at once, so a track "ends" as soon as it is decoded; here the play head moves at the
 * track's sample rate with the (fake) clock while it plays, and never past what was written.
 */
package stubs;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ClockAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    /** Frames played up to {@code since}; since is the uptime the play head last started, -1 while stopped. */
    private long base;
    private long since = -1;

    private long head() {
        long now = SystemClock.uptimeMillis(), written = super.getPlaybackHeadPosition();
        long at = since < 0 ? base : base + (now - since) * track.getSampleRate() / 1000;
        if (at >= written) {
            // Played out what it was given: wait there for more.
            base = written;
            if (since >= 0) since = now;
            return written;
        }
        return at;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Implementation
    protected void native_start() {
        base = head();
        if (since < 0) since = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        base = head();
        since = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        base = 0;
        if (since >= 0) since = SystemClock.uptimeMillis();
    }
}
