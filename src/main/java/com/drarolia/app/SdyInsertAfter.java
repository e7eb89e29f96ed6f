package com.drarolia.app;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

final class SdyInsertAfter {
  private SdyInsertAfter() {}

  /**
   * 把 item 插到 ExoPlayer 当前播放项之后。先移除当前项之前的条目,
   * 使当前项位于最前;列表已有 maxItems+1 项及以上时不插入。
   */
  static void insertAfter(ExoPlayer player, MediaItem item, int maxItems) {
    if (player == null || item == null) return;
    // 剔除当前项之前的条目,确保当前项贴在最前。
    int ci = Math.max(0, player.getCurrentMediaItemIndex());
    // Drops index 0 until the current item is first, but never removes the last remaining item.
    while (ci > 0 && player.getMediaItemCount() > 1) {
      player.removeMediaItem(0);
      ci -= 1;
    }
    // count-1 is the number of items after the current one. With maxItems=3, a 4-item list gets no
    // insert.
    if (player.getMediaItemCount() - 1 >= maxItems) return;
    int insertAt = player.getCurrentMediaItemIndex() + 1;
    // Clamps insertAt so it never passes the end of the list.
    if (insertAt > player.getMediaItemCount()) insertAt = player.getMediaItemCount();
    player.addMediaItem(insertAt, item);
  }
}
