/*
 * Builds the ongoing playback notification from the service's engine state. The compact layout
 * holds the title, cover and play/pause button. The expanded layout adds clock text, a drawn
 * progress bar, favorite, previous and next buttons, and ten seek hit areas. Control icons are
 * drawn on canvases and cached per state in fields, so one instance reuses them across rebuilds,
 * while the progress bar is redrawn on every build. Button taps go through actionPending with
 * fixed action strings and request codes 11 to 14; seek taps go through seekPending with codes 20
 * to 29.
 */
package com.drarolia.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Locale;

/** Custom playback notification: layouts, drawn control icons, progress bar and seek hit areas. */
final class SdyMediaNotification {
    /**
     * The order of these ids fixes which slice of the bar each area seeks to. The request codes
     * 20+i follow this length.
     */
    private static final int[] SEEK_HIT_IDS = {
            R.id.sdy_notif_seek_0, R.id.sdy_notif_seek_1, R.id.sdy_notif_seek_2, R.id.sdy_notif_seek_3,
            R.id.sdy_notif_seek_4, R.id.sdy_notif_seek_5, R.id.sdy_notif_seek_6, R.id.sdy_notif_seek_7,
            R.id.sdy_notif_seek_8, R.id.sdy_notif_seek_9
    };

    /**
     * The icon caches are filled lazily on first use and are only ever assigned while still null.
     */
    private Bitmap heartOnBitmap;
    private Bitmap heartOffBitmap;
    private Bitmap prevControlBitmap;
    private Bitmap playControlBitmap;
    private Bitmap pauseControlBitmap;
    private Bitmap nextControlBitmap;
    /**
     * Set on the first hollow-heart check, so that check and its log run at most once per
     * instance.
     */
    private boolean heartOffAcceptSent;

    /** On Samsung devices the collapsed notification uses the compact layout. */
    static boolean collapsedMustStayShort() {
        // String.valueOf turns a null Build field into "null" instead of throwing. Locale.US keeps
        // the lowercasing the same under any default locale.
        String mfr = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.US);
        String brand = String.valueOf(Build.BRAND).toLowerCase(Locale.US);
        return mfr.contains("samsung") || brand.contains("samsung");
    }

    /**
     * Uses the same action string and request code 11 as the expanded layout's heart button.
     */
    NotificationCompat.Action heartAction(MediaPlaybackService svc) {
        return new NotificationCompat.Action.Builder(
                IconCompat.createWithBitmap(heartBitmap(svc, svc.engine.favorited())),
                svc.getString(R.string.sdy_notif_favorite),
                svc.actionPending("com.drarolia.app.ENGINE_FAVORITE", 11)).build();
    }

    Notification buildCustomMediaNotification(MediaPlaybackService svc) {
        return buildCustomMediaNotification(svc, collapsedMustStayShort());
    }

    /**
     * compactWanted only picks the collapsed content view. The big view is the expanded layout and
     * the heads-up view is the compact one in both cases.
     */
    Notification buildCustomMediaNotification(MediaPlaybackService svc, boolean compactWanted) {
        PendingIntent launch = svc.launchPending();
        RemoteViews collapsed = buildCompactViews(svc);
        RemoteViews expanded = buildExpandedViews(svc);
        RemoteViews content = compactWanted ? collapsed : expanded;
        String text = notifTitle(svc);
        String sub = notifSubtitle(svc);
        // Ongoing, silent and alert-once keep repeated rebuilds from alerting again or being
        // dismissed by swipe. A when of 0 with showWhen off keeps the timestamp hidden.
        NotificationCompat.Builder b = new NotificationCompat
                .Builder(svc, "drarolia_playback_media")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setContentText(sub)
                .setContentIntent(launch)
                .setCustomContentView(content)
                .setCustomBigContentView(expanded)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setShowWhen(false)
                .setWhen(0L)
                .setUsesChronometer(false)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        b.setCustomHeadsUpContentView(collapsed);
        return b.build();
    }

    private String notifTitle(MediaPlaybackService svc) {
        String text = SdyAudioStandby.audibleTitle(svc.engine.displayTitle());
        // Falls back to the app name when the audible title is null or empty. The subtitle below
        // falls back to a fixed playback string the same way.
        return text != null && !text.isEmpty() ? text : svc.getString(R.string.app_name);
    }

    private String notifSubtitle(MediaPlaybackService svc) {
        String s = SdyAudioStandby.audibleArtist(svc.engine.displaySubtitle());
        return s != null && !s.isEmpty() ? s : svc.getString(R.string.sdy_playback_notif);
    }

    RemoteViews buildCompactViews(MediaPlaybackService svc) {
        RemoteViews root = new RemoteViews(svc.getPackageName(), R.layout.sdy_media_notification_compact);
        SdyNativePlayerEngine.Snapshot s = svc.engine.snapshot();
        root.setTextViewText(R.id.sdy_notif_title, notifTitle(svc));
        root.setTextViewText(R.id.sdy_notif_subtitle, notifSubtitle(svc));
        // Without a cover bitmap, the layout's own cover image is left as it is.
        if (svc.coverBitmap != null) {
            root.setImageViewBitmap(R.id.sdy_notif_cover, svc.coverBitmap);
        }
        // While playing, the button shows the pause glyph; otherwise it shows the play glyph.
        root.setImageViewBitmap(R.id.sdy_notif_play, playPauseBitmap(svc, s.playing));
        root.setOnClickPendingIntent(R.id.sdy_notif_play,
                svc.actionPending("com.drarolia.app.ENGINE_TOGGLE", 13));
        return root;
    }

    RemoteViews buildExpandedViews(MediaPlaybackService svc) {
        String text = notifTitle(svc);
        String sub = notifSubtitle(svc);
        SdyNativePlayerEngine.Snapshot s = svc.engine.snapshot();
        RemoteViews root = new RemoteViews(svc.getPackageName(), R.layout.sdy_media_notification);
        root.setTextViewText(R.id.sdy_notif_title, text);
        root.setTextViewText(R.id.sdy_notif_subtitle, sub);
        root.setTextViewText(R.id.sdy_notif_elapsed, formatClock(s.currentTime));
        root.setTextViewText(R.id.sdy_notif_duration, formatClock(s.duration));
        root.setImageViewBitmap(R.id.sdy_notif_progress,
                progressBitmap(svc, s.currentTime, s.duration));
        if (svc.coverBitmap != null) {
            root.setImageViewBitmap(R.id.sdy_notif_cover, svc.coverBitmap);
        }
        root.setImageViewBitmap(R.id.sdy_notif_fav, heartBitmap(svc, svc.engine.favorited()));
        root.setImageViewBitmap(R.id.sdy_notif_prev, skipBitmap(svc, false));
        root.setImageViewBitmap(R.id.sdy_notif_play, playPauseBitmap(svc, s.playing));
        root.setImageViewBitmap(R.id.sdy_notif_next, skipBitmap(svc, true));
        root.setOnClickPendingIntent(R.id.sdy_notif_fav,
                svc.actionPending("com.drarolia.app.ENGINE_FAVORITE", 11));
        root.setOnClickPendingIntent(R.id.sdy_notif_prev,
                svc.actionPending("com.drarolia.app.ENGINE_PREV", 12));
        root.setOnClickPendingIntent(R.id.sdy_notif_play,
                svc.actionPending("com.drarolia.app.ENGINE_TOGGLE", 13));
        root.setOnClickPendingIntent(R.id.sdy_notif_next,
                svc.actionPending("com.drarolia.app.ENGINE_NEXT", 14));
        // Seek targets are bound again on every build because they depend on the current duration.
        bindProgressSeekHits(svc, root, s.duration);
        return root;
    }

    private Bitmap progressBitmap(MediaPlaybackService svc, double cur, double dur) {
        // Each size has a pixel floor. At density 0.75 the 200dp width would be 150 px and is
        // raised to 160.
        int w = Math.max(160, dp(svc, 200));
        int h = Math.max(12, dp(svc, 12));
        int barH = Math.max(4, dp(svc, 4));
        float knob = Math.max(5f, dp(svc, 5));
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Centers the track vertically. At density 1, h 12 and barH 4 give a top of 4.
        float top = (h - barH) / 2f;
        paint.setColor(0xFFD8D4CC);
        canvas.drawRoundRect(0, top, w, top + barH, barH / 2f, barH / 2f, paint);
        // The fraction is clamped to 0..1. It is 0 for a zero, negative or NaN duration and for a
        // NaN position. For example, 45 s of 180 s gives 0.25.
        float frac = dur > 0 && !Double.isNaN(dur) && !Double.isNaN(cur)
                ? (float) Math.max(0, Math.min(1, cur / dur)) : 0f;
        if (frac > 0f) {
            paint.setColor(0xFF4FC3D3);
            // The filled part is at least barH wide, so a tiny fraction still draws a full round
            // cap.
            canvas.drawRoundRect(0, top, Math.max(barH, w * frac), top + barH, barH / 2f, barH / 2f, paint);
        }
        paint.setColor(0xFFFFFFFF);
        // The knob center is clamped to the range knob..w-knob so the circle stays inside the
        // bitmap. With w 200 and knob 5, fraction 0 gives 5 and fraction 1 gives 195.
        float cx = Math.max(knob, Math.min(w - knob, w * frac));
        canvas.drawCircle(cx, h / 2f, knob, paint);
        return b;
    }

    private Bitmap heartBitmap(MediaPlaybackService svc, boolean on) {
        if (on) {
            if (heartOnBitmap == null) {
                heartOnBitmap = drawHeart(svc, true);
            }
            return heartOnBitmap;
        }
        if (heartOffBitmap == null) {
            heartOffBitmap = drawHeart(svc, false);
        }
        return heartOffBitmap;
    }

    private Bitmap drawHeart(MediaPlaybackService svc, boolean on) {
        int publicSize = dp(svc, 28);
        Bitmap b = Bitmap.createBitmap(publicSize, publicSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        int resId = on ? R.drawable.sdy_ic_heart_on : R.drawable.sdy_ic_heart;
        Drawable d = ResourcesCompat.getDrawable(svc.getResources(), resId, svc.getTheme());
        // If the drawable is missing, the bitmap stays blank and transparent, and heartBitmap
        // caches it like any other.
        if (d == null) {
            return b;
        }
        // Insets the drawable by a twelfth of the size, with a minimum of 1 px, so a 28 px bitmap
        // gets 2 px on each side.
        int pad = Math.max(1, publicSize / 12);
        d.setBounds(pad, pad, publicSize - pad, publicSize - pad);
        d.draw(canvas);
        // Only the outline heart is checked; the filled heart is expected to be opaque in the
        // middle.
        if (!on) {
            acceptHollowHeart(svc, b, publicSize);
        }
        return b;
    }

    /** Logs once if the hollow heart's center pixel is opaque, i.e. the icon came out filled. */
    private void acceptHollowHeart(MediaPlaybackService svc, Bitmap b, int publicSize) {
        // Bitmaps smaller than 4 px are not sampled, and the flag is left unset for them.
        if (heartOffAcceptSent || b == null || publicSize < 4) {
            return;
        }
        heartOffAcceptSent = true;
        int mid = publicSize / 2;
        int pixel = b.getPixel(mid, mid);
        // The alpha byte is the top 8 bits of the ARGB pixel. A value above 32 of 255 counts as
        // filled.
        int alpha = (pixel >>> 24) & 0xff;
        if (alpha > 32) {
            SdyCrashLogStore.append(svc, SdyCrashLogStore.fromPluginFields(svc, "accept", "error", "[accept] native-notif.heart", "", "", "", "", true,
                    "favFilled=0 heartKind=solid centerA=" + alpha));
        }
    }

    private Bitmap skipBitmap(MediaPlaybackService svc, boolean next) {
        if (next) {
            if (nextControlBitmap == null) {
                nextControlBitmap = drawSkip(svc, true);
            }
            return nextControlBitmap;
        }
        if (prevControlBitmap == null) {
            prevControlBitmap = drawSkip(svc, false);
        }
        return prevControlBitmap;
    }

    private Bitmap playPauseBitmap(MediaPlaybackService svc, boolean playing) {
        if (playing) {
            if (pauseControlBitmap == null) {
                pauseControlBitmap = drawPlayPause(svc, true);
            }
            return pauseControlBitmap;
        }
        if (playControlBitmap == null) {
            playControlBitmap = drawPlayPause(svc, false);
        }
        return playControlBitmap;
    }

    private Bitmap drawPlayPause(MediaPlaybackService svc, boolean pause) {
        int size = dp(svc, 28);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF212121);
        paint.setStyle(Paint.Style.FILL);
        if (pause) {
            // Each pause bar is 18% wide and 62% tall, and the second bar starts 14% after the
            // first. Together they span 28% to 78% of the width.
            float barW = size * 0.18f;
            float barH = size * 0.62f;
            float top = (size - barH) / 2f;
            canvas.drawRoundRect(size * 0.28f, top, size * 0.28f + barW, top + barH, 2f, 2f, paint);
            canvas.drawRoundRect(size * 0.28f + barW + size * 0.14f, top, size * 0.28f + barW * 2f + size * 0.14f, top + barH, 2f, 2f, paint);
        } else {
            Path tri = new Path();
            // The play triangle points right, with its tip at 82% of the width and centered
            // vertically.
            tri.moveTo(size * 0.30f, size * 0.18f);
            tri.lineTo(size * 0.30f, size * 0.82f);
            tri.lineTo(size * 0.82f, size * 0.5f);
            tri.close();
            canvas.drawPath(tri, paint);
        }
        return b;
    }

    private Bitmap drawSkip(MediaPlaybackService svc, boolean next) {
        int size = dp(svc, 28);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF212121);
        paint.setStyle(Paint.Style.FILL);
        // Next draws a triangle and then a bar at 72%. Previous mirrors it, with the bar at 18%
        // and a triangle pointing left.
        float barW = size * 0.10f;
        float barH = size * 0.56f;
        float top = (size - barH) / 2f;
        Path tri = new Path();
        if (next) {
            tri.moveTo(size * 0.18f, size * 0.20f);
            tri.lineTo(size * 0.18f, size * 0.80f);
            tri.lineTo(size * 0.68f, size * 0.5f);
            tri.close();
            canvas.drawPath(tri, paint);
            canvas.drawRect(size * 0.72f, top, size * 0.72f + barW, top + barH, paint);
        } else {
            canvas.drawRect(size * 0.18f, top, size * 0.18f + barW, top + barH, paint);
            tri.moveTo(size * 0.82f, size * 0.20f);
            tri.lineTo(size * 0.82f, size * 0.80f);
            tri.lineTo(size * 0.32f, size * 0.5f);
            tri.close();
            canvas.drawPath(tri, paint);
        }
        return b;
    }

    /** Each hit area seeks to the midpoint of its equal slice of the duration. */
    private void bindProgressSeekHits(MediaPlaybackService svc, RemoteViews root, double dur) {
        int n = SEEK_HIT_IDS.length;
        for (int i = 0; i < n; i++) {
            // For a duration of 0.25 s or less, or NaN, every area seeks to 0. For a duration of
            // 200 s the targets are 10, 30, … 190.
            double sec = dur > 0.25 ? (i + 0.5) * dur / n : 0;
            root.setOnClickPendingIntent(SEEK_HIT_IDS[i],
                    svc.seekPending(sec, 20 + i));
        }
    }

    private int dp(MediaPlaybackService svc, int v) {
        // Rounds to the nearest pixel. For example, 28dp at density 2.625 is 73.5 and becomes 74
        // px.
        return Math.round(v * svc.getResources().getDisplayMetrics().density);
    }

    private static String formatClock(double sec) {
        // NaN and negative values show as 0:00. Minutes never roll over into hours, so 3725 s
        // shows as 62:05.
        int s = (int) Math.floor(Double.isNaN(sec) || sec < 0 ? 0 : sec);
        int m = s / 60;
        int r = s % 60;
        return m + ":" + (r < 10 ? "0" : "") + r;
    }

}
