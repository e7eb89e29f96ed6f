/*
 * Builds a fixed media3 Timeline from a copy of the SdyPlayerState queue taken at construction,
 * with one window and one period per queue row. Each row's title and artist become metadata, and
 * the row index serves as the media id, the period uid and the period-to-window link. Later queue
 * changes are not seen, so a new instance is needed to reflect them. Every duration is left unset.
 */
package com.drarolia.app;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Timeline;

import java.util.ArrayList;
import java.util.List;

/** Synthetic timeline built from a snapshot of the player queue. */
final class SdySnapshotTimeline extends Timeline {
    private final List<MediaItem> items = new ArrayList<>();
    private final int index;

    SdySnapshotTimeline() {
        for (int i = 0; i < SdyPlayerState.queue.size(); i++) {
            SdyPlayerState.QueueRow row = SdyPlayerState.queue.get(i);
            items.add(new MediaItem.Builder()
                    .setMediaId(String.valueOf(i))
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle(row.title)
                            .setArtist(row.artist)
                            .build())
                    .build());
        }
        // The index is clamped to the list: with 3 items a queueIndex of 7 gives 2, a negative one
        // gives 0, and an empty queue gives -1.
        index = items.isEmpty() ? -1 : Math.max(0, Math.min(SdyPlayerState.queueIndex, items.size() - 1));
    }

    int currentIndex() { return index; }
    int size() { return items.size(); }
    MediaItem itemAt(int row) {
        return row >= 0 && row < items.size() ? items.get(row) : null;
    }

    @Override public int getWindowCount() { return items.size(); }
    @Override public int getPeriodCount() { return items.size(); }

    @Override
    public Window getWindow(int row, Window window, long dynamicPositionMs) {
        if (row < 0 || row >= items.size()) {
            throw new IndexOutOfBoundsException("window=" + row + " size=" + items.size());
        }
        MediaItem item = items.get(row);
        // The window is seekable and not dynamic, with unset times, and its first and last period
        // are both row, so each window holds exactly one period.
        return window.set(row, item, null, C.TIME_UNSET, C.TIME_UNSET,
                0, true, false, null, 0, C.TIME_UNSET, row, row, 0);
    }

    @Override
    public Period getPeriod(int row, Period period, boolean setIds) {
        if (row < 0 || row >= items.size()) {
            throw new IndexOutOfBoundsException("period=" + row + " size=" + items.size());
        }
        // The period id and uid are both the row, it belongs to the window of the same index, and
        // its duration is unset.
        return period.set(row, row, row, C.TIME_UNSET, 0);
    }

    /**
     * Only boxed Integers, as returned by getUidOfPeriod, are recognised; any other uid gives -1.
     */
    @Override public int getIndexOfPeriod(Object uid) {
        if (!(uid instanceof Integer)) return -1;
        int row = (Integer) uid;
        return row >= 0 && row < items.size() ? row : -1;
    }

    @Override public Object getUidOfPeriod(int row) {
        return row;
    }

    @Override
    public Period getPeriodByUid(Object uid, Period period) {
        // A uid that is not an Integer becomes -1, so getPeriod throws IndexOutOfBoundsException.
        return getPeriod(uid instanceof Integer ? (Integer) uid : -1, period, true);
    }
}
