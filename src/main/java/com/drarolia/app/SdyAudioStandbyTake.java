/*
 * Hands the prepared standby player over to a take request once it reports READY for the requested
 * track. take runs finish on the player's application looper, or on the main looper when there is
 * no standby player. finish keeps rescheduling itself on that same handler every 80 ms until the
 * player is ready, the track stops matching or the attempt limit is reached, and then resolves the
 * call once.
 */
package com.drarolia.app;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

final class SdyAudioStandbyTake {

    private SdyAudioStandbyTake() {
    }

    static void take(PluginCall call) {
        final String trackId = call != null ? call.getString("trackId", "") : "";
        final Handler handler = new Handler(
                SdyAudioStandby.standby != null ? SdyAudioStandby.standby.getApplicationLooper() : Looper.getMainLooper()
        );
        if (Looper.myLooper() == handler.getLooper()) {
            finish(call, trackId, 0, handler);
        } else {
            handler.post(() -> finish(call, trackId, 0, handler));
        }
    }

    static void finish(PluginCall call, String trackId, int attempt, Handler handler) {
        final MediaItem item = SdyAudioStandby.standby != null ? SdyAudioStandby.standby.getCurrentMediaItem() : null;
        final String currentId = item != null && item.mediaId != null ? item.mediaId : "";
        // An empty currentId still matches when trackId equals the standby track id.
        final boolean sameId = trackId != null && trackId.length() > 0
                && (trackId.equals(currentId) || currentId.isEmpty() && trackId.equals(SdyAudioStandby.trackId));
        final boolean ready = SdyAudioStandby.standby != null
                && SdyAudioStandby.standby.getPlaybackState() == Player.STATE_READY;
        // Poll up to ~20s until the standby player reports READY.
        if (!ready && sameId && SdyAudioStandby.standby != null && attempt < 250) {
            handler.postDelayed(() -> finish(call, trackId, attempt + 1, handler), 80);
            return;
        }
        // adopt is only called when ready and sameId both hold, because && short-circuits.
        final boolean ok = ready && sameId && SdyAudioStandby.adopt();
        final JSObject payload = new JSObject();
        payload.put("ok", ok);
        payload.put("ready", ready ? 1 : 0);
        payload.put("sameId", sameId ? 1 : 0);
        payload.put("native", 1);
        if (call != null) call.resolve(payload);
    }
}
