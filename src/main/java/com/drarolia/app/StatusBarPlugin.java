/*
 * Makes the activity window edge-to-edge, reports system bar and keyboard insets to the web layer
 * in CSS px, downloads and installs app APK updates, returns font files as base64, and reports or
 * opens notification settings. The WebView inset listener writes the cached inset fields;
 * overlay() returns the same fields, and load() seeds them with system dimen fallbacks before any
 * inset dispatch arrives. The APK flow runs openExternalUrl → startApkOrInstall → finishApkStart
 * (or an optional background HEAD first) → enqueueApkDownload. URLs containing aliyuncs.com go to
 * startOssApkHttp, and all other URLs go to DownloadManager. The broadcast receiver installs only
 * the download whose id equals lastDownloadId. apkFallbackUrl, apkKeepName and pendingInstall are
 * shared across calls, and enqueueFallback clears the fallback URL on use, so each start call gets
 * at most one fallback attempt.
 */
package com.drarolia.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 沉浸式状态栏 + 系统 inset 上报 + APK 下载安装 + 读取字体文件 + 通知权限查询。
@CapacitorPlugin(name = "DraroLiaStatusBar")
public class StatusBarPlugin extends Plugin {

    // 当前系统 inset 缓存（px），上报给 web 层时换算成 CSS px。
    private int   insetTopPx    = 0;
    /**
     * Navigation bar bottom inset in px, taken from the insets listener or from the system dimen
     * fallback in applyOverlay.
     */
    private int   insetBottomPx = 0;
    /**
     * Keyboard (IME) bottom inset in px; it has no fallback and stays 0 until the first inset
     * dispatch.
     */
    private int   insetImePx    = 0;
    /**
     * Set once the inset listener has run, so that a real bottom inset of 0 (for example with
     * gesture navigation) is not replaced by the navigation bar dimen fallback.
     */
    private boolean navInsetSeen = false;
    // 最新底部导航栏高度（px），同步给 SdyPageSafe。
    private static int homeNavBottomPx = 0;

    /**
     * Main-looper handler, used for the delayed APK sweep and for posting OSS download results
     * when no activity is attached.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Delay before the one-time startup APK sweep: 20000 ms, which is 20 s after the first load.
     */
    private static final long APK_SWEEP_AFTER_MS = 20000L;

    /**
     * The receiver is registered first so that a download enqueued later is tracked. applyOverlay
     * runs before the listener is installed, so overlay() has fallback values even if no insets
     * ever arrive.
     */
    @Override
    public void load() {
        registerDownloadReceiver();
        scheduleSilentApkSweep();
        applyOverlay();

        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        // Without a WebView no inset listener is installed, and the cached values stay at the
        // dimen fallbacks from applyOverlay.
        if (wv == null) return;

        // 把系统 inset 换算成 CSS px 通知 web 层，并让 webview 不再自行消耗状态栏/导航栏 inset。
        ViewCompat.setOnApplyWindowInsetsListener(wv, (v, insets) -> {
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            insetTopPx    = sys.top;
            insetBottomPx = nav.bottom;
            insetImePx    = ime.bottom;
            navInsetSeen  = true;
            // Pushes the bottom inset to the static cache and to SdyPageSafe on every dispatch,
            // including when it drops to 0.
            rememberHomeNavBottom(insetBottomPx);

            JSObject evt = new JSObject();
            // Values are converted with pxToCss; for example a 72 px status bar at density 3 is
            // reported as 24.0.
            evt.put("top", pxToCss(insetTopPx));
            evt.put("bottom", pxToCss(insetBottomPx));
            evt.put("ime", pxToCss(insetImePx));
            notifyListeners("insets", evt);

            // The status and navigation bar insets are zeroed in what is passed on, so the
            // WebView's children do not pad for them again. IME insets are passed through
            // unchanged.
            return new WindowInsetsCompat.Builder(insets)
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.NONE)
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.NONE)
                .build();
        });
        // Forces a fresh dispatch so the listener fires even if insets were already applied before
        // it was attached.
        ViewCompat.requestApplyInsets(wv);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // 从设置页返回后，若已获安装授权则继续安装暂存的包。
        if (pendingInstall == null) return;
        Context ctx = getContext();
        if (ctx == null) return;
        // Below Android 8 there is no per-app install permission to wait for. promptInstall checks
        // the permission again and re-stores the uri if it is still missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || ctx.getPackageManager().canRequestPackageInstalls()) {
            promptInstall(pendingInstall);
        }
    }

    // 注销下载完成广播。
    @Override
    protected void handleOnDestroy() {
        // The flag avoids unregistering a receiver that was never registered; any unregister
        // failure is swallowed and the flag is still cleared.
        if (receiverRegistered && downloadDone != null) {
            try { getContext().unregisterReceiver(downloadDone); } catch (Exception ignored) {}
            receiverRegistered = false;
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void overlay(PluginCall call) {
        // Window changes are made on the UI thread. The call resolves with the cached values,
        // which may still be the dimen fallbacks.
        getActivity().runOnUiThread(() -> {
            applyOverlay();
            call.resolve(insetResult());
        });
    }

    // APK 下载：校验主地址与备用地址后在 UI 线程开始下载或安装。
    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        // An empty or missing url fails isAllowedExternalUrl, so the call is rejected before any
        // state changes.
        String url = call.getString("url", "");
        if (!isAllowedExternalUrl(url)) { call.reject("url not allowed"); return; }
        // The filename is reduced to a bare name; for example "../x/new.apk" becomes "new.apk",
        // and anything invalid becomes "drarolia.apk".
        String fn = safeApkFileName(call.getString("filename", "drarolia.apk"));
        String fb = call.getString("fallbackUrl", "");
        if (fb == null) fb = "";
        // 备用地址须同样在白名单内且与主地址不同，否则丢弃。
        if (!fb.isEmpty() && (!isAllowedExternalUrl(fb) || fb.equals(url))) fb = "";
        final String fallback = fb;
        // The download decision runs on the UI thread; startApkOrInstall keeps the call alive
        // until a later resolve or reject.
        getActivity().runOnUiThread(() -> startApkOrInstall(url, fn, fallback, call));
    }

    // 读取字体文件并以 base64 返回：dakai 来自已下载的字体包，zhuokai 来自随包 assets。
    @PluginMethod
    public void readBundledFont(PluginCall call) {
        String name = call.getString("name", "");
        // Only these two names are accepted, so no caller-supplied path reaches the file or asset
        // lookup.
        if (!"dakai".equals(name) && !"zhuokai".equals(name)) {
            call.reject("bad-font");
            return;
        }
        // The call is resolved or rejected exactly once from the background task, so it is not
        // kept alive.
        call.setKeepAlive(false);
        SdyBg.io(() -> {
            try {
                Context ctx = getContext();
                if (ctx == null) { call.reject("no-ctx"); return; }
                String via = "asset";
                InputStream in;
                if ("dakai".equals(name)) {
                    // The dakai font exists only after the "_fonts" pack has been downloaded into
                    // SdySkinStore's pack directory; a missing or empty file rejects with
                    // "no-dakai".
                    File f = new File(SdySkinStore.packDir(ctx, "_fonts"), "fonts/dakai.ttf");
                    if (!f.isFile() || f.length() <= 0L) { call.reject("no-dakai"); return; }
                    in = new FileInputStream(f);
                    via = "disk";
                } else {
                    in = ctx.getAssets().open("public/app/drarolia/fonts/zhuokai.ttf");
                }
                // Reads the whole file into memory in 8 KB chunks before encoding.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
                in.close();
                byte[] bytes = bos.toByteArray();
                JSObject o = new JSObject();
                // NO_WRAP gives one line with no newlines. "n" is the raw byte count, not the
                // base64 length; for example 3000 bytes give 4000 base64 characters.
                o.put("b64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                o.put("n", bytes.length);
                o.put("name", name);
                o.put("via", via);
                call.resolve(o);
            } catch (Exception e) {
                // Any open or read failure rejects with the exception message, or with "no-asset"
                // when there is none.
                call.reject(e.getMessage() != null ? e.getMessage() : "no-asset");
            }
        });
    }

    @PluginMethod
    public void setLightIcons(PluginCall call) {
        // A missing key defaults to true (light icons). Boolean.TRUE.equals treats a null Boolean
        // as false instead of unboxing it.
        boolean light = Boolean.TRUE.equals(call.getBoolean("light", true));
        getActivity().runOnUiThread(() -> {
            Window w = getActivity().getWindow();
            // 浅色图标即非 light status bar 外观。
            WindowCompat.getInsetsController(w, w.getDecorView()).setAppearanceLightStatusBars(!light);
            // This repeats the transparent bar settings from applyOverlay so the icon change does
            // not bring back a scrim.
            w.setStatusBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                w.setStatusBarContrastEnforced(false);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void notificationPermissionState(PluginCall call) {
        Context ctx = getContext();
        boolean enabled = false;
        if (ctx != null) {
            boolean on = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
            // On Android 13+ the app must have notifications enabled and also hold the
            // POST_NOTIFICATIONS runtime permission. Earlier versions have only the app-level
            // switch. A null context reports false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                enabled = on && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            } else {
                enabled = on;
            }
        }
        JSObject o = new JSObject();
        o.put("enabled", enabled);
        call.resolve(o);
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            Context ctx = getContext();
            if (ctx == null || getActivity() == null) {
                call.reject("no-ctx");
                return;
            }
            Intent intent = new Intent();
            // Android 8+ opens the app's notification page; older versions open the app details
            // page instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
            }
            // NEW_TASK lets the settings screen start as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getActivity().startActivity(intent);
                JSObject o = new JSObject();
                o.put("ok", true);
                call.resolve(o);
            } catch (Exception e) {
                // A missing settings activity or a start failure rejects with "open-fail".
                call.reject("open-fail");
            }
        });
    }

    // edge-to-edge：内容延伸到系统栏下，状态栏透明；尚未收到 inset 时用系统 dimen 兜底。
    private void applyOverlay() {
        Window w = getActivity().getWindow();
        // With decor fitting turned off, content draws under the status and navigation bars, and
        // the web layer pads itself using the reported insets.
        WindowCompat.setDecorFitsSystemWindows(w, false);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Drawing bar backgrounds is needed for the transparent status bar color to take effect;
        // the translucent flag is cleared so it does not add its own tint.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            w.setStatusBarContrastEnforced(false);
        }
        // With no real status inset yet, the value comes from the system status_bar_height dimen,
        // or from 24 dp if that dimen is absent.
        if (insetTopPx <= 0) insetTopPx = fallbackStatusBarHeight();
        // The bottom fallback applies only before the first inset dispatch, so a later real 0 is
        // kept.
        if (!navInsetSeen && insetBottomPx <= 0) insetBottomPx = fallbackNavBarHeight();
        rememberHomeNavBottom(insetBottomPx);
    }

    // DownloadManager 下载追踪：监听完成广播，成功后拉起安装界面。
    private long lastDownloadId = -1L;
    private String apkFallbackUrl = "";       // 主通道失败时使用的备用地址，只用一次
    private String apkKeepName   = "drarolia.apk"; // fallback 启动时复用主通道 filename
    /**
     * Receiver for ACTION_DOWNLOAD_COMPLETE, created and registered once by
     * registerDownloadReceiver.
     */
    private BroadcastReceiver downloadDone;
    /**
     * Guards against double registration and tells handleOnDestroy whether to unregister.
     */
    private boolean receiverRegistered = false;

    // 未获安装授权时暂存 uri，resume 时重新发起安装。
    private Uri pendingInstall;
    private void startApkOrInstall(String url, String filename, String fallbackUrl, PluginCall call) {
        // The call stays alive because it may be resolved later, after the background HEAD request
        // returns.
        call.setKeepAlive(true);
        // Each start call replaces the fallback URL and filename that enqueueFallback and the
        // download receiver read later.
        apkFallbackUrl = fallbackUrl == null ? "" : fallbackUrl;
        apkKeepName   = filename;
        // Registers again here in case registration in load was skipped because there was no
        // context then.
        registerDownloadReceiver();
        Context ctx = getContext();
        DownloadManager dm = ctx != null
            ? (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)
            : null;
        // Without DownloadManager only the fallback URL can still be tried; if there is none, or
        // it fails, the call rejects with "no-dm".
        if (dm == null) {
            if (enqueueFallback(filename)) { acceptApk("apk.fallback", "reason=no-dm-ftp"); resolveQueued(call, 0); return; }
            call.reject("no-dm");
            return;
        }
        // 同地址已在下载中：不重复入队，只清理旧包。
        long existing = findActiveApkDownloadId(dm, url);
        // A pending or running download of the same url is reused rather than enqueued again.
        // Older APKs except the current filename are purged, and the call resolves as queued.
        if (existing >= 0) {
            lastDownloadId = existing;
            int purged = 0;
            try { purged = purgeOlderApks(dm, filename, null); } catch (Exception ignored) {}
            sweepAppJunkInBackground(ctx, "dl-sweep", purged);
            resolveQueued(call, purged);
            return;
        }
        // 阿里云 OSS 直链不发 HEAD，直接进入下一步。
        boolean isOssUrl = url != null && url.toLowerCase().contains("aliyuncs.com");
        // Passing -1 as the remote size means "unknown", so findReusableApk accepts a same-url
        // package of any size of at least 10000 bytes.
        if (isOssUrl) { finishApkStart(url, filename, -1L, call); return; }

        // 其它地址先在后台 HEAD 取 Content-Length，用于与本地已下载的包比对大小。
        SdyBg.net(() -> {
            long announced = headContentLength(url);
            Runnable forward = () -> finishApkStart(url, filename, announced, call);
            if (getActivity() != null) getActivity().runOnUiThread(forward);
            else forward.run();
        });
    }

    /**
     * DownloadManager is looked up again because this can run after the background HEAD request.
     */
    private void finishApkStart(String url, String filename, long remote, PluginCall call) {
        Context ctx = getContext();
        DownloadManager dm = ctx != null
            ? (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)
            : null;
        if (dm == null) {
            if (enqueueFallback(filename)) { acceptApk("apk.fallback", "reason=no-dm-ftp"); resolveQueued(call, 0); return; }
            call.reject("no-dm");
            return;
        }
        try {
            // Purging is given both the filename and the reusable uri, so the package about to be
            // installed is never deleted.
            Uri reusableApk = findReusableApk(dm, url, remote);
            int purged = purgeOlderApks(dm, filename, reusableApk);
            sweepAppJunkInBackground(ctx, "dl-sweep", purged);
            if (reusableApk != null) {
                // 本地已有可用的同地址包，直接安装，免重下。
                promptInstall(reusableApk);
                JSObject ok = new JSObject();
                ok.put("installing", true);
                ok.put("purged", purged);
                call.resolve(ok);
                return;
            }
            // Runs only when the remote size is known. It removes successful same-url downloads
            // whose size differs, such as a truncated or outdated file, before a fresh enqueue.
            if (remote > 0) removeMismatchedSuccessful(dm, url, remote);
            if (enqueueApkDownload(url, filename)) { resolveQueued(call, purged); return; }
            // If the primary enqueue returns false, the fallback URL is tried once and logged with
            // the reason "enqueue-ftp".
            if (enqueueFallback(filename)) { acceptApk("apk.fallback", "reason=enqueue-ftp"); resolveQueued(call, purged); return; }
        } catch (Exception ex) {
            // After an exception the purge count is unknown, so 0 is reported if the fallback
            // succeeds.
            if (enqueueFallback(filename)) { acceptApk("apk.fallback", "reason=ex-ftp"); resolveQueued(call, 0); return; }
        }
        call.reject("download-fail");
    }

    private void resolveQueued(PluginCall call, int purged) {
        JSObject ok = new JSObject();
        ok.put("queued", true);
        ok.put("purged", purged);
        call.resolve(ok);
    }

    /**
     * The fallback URL is cleared before use, so a second call returns false until
     * startApkOrInstall sets a new one. This caps each start at one fallback attempt.
     */
    private boolean enqueueFallback(String filename) {
        if (apkFallbackUrl != null && !apkFallbackUrl.isEmpty()) {
            String url = apkFallbackUrl;
            apkFallbackUrl = "";
            return enqueueApkDownload(url, filename);
        }
        return false;
    }

    // 把 APK 下载流程的关键节点写入本地日志。
    private void acceptApk(String rule, String detail) {
        // Logging is best-effort: a null context or any store failure is ignored so the download
        // flow is never interrupted.
        Context ctx = getContext();
        if (ctx == null) return;
        try {
            SdyCrashLogStore.append(ctx, SdyCrashLogStore.fromPluginFields(ctx, "accept", "info",
                "[accept] " + rule, "", "", "", "", true, detail));
        } catch (Exception ignored) {}
    }

    // 阿里云直链经 HttpURLConnection GET 落到 cache 目录，再经 FileProvider 拉起安装；失败时尝试备用地址。
    private boolean startOssApkHttp(final String remoteUrl, String filenameHint) {
        // Returns true as soon as the background task is scheduled, so callers report "queued"
        // even if the HTTP download later fails; failures are handled in the UI runnable below.
        final Context ctx = getContext();
        if (ctx == null || remoteUrl == null || remoteUrl.isEmpty()) return false;
        final String fn = safeApkFileName(filenameHint);

        SdyBg.net(() -> {
            // The cache file is named from the sanitized filename and overwritten on each attempt
            // for the same name.
            File out = new File(ctx.getCacheDir(), "sdy-oss-" + fn);
            HttpURLConnection conn = null;
            boolean ok = false;
            int httpCode = -1;
            try {
                URL u = new URL(remoteUrl);
                conn = (HttpURLConnection) u.openConnection();
                conn.setInstanceFollowRedirects(true);
                // 15 s to connect and 120 s between reads.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(120000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "*/*");
                httpCode = conn.getResponseCode();
                // Only 2xx responses are saved; any other code leaves ok false and goes to the
                // fallback path with that code logged.
                if (httpCode >= 200 && httpCode < 300) {
                    InputStream in = conn.getInputStream();
                    FileOutputStream fos = new FileOutputStream(out);
                    try {
                        byte[] buf = new byte[8192];
                        int r;
                        while ((r = in.read(buf)) >= 0) fos.write(buf, 0, r);
                    } finally {
                        try { fos.close(); } catch (Exception ignored) {}
                        try { in.close(); } catch (Exception ignored) {}
                    }
                    // Files of 10000 bytes or less count as failures, for example a small error
                    // page served with a 200 code. The same threshold is used in findReusableApk.
                    if (out.isFile() && out.length() > 10000L) {
                        ok = true;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
            final boolean good = ok;
            final int code = httpCode;
            // The on-disk length is logged even on failure, which shows partial writes.
            final long len = out.isFile() ? out.length() : 0L;
            Runnable ui = () -> {
                if (good) {
                    acceptApk("apk.oss-get", "reason=ok;http=" + code + ";len=" + len);
                    try {
                        // The authority is the package name plus ".fileprovider"; it must name a
                        // FileProvider that can serve the cache directory, otherwise getUriForFile
                        // throws and the fallback path runs.
                        Uri u = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", out);
                        promptInstall(u);
                    } catch (Exception e) {
                        acceptApk("apk.oss-get", "reason=provider;http=" + code);
                        if (enqueueFallback(fn)) {
                            acceptApk("apk.fallback", "reason=oss-provider-ftp");
                        }
                    }
                } else {
                    acceptApk("apk.oss-get", "reason=fail;http=" + code + ";len=" + len);
                    boolean fb = enqueueFallback(fn);
                    if (fb) acceptApk("apk.fallback", "reason=oss-http-ftp;http=" + code);
                }
            };
            // Without an activity the runnable is posted to the main looper, so the install prompt
            // and fallback still run on the UI thread.
            if (getActivity() != null) getActivity().runOnUiThread(ui);
            else MAIN.post(ui);
        });
        return true;
    }

    private boolean enqueueApkDownload(String url, String filename) {
        // URLs containing aliyuncs.com skip DownloadManager and the duplicate check entirely.
        if (url != null && url.toLowerCase().contains("aliyuncs.com")) {
            return startOssApkHttp(url, filename);
        }
        registerDownloadReceiver();
        Context ctx = getContext();
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return false;
        // 已有同地址下载在进行 → 不重复入队。
        long existing = findActiveApkDownloadId(dm, url);
        if (existing >= 0) {
            lastDownloadId = existing;
            return true;
        }
        String fname = safeApkFileName(filename);
        Uri uri = Uri.parse(url);
        DownloadManager.Request req = new DownloadManager.Request(uri);
        // 标题用净化后的文件名。
        req.setTitle(fname);
        // The notification description comes from an app string resource; the title is the
        // sanitized file name.
        req.setDescription(ctx.getString(R.string.sdy_apk_download_notif));
        req.setMimeType("application/vnd.android.package-archive");
        // The notification shows during the download and stays after it completes.
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setAllowedOverMetered(true);
        req.setAllowedOverRoaming(true);
        try {
            // If the sanitized name is rejected as a destination, "drarolia.apk" is tried. If that
            // also throws, DownloadManager keeps its default destination.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);
        } catch (Exception ignored) {
            try { req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "drarolia.apk"); } catch (Exception ignored2) {}
        }
        try {
            // Storing the new id makes the receiver ignore completions of any earlier download.
            lastDownloadId = dm.enqueue(req);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 只取文件名部分并去掉非法字符；长度或扩展名不合规时回落默认名。
    static String safeApkFileName(String filename) {
        // Example: "C:\dl\a?.apk" → "C:/dl/a?.apk" → "a?.apk" → "a.apk" (5 characters, ends in
        // .apk, so it is kept). "readme.txt" or a 130-character name returns "drarolia.apk".
        if (filename == null) return "drarolia.apk";
        String noDir = filename.trim().replace('\\', '/');
        int slash = noDir.lastIndexOf('/');
        if (slash >= 0) noDir = noDir.substring(slash + 1);
        String fname = noDir.replaceAll("[\\x00-\\x1f<>:\"|?*]", "");
        if (fname.length() < 5 || fname.length() > 120 || !fname.toLowerCase().endsWith(".apk")) {
            return "drarolia.apk";
        }
        return fname;
    }

    // 识别本应用的 apk：drarolia.apk、诵读云.apk 以及 诵读云v / 诵读云V 开头的包。
    static boolean isOurApkFileName(String fileName) {
        if (fileName == null || fileName.isEmpty()) return false;
        String n = fileName.trim().replace('\\', '/');
        int slash = n.lastIndexOf('/');
        if (slash >= 0) n = n.substring(slash + 1);
        // Five characters is the shortest name with a ".apk" extension.
        if (n.length() < 5 || !n.toLowerCase().endsWith(".apk")) return false;
        // The Latin name is matched case-insensitively; the other names are matched exactly,
        // except for the v/V variant prefix on the next line.
        if (n.equalsIgnoreCase("drarolia.apk") || n.equals("诵读云.apk")) return true;
        if (n.startsWith("诵读云v") || n.startsWith("诵读云V")) return true;
        return false;
    }

    private static String apkNameFromLocal(String localUri) {
        if (localUri == null || localUri.isEmpty()) return "";
        try {
            Uri u = Uri.parse(localUri);
            String last = u.getLastPathSegment();
            return last != null ? last : "";
        } catch (Exception e) {
            int slash = localUri.lastIndexOf('/');
            return slash >= 0 ? localUri.substring(slash + 1) : localUri;
        }
    }

    /**
     * The flag is static and volatile, so it is shared by all plugin instances and threads in the
     * process.
     */
    private static volatile boolean sApkSweepArmed;

    // 启动后延迟一次静默清理旧 apk，整个进程只安排一次。
    private void scheduleSilentApkSweep() {
        if (sApkSweepArmed) return;
        Context ctx = getContext();
        if (ctx == null) return;
        // The flag is set before posting, so a repeated load() does not schedule a second sweep.
        sApkSweepArmed = true;
        // The application context is captured so the delayed task does not hold the activity.
        final Context app = ctx.getApplicationContext();
        final StatusBarPlugin self = this;
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay is counted on the main looper, but the sweep itself runs on a
                // background IO task.
                SdyBg.ioTag("sdy-apk-sweep", new Runnable() {
                    @Override
                    public void run() {
                        self.silentSweepDownloadedApks(app);
                    }
                });
            }
        }, APK_SWEEP_AFTER_MS);
    }

    // 清理下载管理器与 Downloads 目录中的旧 apk，再扫 app 垃圾，结果写入日志。
    private void silentSweepDownloadedApks(Context ctx) {
        // A value of -1 in the log means the DownloadManager purge threw.
        int purged = -1;
        try {
            DownloadManager dm = ctx != null ? (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE) : null;
            // An empty keep name and a null uri mean every APK matched by isOurApkFileName is
            // removed. A null manager still lets the Downloads folder scan run.
            purged = purgeOlderApks(dm, "", null);
        } catch (Exception ignored) {}
        sweepAppJunk(ctx, "boot-sweep", purged);
    }

    private void sweepAppJunk(Context ctx, String source, int dmPurged) {
        // A default Result is prepared so the log line is still written when the sweep throws; in
        // that case junk is set to -1.
        SdyAppJunk.Result j = new SdyAppJunk.Result();
        try {
            j = SdyAppJunk.sweep(ctx);
        } catch (Exception ignored) {
            j.junk = -1;
        }
        try {
            SdyCrashLogStore.append(ctx, SdyCrashLogStore.fromPluginFields(ctx, "accept", "info",
                "[accept] apk-gate.purge", "", "", "", "", true,
                "reason=" + source + " n=" + dmPurged + " junk=" + j.junk
                    + " orphan=" + j.orphan + " prev=" + j.prev + " keep="));
        } catch (Exception ignored) {}
    }

    private void sweepAppJunkInBackground(Context ctx, String source, int dmPurged) {
        if (ctx == null) return;
        // The application context is passed so the background task does not keep the activity
        // alive.
        final Context app = ctx.getApplicationContext();
        SdyBg.io(new Runnable() {
            @Override
            public void run() {
                sweepAppJunk(app, source, dmPurged);
            }
        });
    }

    // 删除旧 apk（暂停/成功/失败的下载记录与 Downloads 目录中的文件），保留 keepFilename 与 keepUri；返回删除数。
    private int purgeOlderApks(DownloadManager dm, String keepFilename, Uri keepUri) {
        int purged = 0;
        // The kept name is sanitized the same way enqueueApkDownload names files, so
        // "x/drarolia.apk" protects "drarolia.apk".
        String keepName = (keepFilename == null || keepFilename.trim().isEmpty())
            ? ""
            : safeApkFileName(keepFilename);
        if (dm != null) {
            DownloadManager.Query q = new DownloadManager.Query();
            // Pending and running downloads are excluded, so an in-progress download is never
            // removed.
            q.setFilterByStatus(DownloadManager.STATUS_PAUSED
                | DownloadManager.STATUS_SUCCESSFUL
                | DownloadManager.STATUS_FAILED);
            Cursor c = dm.query(q);
            if (c != null) {
                try {
                    int titleIdx = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
                    int localIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    int idIdx = c.getColumnIndex(DownloadManager.COLUMN_ID);
                    // If the id column is missing, no row is touched.
                    while (idIdx >= 0 && c.moveToNext()) {
                        long id = c.getLong(idIdx);
                        String title = titleIdx >= 0 ? c.getString(titleIdx) : "";
                        String fromLocal = apkNameFromLocal(localIdx >= 0 ? c.getString(localIdx) : "");
                        // The local file name is preferred; the title is the fallback, and
                        // enqueueApkDownload sets the title to the same sanitized name.
                        String candidate = !fromLocal.isEmpty() ? fromLocal : (title != null ? title.trim() : "");
                        if (!isOurApkFileName(candidate)) continue;
                        if (keepName.equals(candidate)) continue;
                        // downloadedApkUri returns a uri only for successful rows, so the keepUri
                        // match can protect only a completed download.
                        Uri row = downloadedApkUri(id);
                        if (keepUri != null && row != null && keepUri.equals(row)) continue;
                        try {
                            dm.remove(id);
                            purged++;
                        } catch (Exception ignored) {}
                    }
                } finally {
                    c.close();
                }
            }
        }
        try {
            // The public Downloads folder is also scanned for files with our names; access
            // failures are ignored and the DownloadManager count is still returned.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File[] files = (dir != null && dir.isDirectory()) ? dir.listFiles() : null;
            if (files != null) {
                for (File f : files) {
                    if (f == null || !f.isFile()) continue;
                    if (!isOurApkFileName(f.getName())) continue;
                    if (keepName.equals(f.getName())) continue;
                    // The kept uri protects a file only when the uri's path equals the file's
                    // absolute path.
                    if (keepUri != null && f.getAbsolutePath().equals(keepUri.getPath())) continue;
                    if (f.delete()) purged++;
                }
            }
        } catch (Exception ignored) {}
        return purged;
    }

    // 监听下载完成：成功则拉起安装，否则记录状态并尝试备用地址。
    private void registerDownloadReceiver() {
        if (receiverRegistered) return;
        Context ctx = getContext();
        if (ctx == null) return;
        downloadDone = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (i == null) return;
                String act = i.getAction();
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(act)) return;
                long id = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completions of other apps' downloads, and of earlier downloads replaced by a
                // newer enqueue, are ignored.
                if (id < 0 || id != lastDownloadId) return;
                // A null uri means the download did not succeed, so the failure branch logs the
                // status and tries the fallback once.
                Uri uri = downloadedApkUri(id);
                if (uri != null) {
                    promptInstall(uri);
                } else {
                    // 取出失败的状态码与原因写入日志。
                    DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Both values stay -1 when the row or its columns cannot be read.
                    int status = -1, reason = -1;
                    if (dm != null) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(id);
                        Cursor cur = dm.query(q);
                        if (cur != null) {
                            try {
                                if (cur.moveToFirst()) {
                                    int si = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    int ri = cur.getColumnIndex(DownloadManager.COLUMN_REASON);
                                    status = si >= 0 ? cur.getInt(si) : -1;
                                    reason = ri >= 0 ? cur.getInt(ri) : -1;
                                }
                            } finally { cur.close(); }
                        }
                    }
                    acceptApk("apk.dm-fail", "reason=dm-fail;status=" + status + ";why=" + reason);
                    // The fallback reuses the filename from the last start call, because the
                    // receiver has no call of its own.
                    if (enqueueFallback(apkKeepName)) {
                        acceptApk("apk.fallback", "reason=dm-fail-ftp;status=" + status + ";why=" + reason);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // On Android 13+ registration takes an explicit export flag; the completion broadcast is
        // sent by the system download service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(downloadDone, filter, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(downloadDone, filter);
        }
        receiverRegistered = true;
    }

    // 取已成功下载项的 URI：优先 getUriForDownloadedFile，否则回落 COLUMN_LOCAL_URI。
    private Uri downloadedApkUri(long id) {
        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return null;
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(id);
        Cursor cur = dm.query(q);
        if (cur == null) return null;
        try {
            if (!cur.moveToFirst()) return null;
            int statusIdx = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
            // Non-successful rows return null. If the status column is missing, the uri lookup
            // goes ahead anyway.
            if (statusIdx >= 0 && cur.getInt(statusIdx) != DownloadManager.STATUS_SUCCESSFUL) return null;
            // The manager's own uri is preferred; the raw local uri string is used only when it
            // returns null.
            Uri downloadable = dm.getUriForDownloadedFile(id);
            if (downloadable != null) return downloadable;
            int idx = cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            if (idx < 0) return null;
            String local = cur.getString(idx);
            return local == null || local.isEmpty() ? null : Uri.parse(local);
        } finally {
            cur.close();
        }
    }

    // 拉起系统安装界面。Android 8+ 未获"安装未知应用"授权时先打开对应设置页并暂存 uri，
    // 授权返回后由 handleOnResume 重新调用。统一在 UI 线程执行。
    private void promptInstall(Uri localUri) {
        Context ctx = getContext();
        if (ctx == null || localUri == null) return;
        // The same install logic is used both from background callbacks and from resume, so it is
        // wrapped to run on the UI thread.
        final Runnable r = () -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !ctx.getPackageManager().canRequestPackageInstalls()) {
            // The uri is kept so handleOnResume can retry after the user comes back from the
            // permission screen.
            pendingInstall = localUri;
            try {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settings.setData(Uri.parse("package:" + ctx.getPackageName()));
                // 从非 Activity context 启动需要 NEW_TASK。
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(settings);
                // The toast shows the app's string resource explaining the install permission.
                Toast.makeText(ctx,
                    ctx.getString(R.string.sdy_apk_allow_unknown),
                    Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {}
            return;
        }
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(localUri, "application/vnd.android.package-archive");
            // The read grant lets the package installer open a content uri it does not own.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(install);
            // The pending uri is cleared only after the installer starts; a start failure keeps it
            // for the next resume.
            pendingInstall = null;
        } catch (Exception ex) {
            // 拉起失败时保留 uri，下次 resume 再试。
            pendingInstall = localUri;
        }
        };
        if (getActivity() != null) getActivity().runOnUiThread(r);
        else r.run();
    }

    // 查找同地址、正在排队或下载中的任务 id；没有则返回 -1。
    private static long findActiveApkDownloadId(DownloadManager dm, String url) {
        // Matching is an exact string comparison on the requested uri, so the same file with a
        // different query string counts as a different download.
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
        Cursor cur = dm.query(q);
        if (cur == null) return -1;
        try {
            int url_idx = cur.getColumnIndex(DownloadManager.COLUMN_URI);
            int id_idx  = cur.getColumnIndex(DownloadManager.COLUMN_ID);
            // If either column is missing, no active download is reported.
            if (url_idx < 0 || id_idx < 0) return -1;
            while (cur.moveToNext()) {
                if (url.equals(cur.getString(url_idx))) return cur.getLong(id_idx);
            }
        } finally {
            cur.close();
        }
        return -1;
    }

    // 查找同地址、已成功、大小≥10KB 且与远端大小一致（远端未知时不比）的本地包。
    private Uri findReusableApk(DownloadManager dm, String url, long remote) {
        // Example: remote = 5000000, manager total = 5000000, file on disk = 4990000. The disk
        // size wins, it differs from remote, so the row is skipped and a fresh download follows.
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        Cursor cur = dm.query(q);
        if (cur == null) return null;
        try {
            int url_idx   = cur.getColumnIndex(DownloadManager.COLUMN_URI);
            int id_idx    = cur.getColumnIndex(DownloadManager.COLUMN_ID);
            int total_idx = cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            if (url_idx < 0 || id_idx < 0) return null;
            while (cur.moveToNext()) {
                String dl = cur.getString(url_idx);
                if (url == null || !url.equals(dl)) continue;
                long id     = cur.getLong(id_idx);
                long local  = total_idx >= 0 ? cur.getLong(total_idx) : -1;
                // 文件实际大小优先于 DownloadManager 记录的 total_size。
                Uri candidate = downloadedApkUri(id);
                long disk   = apkUriSize(candidate);
                if (disk > 0) local = disk;
                // Rows under 10000 bytes are skipped, the same threshold used for OSS downloads.
                if (local < 10000) continue;
                if (remote > 0 && local != remote) continue;
                // A size match without a readable uri is skipped, and the loop keeps looking for
                // another row.
                if (candidate != null) return candidate;
            }
        } finally {
            cur.close();
        }
        return null;
    }

    // 删除同地址已成功、但大小与远端不一致的下载项。
    private void removeMismatchedSuccessful(DownloadManager dm, String url, long remote) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        Cursor cur = dm.query(q);
        if (cur == null) return;
        try {
            int url_idx   = cur.getColumnIndex(DownloadManager.COLUMN_URI);
            int id_idx    = cur.getColumnIndex(DownloadManager.COLUMN_ID);
            int total_idx = cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            if (url_idx < 0 || id_idx < 0) return;
            while (cur.moveToNext()) {
                String dl = cur.getString(url_idx);
                // Rows with no url, or a different url, are left alone.
                if (dl == null || !url.equals(dl)) continue;
                long id     = cur.getLong(id_idx);
                long local  = total_idx >= 0 ? cur.getLong(total_idx) : -1;
                long disk   = apkUriSize(downloadedApkUri(id));
                if (disk > 0) local = disk;
                // Unknown sizes (0 or less) and matching sizes are kept; only a known mismatch is
                // removed.
                if (local <= 0 || local == remote) continue;
                dm.remove(id);
            }
        } finally {
            cur.close();
        }
    }

    // 读取 uri 对应文件的实际大小，失败返回 -1。
    private long apkUriSize(Uri uri) {
        // Used to compare real file sizes; -1 means unknown, and callers then fall back to the
        // manager's recorded total.
        if (uri == null) return -1;
        Context ctx = getContext();
        if (ctx == null) return -1;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
            // getStatSize gives -1 when the descriptor is not a regular file.
            return pfd != null ? pfd.getStatSize() : -1;
        } catch (Exception ignored) {
            return -1;
        } finally {
            if (pfd != null) {
                try { pfd.close(); } catch (Exception ignored) {}
            }
        }
    }

    // HEAD 请求（4s 超时）取 Content-Length，失败或 HTTP ≥ 400 返回 -1。
    private static long headContentLength(String urlStr) {
        java.net.HttpURLConnection conn = null;
        try {
            java.net.URL u = new java.net.URL(urlStr);
            conn = (java.net.HttpURLConnection) u.openConnection();
            conn.setInstanceFollowRedirects(true);
            // Short 4 s timeouts limit the wait before the download decision; on timeout the size
            // is treated as unknown (-1).
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");
            int code = conn.getResponseCode();
            // After redirects any code below 400 is accepted, and the length may still be -1 if
            // the server sends no Content-Length.
            if (code >= 400) return -1;
            // The long variant exists from API 24; the int form on older versions cannot represent
            // sizes above 2 GB.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                return conn.getContentLengthLong();
            }
            return conn.getContentLength();
        } catch (Exception ignored) {
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // 只允许白名单域名下、https 协议、路径以 .apk 结尾的地址。
    static boolean isAllowedExternalUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            Uri u = Uri.parse(url);
            if (!"https".equalsIgnoreCase(u.getScheme())) return false;
            String host = u.getHost();
            if (host == null) return false;
            String h = host.toLowerCase();
            // The two named hosts also match themselves exactly, while aliyuncs.com matches only
            // as a subdomain suffix.
            boolean hostOk = h.equals("app-home.example") || h.endsWith(".app-home.example")
                || h.equals("app-mirror.example") || h.endsWith(".app-mirror.example")
                || h.endsWith(".aliyuncs.com");
            if (!hostOk) return false;
            String path = u.getPath();
            if (path == null) return false;
            return path.toLowerCase().endsWith(".apk");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the reply for overlay(), in the same shape and units as the "insets" event.
     */
    private JSObject insetResult() {
        JSObject o = new JSObject();
        o.put("top", pxToCss(insetTopPx));
        o.put("bottom", pxToCss(insetBottomPx));
        o.put("ime", pxToCss(insetImePx));
        return o;
    }

    private static void rememberHomeNavBottom(int v) {
        // Negative values are clamped to 0; the field is static, so the last value from any
        // instance is the one SdyPageSafe and homeNavBottomPx() see.
        homeNavBottomPx = Math.max(0, v);
        SdyPageSafe.onHomeNavBottom(homeNavBottomPx);
    }

    // 最新底部导航栏高度（px）。
    static int homeNavBottomPx() {
        return homeNavBottomPx;
    }

    private double pxToCss(int px) {
        DisplayMetrics d = getActivity().getResources().getDisplayMetrics();
        // If the display density is missing or invalid, 3 is assumed.
        float density = d != null && d.density > 0 ? d.density : 3f;
        // Rounds to two decimals; for example 80 px at density 2.75 gives 29.0909…, reported as
        // 29.09.
        return Math.round((px / density) * 100.0) / 100.0;
    }

    private int fallbackNavBarHeight() {
        // The height is looked up by the system dimen name; if that name is absent, 48 dp is used,
        // which is 144 px at density 3.
        int id = getActivity().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) return getActivity().getResources().getDimensionPixelSize(id);
        // 兜底：48 dp
        return Math.round(48f * getActivity().getResources().getDisplayMetrics().density);
    }

    private int fallbackStatusBarHeight() {
        int id = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) return getActivity().getResources().getDimensionPixelSize(id);
        // Without the system dimen, 24 dp is used; for example, 60 px at density 2.5.
        return Math.round(24f * getActivity().getResources().getDisplayMetrics().density);
    }
}
