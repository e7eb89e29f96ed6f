package com.drarolia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * image 背景插件:ImageView + HashMap 位图缓存 + 子线程解码。
 * 切图只做一次位图赋值(无淡出动画、无周期 timer)。
 */
final class SdyImageBg implements SdyNativeBg {
    /**
     * Shared singleton; the constructor is private, and all state below is static, so every caller
     * shares one bed and one cache.
     */
    static final SdyImageBg I = new SdyImageBg();

    private static final Object TAG = "sdy-image-bg";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread: downloads and decodes run one at a time, in the order they were
     * submitted.
     */
    private static final ExecutorService LOAD = Executors.newSingleThreadExecutor();
    /** 进程内位图缓存:已下载解码过的 url → bitmap。 */
    private static final HashMap<String, Bitmap> CACHE = new HashMap<>();
    /** 当前要显示的 url;与已 paint 到 bed 的 url。 */
    private static String primed = "";
    private static String painted = "";
    /** attach 期间挂在容器底部的 ImageView。 */
    private static ImageView bed;

    private SdyImageBg() {}

    @Override
    public String bgId() {
        return "image";
    }

    /**
     * 指定要显示的 URL。未缓存且已有其他图显示时保持当前图不变;
     * 否则记为 primed,未缓存时在子线程下载解码。
     */
    static void prime(String url) {
        final String u = url == null ? "" : url.trim();
        if (u.isEmpty()) {
            primed = "";
            return;
        }
        // An uncached URL does not replace an image that is already showing: primed falls back to
        // painted, and nothing is loaded here.
        if (!CACHE.containsKey(u) && !painted.isEmpty() && !u.equals(painted)) {
            primed = painted;
            return;
        }
        // Reached when the URL is cached, nothing is painted yet, or it equals the painted one.
        primed = u;
        if (!CACHE.containsKey(u)) {
            load(u, false);
        }
    }

    /**
     * Fills the cache without touching primed, so a later prime of the same URL hits the cache and
     * can switch at once.
     */
    static void warm(String url) {
        final String u = url == null ? "" : url.trim();
        if (u.isEmpty() || CACHE.containsKey(u)) return;
        load(u, false);
    }

    static String primedUrl() {
        return primed;
    }

    static String paintedUrl() {
        return painted;
    }

    @Override
    public void setLand(boolean land) {
        // image 模式不使用 land。
    }

    @Override
    public void setCoverHex(String coverHex) {
        // image 模式不使用 tint。
    }

    @Override
    public void attach(View mount, String coverHex) {
        if (!(mount instanceof ViewGroup)) return;
        // With nothing primed, attach picks a random background image.
        if (primed.isEmpty()) {
            primed = freshScenicUrl("");
        }
        final ViewGroup vg = (ViewGroup) mount;
        // 在容器底部挂一层 bed ImageView。
        if (bed == null || bed.getParent() != vg) {
            if (bed != null && bed.getParent() instanceof ViewGroup) {
                ((ViewGroup) bed.getParent()).removeView(bed);
            }
            ImageView iv = new ImageView(mount.getContext());
            iv.setTag(TAG);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Index 0 places the image under every existing child of the container.
            vg.addView(iv, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            bed = iv;
        }
        // 缓存命中直接套上;否则由 load 回调异步 paint。
        final String want = primed;
        // The cache is keyed by the exact trimmed URL string.
        final Bitmap hit = CACHE.get(want);
        if (hit != null) {
            bed.setImageBitmap(hit);
            painted = want;
        } else {
            load(want, false);
        }
    }

    @Override
    public void detach() {
        // 只摘下 bed,不碰别的 view。
        if (bed != null && bed.getParent() instanceof ViewGroup) {
            ((ViewGroup) bed.getParent()).removeView(bed);
        }
        // Once bed is null, paint drops any decode that arrives later.
        bed = null;
    }

    /**
     * 拿 bitmap:缓存命中直接 paint 到 bed;否则子线程解码 → 回主线程再 paint。
     * load 不改 primed;paint 时校验 want 仍是当前 primed,防旧请求迟到覆盖新背景。
     */
    private static void load(final String want, final boolean triedFresh) {
        final Bitmap cached = CACHE.get(want);
        if (cached != null) {
            // Even a cache hit is posted, so paint always runs on the main thread.
            MAIN.post(() -> paint(want, cached));
            return;
        }
        LOAD.execute(() -> {
            final Bitmap bmp = decode(want);
            MAIN.post(() -> {
                if (bmp != null) {
                    // Failed decodes are not cached, so a later prime or warm fetches again.
                    CACHE.put(want, bmp);
                    paint(want, bmp);
                    return;
                }
                // 拉取/解码失败:若仍是当前 primed,对同一 URL 重试一次。
                if (!triedFresh && want.equals(primed)) {
                    load(want, true);
                }
            });
        });
    }

    private static void paint(final String want, final Bitmap bmp) {
        // 迟到的旧解码结果丢弃,免覆盖新背景。
        if (bed == null || bmp == null || !want.equals(primed)) return;
        bed.setImageBitmap(bmp);
        painted = want;
    }

    /** background/{1..143}.jpg 随机一张,排除 exclude 那张。 */
    private static String freshScenicUrl(String exclude) {
        // Math.random() is in [0,1), so n is 1..143. A clash with exclude moves to the next
        // number, wrapping 143 to 1.
        int n = 1 + (int) (Math.random() * 143);
        String url = "https://scenic.example/background/" + n + ".jpg";
        return url.equals(exclude)
                ? "https://scenic.example/background/" + ((n % 143) + 1) + ".jpg"
                : url;
    }

    /** 同步解码(调用方已在子线程)。 */
    private static Bitmap decode(String url) {
        String u = url == null ? "" : url.trim();
        if (u.isEmpty()) return null;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(u).openConnection();
            // Waits up to 5 s to connect and 8 s per read; a timeout ends in the catch and returns
            // null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            in = conn.getInputStream();
            // A body that cannot be decoded also yields null, and load treats that as a failure.
            return BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }
    }
}
