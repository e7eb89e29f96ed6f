/*
 * Runs video playback on Media3 ExoPlayer with one live player and an optional muted standby that
 * is prepared ahead for the next clip. Callers load media with prepare, or promote the standby
 * with takePreload, and then call play. While playing, a main-thread runnable pushes state to the
 * Sink every 500ms; pause, end, seek and position jumps also push. Every request carries a fixed
 * user agent and Referer header. release drops both players and any pending push.
 */
package com.drarolia.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.Collections;
import java.util.Locale;

/**
 * 原生视频引擎：ExoPlayer 单例，集中管白名单、备片预载、生命周期。
 */
final class SdyNativeVideoEngine {

  /** 引擎 → host 的只读推送通道。 */
  interface Sink {
    void emit(boolean playing, boolean ended, long posMs, long durMs);
  }

  private static SdyNativeVideoEngine instance;

  private static final String REFERER = "https://site.example/";

  /** 仅放行自家视频代理路径；http 只限本机。 */
  static boolean urlAllowed(String url) {
    // The check covers null or empty URLs, missing parts, a path that does not contain the proxy
    // path anywhere, and a host outside the fixed list.
    if (url == null || url.isEmpty()) return false;
    Uri u = Uri.parse(url);
    String scheme = u.getScheme(), host = u.getHost(), path = u.getPath();
    if (scheme == null || host == null || path == null) return false;
    if (path.indexOf("/api/video_proxy.php") < 0) return false;
    // Hosts are lowercased before the comparison.
    String h = host.toLowerCase(Locale.US);
    if (!h.equals("site.example") && !h.equals("www.site.example")
        && !h.equals("mirror.example") && !h.equals("www.mirror.example")
        && !h.equals("localhost") && !h.equals("127.0.0.1")) return false;
    // https passes for every listed host; plain http passes only for localhost or 127.0.0.1. For
    // example, http to a non-loopback listed host returns false.
    if ("https".equalsIgnoreCase(scheme)) return true;
    return ("http".equalsIgnoreCase(scheme) && (h.equals("localhost") || h.equals("127.0.0.1")));
  }

  /**
   * Synchronized on the class, so concurrent first calls still produce a single instance.
   */
  static synchronized SdyNativeVideoEngine get(Context ctx) {
    if (instance == null) instance = new SdyNativeVideoEngine();
    return instance;
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private Sink sink;

  private ExoPlayer player;
  private ExoPlayer standby;
  /**
   * Holds "" whenever there is no standby.
   */
  private String standbyUrl = "";
  /**
   * Set by the ENDED listener and cleared by prepare, takePreload and play.
   */
  private boolean ended;

  void setSink(Sink s) { sink = s; }

  /**
   * Only live players get this listener. A standby gets it when takePreload promotes it, so a
   * muted preload never resizes the video host or pushes state.
   */
  private void attachLive(ExoPlayer p) {
    p.addListener(new Player.Listener() {
      @Override
      public void onVideoSizeChanged(VideoSize vs) { SdyVideoHost.layoutVideo(vs.width, vs.height); }
      @Override
      public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) { ended = true; stopPulse(); }
      }
      @Override
      public void onIsPlayingChanged(boolean playing) {
        // On stop the pulse loop is cancelled and one final state is pushed.
        if (playing) startPulse(); else stopPulse();
      }
      @Override
      public void onPositionDiscontinuity(Player.PositionInfo o, Player.PositionInfo n, int r) { push(); }
    });
  }

  /** 向 sink 推送当前播放状态；播放中每 500ms 由 pulse 调用一次。 */
  private void push() {
    // Copied to a local so a concurrent setSink(null) cannot null it between the check and the
    // call.
    Sink s = sink;
    if (s == null) return;
    s.emit(isPlaying(), ended, position(), duration());
  }

  private final Runnable pulse = new Runnable() {
    @Override
    public void run() {
      push();
      // Reschedules only while the player is still playing; after a pause the loop ends with this
      // push.
      if (player != null && player.isPlaying()) main.postDelayed(this, 500L);
    }
  };

  /**
   * Removing first keeps repeated starts from stacking several 500ms loops.
   */
  private void startPulse() { main.removeCallbacks(pulse); main.post(pulse); }

  private void stopPulse() { main.removeCallbacks(pulse); push(); }

  private ExoPlayer buildPlayer(Context ctx, boolean live) {
    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
        .setUserAgent("PlayerApp")
        .setDefaultRequestProperties(Collections.singletonMap("Referer", REFERER));
    ExoPlayer p = new ExoPlayer.Builder(ctx.getApplicationContext())
        .setMediaSourceFactory(new DefaultMediaSourceFactory(http)).build();
    p.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
    if (live) attachLive(p);
    return p;
  }

  /** 装载片源到主播放器（不自动起播）。 */
  void prepare(Context ctx, String url, SdyVideoHost host) {
    ended = false;
    // Built once and reused by later prepares until release clears it.
    if (player == null) player = buildPlayer(ctx, true);
    SdyVideoHost.bindPlayer(player);
    player.setVolume(1f);
    player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
    player.prepare();
  }

  /** 构造下一首备片：静音、只 prepare 不播，切换时由 takePreload 提升。 */
  void preload(Context ctx, String url) {
    if (!urlAllowed(url)) return;
    // The same URL with an existing standby returns early and keeps its buffered state. A
    // different URL discards the old standby first.
    if (url.equals(standbyUrl) && standby != null) return;
    releaseStandby();
    standby = buildPlayer(ctx, false);
    standby.setVolume(0f);
    standby.setPlayWhenReady(false);
    standby.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
    standby.prepare();
    standbyUrl = url;
  }

  /** 切换到已预载备片；备片处于 IDLE 时释放并返回 false。true=已提升（调用方不再 prepare）。 */
  boolean takePreload() {
    if (standby == null) return false;
    // An IDLE standby, such as one that failed to load, is not promoted; the caller must then
    // prepare normally.
    if (standby.getPlaybackState() == Player.STATE_IDLE) { releaseStandby(); return false; }
    ended = false;
    // The old player is paused, unbound from the surface and released before the swap.
    if (player != null) { player.pause(); player.clearVideoSurface(); player.release(); }
    player = standby;
    standby = null;
    standbyUrl = "";
    // Restores full volume, since the standby was prepared muted.
    player.setVolume(1f);
    SdyVideoHost.bindPlayer(player);
    attachLive(player);
    return true;
  }

  void play() {
    if (player != null) {
      ended = false;
      player.play();
      startPulse();
    }
  }
  void pause() {
    if (player != null) player.pause();
    stopPulse();
  }
  void seek(long ms) {
    if (player != null) {
      // Negative targets clamp to 0. The state is pushed at once so the sink sees the new position
      // without waiting for a pulse.
      player.seekTo(Math.max(0L, ms));
      push();
    }
  }

  void release() {
    // The pending pulse is cancelled first. Nulling the player makes later controls no-ops and
    // makes position and duration read 0.
    main.removeCallbacks(pulse);
    if (player != null) {
      player.clearVideoSurface();
      player.release();
      player = null;
    }
    releaseStandby();
  }

  private void releaseStandby() {
    if (standby != null) { standby.pause(); standby.release(); standby = null; }
    standbyUrl = "";
  }

  boolean isPlaying() { return player != null && player.isPlaying(); }
  boolean isEnded() { return ended; }
  long position() { return player == null ? 0L : player.getCurrentPosition(); }
  /**
   * An unknown duration comes back negative from the player and is clamped to 0.
   */
  long duration() { return player == null ? 0L : Math.max(0L, player.getDuration()); }

  Handler main() { return main; }
}
