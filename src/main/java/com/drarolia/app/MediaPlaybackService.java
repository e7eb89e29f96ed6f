/*
 * Runs a foreground Android service that owns the native playback engine, its media session and
 * the ongoing playback notification, and routes control requests to them. Static entry points
 * build intents and pass them to dispatch, which posts them to the live instance on the main
 * thread or, while a start is still in flight, queues them in PENDING so that the service is
 * started only once. onCreate registers the engine event callbacks, then drains that queue and any
 * parked ready-waiters. handleAction gives SdyAudioStandby the first chance at each command and
 * falls back to the engine when it returns false. Notifications go through pushNotification's
 * chain of simpler fallbacks, and a one-second tick reposts them while audio plays.
 */
package com.drarolia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 前台播放服务：持有原生播放引擎、媒体会话与播放通知。
 */
public class MediaPlaybackService extends Service {
    /**
     * Channel id created in ensureChannel on Android O and later; the builders in this class post
     * against it.
     */
    public static final String CHANNEL_ID = "drarolia_playback_media";
    /**
     * A single id shared by startForeground and notify, so each refresh replaces the same ongoing
     * notification instead of adding another.
     */
    public static final int NOTIF_ID = 1001;

    /**
     * Action strings matched in handleAction. KEEP_ALIVE only sets the keep-alive flag, as a
     * missing or empty action does.
     */
    public static final String ACTION_KEEP_ALIVE = "com.drarolia.app.KEEP_ALIVE";
    public static final String ACTION_ENGINE_PREPARE = "com.drarolia.app.ENGINE_PREPARE";
    public static final String ACTION_ENGINE_PLAY = "com.drarolia.app.ENGINE_PLAY";
    public static final String ACTION_ENGINE_PAUSE = "com.drarolia.app.ENGINE_PAUSE";
    public static final String ACTION_ENGINE_SEEK = "com.drarolia.app.ENGINE_SEEK";
    public static final String ACTION_ENGINE_TOGGLE = "com.drarolia.app.ENGINE_TOGGLE";
    public static final String ACTION_ENGINE_PREV = "com.drarolia.app.ENGINE_PREV";
    public static final String ACTION_ENGINE_NEXT = "com.drarolia.app.ENGINE_NEXT";
    public static final String ACTION_ENGINE_FAVORITE = "com.drarolia.app.ENGINE_FAVORITE";
    public static final String ACTION_ENGINE_GAIN = "com.drarolia.app.ENGINE_GAIN";
    public static final String ACTION_ENGINE_STOP = "com.drarolia.app.ENGINE_STOP";

    /**
     * EXTRA_SEEK carries seconds as a double and EXTRA_GAIN a float that handleAction reads with a
     * default of 1.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_SEEK = "seek";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ARTIST = "artist";
    public static final String EXTRA_GENRE = "genre";
    public static final String EXTRA_COVER = "cover";
    public static final String EXTRA_TRACK_ID = "trackId";
    public static final String EXTRA_FAVORITED = "favorited";
    public static final String EXTRA_GAIN = "gain";

    /**
     * Main-looper handler used to move actions, waiter checks and the progress tick onto the main
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Guards sInstance checks, sLaunching and both pending lists together, so a dispatch racing
     * with onCreate either sees the instance or lands in a queue that onCreate then drains.
     */
    private static final Object LOCK = new Object();
    private static final List<Intent> PENDING = new ArrayList<>();
    private static final List<SdyNativePlayerEngine.ReadyCb> PENDING_WAITERS = new ArrayList<>();
    /**
     * True from the first start request until onCreate drains the queue, the start call throws, or
     * onDestroy runs; while it is true, further requests queue instead of starting the service
     * again.
     */
    private static volatile boolean sLaunching;
    /**
     * Set in onCreate after the service enters the foreground, and cleared in onDestroy only if it
     * still points to that same service.
     */
    static volatile MediaPlaybackService sInstance;

    static MediaPlaybackService instance() {
        return sInstance;
    }

    final SdyNativePlayerEngine engine = new SdyNativePlayerEngine();
    /** 媒体会话 */
    MediaSession session;
    SdySessionPlayer sessionPlayer;
    /** 自定义媒体通知构建 */
    private final SdyMediaNotification mediaNotif = new SdyMediaNotification();
    /**
     * coverBitmap is used as the notification's large icon and playerCoverBitmap is preferred by
     * enginePlayerCover; STOP clears both along with coverBitmapUrl.
     */
    Bitmap coverBitmap;
    Bitmap playerCoverBitmap;
    /**
     * Single background thread, shut down with shutdownNow in onDestroy.
     */
    final ExecutorService coverExec = Executors.newSingleThreadExecutor();
    String coverBitmapUrl = "";
    /**
     * Set by a keep-alive or action-less intent and cleared through markHtmlKeepAlive; together
     * with engine.hasPlayer() it decides whether notifications refresh and whether the service may
     * stop.
     */
    private boolean htmlKeepAlive;

    /**
     * Reposts the notification once a second for as long as something is playing; it stops
     * rescheduling itself when the player is gone or playback has stopped.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            if (!engine.hasPlayer()) return;
            boolean playing = SdyAudioStandby.audiblePlaying()
                || engine.snapshot().playing;
            if (!playing) return;
            pushNotification(false);
            MAIN.postDelayed(this, 1000L);
        }
    };

    static void pauseAudioEngine() {
        SdyEngineQueue.pauseAudio();
    }

    /** 回到前台时刷新通知 */
    static void onUiForeground() {
        final MediaPlaybackService service = instance();
        if (service == null) return;
        MAIN.post(() -> {
            MediaPlaybackService s = instance();
            if (s == null || !s.engine.hasPlayer()) return;
            s.refreshNotification();
        });
    }

    /**
     * Returns an empty snapshot when no service is running, so callers don't have to check for
     * null.
     */
    static SdyNativePlayerEngine.Snapshot engineSnapshot() {
        MediaPlaybackService s = instance();
        return s == null ? new SdyNativePlayerEngine.Snapshot() : s.engine.snapshot();
    }

    static String engineDisplayTitle() {
        MediaPlaybackService s = instance();
        return s == null ? "" : s.engine.displayTitle();
    }

    static String engineDisplayArtist() {
        MediaPlaybackService s = instance();
        return s == null ? "" : s.engine.displayArtist();
    }

    static String engineCoverUrl() {
        MediaPlaybackService s = instance();
        return s == null ? "" : s.engine.coverUrl();
    }

    /**
     * Prefers the full player cover and falls back to the notification cover; recycled bitmaps are
     * skipped, and the result is null when neither is usable.
     */
    static android.graphics.Bitmap enginePlayerCover() {
        MediaPlaybackService s = instance();
        if (s == null) return null;
        Bitmap full = s.playerCoverBitmap;
        if (full != null && !full.isRecycled()) return full;
        Bitmap notif = s.coverBitmap;
        if (notif != null && !notif.isRecycled()) return notif;
        return null;
    }

    /**
     * cb.onReady fires as soon as the prepare is dispatched, not when the engine becomes ready; if
     * the preference is off, the callback gets an error and nothing is dispatched.
     */
    static void prepareAndWait(Context context, String trackId, String url, String title, String artist,
        String genre, String coverUrl, boolean favorited, SdyNativePlayerEngine.ReadyCb cb) {
        if (SdyNativePlayerEngine.isPrefOff(context)) {
            if (cb != null) cb.onError("原生听书已关闭");
            return;
        }
        SdyEnginePrepareNow.dispatch(context, trackId, url, title, artist, genre, coverUrl, favorited, false);
        // 已入队即回调就绪
        if (cb != null) cb.onReady();
    }

    /**
     * When the service is alive, dispatch posts handleAction before this check is posted, so the
     * check runs after PLAY is handled; otherwise the waiter is handed to SdyEngineQueue.
     */
    static void playAndWait(Context context, SdyNativePlayerEngine.ReadyCb cb) {
        startAction(context, ACTION_ENGINE_PLAY);
        MAIN.post(() -> {
            MediaPlaybackService s = instance();
            if (s != null && s.engine.snapshot().ready) {
                if (cb != null) cb.onReady();
                return;
            }
            SdyEngineQueue.attachWaiter(cb, "", "");
        });
    }

    /**
     * Posts a notification refresh; it does nothing if the service is gone when the post runs.
     */
    static void onQueueLiveChanged() {
        MAIN.post(() -> {
            MediaPlaybackService s = instance();
            if (s != null) s.refreshNotification();
        });
    }

    /**
     * Ignored when there is no player; otherwise it updates the engine's display data and then
     * asks for the new cover.
     */
    static void setChrome(String title, String artist, String genre, String cover, boolean favorited) {
        MAIN.post(() -> {
            MediaPlaybackService s = instance();
            if (s == null || !s.engine.hasPlayer()) return;
            s.engine.setChrome(title, artist, genre, cover, favorited);
            s.requestCover(cover);
        });
    }

    static void dispatchKeepAlive(Context ctx) {
        dispatch(ctx, new Intent(ctx, MediaPlaybackService.class).setAction(ACTION_KEEP_ALIVE));
    }

    /**
     * Holding the lock means the waiter either goes straight to the engine or into
     * PENDING_WAITERS, which onCreate drains under the same lock, so it can't fall between the
     * two.
     */
    static void parkWaiter(SdyNativePlayerEngine.ReadyCb cb) {
        synchronized (LOCK) {
            if (sInstance != null) sInstance.engine.addReadyWaiter(cb);
            else PENDING_WAITERS.add(cb);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdyCrashLogStore.install(this);
        // The channel must exist before the foreground notification, which is built against
        // CHANNEL_ID, is posted on O and later.
        ensureChannel();
        // 立即进入前台
        enterForeground();
        sInstance = this;
        engine.setEvents(new SdyNativePlayerEngine.Events() {
            @Override
            public void onEnded(boolean last) {
                SdyLockEnd.onEnded(MediaPlaybackService.this, last);
            }

            @Override
            public void onError(SdyNativePlayerEngine.ErrorInfo error) {
                // A null error sends only a generic message; otherwise each string field is
                // replaced with an empty string when null, and the OS release and device name are
                // added.
                JSObject payload = new JSObject();
                if (error == null) {
                    payload.put("message", "播放失败");
                    PlaybackKeepAlivePlugin.emitEngine("engineError", payload);
                    refreshNotification();
                    return;
                }
                String message = error.message;
                payload.put("message", message != null && !message.isEmpty() ? message : "播放失败");
                payload.put("stale", error.stale);
                payload.put("errorCode", error.errorCode);
                payload.put("errorCodeName", error.errorCodeName != null ? error.errorCodeName : "");
                payload.put("cause", error.cause != null ? error.cause : "");
                payload.put("stack", error.stack != null ? error.stack : "");
                payload.put("url", error.url != null ? error.url : "");
                payload.put("title", error.title != null ? error.title : "");
                payload.put("trackId", error.trackId != null ? error.trackId : "");
                payload.put("prepareSeq", error.prepareSeq);
                payload.put("http", error.http);
                payload.put("expiresAt", error.expiresAt);
                payload.put("android_release", Build.VERSION.RELEASE);
                // trim drops the stray space left when the manufacturer or the model is empty.
                payload.put("device", (Build.MANUFACTURER + " " + Build.MODEL).trim());
                PlaybackKeepAlivePlugin.emitEngine("engineError", payload);
                refreshNotification();
            }

            @Override
            public void onPlaybackChanged() {
                refreshNotification();
                SdyNativePlayerPage.onEngineChanged();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The position pulse runs only while playback is audible.
                if (isPlaying) SdyNativePlayerSession.current().startPositionPulse();
                else SdyNativePlayerSession.current().stopPositionPulse();
                // A failure while building or emitting the playing event is swallowed so it cannot
                // escape the engine callback.
                try {
                    SdyNativePlayerEngine.Snapshot s = engine.snapshot();
                    JSObject p = new JSObject();
                    p.put("playing", isPlaying);
                    p.put("trackId", s.trackId != null ? s.trackId : "");
                    p.put("position", s.currentTime);
                    p.put("at", System.currentTimeMillis());
                    PlaybackKeepAlivePlugin.emitEngine("enginePlaying", p);
                } catch (Throwable ignored) {}
            }

            @Override public void onPositionJump() {
                SdyNativePlayerSession.current().pulseClock();
            }

            @Override public void onPcm(float rms, int[] bins) {
                SdyEngineQueue.emitPcm(rms, bins);
            }
        });
        // 处理启动期间排队的请求与就绪等待者
        synchronized (LOCK) {
            // The lists are copied and cleared under the lock; queued intents are posted so they
            // run on later main-thread turns instead of inside onCreate. The intent that started
            // the service is not in PENDING, because it arrives through onStartCommand.
            sLaunching = false;
            List<Intent> queued = new ArrayList<>(PENDING);
            PENDING.clear();
            List<SdyNativePlayerEngine.ReadyCb> waiters = new ArrayList<>(PENDING_WAITERS);
            PENDING_WAITERS.clear();
            for (int i = 0; i < queued.size(); i++) {
                final Intent qi = queued.get(i);
                MAIN.post(() -> handleAction(qi));
            }
            for (int i = 0; i < waiters.size(); i++) {
                engine.addReadyWaiter(waiters.get(i));
            }
        }
        // Creating the engine is posted after setup and skipped when the native player preference
        // is off.
        if (!SdyNativePlayerEngine.isPrefOff(this)) {
            MAIN.post(() -> {
                MediaPlaybackService s = instance();
                if (s != null) s.engine.ensure(s);
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 再次推前台（复用同一 ongoing 通知）
        enterForeground();
        // With START_STICKY the system may restart the service with a null intent, which
        // handleAction ignores without setting the keep-alive flag.
        handleAction(intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleAction(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Missing, empty and keep-alive actions only mark the service as kept alive by the web
        // layer.
        if (action == null || action.isEmpty() || ACTION_KEEP_ALIVE.equals(action)) {
            htmlKeepAlive = true;
            return;
        }
        if (ACTION_ENGINE_PREPARE.equals(action)) {
            SdyEnginePrepareNow.run(this, intent);
            return;
        }
        if (ACTION_ENGINE_PLAY.equals(action)) {
            // SdyAudioStandby gets the command first, and the engine plays only when the standby
            // does not handle it.
            if (!SdyAudioStandby.playAudible()) engine.play();
            MAIN.post(this::refreshNotification);
            return;
        }
        if (ACTION_ENGINE_PAUSE.equals(action)) {
            if (!SdyAudioStandby.pauseAudible()) engine.pause();
            refreshNotification();
            return;
        }
        if (ACTION_ENGINE_TOGGLE.equals(action)) {
            // The toggle direction comes from the engine snapshot; when the standby doesn't handle
            // it, the engine pauses if it was playing and plays otherwise.
            boolean playing = engine.snapshot().playing;
            boolean handled = SdyAudioStandby.toggleAudible(playing);
            if (!handled && playing) engine.pause();
            else if (!handled) engine.play();
            refreshNotification();
            return;
        }
        if (ACTION_ENGINE_PREV.equals(action)) {
            PlaybackKeepAlivePlugin.emitSkip("prev");
            return;
        }
        if (ACTION_ENGINE_NEXT.equals(action)) {
            PlaybackKeepAlivePlugin.emitSkip("next");
            return;
        }
        if (ACTION_ENGINE_FAVORITE.equals(action)) {
            PlaybackKeepAlivePlugin.emitFavorite();
            return;
        }
        if (ACTION_ENGINE_GAIN.equals(action)) {
            // The gain defaults to 1 when the extra is absent.
            if (!SdyAudioStandby.gainAudible(intent.getFloatExtra(EXTRA_GAIN, 1f))) {
                engine.setGain(intent.getFloatExtra(EXTRA_GAIN, 1f));
            }
            return;
        }
        if (ACTION_ENGINE_SEEK.equals(action)) {
            // The target starts as EXTRA_SEEK seconds, where -1 means none. If an
            // "android.progress" extra is present and the duration is over 0.25 s, it is treated
            // as a 0–1000 scale: for example, 250 on a 600 s track gives 150 s, and 1500 is
            // clamped to 1000, which gives the full duration. A negative target skips both the
            // seek and the refresh.
            double target = intent.getDoubleExtra(EXTRA_SEEK, -1);
            int progressFine = intent.hasExtra("android.progress")
                ? intent.getIntExtra("android.progress", -1) : -1;
            SdyNativePlayerEngine.Snapshot snap = engine.snapshot();
            if (progressFine >= 0 && snap.duration > 0.25) {
                double maxFine = 1000;
                int clampedFine = (int) Math.max(0, Math.min(maxFine, progressFine));
                target = clampedFine / maxFine * snap.duration;
            }
            if (target >= 0) {
                if (!SdyAudioStandby.seekAudible(target)) {
                    engine.seek(target);
                }
                refreshNotification();
            }
            return;
        }
        if (ACTION_ENGINE_STOP.equals(action)) {
            // The tick is removed first so it cannot repost the notification. The session is
            // released before the engine, because it wraps the engine's player; the page is then
            // notified and the service stops unless the web keep-alive is still on.
            MAIN.removeCallbacks(progressTick);
            if (!SdyAudioStandby.pauseAudible()) engine.pause();
            releaseSession();
            engine.release();
            coverBitmap = null;
            playerCoverBitmap = null;
            coverBitmapUrl = "";
            SdyNativePlayerPage.onEngineChanged();
            maybeStopIfIdle();
        }
    }

    /**
     * Turning the flag off also lets the service stop at once if no player remains.
     */
    void markHtmlKeepAlive(boolean on) {
        htmlKeepAlive = on;
        if (!on) maybeStopIfIdle();
    }

    /**
     * Stops only when both the web keep-alive and the engine player are gone; stopForeground(true)
     * also removes the notification.
     */
    private void maybeStopIfIdle() {
        if (!htmlKeepAlive && !engine.hasPlayer()) {
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Tears down in the same order as STOP, and also releases the standby audio and stops the
        // cover thread.
        MAIN.removeCallbacks(progressTick);
        releaseSession();
        SdyAudioStandby.releaseStandby();
        engine.release();
        coverExec.shutdownNow();
        // The check keeps a newer instance from being cleared.
        if (sInstance == this) sInstance = null;
        synchronized (LOCK) {
            sLaunching = false;
        }
        super.onDestroy();
    }

    /**
     * Does nothing if a session already exists or there is no player; if building fails, both
     * fields stay null, so buildSystemMediaNotification throws and its caller falls through to the
     * next option.
     */
    void ensureSession() {
        if (session != null || !engine.hasPlayer()) return;
        Player player = engine.getPlayer();
        if (player == null) return;
        try {
            sessionPlayer = new SdySessionPlayer(player);
            session = new MediaSession.Builder(this, sessionPlayer)
                .setSessionActivity(launchPending())
                .build();
        } catch (Throwable ignored) {
            sessionPlayer = null;
            session = null;
        }
    }

    void releaseSession() {
        if (session != null) {
            session.release();
            session = null;
        }
        sessionPlayer = null;
    }

    /**
     * Does nothing once the service is idle, so a late event cannot bring back the notification
     * after STOP; otherwise it reposts the notification as foreground and rearms the tick.
     */
    void refreshNotification() {
        if (!htmlKeepAlive && !engine.hasPlayer()) return;
        enterForeground();
        scheduleProgressTick();
    }

    /**
     * Removing the callback first keeps at most one tick pending, however often a refresh is
     * requested.
     */
    void scheduleProgressTick() {
        MAIN.removeCallbacks(progressTick);
        if (!engine.hasPlayer()) return;
        boolean playing = SdyAudioStandby.audiblePlaying()
            || engine.snapshot().playing;
        if (!playing) return;
        MAIN.postDelayed(progressTick, 1000L);
    }

    @SuppressWarnings("deprecation")
    private void startForegroundNotif(Notification notif) {
        // From Android Q on, the media playback foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, notif);
        }
    }

    /**
     * 逐级降级构建并发布通知，直到某一级成功。
     */
    void pushNotification(boolean foreground) {
        Notification n;
        try {
            n = buildSimpleNotification();
        } catch (Throwable t) {
            n = buildBareNotification();
        }
        try {
            if (foreground) startForegroundNotif(n);
            else {
                NotificationManager nm = getSystemService(NotificationManager.class);
                // A missing NotificationManager means nothing is posted, and this still counts as
                // done.
                if (nm != null) nm.notify(NOTIF_ID, n);
            }
            return;
        } catch (Throwable ignored) {
        }
        try {
            n = mediaNotif.buildCustomMediaNotification(this, true);
            if (foreground) startForegroundNotif(n);
            else {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) nm.notify(NOTIF_ID, n);
            }
            return;
        } catch (Throwable ignored) {
        }
        try {
            startForegroundNotif(buildSystemMediaNotification());
            return;
        } catch (Throwable ignored) {
        }
        try {
            startForegroundNotif(buildBareNotification());
        } catch (Throwable ignored) {
        }
    }

    private void enterForeground() {
        pushNotification(true);
    }

    /**
     * Channels exist only from O on. The channel uses default importance with sound, vibration and
     * badge turned off.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            getString(R.string.sdy_playback_channel),
            NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(getString(R.string.sdy_playback_channel));
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Opens MainActivity, reusing an existing top instance; with request code 0 and
     * FLAG_UPDATE_CURRENT, every caller shares one PendingIntent.
     */
    PendingIntent launchPending() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, open, piFlags(false));
    }

    /**
     * A mutable request adds FLAG_MUTABLE only from S on; otherwise the intent is immutable.
     */
    int piFlags(boolean mutable) {
        if (mutable) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * A minimal notification with no dependence on the engine or session, used as the last
     * fallback.
     */
    private Notification buildBareNotification() {
        int smallIcon = android.R.drawable.ic_media_play;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.sdy_playback_notif))
            .setContentIntent(launchPending())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .build();
    }

    /**
     * Any failure in the media build falls back to the bare notification, so this returns a
     * notification whenever the bare builder succeeds.
     */
    private Notification buildSimpleNotification() {
        try {
            return buildMediaNotification();
        } catch (Throwable ignored) {
            return buildBareNotification();
        }
    }

    /**
     * 媒体通知：优先自定义通知，失败时逐级降级。
     */
    private Notification buildMediaNotification() {
        // Without a player only the bare notification is shown; ensureSession runs first so the
        // system MediaStyle option has a session token.
        if (!engine.hasPlayer()) return buildBareNotification();
        ensureSession();
        try {
            return mediaNotif.buildCustomMediaNotification(this, SdyMediaNotification.collapsedMustStayShort());
        } catch (Throwable ignored) {
            // 第一层降级：强制短通知
            try {
                return mediaNotif.buildCustomMediaNotification(this, true);
            } catch (Throwable ignored2) {
                // 第二层降级：系统 MediaStyle
                try {
                    return buildSystemMediaNotification();
                } catch (Throwable ignored3) {
                    // 第三层降级：空白通知
                    return buildBareNotification();
                }
            }
        }
    }

    /**
     * 系统 MediaStyle 降级方案。
     */
    private Notification buildSystemMediaNotification() {
        // Throws without a session so the caller moves on. Empty titles and artists fall back to
        // string resources. Compact-view indices 1, 2 and 3 select previous, toggle and next,
        // leaving the heart at index 0 out; request codes 12 to 14 keep the three PendingIntents
        // separate.
        if (session == null) throw new IllegalStateException("media session missing");
        String title = SdyAudioStandby.audibleTitle(engine.displayTitle());
        if (title == null || title.isEmpty()) title = getString(R.string.app_name);
        String artist = SdyAudioStandby.audibleArtist(engine.displaySubtitle());
        if (artist == null || artist.isEmpty()) artist = getString(R.string.sdy_playback_notif);
        boolean playing = SdyAudioStandby.audiblePlaying()
            || engine.snapshot().playing;
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(artist)
            .setContentIntent(launchPending())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setUsesChronometer(false)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(mediaNotif.heartAction(this))
            .addAction(android.R.drawable.ic_media_previous,
                getString(R.string.sdy_notif_prev), actionPending(ACTION_ENGINE_PREV, 12))
            .addAction(playing
                    ? android.R.drawable.ic_media_pause
                    : android.R.drawable.ic_media_play,
                getString(playing ? R.string.sdy_notif_pause : R.string.sdy_notif_play),
                actionPending(ACTION_ENGINE_TOGGLE, 13))
            .addAction(android.R.drawable.ic_media_next,
                getString(R.string.sdy_notif_next), actionPending(ACTION_ENGINE_NEXT, 14))
            .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(session.getSessionCompatToken())
                .setShowActionsInCompactView(1, 2, 3));
        if (coverBitmap != null) b.setLargeIcon(coverBitmap);
        return b.build();
    }

    /**
     * Targets this service, so a tap arrives in onStartCommand and then handleAction.
     */
    PendingIntent actionPending(String action, int reqCode) {
        Intent i = new Intent(this, MediaPlaybackService.class);
        i.setAction(action);
        return PendingIntent.getService(this, reqCode, i, piFlags(false));
    }

    /**
     * PendingIntent matching ignores extras, so two seek targets that share a reqCode would
     * overwrite each other under FLAG_UPDATE_CURRENT; callers need a distinct code for each
     * target.
     */
    PendingIntent seekPending(double sec, int reqCode) {
        Intent i = new Intent(this, MediaPlaybackService.class);
        i.setAction(ACTION_ENGINE_SEEK);
        i.putExtra(EXTRA_SEEK, sec);
        return PendingIntent.getService(this, reqCode, i, piFlags(false));
    }

    void requestCover(String url) {
        SdyCoverCache.request(this, url);
    }

    static Bitmap downloadCover(String url) {
        return SdyCoverCache.download(url);
    }

    static void enqueue(Context ctx, Intent servicePayload) {
        dispatch(ctx, servicePayload);
    }

    static void startAction(Context ctx, String action) {
        startAction(ctx, action, null, 0);
    }

    /**
     * seekSec also carries the gain value, cast to float, for GAIN actions; the URL is attached
     * only when it is not null.
     */
    static void startAction(Context ctx, String action, String url, double seekSec) {
        Intent i = new Intent(ctx, MediaPlaybackService.class);
        i.setAction(action);
        if (url != null) i.putExtra(EXTRA_URL, url);
        if (ACTION_ENGINE_SEEK.equals(action)) i.putExtra(EXTRA_SEEK, seekSec);
        if (ACTION_ENGINE_GAIN.equals(action)) i.putExtra(EXTRA_GAIN, (float) seekSec);
        dispatch(ctx, i);
    }

    /**
     * Uses the application context so that no caller's context is held. For example, three
     * requests made before onCreate: the first starts the service and arrives through
     * onStartCommand, and the other two wait in PENDING. If the start call throws, sLaunching is
     * reset so the next dispatch tries again, but this intent is not queued.
     */
    private static void dispatch(Context ctx, Intent i) {
        final Context app = ctx.getApplicationContext();
        synchronized (LOCK) {
            if (sInstance != null) {
                MAIN.post(() -> {
                    MediaPlaybackService s = instance();
                    if (s != null) s.handleAction(i);
                });
                return;
            }
            if (sLaunching) {
                if (ACTION_ENGINE_PREPARE.equals(i.getAction())) {
                    SdyCrashLogStore.mark(app, "engine_prepare");
                }
                PENDING.add(i);
                return;
            }
            sLaunching = true;
            if (ACTION_ENGINE_PREPARE.equals(i.getAction())) {
                SdyCrashLogStore.mark(app, "engine_prepare");
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    app.startForegroundService(i);
                } else {
                    app.startService(i);
                }
            } catch (RuntimeException e) {
                sLaunching = false;
                throw e;
            }
        }
    }
}
