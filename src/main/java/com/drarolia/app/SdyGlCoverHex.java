/*
 * Derives a background base color from a cover image URL off the main thread and pushes it to the
 * renderer. pullCoverHex records the newest URL in coverUrlKey, reuses the cached RGB when the
 * same URL repeats, and otherwise queues sampling on one worker thread. sampleCoverRgb first asks
 * the proxy for a server-computed hex, then falls back to downloading the proxied image and
 * averaging its central pixels. Results return through the main-thread handler and are dropped if
 * a newer URL was pushed meanwhile. applyCoverRgb then stores lastBaseHex, which SdyGlFogHold also
 * reads and clears, and forwards it to SdyGlBgHost and SdyPageLayout.
 */
package com.drarolia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 封面色采样：只从受信站点的 cover-proxy 拉取。
 */
final class SdyGlCoverHex {

    /**
     * Worker results are posted here, so the static fields and views are only updated on the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread runs the samples in submission order, so at most one fetch runs at a time,
     * and it does not keep the process alive.
     */
    private static final ExecutorService COVER_HEX = Executors.newSingleThreadExecutor(
            r -> {
                Thread t = new Thread(r, "sdy-cover-hex");
                t.setDaemon(true);
                return t;
            });

    static String coverUrlKey = ""; // 最新一次推送的封面 URL（用于竞态校验）
    static String cachedCoverUrl = ""; // 上次采样命中的 URL
    static int cachedCoverRgb = 0; // 上次采样命中的 RGB（不含 alpha）
    static String lastBaseHex = ""; // 最近应用的 #RRGGBB
    /**
     * Holds the coverUrlKey value current when lastBaseHex was applied.
     */
    static String lastBaseHexUrl = "";
    private SdyGlCoverHex() {}

    /**
     * Normalizes like parseRgb, stripping '#' and keeping the last six digits of strings of eight
     * or more, then compares case-insensitively against three fixed values. Null counts as stock,
     * and three-digit forms are not expanded here.
     */
    static boolean isStockGreen(String hex) {
        if (hex == null) return true;
        String v = hex.trim();
        if (v.startsWith("#")) v = v.substring(1);
        if (v.length() >= 8) v = v.substring(v.length() - 6);
        return "bbc7a4".equalsIgnoreCase(v)
                || "747b66".equalsIgnoreCase(v)
                || "88c710".equalsIgnoreCase(v);
    }

    /** 解析 #rgb / #rrggbb / #aarrggbb，无法解析时返回 stock 色 0x747b66 */
    static int parseRgb(String hex) {
        if (hex == null) return 0x747b66;
        String v = hex.trim();
        if (v.startsWith("#")) v = v.substring(1);
        // The short form doubles each digit, e.g. "f0a" becomes "ff00aa".
        if (v.length() == 3) v = "" + v.charAt(0) + v.charAt(0) + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2);
        // For eight digits the leading alpha pair is dropped, e.g. "80112233" gives "112233".
        if (v.length() >= 8) v = v.substring(v.length() - 6);
        if (v.length() != 6) return 0x747b66;
        try {
            // Six hex digits fit in 24 bits, so a successful parse is always 0 to 0xFFFFFF, and
            // non-hex characters fall to the catch.
            return (int) Long.parseLong(v, 16);
        } catch (NumberFormatException e) {
            return 0x747b66;
        }
    }

    /**
     * 先请服务器算主色，失败时下载代理图本地采样。
     */
    static int sampleCoverRgb(String coverUrl) {
        // Protocol-relative and root-relative URLs are made absolute before they are encoded into
        // the proxy query.
        if (coverUrl.startsWith("//")) coverUrl = "https:" + coverUrl;
        else if (coverUrl.startsWith("/")) coverUrl = "https://media.example" + coverUrl;
        int hex = sampleCoverHexApi(coverUrl);
        // Only a positive value counts as success, because both helpers return 0 on failure.
        if (hex > 0) return hex;
        String proxy = coverProxyHref(coverUrl);
        if (proxy.isEmpty()) return 0;
        return sampleCoverRgbAt(proxy);
    }

    /** 服务器直接算主色；失败返回 0 */
    private static int sampleCoverHexApi(String coverUrl) {
        String proxy = coverProxyHref(coverUrl);
        if (proxy.isEmpty()) return 0;
        // coverProxyHref always returns either an empty string, handled above, or a URL that
        // already carries "?u=", so the separator here is "&".
        String sep = proxy.indexOf('?') >= 0 ? "&" : "?";
        String url = proxy + sep + "hex=1";
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "application/json");
            in = conn.getInputStream();
            // The body is taken from a single read of at most 256 bytes.
            byte[] buf = new byte[256];
            int n = in.read(buf);
            if (n <= 0) return 0;
            String body = new String(buf, 0, n, "UTF-8");
            // No JSON parser is used. The code finds the "hex" key, then takes the first '#' after
            // it plus six characters, e.g. {"hex":"#1A2B3C"} gives 0x1A2B3C.
            int i = body.indexOf("\"hex\"");
            if (i < 0) return 0;
            int hi = body.indexOf('#', i);
            if (hi < 0 || hi + 7 > body.length()) return 0;
            return parseRgb(body.substring(hi, hi + 7));
        } catch (Exception e) {
            return 0;
        } finally {
            if (in != null) try {
                in.close();
            } catch (Exception e) {
            }
            if (conn != null) conn.disconnect();
        }
    }

    /** 把路径和查询部分转成 ASCII 百分号编码；失败时原样返回 */
    private static String encodeCoverHref(String url) {
        try {
            URL u = new URL(url);
            // The multi-argument URI constructor quotes illegal characters and toASCIIString
            // percent-encodes non-ASCII ones, e.g. a space in the path becomes %20. The fragment
            // is dropped.
            return new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), null).toASCIIString();
        } catch (Exception e) {
            return url;
        }
    }

    private static String coverProxyHref(String coverUrl) {
        try {
            // The already encoded cover URL is then form-encoded as the u parameter, so its own
            // '?', '&' and '%' do not leak into the proxy query.
            return "https://media.example/app/api/cover-proxy.php?u=" +
                    URLEncoder.encode(encodeCoverHref(coverUrl), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** 仅解码受信 proxy 链接；采中央圆内像素的平均色 */
    private static int sampleCoverRgbAt(String coverUrl) {
        if (coverUrl == null || coverUrl.isEmpty()) return 0;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL u = new URL(coverUrl);
            String host = u.getHost() == null ? "" : u.getHost();
            String path = u.getPath() == null ? "" : u.getPath();
            boolean trusted = "media.example".equalsIgnoreCase(host) || "www.media.example".equalsIgnoreCase(host)
                    || "mirror.example".equalsIgnoreCase(host) || "www.mirror.example".equalsIgnoreCase(host);
            // Only the listed hosts qualify, and only when the path contains cover-proxy.php.
            if (!trusted || path.indexOf("cover-proxy.php") < 0) return 0;
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "image/*");
            // getContentLength is -1 when the size is unknown, so only a declared size above 1.5
            // MB is rejected.
            if (conn.getContentLength() > 1_500_000) return 0;
            in = conn.getInputStream();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, about one sixteenth of the pixels.
            opts.inSampleSize = 4;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
            if (bmp == null) return 0;
            int w = bmp.getWidth(), h = bmp.getHeight();
            // The sampled region is the circle inscribed in the shorter side and centred on the
            // image.
            int cx = w / 2, cy = h / 2, r = Math.min(w, h) / 2;
            int rr = r * r;
            // This is the grid stride: at least 2, and about 40 samples across the shorter side.
            // For example, a 300x300 decode gives a stride of 7.
            int step = Math.max(2, Math.min(w, h) / 40);
            long sR = 0, sG = 0, sB = 0;
            int n = 0;
            for (int y = 0; y < h; y += step) {
                for (int x = 0; x < w; x += step) {
                    int dx = x - cx, dy = y - cy;
                    if (dx * dx + dy * dy > rr) continue; // 中央圆
                    int c = bmp.getPixel(x, y);
                    // Skips pixels below half opacity.
                    if (((c >>> 24) & 0xff) < 128) continue;
                    int pr = (c >> 16) & 0xff, pg = (c >> 8) & 0xff, pb = c & 0xff;
                    // Uses integer luma weights of 30, 59 and 11, so near-black and near-white
                    // pixels, such as pure white at 255, are left out of the average.
                    int lum = (pr * 30 + pg * 59 + pb * 11) / 100;
                    if (lum < 20 || lum > 240) continue;
                    sR += pr;
                    sG += pg;
                    sB += pb;
                    n++;
                }
            }
            bmp.recycle();
            // Fewer than four kept pixels means no usable color.
            if (n < 4) return 0;
            // 不提亮，直接返回平均色
            return ((int) (sR / n) << 16) | ((int) (sG / n) << 8) | (int) (sB / n);
        } catch (Exception e) {
            return 0;
        } finally {
            if (in != null) try {
                in.close();
            } catch (Exception e) {
            }
            if (conn != null) conn.disconnect();
        }
    }

    static void pullCoverHex(String coverUrl) {
        String url = coverUrl == null ? "" : coverUrl.trim();
        // Ignored URLs leave coverUrlKey and the current color unchanged.
        if (url.isEmpty() || url.contains("default_ava") || url.contains("changpian")) return;
        // This is set before the cache check, so a sample still running for an older URL is
        // discarded when it posts back.
        coverUrlKey = url;
        // On a cache hit the color is applied at once, on the caller's thread.
        if (url.equals(cachedCoverUrl) && cachedCoverRgb > 0) {
            applyCoverRgb(cachedCoverRgb);
            return;
        }
        COVER_HEX.execute(() -> {
            int rgb = sampleCoverRgb(url);
            // A failed sample posts nothing, so the previous color stays.
            if (rgb <= 0) return;
            MAIN.post(() -> {
                // This race check runs on the main thread, the same thread that writes coverUrlKey
                // in pullCoverHex.
                if (!url.equals(coverUrlKey)) return;
                cachedCoverUrl = url;
                cachedCoverRgb = rgb;
                applyCoverRgb(rgb);
            });
        });
    }

    static void applyCoverRgb(int rgb) {
        // Masks to 24 bits in uppercase, e.g. 0x1a2b3c becomes "#1A2B3C".
        lastBaseHex = String.format("#%06X", rgb & 0xffffff);
        lastBaseHexUrl = coverUrlKey;
        SdyGlBgHost.applyHexToRenderer(lastBaseHex);
        // The background is only reactivated with the new color if it is pending or already
        // active.
        if (SdyGlBgHost.pendingOn || SdyGlBgHost.active) {
            SdyGlBgHost.setActive(true, lastBaseHex);
        }
        SdyPageLayout.paintSeekBarIfShowing();
    }
}
