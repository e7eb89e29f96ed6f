/*
 * Turns a plugin call into an ENGINE_PREPARE intent for MediaPlaybackService, and on the service
 * side runs the engine prepare on the main thread. fromCall reads the call arguments and hands
 * them to dispatch, which stamps the intent with a fresh number from a shared counter. run
 * compares that number with the counter, so only the newest request reaches the engine. The
 * prepare work sets a crash-log marker before touching the engine and clears it afterwards,
 * logging any throwable. After that, whether or not prepare failed, it requests the cover and
 * refreshes the notification.
 */
package com.drarolia.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicLong;

/** 投递 ENGINE_PREPARE，并在主线程执行 {@code engine.prepare}。 */
final class SdyEnginePrepareNow {

    /**
     * Intent extra keys that dispatch writes and run reads; EXTRA_GEN carries the request number.
     */
    static final String EXTRA_GEN = "prepareGen";
    static final String EXTRA_PLAY = "play";

    /**
     * Process-wide counter. Each dispatch takes the next value, so the current value is always the
     * number of the newest request.
     */
    private static final AtomicLong PREPARE_GEN = new AtomicLong();
    /**
     * Main-looper handler that run uses to move engine work off other threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SdyEnginePrepareNow() {}

    /**
     * When the native-player preference is off, the call is rejected with play.pref-off and
     * nothing is dispatched. Otherwise the call resolves as soon as the intent is enqueued, before
     * the engine has prepared.
     */
    static void fromCall(final Context ctx, final PluginCall call) {
        if (SdyNativePlayerEngine.isPrefOff(ctx)) {
            SdyBridgeCode.reject(call, "play.pref-off", "原生听书已关闭");
            return;
        }
        // Missing string arguments default to empty strings.
        String url = call.getString("url", "");
        String title = call.getString("title", "");
        String cover = call.getString("coverUrl", "");
        String mediaId = call.getString("trackId", "");
        String artist = call.getString("artist", "");
        String genre = call.getString("genre", "");
        // Boolean.TRUE.equals turns a missing or null boolean into false.
        boolean favorited = Boolean.TRUE.equals(call.getBoolean("favorited"));
        boolean play = Boolean.TRUE.equals(call.getBoolean("play"));
        dispatch(ctx, url, title, cover, mediaId, artist, genre, favorited, play);
        call.resolve();
    }

    static void dispatch(
            Context ctx,
            String url,
            String title,
            String cover,
            String mediaId,
            String artist,
            String genre,
            boolean favorited,
            boolean play) {
        // The number is taken before enqueueing, so any earlier request still in the queue becomes
        // stale. For example, two dispatches get 1 and 2; when run later sees the intent carrying
        // 1, the counter reads 2 and that intent is dropped.
        long gen = PREPARE_GEN.incrementAndGet();
        Intent i = new Intent(ctx, MediaPlaybackService.class);
        i.setAction("com.drarolia.app.ENGINE_PREPARE");
        // url is stored as given, while the other strings below turn null into an empty string.
        i.putExtra("url", url);
        i.putExtra("title", title == null ? "" : title);
        i.putExtra("cover", cover == null ? "" : cover);
        i.putExtra("trackId", mediaId == null ? "" : mediaId);
        i.putExtra("artist", artist == null ? "" : artist);
        i.putExtra("genre", genre == null ? "" : genre);
        i.putExtra("favorited", favorited);
        i.putExtra(EXTRA_PLAY, play);
        i.putExtra(EXTRA_GEN, gen);
        MediaPlaybackService.enqueue(ctx, i);
    }

    static void run(final MediaPlaybackService svc, final Intent i) {
        if (svc == null || i == null) return;
        // An intent without this extra reads 0, and the staleness check below never drops it.
        long gen = i.getLongExtra(EXTRA_GEN, 0L);
        // 已有更新的 prepare 请求时丢弃旧请求
        if (gen > 0L && gen != PREPARE_GEN.get()) return;
        final String url = i.getStringExtra("url");
        final String title = i.getStringExtra("title");
        final String cover = i.getStringExtra("cover");
        final String mediaId = i.getStringExtra("trackId");
        final String artist = i.getStringExtra("artist");
        final String genre = i.getStringExtra("genre");
        final boolean favorited = i.getBooleanExtra("favorited", false);
        final boolean play = i.getBooleanExtra(EXTRA_PLAY, false);

        // The whole body runs on the main thread, either inline or posted.
        Runnable prepare =
                () -> {
                    SdyCrashLogStore.mark(svc.getApplicationContext(), "engine_prepare");
                    try {
                        svc.engine.prepare(
                                svc.getApplicationContext(),
                                url,
                                title,
                                cover,
                                mediaId,
                                artist,
                                genre,
                                favorited);
                        // play is reached only when prepare returned normally; a throw from
                        // prepare skips both play and ensureSession.
                        if (play) svc.engine.play();
                        svc.ensureSession();
                        SdyCrashLogStore.clearMark(svc.getApplicationContext());
                    } catch (Throwable e) {
                        // Failures are logged under the exoplayer tag and the marker is still
                        // cleared, as on success.
                        SdyCrashLogStore.appendThrowable(
                                svc.getApplicationContext(), "exoplayer", e);
                        SdyCrashLogStore.clearMark(svc.getApplicationContext());
                    }
                    // Runs after both the success path and the failure path.
                    svc.requestCover(cover);
                    svc.refreshNotification();
                };
        // On the main thread the work runs inline before run returns; from any other thread it is
        // posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) prepare.run();
        else MAIN.post(prepare);
    }
}
