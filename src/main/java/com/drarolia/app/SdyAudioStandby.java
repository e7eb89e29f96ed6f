/*
 * Keeps a second, muted ExoPlayer ready to take over from the service's engine player, and moves
 * playback and the media session between the two. warm prepares it silently for a URL. adopt
 * pauses the engine, unmutes the standby, lets it handle audio focus and rebinds the session to
 * it. restore, failAudible and onStandbyEnded reverse that, with the last two reporting through
 * PlaybackKeepAlivePlugin events. The audible flag is the shared switch: the controls, overlay and
 * metadata helpers act on the standby only while it is set, and otherwise return false or the
 * value passed in.
 */
package com.drarolia.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Collections;

/**
 * 备用播放器：静音预热，接管（adopt）时出声并把 MediaSession 重绑到备用；
 * 恢复（restore）时静音让回引擎播放器并重绑会话。进程内单例。
 */
public final class SdyAudioStandby {
    private SdyAudioStandby() {}

    /**
     * Created lazily by warm on the main looper and dropped by releaseStandby.
     */
    static ExoPlayer standby;
    /**
     * Id of the last prepared item, used in event payloads and as the overlay fallback.
     */
    static String trackId = "";
    private static String title = "";
    private static String artist = "";
    private static String playUrl = "";
    /**
     * volatile because off-main callers read it before hopping, e.g. when passing it to hopClaim.
     */
    private static volatile boolean audible;
    private static final String REFERER = "https://media-host.example/";

    /** 预热（委托 SdyAudioStandbyMain）。 */
    static void warmCall(Context appContext, PluginCall call) {
        SdyAudioStandbyMain.warmCall(appContext, call);
    }

    /** 接管（委托 SdyAudioStandbyTake）。 */
    static void takeCall(PluginCall call) {
        SdyAudioStandbyTake.take(call);
    }

    /** 恢复（委托 SdyAudioStandbyMain）。 */
    static void restoreCall(PluginCall call) {
        SdyAudioStandbyMain.restoreCall(call);
    }

    /** 预热备用播放器。已 audible 时跳过；已热且同 URL 且非空闲时不重复 prepare。 */
    static void warm(Context app, String url, String tid, String t, String a) {
        // Re-preparing while audible would cut off the sound the user hears, so warm does nothing
        // then.
        if (audible)
            return; // 备用正在出声：不动它
        String u = (url == null ? "" : url.trim());
        if (u.isEmpty())
            return;
        Context ctx = app.getApplicationContext();
        // Built once and reused by later warms; every HTTP request carries the fixed Referer and
        // the app user agent.
        if (standby == null) {
            DefaultHttpDataSource.Factory httpF = new DefaultHttpDataSource.Factory()
                    .setDefaultRequestProperties(Collections.singletonMap("Referer", REFERER))
                    .setUserAgent(SdyCrashLogStore.appUserAgent(ctx));
            DefaultDataSource.Factory dataF = new DefaultDataSource.Factory(ctx, httpF);
            // Buffering targets are 15 s minimum and 50 s maximum, 750 ms to start, and 1.5 s
            // after a rebuffer. The network wake mode keeps CPU and Wi-Fi awake, and playback
            // pauses when audio becomes noisy, e.g. when headphones are unplugged.
            standby = new ExoPlayer.Builder(ctx).setLooper(Looper.getMainLooper())
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(dataF))
                    .setLoadControl(
                            new DefaultLoadControl.Builder().setBufferDurationsMs(15_000, 50_000, 750, 1_500).build())
                    .setWakeMode(C.WAKE_MODE_NETWORK).setHandleAudioBecomingNoisy(true).build();
            // Starts muted and not playing, so warm only buffers.
            standby.setVolume(0f);
            standby.setPlayWhenReady(false);
            standby.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // End is handled in a fresh main-thread post. Idle or an error counts as a
                    // failed takeover only while audible; when muted it is ignored, and the next
                    // warm sees STATE_IDLE and prepares again.
                    if (state == Player.STATE_ENDED) {
                        new Handler(Looper.getMainLooper()).post(SdyAudioStandby::onStandbyEnded);
                    } else if (state == Player.STATE_IDLE && audible) {
                        failAudible("standby-idle");
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (audible)
                        failAudible("standby-error");
                }
            });
        }
        // A new URL or an idle player causes a re-prepare. The same URL while buffering, ready or
        // ended is left untouched, and title, artist and trackId change only when a re-prepare
        // happens.
        if (!u.equals(playUrl) || standby.getPlaybackState() == Player.STATE_IDLE) {
            standby.setMediaItem(new MediaItem.Builder().setUri(Uri.parse(u)).setMediaId(tid == null ? "" : tid).build());
            standby.prepare();
            trackId = tid == null ? "" : tid;
            title = (t == null ? "" : t);
            artist = (a == null ? "" : a);
            playUrl = u;
        }
    }

    /** 备用播放器出声失败：恢复引擎播放器（不续播）并发 engineError。 */
    static void failAudible(String why) {
        // Off-main calls are re-posted to main, and audible is checked there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdyAudioStandbyMain.onMain(() -> failAudible(why));
            return;
        }
        if (!audible)
            return;
        final String tid = trackId == null ? "" : trackId;
        // restore(false) mutes the standby and rebinds the engine without resuming it; the
        // captured id goes into the engineError payload.
        restore(false);
        JSObject payload = new JSObject();
        payload.put("stale", false);
        payload.put("standbyFail", 1);
        payload.put("message", "备用播放器未能起播");
        payload.put("trackId", tid);
        payload.put("why", why == null ? "" : why);
        PlaybackKeepAlivePlugin.emitEngine("engineError", payload);
    }

    /** 接管：引擎播放器暂停，备用出声。返回是否成功（备用须已就绪）。 */
    static boolean adopt() {
        // Off-main calls re-run on main through onMainBool, and its result is returned.
        if (Looper.myLooper() != Looper.getMainLooper())
            return SdyAudioStandbyMain.onMainBool(SdyAudioStandby::adopt);
        MediaPlaybackService svc = MediaPlaybackService.instance();
        if (svc == null || standby == null || svc.engine.getPlayer() == null)
            return false;
        // Only a READY standby may take over, so a still-buffering item never replaces the engine.
        if (standby.getPlaybackState() != Player.STATE_READY)
            return false;
        // The engine pauses before the standby is unmuted, so the two do not sound together;
        // audible is set before the session rebind.
        svc.engine.pause();
        standby.setVolume(1f);
        standby.setAudioAttributes(speechAttrs(), true); // 出声：接管音频焦点
        standby.setPlayWhenReady(true);
        audible = true;
        SdySessionRebind.rebindSession(svc, standby); // MediaSession 改绑备用
        return true;
    }

    /** 恢复：备用静音收手，会话让回引擎播放器；resume 为真时引擎续播。 */
    static boolean restore(boolean resume) {
        if (Looper.myLooper() != Looper.getMainLooper())
            return SdyAudioStandbyMain.onMainBool(() -> restore(resume));
        if (!audible || standby == null)
            return false;
        MediaPlaybackService svc = MediaPlaybackService.instance();
        // The standby is silenced and audible cleared even when the service is gone; in that case
        // the method returns false with the session not rebound.
        standby.setPlayWhenReady(false);
        standby.pause();
        standby.setVolume(0f);
        standby.setAudioAttributes(speechAttrs(), false); // 静音：不再处理音频焦点
        audible = false;
        if (svc == null || svc.engine.getPlayer() == null)
            return false;
        SdySessionRebind.rebindSession(svc, svc.engine.getPlayer());
        // With resume false the engine stays paused.
        if (!resume)
            return true; // 仅收停，不续播
        svc.engine.getPlayer().setPlayWhenReady(true);
        svc.engine.play();
        return true;
    }

    /** 备用播放器播完：静音收手，会话让回引擎播放器，发 engineEnded。 */
    static void onStandbyEnded() {
        // The end event arrives via a post, so audible and STATE_ENDED are checked again to ignore
        // a stale callback.
        if (!audible || standby == null || standby.getPlaybackState() != Player.STATE_ENDED)
            return;
        audible = false;
        try {
            standby.setPlayWhenReady(false);
            standby.setVolume(0f);
            standby.setAudioAttributes(speechAttrs(), false);
        } catch (Throwable ignored) {
        }
        MediaPlaybackService svc = MediaPlaybackService.instance();
        if (svc != null && svc.engine.getPlayer() != null)
            SdySessionRebind.rebindSession(svc, svc.engine.getPlayer());
        JSObject payload = new JSObject();
        payload.put("last", 1);
        payload.put("javaNext", 0);
        payload.put("trackId", trackId == null ? "" : trackId);
        payload.put("randomLive", 1);
        PlaybackKeepAlivePlugin.emitEngine("engineEnded", payload);
    }

    // 以下控制仅在备用出声时作用于备用，否则返回 false。
    static boolean playAudible() {
        // Off-main calls pass the current audible value and this method to hopClaim.
        if (Looper.myLooper() != Looper.getMainLooper())
            return SdyAudioStandbyMain.hopClaim(audible, SdyAudioStandby::playAudible);
        if (!audible || standby == null)
            return false;
        standby.setPlayWhenReady(true);
        standby.play();
        return true;
    }

    static boolean pauseAudible() {
        if (Looper.myLooper() != Looper.getMainLooper())
            return SdyAudioStandbyMain.hopClaim(audible, SdyAudioStandby::pauseAudible);
        if (!audible || standby == null)
            return false;
        standby.pause();
        standby.setPlayWhenReady(false);
        return true;
    }

    /** 备用出声时切换播放/暂停。 */
    static boolean toggleAudible(boolean measured) {
        // Does no looper hop itself; playAudible and pauseAudible each hop when needed.
        if (!audible || standby == null)
            return false;
        boolean playing = audiblePlaying();
        if (playing)
            pauseAudible();
        else
            playAudible();
        return true;
    }

    static boolean seekAudible(double seconds) {
        if (Looper.myLooper() != Looper.getMainLooper())
            return SdyAudioStandbyMain.hopClaim(audible, () -> seekAudible(seconds));
        if (!audible || standby == null || seconds < 0)
            return false;
        // Seconds become truncated milliseconds, e.g. 12.3456 gives 12345; negative values are
        // rejected.
        standby.seekTo((long) (seconds * 1000));
        return true;
    }

    static boolean gainAudible(float g) {
        if (Looper.myLooper() != Looper.getMainLooper())
            return SdyAudioStandbyMain.hopClaim(audible, () -> gainAudible(g));
        if (!audible || standby == null)
            return false;
        // Clamped to 0..1, e.g. 1.4 gives 1 and -0.2 gives 0.
        standby.setVolume(g < 0f ? 0f : (g > 1f ? 1f : g));
        return true;
    }

    /** 备用是否在出声播放（audible && playWhenReady && 非空闲/读完态）。 */
    static boolean audiblePlaying() {
        if (!audible || standby == null)
            return false;
        int bs = standby.getPlaybackState();
        return standby.getPlayWhenReady() && bs != Player.STATE_IDLE && bs != Player.STATE_ENDED;
    }

    /** 备用出声时用备用的真实状态覆写快照。 */
    static boolean overlay(SdyNativePlayerEngine.Snapshot s) {
        if (!audible || standby == null || s == null)
            return false;
        // On any other looper it returns false, and the caller's snapshot stays unchanged.
        if (Looper.myLooper() != standby.getApplicationLooper())
            return false; // 不跨线程读 standby
        int bs = standby.getPlaybackState();
        long dur = standby.getDuration();
        long pos = standby.getCurrentPosition();
        long buf = standby.getBufferedPosition();
        s.ready = bs == Player.STATE_READY;
        // playing means it intends to play, buffering included, while isPlaying reflects actual
        // output.
        s.playing = standby.getPlayWhenReady() && bs != Player.STATE_ENDED && bs != Player.STATE_IDLE;
        s.isPlaying = standby.isPlaying();
        s.ended = bs == Player.STATE_ENDED;
        s.buffering = bs == Player.STATE_BUFFERING;
        s.playWhenReady = standby.getPlayWhenReady();
        s.currentTime = pos < 0 ? 0 : pos / 1000.0;
        // An unknown or non-positive value becomes 0, otherwise milliseconds become seconds, e.g.
        // 183500 gives 183.5.
        s.duration = (dur <= 0 || dur == C.TIME_UNSET) ? 0 : dur / 1000.0;
        s.buffered = (buf <= 0 || buf == C.TIME_UNSET) ? 0 : buf / 1000.0;
        s.url = playUrl;
        MediaItem cur = standby.getCurrentMediaItem();
        // The current item's media id and URI are preferred over the stored trackId and playUrl.
        s.trackId = (cur != null && cur.mediaId != null && !cur.mediaId.isEmpty()) ? cur.mediaId : trackId;
        if (cur != null && cur.localConfiguration != null && cur.localConfiguration.uri != null)
            s.url = cur.localConfiguration.uri.toString();
        // The standby only ever holds one item.
        s.itemN = 1;
        return true;
    }

    /** 备用出声时返回其标题（非空），否则返回传入值。 */
    static String audibleTitle(String ref) {
        return audible && title != null && title.length() > 0 ? title : ref;
    }

    static String audibleArtist(String ref) {
        return audible && artist != null && artist.length() > 0 ? artist : ref;
    }

    /** 备用出声时返回其标题/作者构成的 MediaMetadata，否则返回传入值。 */
    static MediaMetadata audibleMetadata(MediaMetadata ref) {
        // While audible it always builds from the stored title and artist, even if empty, unlike
        // the two helpers above, which fall back to ref.
        return !audible ? ref
                : new MediaMetadata.Builder().setTitle(title).setArtist(artist).build();
    }

    /** USAGE_MEDIA + 语音内容类型。 */
    private static AudioAttributes speechAttrs() {
        // The same attributes are used on adopt and restore; only the handleAudioFocus flag passed
        // with them changes.
        return new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build();
    }

    /** 主线程：释放备用播放器。 */
    static void releaseStandby() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdyAudioStandbyMain.onMain(SdyAudioStandby::releaseStandby);
            return;
        }
        if (standby == null)
            return;
        try {
            standby.release();
        } catch (Throwable ignored) {
        }
        // Clearing audible makes every control return false after release; the session is not
        // rebound here.
        standby = null;
        audible = false;
    }
}
