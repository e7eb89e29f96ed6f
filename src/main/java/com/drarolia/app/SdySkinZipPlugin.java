/*
 * Capacitor plugin that downloads a skin zip into the cache directory and delegates chunked
 * reading to SdySkinZipRead. download validates the URL and id, rejecting only on those checks,
 * then hands runGet to SdyBg.netTag; runGet streams the response body to sdy-skin-<id>.zip, emits
 * progress events every 64 KiB and resolves the call with the HTTP code, file length, id and, when
 * bytes were written, the path. Network and HTTP failures resolve rather than reject, so callers
 * must check for the path.
 */
package com.drarolia.app;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 皮肤 zip 下载 + 分块读取。
 */
@CapacitorPlugin(name = "SdySkinZip")
public class SdySkinZipPlugin extends Plugin {

    /**
     * Allows 1 to 64 letters, digits, underscores or hyphens, which keeps the cache file name a
     * single plain segment.
     */
    private static boolean idOk(String s) {
        return s != null && s.matches("^[a-zA-Z0-9_-]{1,64}$");
    }

    /**
     * Only http and https URLs pass, compared case-insensitively.
     */
    private static boolean urlOk(String url) {
        if (url == null) return false;
        final String u = url.toLowerCase();
        if (!u.startsWith("https://") && !u.startsWith("http://")) return false;
        if (u.startsWith("file:") || u.contains("javascript:")) return false;
        return true;
    }

    @PluginMethod
    public void download(PluginCall call) {
        final String url = call.getString("url", "");
        final String id = call.getString("id", "");
        // knownBytes（可选）：无 Content-Length 时用作进度总量
        final Integer kb = call.getInt("knownBytes");
        final long knownBytes = kb == null ? 0L : kb;
        if (!urlOk(url) || !idOk(id)) {
            call.reject("no-pack");
            return;
        }
        final Context ctx = getContext();
        if (ctx == null) {
            call.reject("no-pack");
            return;
        }
        SdyBg.netTag("sdy-skin-zip", () -> runGet(call, ctx, url, id, knownBytes));
    }

    @PluginMethod
    public void readChunk(PluginCall call) {
        SdySkinZipRead.start(this, call);
    }

    private void runGet(PluginCall call, Context ctx, String url, String id, long knownBytes) {
        // The file name is fixed per id, so a repeat download of the same id overwrites the
        // earlier zip.
        final File dst = new File(ctx.getCacheDir(), "sdy-skin-" + id + ".zip");
        int http = -1;
        long len = 0;
        boolean wrote = false;
        boolean opened = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(120000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "*/*");
            http = conn.getResponseCode();
            // A non-2xx code writes nothing and leaves wrote false, but any zip from an earlier
            // download of this id stays in place.
            if (http < 200 || http >= 300) {
            } else {
                InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(dst);
                opened = true;
                try {
                    final byte[] buf = new byte[8192];
                    long got = 0;
                    long lastEmit = 0;
                    int cl = conn.getContentLength();
                    // With no Content-Length (-1) and no knownBytes, total is 0 in progress
                    // events.
                    long total = cl > 0 ? cl : knownBytes;
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        out.write(buf, 0, n);
                        got += n;
                        // Events fire at 65536, 131072 and so on; the final partial stretch is not
                        // reported as progress, only through the resolved length.
                        if (got - lastEmit >= 65536) {
                            lastEmit = got;
                            notifyProg(id, got, total);
                        }
                    }
                } finally {
                    try {
                        out.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                len = dst.isFile() ? dst.length() : 0;
                wrote = len > 0;
            }
        } catch (Exception e) {
            wrote = false;
            // The partial file is deleted only if this attempt opened it, so a failed connect
            // leaves an earlier zip alone.
            if (opened) {
                dst.delete();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        final int httpCode = http;
        // Length is re-read from disk, so after a non-2xx response it reports any earlier zip for
        // this id.
        final long bytes = dst.isFile() ? dst.length() : len;
        final String path = dst.getAbsolutePath();
        final boolean ok = wrote;
        final Runnable fin = () -> {
            JSObject r = new JSObject();
            r.put("http", httpCode);
            r.put("len", bytes);
            r.put("id", id);
            if (ok) {
                r.put("path", path);
            }
            call.resolve(r);
        };
        // Resolves on the UI thread when an activity is attached, otherwise on the calling thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(fin);
        } else {
            fin.run();
        }
    }

    /**
     * Progress listeners receive the id with loaded and total byte counts.
     */
    private void notifyProg(String id, long loaded, long total) {
        JSObject o = new JSObject();
        o.put("id", id);
        o.put("loaded", loaded);
        o.put("total", total);
        notifyListeners("progress", o);
    }
}
