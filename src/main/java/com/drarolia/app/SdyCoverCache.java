package com.drarolia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

/** 通知/播放页封面：后台下载解码，主线程交给服务与引擎。 */
final class SdyCoverCache {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Long edge of the notification cover; RemoteViews bitmaps cross Binder, so it stays small. */
    private static final int NOTIF_PX = 256;
    /** Long edge cap of the player cover, so a huge image cannot exhaust memory. */
    private static final int FULL_PX = 1080;

    private SdyCoverCache() {}

    /**
     * An empty url keeps the current cover, and a url already bound is not fetched again. A
     * failed download leaves the old cover in place.
     */
    static void request(MediaPlaybackService svc, String url) {
        final String u = url == null ? "" : url.trim();
        if (svc == null || u.isEmpty()) return;
        if (u.equals(svc.coverBitmapUrl) && svc.coverBitmap != null) return;
        try {
            svc.coverExec.execute(() -> {
                byte[] bytes = fetch(u);
                Bitmap full = decode(bytes);
                if (full == null) return;
                Bitmap small = scaled(full, NOTIF_PX);
                MAIN.post(() -> {
                    // The service may have been destroyed while the download ran.
                    if (svc.coverExec.isShutdown()) return;
                    svc.playerCoverBitmap = full;
                    svc.coverBitmap = small;
                    svc.coverBitmapUrl = u;
                    // Feeds the session artwork; the engine's playback-changed event then
                    // refreshes the notification and the player page.
                    svc.engine.setArtworkBytes(bytes);
                });
            });
        } catch (RejectedExecutionException ignored) {
            // The executor is shut down in onDestroy.
        }
    }

    static Bitmap download(String url) {
        return decode(fetch(url));
    }

    private static byte[] fetch(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url.trim()).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "image/*");
            if (conn.getResponseCode() / 100 != 2) return null;
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    /** Decodes at a power-of-two sample so the long edge stays near FULL_PX. */
    private static Bitmap decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= FULL_PX) sample *= 2;
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, d);
    }

    private static Bitmap scaled(Bitmap src, int edge) {
        int w = src.getWidth();
        int h = src.getHeight();
        if (Math.max(w, h) <= edge) return src;
        float k = edge / (float) Math.max(w, h);
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * k)),
                Math.max(1, Math.round(h * k)), true);
    }
}
