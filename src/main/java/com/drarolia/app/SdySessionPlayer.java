/*
 * Wraps a media3 player for the MediaSession so that the timeline, item count and items come from
 * a cached SdySnapshotTimeline, metadata comes from the playback service's engine, and every skip
 * command is turned into a plugin event instead of moving the wrapped player. The snapshot is
 * rebuilt only when SdyPlayerState's queue key or index changes, so repeated calls from the
 * session reuse one instance.
 */
package com.drarolia.app;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

/**
 * 歌词/面板跟随用快照 Timeline；上一首/下一首指令拦截后交给插件处理。
 */
final class SdySessionPlayer extends ForwardingPlayer {

    /**
     * Volatile so a rebuilt snapshot written on one thread is visible to other threads reading the
     * player.
     */
    private volatile String timelineKey;
    private volatile SdySnapshotTimeline timelineCache;

    SdySessionPlayer(Player target) {
        super(target);
    }

    private SdySnapshotTimeline snapshotTimeline() {
        // Example key: queue "abc" at index 3 gives "abc#3"; any change of either forces a fresh
        // snapshot.
        String key = SdyPlayerState.queueKey + "#" + SdyPlayerState.queueIndex;
        SdySnapshotTimeline cached = timelineCache;
        if (cached == null || !key.equals(timelineKey)) {
            cached = new SdySnapshotTimeline();
            timelineCache = cached;
            timelineKey = key;
        }
        return cached;
    }

    @Override
    public MediaMetadata getMediaMetadata() {
        MediaPlaybackService svc = MediaPlaybackService.instance();
        if (svc != null) {
            // Once the service exists, metadata always comes from the engine's session metadata
            // passed through SdyAudioStandby, not from the wrapped player.
            return SdyAudioStandby.audibleMetadata(svc.engine.sessionMetadata());
        }
        return super.getMediaMetadata();
    }

    @Override
    public Timeline getCurrentTimeline() {
        return snapshotTimeline();
    }

    @Override
    public int getCurrentMediaItemIndex() {
        int idx = snapshotTimeline().currentIndex();
        // The snapshot index is checked against the wrapped player's item count, not the
        // snapshot's: with 5 snapshot items but 1 real item, index 3 falls back to the wrapped
        // player's index.
        if (idx < 0 || idx >= super.getMediaItemCount()) {
            return super.getCurrentMediaItemIndex();
        }
        return idx;
    }

    @Override
    public int getMediaItemCount() {
        return snapshotTimeline().size();
    }

    @Override
    public MediaItem getMediaItemAt(int index) {
        SdySnapshotTimeline timeline = snapshotTimeline();
        if (index < 0 || index >= timeline.size()) {
            // Throws for indexes outside the snapshot, as the Player contract expects.
            throw new IndexOutOfBoundsException("index=" + index + " size=" + timeline.size());
        }
        return timeline.itemAt(index);
    }

    @Override
    public Commands getAvailableCommands() {
        // Skip and in-item seek commands are always added, so session controllers are offered them
        // even when the wrapped player would not allow them.
        return super.getAvailableCommands()
                .buildUpon()
                .add(COMMAND_SEEK_TO_NEXT)
                .add(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .add(COMMAND_SEEK_TO_PREVIOUS)
                .add(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .add(COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                .build();
    }

    @Override
    public boolean isCommandAvailable(int command) {
        // Routed through getAvailableCommands so the added commands are reported as available.
        return getAvailableCommands().contains(command);
    }

    @Override
    public void seekToNext() {
        // The wrapped player is never advanced here; the plugin receives "next" and handles the
        // skip itself.
        PlaybackKeepAlivePlugin.emitSkip("next");
    }

    @Override
    public void seekToNextMediaItem() {
        PlaybackKeepAlivePlugin.emitSkip("next");
    }

    @Override
    public void seekToPrevious() {
        PlaybackKeepAlivePlugin.emitSkip("prev");
    }

    @Override
    public void seekToPreviousMediaItem() {
        PlaybackKeepAlivePlugin.emitSkip("prev");
    }

    @Override
    public boolean hasNextMediaItem() {
        // Always true, so next and previous stay offered regardless of position in the queue.
        return true;
    }

    @Override
    public boolean hasPreviousMediaItem() {
        return true;
    }
}
