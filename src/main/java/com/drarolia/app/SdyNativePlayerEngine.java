/*
 * Runs a single ExoPlayer for the current track plus a short queue of preloaded neighbours, and
 * reports readiness, errors and playback changes to one registered Events sink. prepare either
 * reuses the live item or builds the player through ensure, loads the current item at index 0
 * followed by queue neighbours, and arms a 3-second watchdog that rebuilds a player stuck in idle.
 * Callers waiting for readiness are wrapped as TrackWaiter entries, so a ready signal releases
 * only the entries that match the live track id or URL, while errors, release and track switches
 * fail them. The current track's identity and display fields live in the shared static
 * SdyPlayerState cur* fields, which prepare, seekToMediaId and automatic item transitions rewrite.
 * Listener callbacks post their work to a main-looper handler, and snapshot reads the player only
 * on that looper.
 */
package com.drarolia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 单播放实例 + 预载窗口 + 错误归因 */
final class SdyNativePlayerEngine {
  /**
   * One readiness request: onReady fires once the player can play the expected track, onError with
   * a message when the request is failed or abandoned.
   */
  interface ReadyCb {
    void onReady();

    void onError(String message);
  }

  /**
   * Filled by describeError; stale marks errors that should not fail waiters: the player was still
   * usable, the cause looked like a cancellation, or prepareSeq moved on before the posted handler
   * ran. http stays 0 when no response code is found in the cause text.
   */
  static final class ErrorInfo {
    String message = "播放失败";
    int errorCode;
    String errorCodeName = "";
    String cause = "";
    String stack = "";
    String url = "";
    String title = "";
    String trackId = "";
    long expiresAt;
    int http;
    long prepareSeq;
    boolean stale;
  }

  /**
   * Passed to SdyInsertAfter.insertAfter as the queue limit when addNext inserts an upcoming item.
   */
  private static final int MAX_AHEAD = 10;
  private static final String PREF_FILE = "CapacitorStorage";
  /**
   * readPref reads this key from the preferences file above; a missing or blank value makes both
   * isPrefOn and isPrefOff false.
   */
  private static final String PREF_KEY = "sdy_player_engine";
  private static final String REFERER = "https://player.example/";

  interface Events {
    void onPlaybackChanged();
    void onPositionJump();
    void onIsPlayingChanged(boolean playing);

    void onError(ErrorInfo info);

    void onEnded(boolean last);

    void onPcm(float level, int[] pcm);
  }

  private ExoPlayer player;
  private Events events;
  private Context appCtx;
  private Player.Listener liveListener;
  /**
   * Embedded cover used by buildMetadata; applyChrome clears it when the cover URL changes so old
   * art is not paired with a new cover, and release clears it too.
   */
  private byte[] artworkBytes;

  /**
   * Set as soon as STATE_ENDED arrives so play() restarts from 0; prepare, tryFlushSeek and
   * seekToMediaId clear it.
   */
  private boolean ended;
  private boolean userPaused;
  /**
   * A play() that arrived while no player existed; prepare consumes it after loading.
   */
  private boolean pendingPlay;
  /**
   * Target in seconds held until the current item is seekable with a known duration.
   */
  private Double pendingSeekSec;
  /**
   * Incremented by each fresh load in prepare; the watchdog and error handler compare a captured
   * value against it to tell that a newer prepare superseded them.
   */
  private long prepareSeq;
  /**
   * The prepareSeq already rebuilt once, so one prepare generation triggers at most one rebuild.
   */
  private long rebuildGen;
  /**
   * Consecutive watchdog rebuilds, reset to 0 when the player reaches STATE_READY.
   */
  private int rebuildCount;
  /**
   * Delayed prepare retries after ensure failed to build a player; capped at 6 and reset on a
   * successful load.
   */
  private int initRetry;
  /**
   * Volume kept in 0..1 so a newly built player gets the same level.
   */
  private float gain = 1f;

  /**
   * Only addReadyWaiter fills this, and always with a TrackWaiter; each flush copies entries out
   * and clears before invoking callbacks, so a callback may register again without disturbing the
   * loop.
   */
  private final List<ReadyCb> readyWaiters = new ArrayList<>();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Returned with its default zeros and empty strings when the standby overlay applies, the caller
   * is off the main looper, or no player exists.
   */
  static final class Snapshot {
    boolean ready;
    boolean playing;
    boolean isPlaying;
    boolean ended;
    boolean buffering;
    boolean playWhenReady;
    double currentTime;
    double duration;
    double buffered;
    String url = "";
    String trackId = "";
    String nextId = "";
    int itemN;
  }

  /**
   * Adds an optional target track id and URL to a ReadyCb; blanks mean "any track".
   */
  static final class TrackWaiter implements ReadyCb {
    final ReadyCb inner;
    final String trackId;
    final String url;

    TrackWaiter(ReadyCb inner, String trackId, String url) {
      this.inner = inner;
      this.trackId = trackId == null ? "" : trackId.trim();
      this.url = url == null ? "" : url.trim();
    }

    boolean expectsSpecific() {
      return !trackId.isEmpty() || !url.isEmpty();
    }

    /**
     * A URL match wins unless the ids disagree; otherwise only the id is compared. Example: a
     * waiter for id t1 and URL u1 matches current (t1, u2) through the id; against (t2, u1) the
     * URL matches but the id does not, so it returns false.
     */
    boolean matches(String curId, String curUrl) {
      String id = curId == null ? "" : curId;
      String eng = curUrl == null ? "" : curUrl;
      if (!expectsSpecific()) return true;
      if (!url.isEmpty() && url.equals(eng)) {
        return trackId.isEmpty() || trackId.equals(id);
      }
      return !trackId.isEmpty() && trackId.equals(id);
    }

    @Override
    public void onReady() {
      if (inner != null) inner.onReady();
    }

    @Override
    public void onError(String message) {
      if (inner != null) inner.onError(message);
    }
  }

  static boolean isPrefOn(Context context) {
    return "on".equals(readPref(context));
  }

  static boolean isPrefOff(Context context) {
    return "off".equals(readPref(context));
  }

  /**
   * Uses the application context; a null context or missing value yields an empty string.
   */
  private static String readPref(Context context) {
    if (context == null) return "";
    SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    String raw = sp.getString(PREF_KEY, "");
    return raw == null ? "" : raw.trim();
  }

  void setEvents(Events events) {
    this.events = events;
  }

  /**
   * Does nothing once a player exists. Otherwise builds HTTP sources with a Referer header and the
   * app user agent, a renderers factory whose PCM tap forwards to the current events, and a load
   * control buffering between 15 s and 50 s that starts playback after 300 ms, or 1500 ms after a
   * rebuffer.
   */
  void ensure(Context context) {
    if (player != null) return;
    Context app = context.getApplicationContext();
    appCtx = app;
    Map<String, String> headers = Collections.singletonMap("Referer", REFERER);
    DefaultHttpDataSource.Factory http =
      new DefaultHttpDataSource.Factory()
        .setDefaultRequestProperties(headers)
        .setUserAgent(SdyCrashLogStore.appUserAgent(app));
    DefaultDataSource.Factory ds = new DefaultDataSource.Factory(app, http);
    DefaultRenderersFactory rf =
      SdyEngineTee.renderersFactory(
        app,
        mainHandler,
        (level, pcm) -> {
          // Reads the field once so the null check and the call see the same sink, and a later
          // setEvents takes effect.
          Events ev = events;
          if (ev != null) ev.onPcm(level, pcm);
        });
    // When building throws, player stays null and every waiter is failed; prepare then takes its
    // retry path.
    try {
      player =
        SdyEngineFocus.apply(
          app,
          new ExoPlayer.Builder(app)
            .setRenderersFactory(rf)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(ds))
            .setLoadControl(
              new DefaultLoadControl.Builder().setBufferDurationsMs(15000, 50000, 300, 1500).build())
            .setWakeMode(C.WAKE_MODE_NETWORK))
          .build();
    } catch (Throwable e) {
      player = null;
      flushWaitersError("播放器初始化失败");
      return;
    }
    // Reapplies the stored gain; repeat starts off until applyRepeatFromSnap reads the queue's
    // loop mode.
    player.setVolume(gain);
    player.setRepeatMode(Player.REPEAT_MODE_OFF);
    try {
      // 15_000_000 microseconds means 15 s of the next item is preloaded; a failure here only
      // loses preloading, so it is ignored.
      player.setPreloadConfiguration(new ExoPlayer.PreloadConfiguration(15_000_000L));
    } catch (Throwable ignored) {
    }
    liveListener =
      new Player.Listener() {
        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
          // Playlist replacement from prepare is ignored because prepare has already set cur*
          // itself; only automatic advances and seeks into another item resync state.
          if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
            && reason != Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
            return;
          }
          mainHandler.post(
            () -> {
              // Copies the new item's id, URL and title into cur* before the cue gate is cleared
              // for that id.
              syncFromCurrentItem();
              SdyNativeTrackCueGate.clearOnTrackId(SdyPlayerState.curId);
              applyRepeatFromSnap();
              // Only an automatic advance means the previous track finished, reported with
              // last=false; STATE_ENDED reports last=true.
              if (events != null && reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                events.onEnded(false);
              }
              notifyPlaybackChanged();
            });
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
          if (playbackState == Player.STATE_READY) {
            // Resetting on READY makes the watchdog limit count only consecutive rebuilds.
            rebuildCount = 0;
          }
          if (playbackState == Player.STATE_ENDED) {
            // Set before posting so a play() running ahead of the posted work already sees the
            // ended state.
            ended = true;
          }
          mainHandler.post(
            () -> {
              if (playbackState == Player.STATE_ENDED && events != null) {
                events.onEnded(true);
              }
              // Pending seeks and matching waiters are released once the item is usable, which
              // includes buffering with a known duration.
              if (isUsableReady()) {
                tryFlushSeek();
                flushWaitersOk();
              }
              if (events != null) events.onPlaybackChanged();
            });
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
          notifyPlaybackChanged();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
          mainHandler.post(
            () -> {
              if (events != null) events.onIsPlayingChanged(isPlaying);
            });
        }

        @Override
        public void onPositionDiscontinuity(
          Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
          mainHandler.post(
            () -> {
              if (events != null) events.onPositionJump();
            });
        }

        @Override
        public void onPlayerError(PlaybackException error) {
          // Captures prepareSeq now; if a newer prepare ran before the posted runnable, the error
          // is marked stale and only reported, without failing waiters.
          pendingPlay = false;
          long seq = prepareSeq;
          ErrorInfo info = describeError(error);
          mainHandler.post(
            () -> {
              if (seq != prepareSeq) info.stale = true;
              if (!info.stale) flushWaitersError(info.message);
              if (events != null) events.onError(info);
              if (events != null) events.onPlaybackChanged();
            });
        }
      };
    player.addListener(liveListener);
  }

  /**
   * Registers a waiter with no target, which any track satisfies.
   */
  void addReadyWaiter(ReadyCb cb) {
    addReadyWaiter(cb, "", "");
  }

  /**
   * Calls onReady at once, without queuing, when the player is already usable on a matching track.
   * A cb that is already a TrackWaiter keeps its own target and ignores wantTrackId and wantUrl.
   */
  void addReadyWaiter(ReadyCb cb, String wantTrackId, String wantUrl) {
    if (cb == null) return;
    TrackWaiter wrapped =
      cb instanceof TrackWaiter ? (TrackWaiter) cb : new TrackWaiter(cb, wantTrackId, wantUrl);
    if (isUsableReady() && wrapped.matches(SdyPlayerState.curId, SdyPlayerState.curUrl)) {
      wrapped.onReady();
      return;
    }
    readyWaiters.add(wrapped);
  }

  /**
   * applyChrome runs first so both the reuse and reload paths see the new display fields. An empty
   * URL fails every waiter and loads nothing.
   */
  void prepare(
    Context context, String url, String title, String cover, String id, String artist, String genre,
    boolean favorited) {
    String cleanUrl = url == null ? "" : url.trim();
    if (cleanUrl.isEmpty()) {
      flushWaitersError("音频地址无效");
      return;
    }
    applyChrome(title, artist, genre, cover, favorited);
    String cleanId = id == null ? "" : id.trim();
    // When SdyEnginePrepareSame judges the request to be the live track, only the id and metadata
    // are refreshed, with no reload, and pending play, seek and waiters are released.
    if (SdyEnginePrepareSame.shouldReuse(
      cleanUrl, cleanId, SdyPlayerState.curUrl, isUsableReady(), SdyEnginePrepareSame.liveMediaId(player))) {
      SdyPlayerState.curId = cleanId;
      applyMediaMetadata();
      if (pendingPlay) {
        pendingPlay = false;
        player.play();
      }
      tryFlushSeek();
      flushWaitersOk();
      notifyPlaybackChanged();
      return;
    }
    ensure(context);
    // ensure could not build a player, so the whole call is retried later.
    if (player == null) {
      retryPrepare(context, cleanUrl, title, cover, id, artist, genre, favorited);
      return;
    }
    // A fresh load: waiters aimed at other tracks are failed, and the incremented prepareSeq
    // invalidates older watchdogs and errors.
    initRetry = 0;
    ended = false;
    pendingSeekSec = null;
    dropUnmatchedWaiters(cleanId, cleanUrl);
    prepareSeq++;
    SdyPlayerState.curUrl = cleanUrl;
    SdyPlayerState.curId = cleanId;
    player.pause();
    List<MediaItem> items = new ArrayList<>();
    items.add(buildMediaItem(context, cleanUrl, cleanId));
    appendNeighbors(items, cleanId);
    // The requested item sits at index 0 starting at position 0, with neighbours after it for
    // gapless advance.
    player.setMediaItems(items, 0, 0L);
    applyRepeatFromSnap();
    player.prepare();
    // Armed with the new sequence so only this load is watched.
    armReadyWatch(prepareSeq);
    if (pendingPlay) {
      pendingPlay = false;
      player.play();
    }
  }

  /**
   * Retries every 500 ms, up to 6 times (about 3 s), before failing waiters with an initialisation
   * message.
   */
  private void retryPrepare(
    Context context, String url, String title, String cover, String id, String artist, String genre,
    boolean favorited) {
    if (initRetry >= 6) {
      flushWaitersError("播放器初始化失败");
      return;
    }
    initRetry++;
    mainHandler.postDelayed(
      () -> prepare(context, url, title, cover, id, artist, genre, favorited), 500);
  }

  /**
   * Updates shared display fields; the live item's metadata is rebuilt only when the player is
   * usable.
   */
  void setChrome(String title, String artist, String genre, String cover, boolean favorited) {
    applyChrome(title, artist, genre, cover, favorited);
    if (isUsableReady()) applyMediaMetadata();
    notifyPlaybackChanged();
  }

  void play() {
    userPaused = false;
    if (player == null) {
      pendingPlay = true;
      return;
    }
    // After the end, playing restarts the track from 0 instead of leaving the player at its end
    // state.
    if (ended) {
      player.seekTo(0L);
      ended = false;
    }
    pendingPlay = false;
    player.play();
    // Waiters are released here only if the player is already usable; otherwise the state listener
    // does it.
    if (isUsableReady()) flushWaitersOk();
  }

  void setGain(float value) {
    // Clamps to 0..1, for example 1.7 becomes 1 and -0.2 becomes 0.
    gain = value < 0f ? 0f : Math.min(1f, value);
    if (player != null) player.setVolume(gain);
  }

  void pause() {
    userPaused = true;
    pendingPlay = false;
    if (player != null) player.pause();
  }

  boolean userPaused() {
    return userPaused;
  }

  /**
   * Stores the target first so a seek requested before the duration is known is applied later by
   * tryFlushSeek.
   */
  void seek(double sec) {
    pendingSeekSec = sec;
    tryFlushSeek();
  }

  /** 准备后 3 秒仍停在空闲态且要求播放时，重建播放器（每代最多一次，连续最多两次） */
  private void armReadyWatch(long seq) {
    mainHandler.postDelayed(
      () -> {
        // Gives up if a newer prepare superseded this one or the player is gone, as after release.
        if (seq != prepareSeq || player == null) return;
        int st = player.getPlaybackState();
        if (st != Player.STATE_IDLE || !player.getPlayWhenReady()) return;
        // The rebuild calls prepare, which bumps prepareSeq and arms a new watchdog; rebuildCount
        // caps that chain at two rebuilds until a READY state resets it.
        if (rebuildGen == seq || rebuildCount >= 2) return;
        rebuildGen = seq;
        rebuildCount++;
        rebuildFromWatchdog();
      },
      3000);
  }

  /**
   * Releases the stuck player, builds a new one and replays the current track from the shared cur*
   * fields, then starts playback.
   */
  private void rebuildFromWatchdog() {
    String url = SdyPlayerState.curUrl;
    String id = SdyPlayerState.curId;
    if (url == null || url.isEmpty() || appCtx == null) return;
    try {
      if (player != null) {
        player.release();
        player = null;
      }
    } catch (Throwable ignored) {
    }
    ensure(appCtx);
    if (player == null) return;
    prepare(appCtx, url, SdyPlayerState.curTitle, SdyPlayerState.curCover, id, SdyPlayerState.curArtist,
      SdyPlayerState.curGenre, SdyPlayerState.curFavorited);
    play();
    // The media session still wraps the released player: hand it the new one.
    SdySessionRebind.rebindSession(MediaPlaybackService.instance(), player);
  }

  /**
   * Fails waiters before dropping the player, then clears shared track state and pending play,
   * seek and end flags.
   */
  void release() {
    flushWaitersError("已停止");
    if (player != null) {
      player.release();
      player = null;
    }
    SdyPlayerState.clearCurrent();
    artworkBytes = null;
    ended = false;
    pendingPlay = false;
    pendingSeekSec = null;
  }

  Player getPlayer() {
    return player;
  }

  /**
   * Prefers the live item's title, falling back to the shared title when the item has none or it
   * is blank.
   */
  String displayTitle() {
    MediaItem item = player == null ? null : player.getCurrentMediaItem();
    if (item != null && item.mediaMetadata != null && item.mediaMetadata.title != null) {
      String title = String.valueOf(item.mediaMetadata.title).trim();
      if (!title.isEmpty()) return title;
    }
    return SdyPlayerState.curTitle;
  }

  String displayArtist() {
    MediaItem item = player == null ? null : player.getCurrentMediaItem();
    if (item != null && item.mediaMetadata != null && item.mediaMetadata.artist != null) {
      String artist = String.valueOf(item.mediaMetadata.artist).trim();
      if (!artist.isEmpty()) return artist;
    }
    return SdyPlayerState.curArtist == null ? "" : SdyPlayerState.curArtist.trim();
  }

  /**
   * Joins artist and genre, for example "A" and "G" give "A · G"; only one gives that one; neither
   * gives the fixed app label.
   */
  String displaySubtitle() {
    String a = SdyPlayerState.curArtist == null ? "" : SdyPlayerState.curArtist.trim();
    String g = SdyPlayerState.curGenre == null ? "" : SdyPlayerState.curGenre.trim();
    if (a.isEmpty() && g.isEmpty()) return "示例播放器";
    if (!a.isEmpty() && !g.isEmpty()) return a + " · " + g;
    return a.isEmpty() ? g : a;
  }

  String coverUrl() {
    return SdyPlayerState.curCover;
  }

  boolean favorited() {
    return SdyPlayerState.curFavorited;
  }

  boolean hasPlayer() {
    return player != null;
  }

  boolean isPlaying() {
    return player != null && player.isPlaying();
  }

  /**
   * The standby overlay takes precedence, and player getters are read only on the main looper.
   */
  Snapshot snapshot() {
    Snapshot s = new Snapshot();
    if (SdyAudioStandby.overlay(s)) return s;
    if (Looper.myLooper() != Looper.getMainLooper()) return s;
    if (player == null) return s;
    int st = player.getPlaybackState();
    long dur = player.getDuration();
    s.ready = isUsableReady();
    s.playing = player.getPlayWhenReady() && st != Player.STATE_ENDED && st != Player.STATE_IDLE;
    s.isPlaying = player.isPlaying();
    s.ended = ended || st == Player.STATE_ENDED;
    s.buffering = st == Player.STATE_BUFFERING;
    s.playWhenReady = player.getPlayWhenReady();
    long pos = player.getCurrentPosition();
    // Milliseconds become seconds, for example 83500 becomes 83.5; an unset or non-positive
    // duration reports 0.
    s.currentTime = pos < 0 ? 0d : pos / 1000d;
    s.duration = dur <= 0 || dur == C.TIME_UNSET ? 0d : dur / 1000d;
    long buffered = player.getBufferedPosition();
    s.buffered = buffered <= 0 || buffered == C.TIME_UNSET ? 0d : buffered / 1000d;
    s.url = SdyPlayerState.curUrl;
    MediaItem cur = player.getCurrentMediaItem();
    // After an advance the live item carries the playing id and URL; without a media id the shared
    // state is used.
    if (cur != null && cur.mediaId != null && !cur.mediaId.isEmpty()) {
      s.trackId = cur.mediaId;
      if (cur.localConfiguration != null && cur.localConfiguration.uri != null) {
        s.url = cur.localConfiguration.uri.toString();
      }
    } else {
      s.trackId = SdyPlayerState.curId;
    }
    s.itemN = player.getMediaItemCount();
    s.nextId = nextMediaId();
    return s;
  }

  /**
   * Gathers the current track context and a stale verdict even for a null error; message, codes,
   * cause chain, stack and parsed HTTP status follow only for a real error.
   */
  private ErrorInfo describeError(PlaybackException error) {
    ErrorInfo info = new ErrorInfo();
    info.url = SdyPlayerState.curUrl;
    info.title = SdyPlayerState.curTitle;
    info.trackId = SdyPlayerState.curId;
    info.prepareSeq = prepareSeq;
    info.stale = isUsableReady() || isCanceledSourceError(error);
    if (error == null) return info;
    String msg = error.getMessage();
    info.message = msg == null || msg.trim().isEmpty() ? "播放失败" : msg.trim();
    info.errorCode = error.errorCode;
    try {
      info.errorCodeName = error.getErrorCodeName();
    } catch (Throwable ignored) {
      info.errorCodeName = String.valueOf(error.errorCode);
    }
    info.cause = causeChain(error);
    info.stack = stackOf(error);
    info.expiresAt = SdyLockEnd.expiresUnix(SdyPlayerState.curUrl, 0L);
    info.http = httpFromCause(info.cause);
    return info;
  }

  /**
   * Finds the "Response code:" marker (14 characters), skips non-digits, and parses the digit run,
   * so "...Response code: 403" gives 403; no marker or no digits gives 0.
   */
  private static int httpFromCause(String cause) {
    if (cause == null || cause.isEmpty()) return 0;
    int idx = cause.indexOf("Response code:");
    if (idx < 0) return 0;
    int start = idx + 14;
    while (start < cause.length() && !Character.isDigit(cause.charAt(start))) start++;
    int end = start;
    while (end < cause.length() && Character.isDigit(cause.charAt(end))) end++;
    if (end <= start) return 0;
    try {
      return Integer.parseInt(cause.substring(start, end));
    } catch (NumberFormatException ignored) {
      return 0;
    }
  }

  /**
   * Walks up to 8 links of the cause chain, treating cancellation or interruption class names and
   * cancel, closed or cleared messages as a cancelled source.
   */
  private static boolean isCanceledSourceError(PlaybackException error) {
    Throwable t = error;
    int depth = 0;
    while (t != null && depth < 8) {
      String cn = t.getClass().getName();
      String msg = t.getMessage() == null ? "" : t.getMessage();
      if (cn.contains("Cancellation")
        || cn.contains("Interrupted")
        || msg.contains("canceled")
        || msg.contains("Cancelled")
        || msg.contains("Source is closed")
        || msg.contains("cleared")) {
        return true;
      }
      t = t.getCause();
      depth++;
    }
    return false;
  }

  /**
   * Up to 6 links joined as "Name:message <- Name:message", with messages omitted when blank.
   */
  private static String causeChain(Throwable error) {
    StringBuilder sb = new StringBuilder();
    Throwable t = error;
    int depth = 0;
    while (t != null && depth < 6) {
      if (sb.length() > 0) sb.append(" <- ");
      sb.append(t.getClass().getSimpleName());
      if (t.getMessage() != null && !t.getMessage().trim().isEmpty()) {
        sb.append(':').append(t.getMessage().trim());
      }
      t = t.getCause();
      depth++;
    }
    return sb.toString();
  }

  /**
   * Up to 4 throwables, each with at most 18 frames, linked by "Caused by: " lines.
   */
  private static String stackOf(Throwable error) {
    if (error == null) return "";
    StringBuilder sb = new StringBuilder();
    Throwable t = error;
    int depth = 0;
    while (t != null && depth < 4) {
      sb.append(t.getClass().getName());
      if (t.getMessage() != null) sb.append(": ").append(t.getMessage());
      sb.append('\n');
      StackTraceElement[] frames = t.getStackTrace();
      int limit = Math.min(frames.length, 18);
      for (int i = 0; i < limit; i += 1) {
        sb.append("  at ").append(frames[i].toString()).append('\n');
      }
      t = t.getCause();
      depth++;
      if (t != null) sb.append("Caused by: ");
    }
    return sb.toString();
  }

  /**
   * Always posted, so listeners hear of the change after the current call returns.
   */
  private void notifyPlaybackChanged() {
    if (events == null) return;
    mainHandler.post(
      () -> {
        Events ev = events;
        if (ev != null) ev.onPlaybackChanged();
      });
  }

  /**
   * Null text fields become empty strings, but a null cover leaves the current cover and its bytes
   * untouched.
   */
  private void applyChrome(
    String title, String artist, String genre, String cover, boolean favorited) {
    SdyPlayerState.curTitle = title == null ? "" : title.trim();
    SdyPlayerState.curArtist = artist == null ? "" : artist.trim();
    SdyPlayerState.curGenre = genre == null ? "" : genre.trim();
    if (cover != null) {
      String next = cover.trim();
      if (!next.equals(SdyPlayerState.curCover)) artworkBytes = null;
      SdyPlayerState.curCover = next;
    }
    SdyPlayerState.curFavorited = favorited;
  }

  /** 投递到主线程刷新元数据 */
  private void applyMediaMetadata() {
    mainHandler.post(this::applyMediaMetadataNow);
  }

  /** 在主线程执行 */
  private void applyMediaMetadataNow() {
    // The live item's metadata is what the notification and session show: rebuild it from cur*.
    if (player != null && SdyPlayerState.curId.equals(SdyEnginePrepareSame.liveMediaId(player))) {
      // Only when the live item is still the current id is it rebuilt from the cur* fields at its
      // own index.
      player.replaceMediaItem(player.getCurrentMediaItemIndex(), buildMediaItem(SdyPlayerState.curUrl, SdyPlayerState.curId));
    }
    notifyPlaybackChanged();
  }

  /**
   * Unlike queue items, this includes the joined subtitle, the genre and any embedded artwork
   * bytes.
   */
  MediaMetadata sessionMetadata() {
    return buildMetadata();
  }

  /**
   * Skips items with no URL or id, the live id, and follow-read URLs before building a player.
   */
  void addNext(
    Context context, String url, String title, String cover, String id, String artist, String genre,
    boolean favorited) {
    String cleanUrl = url == null ? "" : url.trim();
    String cleanId = id == null ? "" : id.trim();
    if (cleanUrl.isEmpty() || cleanId.isEmpty()) return;
    if (cleanId.equals(SdyEnginePrepareSame.liveMediaId(player))) return;
    if (cleanUrl.toLowerCase().contains("follow-read")) return;
    ensure(context);
    if (player == null) return;
    int cur = Math.max(0, player.getCurrentMediaItemIndex());
    // Drops already played items so the current one moves to index 0, for example current index 3
    // of 6 removes three items.
    while (cur > 0 && player.getMediaItemCount() > 1) {
      player.removeMediaItem(0);
      cur--;
    }
    // Unsigned URLs and ids already queued are not inserted, although the trim above has already
    // happened.
    if (SdyUnsignedYp.isUrl(cleanUrl)) return;
    if (hasMediaId(cleanId)) return;
    SdyInsertAfter.insertAfter(player, buildMediaItem(context, cleanUrl, cleanId, title, artist, genre, cover, favorited), MAX_AHEAD);
  }

  boolean hasMediaId(String id) {
    String k = id == null ? "" : id.trim();
    if (player == null || k.isEmpty()) return false;
    for (int i = 0; i < player.getMediaItemCount(); i++) {
      MediaItem item = player.getMediaItemAt(i);
      if (item != null && k.equals(item.mediaId)) return true;
    }
    return false;
  }

  /** 队列中已有该 id 时替换其地址；返回是否命中 */
  boolean replaceItemUrl(String id, String url) {
    String k = id == null ? "" : id.trim();
    String link = url == null ? "" : url.trim();
    if (player == null || k.isEmpty() || link.isEmpty()) return false;
    for (int i = 0; i < player.getMediaItemCount(); i++) {
      MediaItem item = player.getMediaItemAt(i);
      if (item == null || !k.equals(item.mediaId)) continue;
      String cur =
        item.localConfiguration != null && item.localConfiguration.uri != null
          ? item.localConfiguration.uri.toString()
          : "";
      // The same URL counts as a hit with no change; otherwise the item is re-added at its index
      // with the new URI, keeping its id and metadata.
      if (link.equals(cur)) return true;
      player.removeMediaItem(i);
      player.addMediaItem(i, item.buildUpon().setUri(Uri.parse(link)).build());
      return true;
    }
    return false;
  }

  /**
   * Updates the shared id, URL and title from the found item before seeking to its start; an
   * unknown id pauses instead.
   */
  void seekToMediaId(String id) {
    String k = id == null ? "" : id.trim();
    if (player == null || k.isEmpty()) return;
    for (int i = 0; i < player.getMediaItemCount(); i++) {
      MediaItem item = player.getMediaItemAt(i);
      if (item != null && k.equals(item.mediaId)) {
        ended = false;
        SdyPlayerState.curId = k;
        if (item.localConfiguration != null && item.localConfiguration.uri != null)
          SdyPlayerState.curUrl = item.localConfiguration.uri.toString();
        if (item.mediaMetadata != null && item.mediaMetadata.title != null)
          SdyPlayerState.curTitle = String.valueOf(item.mediaMetadata.title);
        player.seekTo(i, 0L);
        return;
      }
    }
    player.pause();
  }

  /**
   * The new bytes reach the live item only if it is usable; the change notification is sent either
   * way.
   */
  void setArtworkBytes(byte[] bytes) {
    artworkBytes = bytes;
    if (isUsableReady()) applyMediaMetadata();
    notifyPlaybackChanged();
  }

  private MediaMetadata buildMetadata() {
    String title = displayTitle();
    MediaMetadata.Builder mb =
      new MediaMetadata.Builder()
        .setTitle(title == null || title.isEmpty() ? "示例播放器" : title)
        .setArtist(displaySubtitle())
        .setAlbumTitle("示例播放器");
    // Genre is set only when present; the artwork URI comes from SdyHttpsArt, and the bytes are
    // added when non-empty.
    if (SdyPlayerState.curGenre != null && !SdyPlayerState.curGenre.isEmpty()) mb.setGenre(SdyPlayerState.curGenre);
    Uri artUri = SdyHttpsArt.uri(SdyPlayerState.curCover);
    if (artUri != null) mb.setArtworkUri(artUri);
    byte[] art = artworkBytes;
    if (art != null && art.length > 0)
      mb.setArtworkData(art, MediaMetadata.PICTURE_TYPE_FRONT_COVER);
    return mb.build();
  }

  private MediaItem buildMediaItem(String url, String id) {
    return buildMediaItem(appCtx, url, id);
  }

  private MediaItem buildMediaItem(Context context, String url, String id) {
    return buildMediaItem(context, url, id, SdyPlayerState.curTitle, SdyPlayerState.curArtist,
      SdyPlayerState.curGenre, SdyPlayerState.curCover, SdyPlayerState.curFavorited);
  }

  private MediaItem buildMediaItem(
    Context context, String url, String id, String title, String artist, String genre, String cover, boolean favorited) {
    // A local audio file for this id, when SdyWorkAudioFile finds one, takes precedence over the
    // remote URL.
    Uri audio = SdyWorkAudioFile.uri(context, id);
    if (audio == null) audio = Uri.parse(url);
    String displayTitle = title == null || title.isEmpty() ? "示例播放器" : title.trim();
    MediaMetadata.Builder mb =
      new MediaMetadata.Builder()
        .setTitle(displayTitle)
        .setArtist(artist == null ? "" : artist.trim())
        .setAlbumTitle("示例播放器");
    Uri artUri = SdyHttpsArt.uri(cover);
    if (artUri != null) mb.setArtworkUri(artUri);
    MediaItem.Builder b = new MediaItem.Builder().setUri(audio).setMediaMetadata(mb.build());
    // Items without an id get no media id, so hasMediaId and seekToMediaId cannot find them.
    if (id != null && !id.trim().isEmpty()) b.setMediaId(id.trim());
    return b.build();
  }

  /**
   * Adds the neighbours returned by SdyPlayQueue.nextSigned(2), skipping blank ids, the current id
   * and ids already in the list; neighbours are never marked favourite.
   */
  private void appendNeighbors(List<MediaItem> items, String curId) {
    JSONObject[] neighbors = SdyPlayQueue.nextSigned(2);
    for (int i = 0; i < neighbors.length; i++) {
      JSONObject row = neighbors[i];
      String id = row.optString("id", "").trim();
      if (id.isEmpty() || id.equals(curId)) continue;
      boolean dup = false;
      for (MediaItem item : items) {
        if (id.equals(item.mediaId)) {
          dup = true;
          break;
        }
      }
      if (!dup) {
        items.add(
          buildMediaItem(
            appCtx,
            SdyPlayQueue.rowUrl(row),
            id,
            row.optString("title", ""),
            row.optString("artist", ""),
            row.optString("genre_name", ""),
            row.optString("cover_url", row.optString("player_cover_url", "")),
            false));
      }
    }
  }

  /**
   * Only loop mode "single" repeats the item; anything else, including a missing snapshot read as
   * "list", leaves repeat off so the queue advances.
   */
  private void applyRepeatFromSnap() {
    if (player == null) return;
    JSONObject snap = SdyPlayQueue.parse();
    String loop = snap == null ? "list" : snap.optString("loop", "list");
    if ("single".equals(loop)) player.setRepeatMode(Player.REPEAT_MODE_ONE);
    else player.setRepeatMode(Player.REPEAT_MODE_OFF);
  }

  private void syncFromCurrentItem() {
    if (player == null) return;
    MediaItem item = player.getCurrentMediaItem();
    if (item == null) return;
    if (item.mediaId != null && !item.mediaId.isEmpty()) SdyPlayerState.curId = item.mediaId;
    if (item.localConfiguration != null && item.localConfiguration.uri != null)
      SdyPlayerState.curUrl = item.localConfiguration.uri.toString();
    // Keeps fields the item lacks unchanged rather than clearing them.
    if (item.mediaMetadata.title != null) SdyPlayerState.curTitle = String.valueOf(item.mediaMetadata.title);
  }

  /**
   * For current index 0 of 3 this returns the id at index 1; on the last item it returns an empty
   * string.
   */
  private String nextMediaId() {
    if (player == null) return "";
    int cur = player.getCurrentMediaItemIndex();
    int len = player.getMediaItemCount();
    if (cur + 1 >= len) return "";
    MediaItem item = player.getMediaItemAt(cur + 1);
    return item != null && item.mediaId != null ? item.mediaId : "";
  }

  /**
   * Buffering with a known duration also counts, so a rebuffer mid-track does not hold back
   * waiters or seeks.
   */
  private boolean isUsableReady() {
    if (player == null) return false;
    int st = player.getPlaybackState();
    if (st == Player.STATE_READY) return true;
    if (st == Player.STATE_BUFFERING) {
      long dur = player.getDuration();
      return dur > 0 && dur != C.TIME_UNSET;
    }
    return false;
  }

  private void tryFlushSeek() {
    if (player == null || pendingSeekSec == null) return;
    if (!player.isCurrentMediaItemSeekable()) return;
    long dur = player.getDuration();
    if (dur <= 0 || dur == C.TIME_UNSET) return;
    // Seconds become clamped milliseconds, for example 400 s on a 300000 ms item seeks to 300000.
    long target = (long) (pendingSeekSec * 1000d);
    target = Math.max(0L, Math.min(dur, target));
    player.seekTo(target);
    ended = false;
    pendingSeekSec = null;
  }

  /**
   * Keeps only waiters whose specific target matches the incoming track; waiters with no target
   * are failed too, with the track-switch message.
   */
  private void dropUnmatchedWaiters(String nextId, String nextUrl) {
    if (readyWaiters.isEmpty()) return;
    List<ReadyCb> keep = new ArrayList<>();
    List<ReadyCb> drop = new ArrayList<>();
    for (int i = 0; i < readyWaiters.size(); i++) {
      ReadyCb cb = readyWaiters.get(i);
      TrackWaiter tw = cb instanceof TrackWaiter ? (TrackWaiter) cb : null;
      if (tw != null && tw.expectsSpecific() && tw.matches(nextId, nextUrl)) {
        keep.add(tw);
        continue;
      }
      drop.add(cb);
    }
    readyWaiters.clear();
    readyWaiters.addAll(keep);
    for (int i = 0; i < drop.size(); i++) drop.get(i).onError("已切换作品");
  }

  private void flushWaitersOk() {
    if (readyWaiters.isEmpty()) return;
    List<ReadyCb> run = new ArrayList<>();
    List<ReadyCb> keep = new ArrayList<>();
    for (int i = 0; i < readyWaiters.size(); i++) {
      ReadyCb cb = readyWaiters.get(i);
      TrackWaiter tw = cb instanceof TrackWaiter ? (TrackWaiter) cb : null;
      // Waiters for another track stay queued for a later ready signal.
      if (tw != null && !tw.matches(SdyPlayerState.curId, SdyPlayerState.curUrl)) {
        keep.add(cb);
        continue;
      }
      run.add(cb);
    }
    readyWaiters.clear();
    readyWaiters.addAll(keep);
    for (int i = 0; i < run.size(); i++) run.get(i).onReady();
  }

  /**
   * Copies and clears before calling, so a waiter that registers again is not failed in this same
   * pass; an empty message falls back to the default failure text.
   */
  private void flushWaitersError(String message) {
    if (readyWaiters.isEmpty()) return;
    List<ReadyCb> copy = new ArrayList<>(readyWaiters);
    readyWaiters.clear();
    String msg = message == null || message.isEmpty() ? "播放失败" : message;
    for (int i = 0; i < copy.size(); i++) copy.get(i).onError(msg);
  }
}
