/*
 * Moves playback to a queued track by media id on the main thread, and reports through SeekCb
 * whether it moved.
 */
package com.drarolia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Player;

/** 按 mediaId 跳转队列中的曲目 + {@link SeekCb}。 */
final class SdyEngineSeek {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface SeekCb {
        void onDone(boolean moved);
    }

    static void seekToTrack(
            final Context ctx,
            final String mediaId,
            final String url,
            final boolean play,
            final SeekCb cb) {
        String id = mediaId == null ? "" : mediaId.trim();
        String newUrl = url == null ? "" : url.trim();
        // A blank id reports false at once on the calling thread, with no keep-alive and no post.
        // Otherwise the callback fires later on the main thread.
        if (id.isEmpty()) {
            if (cb != null) cb.onDone(false);
            return;
        }
        MediaPlaybackService.dispatchKeepAlive(ctx);
        MAIN.post(
                () -> {
                    MediaPlaybackService svc = MediaPlaybackService.instance();
                    boolean moved = false;
                    if (svc != null && svc.engine.hasMediaId(id)) {
                        // A non-empty url replaces the stored url of that item, even if the seek
                        // below is then skipped.
                        if (!newUrl.isEmpty()) {
                            svc.engine.replaceItemUrl(id, newUrl);
                        }
                        Player mp = svc.engine.getPlayer();
                        // No seek happens while the player is null or idle. In that case moved
                        // stays false and the notification is not refreshed.
                        if (mp != null && mp.getPlaybackState() != Player.STATE_IDLE) {
                            svc.engine.seekToMediaId(id);
                            if (play) {
                                svc.engine.play();
                            }
                            svc.refreshNotification();
                            moved = true;
                        }
                    }
                    if (cb != null) cb.onDone(moved);
                });
    }
}
