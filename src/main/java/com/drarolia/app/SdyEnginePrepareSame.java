/*
 * Pure checks that decide whether an ENGINE_PREPARE can reuse the item the player already holds;
 * the only player access is reading its current media item.
 */
package com.drarolia.app;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

/** ENGINE_PREPARE：同集复用判定（纯逻辑） */
final class SdyEnginePrepareSame {

    private SdyEnginePrepareSame() {}

    /**
     * Returns an empty string for a null player, for no current item, or for an item without a
     * mediaId.
     */
    static String liveMediaId(ExoPlayer player) {
        if (player == null) return "";
        MediaItem item = player.getCurrentMediaItem();
        return item != null && item.mediaId != null ? item.mediaId : "";
    }

    static boolean shouldReuse(
            String liveMediaId, String liveItemUrl, String mediaId, boolean play, String url) {
        // Reuse needs a non-empty live id and a play request. After that, the ids must match and
        // the trimmed urls must be equal and non-empty; for example, a live url of " a.mp3" and a
        // new url of "a.mp3" reuse.
        if (liveMediaId == null || liveMediaId.isEmpty() || !play) return false;
        String wantId = mediaId == null ? "" : mediaId;
        if (!liveMediaId.equals(wantId)) return false;
        String newU = url == null ? "" : url.trim();
        String liveU = liveItemUrl == null ? "" : liveItemUrl.trim();
        return !liveU.isEmpty() && liveU.equals(newU);
    }
}
