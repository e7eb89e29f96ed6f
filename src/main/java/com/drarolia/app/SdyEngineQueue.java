/*
 * Static entry points that forward playback commands to the engine of MediaPlaybackService.
 * pauseAudio and addNext post through a shared main-looper handler and look up the service
 * instance only when the post runs; if no instance exists they do nothing. attachWaiter parks its
 * callback inline when already on the main thread and posts it otherwise. emitPcm forwards audio
 * levels to JS and to the wave background only while the session is showing and the player mode
 * uses PCM.
 */
package com.drarolia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

/** 引擎入口剩余：setQueue 等待、addNext、pauseAudio、emitPcm、skipFromSnap */
final class SdyEngineQueue {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 暂停 + refreshNotification */
    static void pauseAudio() {
        // Posted even when already on the main thread, so the pause happens after the current
        // main-thread work, not before this method returns.
        MAIN.post(
                () -> {
                    MediaPlaybackService svc = MediaPlaybackService.instance();
                    if (svc == null) return;
                    svc.engine.pause();
                    svc.refreshNotification();
                });
    }

    /** eng.setQueue trackWaiter 包装 + 停靠 */
    static void attachWaiter(
            SdyNativePlayerEngine.ReadyCb onPrepared,
            String targetItemUrl,
            String targetMediaId) {
        // A null callback is ignored. A callback that is already a TrackWaiter is parked as it is,
        // so it is not wrapped twice; any other callback is wrapped with the target url and media
        // id.
        if (onPrepared == null) return;
        SdyNativePlayerEngine.ReadyCb armed =
                (onPrepared instanceof SdyNativePlayerEngine.TrackWaiter)
                        ? onPrepared
                        : new SdyNativePlayerEngine.TrackWaiter(
                                onPrepared, targetItemUrl, targetMediaId);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MediaPlaybackService.parkWaiter(armed);
        } else {
            MAIN.post(() -> MediaPlaybackService.parkWaiter(armed));
        }
    }

    static void addNext(
            Context ctx,
            String url,
            String title,
            String cover,
            String mediaId,
            String artist,
            String genre,
            boolean favorited) {
        // With the preference off, nothing is queued and the caller gets no signal.
        if (SdyNativePlayerEngine.isPrefOff(ctx)) return;
        // The keep-alive dispatch goes out on the calling thread before the post. The engine call
        // runs only if a service instance exists when the post runs.
        MediaPlaybackService.dispatchKeepAlive(ctx);
        MAIN.post(
                () -> {
                    MediaPlaybackService svc = MediaPlaybackService.instance();
                    if (svc == null) return;
                    svc.engine.addNext(
                            ctx.getApplicationContext(),
                            url,
                            title,
                            cover,
                            mediaId,
                            artist,
                            genre,
                            favorited);
                });
    }

    /** onPcm 回调体 */
    static void emitPcm(float rms, int[] bins) {
        boolean showing;
        boolean usesPcm = false;
        // If reading the session or the mode throws, showing becomes false and nothing is emitted.
        try {
            showing = SdyNativePlayerSession.current().isShowing();
            usesPcm = SdyPlayerMode.current().usesPcm();
        } catch (Throwable ignore) {
            showing = false;
        }
        if (!showing || !usesPcm) return;
        JSObject ev = new JSObject();
        ev.put("rms", rms);
        // Samples are added only for a non-empty bins array. If building the array throws, the
        // event still goes out with rms alone.
        if (bins != null && bins.length > 0) {
            JSArray arr = new JSArray();
            try {
                for (int v : bins) arr.put(v);
                ev.put("samples", arr);
            } catch (Throwable ignore) {
                /* 忽略，rms 仍推送 */
            }
        }
        // The same values go to JS first, then to the wave background.
        PlaybackKeepAlivePlugin.emitEngine("enginePcm", ev);
        SdyWaveBg.onPcm(rms, bins);
    }

    static void skipFromSnap(String reason) {
        // The one-argument form always reports.
        skipFromSnap(reason, true);
    }

    static void skipFromSnap(String reason, boolean report) {
        // Always posted, even from the main thread.
        MAIN.post(() -> SdyLockEnd.skipFromSnap(reason, report));
    }
}
