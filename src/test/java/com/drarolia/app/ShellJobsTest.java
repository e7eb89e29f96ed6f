package com.drarolia.app;

import static com.drarolia.app.Page.data;
import static com.drarolia.app.Page.error;
import static com.drarolia.app.Page.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The app shell's jobs, each run through MainActivity and the bridge, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Path under the app's files dir where an installed OTA copy lives, holding index.html and
     * ota-manifest.json.
     */
    private static final String OTA = "drarolia-ota/current";
    /**
     * Splash folder inside a web root, used under both the bundled assets and the OTA copy.
     */
    private static final String SPLASH = "chazuo-assets/images/splash/";

    // ── 1. Boot entry and living room ──

    @Test
    public void bootEntryChoosesAReadyOtaAndTheLivingRoomOpensIt() throws Exception {
        // No OTA is on disk yet, so the first entry is the bundled one.
        Page page = Page.startAccepted();
        assertEquals("bundled", data(page.call("DraroLiaBoot.getEntry")).getString("source"));
        // Revision 200 is above the bundled revision of 100, and a minimum shell of 1 is met, so
        // this copy is taken.
        ota(page.activity, "{\"revision\":200,\"min_shell_code\":1}");
        JSONObject e = data(page.call("DraroLiaBoot.getEntry"));
        assertEquals("ota", e.getString("source"));
        assertTrue(e.getBoolean("useOta"));
        assertEquals("200", e.getString("revision"));
        assertEquals("drarolia-ota/current/index.html", e.getString("localPath"));
        // Clears the load log so the next check only sees what openLivingRoom loads.
        PageWebView.seen.clear();
        assertEquals("ota", data(page.call("DraroLiaBoot.openLivingRoom")).getString("source"));
        // Opening the living room points the bridge's server base at the OTA folder's absolute
        // path and loads the local origin again.
        assertEquals(new File(page.activity.getFilesDir(), OTA).getAbsolutePath(),
                page.activity.getBridge().getServerBasePath());
        assertTrue(PageWebView.seen.contains("load https://localhost"));
    }

    @Test
    public void otaIsSkippedForANewerShellOrAnOlderRevisionAndTakenAtStart() throws Exception {
        // The OTA is written before the activity starts, so the start itself picks it.
        Application app = RuntimeEnvironment.getApplication();
        ota(app, "{\"revision\":200,\"min_shell_code\":1}");
        Page page = Page.startAccepted();
        // A ready OTA is the start's own server path.
        assertEquals(new File(app.getFilesDir(), OTA).getAbsolutePath(), page.activity.getBridge().getServerBasePath());
        // The manifest's versionCode is 1: an OTA asking for shell 2 waits for a new APK.
        ota(app, "{\"revision\":200,\"min_shell_code\":2}");
        assertEquals("bundled", data(page.call("DraroLiaBoot.getEntry")).getString("source"));
        // This manifest has no min_shell_code, but revision 50 is below the bundled 100, so the
        // bundled copy stays and reports its own revision.
        ota(app, "{\"revision\":50}");
        JSONObject e = data(page.call("DraroLiaBoot.getEntry"));
        assertEquals("bundled", e.getString("source"));
        assertEquals("100", e.getString("revision"));
        // A millisecond stamp as revision: the copy is moved aside and the bundled one opens.
        ota(app, "{\"revision\":1700000000000}");
        PageWebView.seen.clear();
        // After openLivingRoom the stamped copy sits at current-legacy-ms-<revision>, and the
        // bridge serves the bundled asset path again.
        assertEquals("bundled", data(page.call("DraroLiaBoot.openLivingRoom")).getString("source"));
        assertTrue(new File(app.getFilesDir(), "drarolia-ota/current-legacy-ms-1700000000000/index.html").isFile());
        assertEquals("public/app/drarolia", page.activity.getBridge().getServerBasePath());
    }

    // ── 2. OTA unzip ──

    @Test
    public void otaZipIsCheckedAndExtracted() throws Exception {
        Page page = Page.startAccepted();
        Path zip = zip("shell-ota.zip", "index.html", "ota-manifest.json");
        // page.file places the zip at the relative path that the call then names as zipPath.
        page.file(zip, "ota-dl/ota.zip");
        JSONObject r = page.call("DraroLiaBoot.unzipOtaZip", options("zipPath", "ota-dl/ota.zip", "destDir", OTA,
                "sha256", sha(zip), "bytes", Files.size(zip)));
        // n is 2, one for each entry the helper put in the zip.
        assertEquals(2, data(r).getInt("n"));
        assertTrue(new File(page.activity.getFilesDir(), OTA + "/ota-manifest.json").isFile());
        // The extracted manifest carries revision 300, above the bundled 100, so boot now prefers
        // the OTA.
        assertEquals("ota", data(page.call("DraroLiaBoot.getEntry")).getString("source"));
    }

    @Test
    public void otaUnzipRejectsWrongSizeHashPathsAndEntries() throws Exception {
        Page page = Page.startAccepted();
        Path zip = zip("shell-ota2.zip", "index.html");
        page.file(zip, "dl/a.zip");
        String sha = sha(zip);
        // Each case gives back only the error text. An all-zero digest, a byte count one too high
        // and a too-short hash all fail as "hash", so the size is checked as well as the digest.
        assertEquals("hash", unzip(page, "dl/a.zip", "x", "0".repeat(64), 0));
        assertEquals("hash", unzip(page, "dl/a.zip", "x", sha, Files.size(zip) + 1));
        assertEquals("hash", unzip(page, "dl/a.zip", "x", "abc", 0));
        // A zip path with no file behind it fails as "http", not "unzip".
        assertEquals("http", unzip(page, "dl/none.zip", "x", sha, 0));
        // A destination that climbs out with ../ and an empty zip path both fail as "unzip". The
        // check below shows no plain "x" folder was made by any of these calls.
        assertEquals("unzip", unzip(page, "dl/a.zip", "../x", sha, 0));
        assertEquals("unzip", unzip(page, "", "x", sha, 0));
        assertFalse(new File(page.activity.getFilesDir(), "x").exists());
        // The entry name itself climbs out with ../. The whole zip is refused, and nothing lands
        // one level above the destination.
        Path evil = zip("shell-evil.zip", "../evil.html");
        page.file(evil, "dl/b.zip");
        assertEquals("unzip", unzip(page, "dl/b.zip", "x", sha(evil), 0));
        assertFalse(new File(page.activity.getFilesDir(), "evil.html").exists());
    }

    // ── 3. Splash GIF ──

    @Test
    public void splashPlaysTheFallbackFirstAndHides() throws Exception {
        Page page = Page.startAccepted();
        // First splash on a fresh install: count 1, turned on, playing video5.gif, with the daily
        // field at 1.
        JSONObject s = data(page.call("DraroLiaBoot.playSplashGif"));
        assertEquals(1, s.getInt("splashGifN"));
        assertEquals(1, s.getInt("splashGifOn"));
        assertEquals("video5.gif", s.getString("splashGifAsset"));
        assertEquals(1, s.getInt("splashGifDaily"));
        // hideSplashGif answers off at once. After 500 ms of looper time the state read back is
        // still off.
        assertEquals(0, data(page.call("DraroLiaBoot.hideSplashGif")).getInt("splashGifOn"));
        page.pass(500);
        assertEquals(0, data(page.call("DraroLiaBoot.getSplashGif")).getInt("splashGifOn"));
    }

    @Test
    public void laterSplashesPickFromTheCatalogAndDownloadAMissingOne() throws Exception {
        StandInServer server = StandInServer.start();
        Files.copy(Path.of("src/main/assets/public/app/drarolia/" + SPLASH + "video6.gif"),
                server.files().resolve("shell-dl.gif"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Page page = Page.startAccepted();
        // Writes the daily-splash preference as true with commit, so it is stored before the first
        // play below reads it.
        page.activity.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
                .putBoolean("sdy_splash_daily_v1", true).commit();
        // The catalog and calendar go in the OTA copy's splash folder. Only these files are
        // written there, with no OTA index.
        File dir = new File(page.activity.getFilesDir(), OTA + "/" + SPLASH);
        // Today's calendar line narrows the catalog to one name.
        write(dir, "catalog.json", "{\"gifs\":[\"video5.gif\",\"video6.gif\",\"video7.gif\"]}");
        // The calendar line's date range covers any run and names video7, so only that catalog
        // entry is left.
        write(dir, "calendar.txt", "2000-01-01 2999-12-31 video7\n");
        assertEquals("video7.gif", splash(page).getString("splashGifAsset"));
        // A name on no disk comes from the splash host.
        write(dir, "catalog.json", "{\"gifs\":[\"shell-dl.gif\"]}");
        // Removing the calendar lets the whole catalog count again.
        new File(dir, "calendar.txt").delete();
        JSONObject s = splash(page);
        assertEquals("shell-dl.gif", s.getString("splashGifAsset"));
        // splashGifDl is 1 for a download. The file is kept under drarolia-splash, and the server
        // logged the request at /app/splash/<name>.
        assertEquals(1, s.getInt("splashGifDl"));
        assertTrue(new File(page.activity.getFilesDir(), "drarolia-splash/shell-dl.gif").isFile());
        assertNotNull(server.last("/app/splash/shell-dl.gif"));
        // A name the host lacks falls back to the catalog's fallback.
        write(dir, "catalog.json", "{\"gifs\":[\"shell-none.gif\"]}");
        // The server has no such file, so play falls back to video5.gif and reports no download.
        s = splash(page);
        assertEquals("video5.gif", s.getString("splashGifAsset"));
        assertEquals(0, s.getInt("splashGifDl"));
    }

    // ── 4. Boot clock ──

    @Test
    public void bootClockReportsTheFourSegments() throws Exception {
        Page page = Page.startAccepted();
        JSONObject c = data(page.call("DraroLiaBoot.getBootClock"));
        // segs names four timings in a fixed order, each a whole number. The failure message shows
        // the string that came back.
        assertTrue(c.getString("segs"), c.getString("segs").matches("install=\\d+,capconfig=\\d+,bootpick=\\d+,bridge=\\d+"));
        assertTrue(c.getLong("elapsedMs") >= 0);
    }

    // ── 5. Crash log ──

    @Test
    public void crashLogKeepsWrittenRowsUntilDrained() throws Exception {
        Page page = Page.startAccepted();
        // Drains once first, so rows written while starting up don't count.
        page.call("DraroLiaCrashLog.drainPending");
        // The first row fills every field. native_engine is passed as a JSON boolean and read back
        // as one.
        page.call("DraroLiaCrashLog.writePending", options("source", "web", "level", "error", "message", "m1", "stack", "s1",
                "page_url", "https://localhost/", "app_version", "1.0", "ota_revision", "100", "native_engine", true, "extra", "e1"));
        // The second row gives only source, level and message, and its native_engine comes back
        // false.
        page.call("DraroLiaCrashLog.writePending", options("source", "web", "level", "warn", "message", "m2"));
        // raw is a JSON array in text form, with rows in the order they were written.
        JSONArray rows = new JSONArray(data(page.call("DraroLiaCrashLog.drainPending")).getString("raw"));
        assertEquals(2, rows.length());
        JSONObject a = rows.getJSONObject(0);
        assertEquals("m1 s1 https://localhost/ 1.0 100 e1 true", a.getString("message") + " " + a.getString("stack") + " "
                + a.getString("page_url") + " " + a.getString("app_version") + " " + a.getString("ota_revision") + " "
                + a.getString("extra") + " " + a.getBoolean("native_engine"));
        assertEquals("m2", rows.getJSONObject(1).getString("message"));
        assertFalse(rows.getJSONObject(1).getBoolean("native_engine"));
        // Draining empties the store, so a second drain returns an empty array.
        assertEquals("[]", data(page.call("DraroLiaCrashLog.drainPending")).getString("raw"));
    }

    // ── 6. Status bar and insets ──

    @Test
    public void statusBarOverlaysReportsInsetsAndSetsIconColour() throws Exception {
        Page page = Page.startAccepted();
        // overlay answers the current top, bottom and ime insets straight away.
        JSONObject o = data(page.call("DraroLiaStatusBar.overlay"));
        assertTrue(o.has("top") && o.has("bottom") && o.has("ime"));
        // Subscribes to the plugin's "insets" events. Page.answers reads them back by the returned
        // key.
        String insets = page.listen("DraroLiaStatusBar", "insets");
        float density = page.activity.getResources().getDisplayMetrics().density;
        // Insets are given in pixels, as 30 and 16 times the density, so reports in dp come back
        // as 30 and 16 at any density.
        WindowInsetsCompat in = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, Math.round(30 * density), 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, Math.round(16 * density)))
                .build();
        ViewCompat.dispatchApplyWindowInsets(page.activity.getBridge().getWebView(), in);
        // Lets the main looper run for 50 ms so the event is delivered.
        page.pass(50);
        List<JSONObject> ev = Page.answers(insets);
        JSONObject last = ev.get(ev.size() - 1).getJSONObject("data");
        assertEquals(30.0, last.getDouble("top"), 0.01);
        assertEquals(16.0, last.getDouble("bottom"), 0.01);
        // After the dispatch, overlay answers the new bottom too, not only the event.
        assertEquals(16.0, data(page.call("DraroLiaStatusBar.overlay")).getDouble("bottom"), 0.01);
        Window w = page.activity.getWindow();
        // light=false turns the light-status-bar appearance on, meaning dark icons, and light=true
        // turns it off. The flag names the icon colour, not the bar's.
        page.call("DraroLiaStatusBar.setLightIcons", options("light", false));
        assertTrue(WindowCompat.getInsetsController(w, w.getDecorView()).isAppearanceLightStatusBars());
        page.call("DraroLiaStatusBar.setLightIcons", options("light", true));
        assertFalse(WindowCompat.getInsetsController(w, w.getDecorView()).isAppearanceLightStatusBars());
    }

    // ── 7. APK update ──

    @Test
    public void apkFromTheOssHostLandsInTheCacheAndAsksToAllowInstalls() throws Exception {
        // startFresh turns the install grant off first, so the download ends at the settings
        // screen.
        Page page = startFresh();
        // A bucket-host URL is queued and saved in the cache dir under one fixed file name,
        // whatever file the URL names.
        JSONObject r = page.call("DraroLiaStatusBar.openExternalUrl",
                options("url", "https://apk-bucket.oss-cn-hangzhou.aliyuncs.com/app/shell-oss.apk"));
        assertTrue(data(r).getBoolean("queued"));
        File apk = new File(page.activity.getCacheDir(), "sdy-oss-drarolia.apk");
        Intent settings = waitStarted(page);
        assertEquals(65536, apk.length());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings intent targets this app's own package.
        assertEquals("package:com.drarolia.app", settings.getDataString());
    }

    @Test
    public void apkOffTheListRejectsADownloadManagerOneCompletesAndAGrantOpensTheInstaller() throws Exception {
        Page page = startFresh();
        // Refused, in order: an unlisted host, plain http, a file that isn't an .apk, a host that
        // only ends with the listed name, and an empty string.
        for (String url : new String[] {"https://x.example/a.apk", "http://app-home.example/a.apk",
                "https://app-home.example/a.zip", "https://evilapp-home.example/a.apk", ""}) {
            assertEquals(url, "url not allowed", error(page.call("DraroLiaStatusBar.openExternalUrl", options("url", url))));
        }
        // app-home hosts go through the DownloadManager into Downloads.
        JSONObject q = page.call("DraroLiaStatusBar.openExternalUrl",
                options("url", "https://app-home.example/dl/shell-dm.apk", "filename", "drarolia.apk"));
        assertTrue(data(q).getBoolean("queued"));
        DownloadManager dm = (DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Finds the queued request's id by matching its URI among the DownloadManager's rows. The
        // id stays -1 if there is no match.
        long id = -1;
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                if ("https://app-home.example/dl/shell-dm.apk".equals(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)))) {
                    id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                }
            }
        }
        // Its completion asks for the install, first for the right to install.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        page.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, waitStarted(page).getAction());
        // Once the user allows installs, the cached OSS package opens in the installer.
        page.call("DraroLiaStatusBar.openExternalUrl", options("url", "https://apk-bucket.oss-cn-hangzhou.aliyuncs.com/shell-oss2.apk"));
        // A second bucket download reaches the settings screen again, because the grant is still
        // off.
        waitStarted(page);
        // Grants installs, then pauses and resumes the activity. The waiting package is opened in
        // the installer on the way back.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        page.controller.pause().resume();
        page.pass(50);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Only the scheme and authority are compared, because the regex drops everything after the
        // host.
        assertEquals("content://com.drarolia.app.fileprovider", install.getDataString().replaceAll("(//[^/]+)/.*", "$1"));
        // The installer is given read permission for the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    // ── 8. Bundled font ──

    @Test
    public void bundledFontComesFromTheAssetsOrTheSkinStore() throws Exception {
        Page page = Page.startAccepted();
        // readBundledFont returns the bytes as base64, with n as their count and via telling where
        // they came from.
        JSONObject f = data(page.call("DraroLiaStatusBar.readBundledFont", options("name", "zhuokai")));
        long size;
        try (InputStream in = page.activity.getAssets().open("public/app/drarolia/fonts/zhuokai.ttf")) {
            size = in.readAllBytes().length;
        }
        assertEquals(size, f.getLong("n"));
        assertEquals(size, android.util.Base64.decode(f.getString("b64"), 0).length);
        assertEquals("asset", f.getString("via"));
        // A name outside the known set gives "bad-font". dakai isn't in the assets and gives
        // "no-dakai" until a file is on disk.
        assertEquals("bad-font", error(page.call("DraroLiaStatusBar.readBundledFont", options("name", "bad"))));
        assertEquals("no-dakai", error(page.call("DraroLiaStatusBar.readBundledFont", options("name", "dakai"))));
        // The skin store's font folder is the disk source. 11 is the byte length of "dakai-bytes".
        write(new File(page.activity.getFilesDir(), "drarolia-skins/_fonts/fonts"), "dakai.ttf", "dakai-bytes");
        JSONObject d = data(page.call("DraroLiaStatusBar.readBundledFont", options("name", "dakai")));
        assertEquals("disk 11", d.getString("via") + " " + d.getInt("n"));
    }

    // ── 9. Notification permission ──

    @Test
    public void notificationPermissionFollowsTheGrantAndOpensTheAppsSettings() throws Exception {
        Page page = Page.startAccepted();
        // Before the grant, the state reports notifications off.
        assertFalse(data(page.call("DraroLiaStatusBar.notificationPermissionState")).getBoolean("enabled"));
        page.grant(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(data(page.call("DraroLiaStatusBar.notificationPermissionState")).getBoolean("enabled"));
        // Opening the settings answers ok and launches the system notification settings for this
        // package.
        assertTrue(data(page.call("DraroLiaStatusBar.openNotificationSettings")).getBoolean("ok"));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("com.drarolia.app", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    // ── 10. Pay return ──

    @Test
    public void payReturnReloadsTheLivingRoomAndLogsWhenThePageNeverAnswers() throws Exception {
        Page page = Page.startAccepted();
        // Clears earlier crash rows and the load log, so the counts below only see the pay return.
        page.call("DraroLiaCrashLog.drainPending");
        PageWebView.seen.clear();
        page.open("drarolia://vip");
        assertTrue(PageWebView.seen.contains("load https://localhost"));
        // Runs 13 seconds of main-looper time. The script naming btn-profile-vip is sent 24 times
        // in that span, and one error row is logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals(24, PageWebView.seen.stream().filter(s -> s.contains("btn-profile-vip")).count());
        JSONObject row = payRows(page).getJSONObject(0);
        assertEquals("error", row.getString("level"));
        // extra is JSON text, and its reason reads no-page.
        assertEquals("no-page", new JSONObject(row.getString("extra")).getString("reason"));
    }

    @Test
    public void payReturnTakesOnlyTheVipLinkAndAlsoAColdStart() throws Exception {
        Page page = Page.startAccepted();
        page.call("DraroLiaCrashLog.drainPending");
        PageWebView.seen.clear();
        // Another drarolia path and an https link whose host is vip are both ignored, so nothing
        // is loaded or run.
        page.open("drarolia://other");
        page.open("https://vip");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertTrue(PageWebView.seen.isEmpty());
        // A new activity started with the vip link, a cold start, still logs exactly one
        // pay-return row in the shared store.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("drarolia://vip"))).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals(1, payRows(page).length());
    }

    // ── helpers ──

    private static void write(File dir, String name, String text) throws Exception {
        // mkdirs makes any missing parents, and its result doesn't matter when the folder already
        // exists.
        dir.mkdirs();
        Files.writeString(new File(dir, name).toPath(), text);
    }

    /** An installed OTA copy: its index and manifest. */
    private static void ota(Context ctx, String manifest) throws Exception {
        File dir = new File(ctx.getFilesDir(), OTA);
        // Only these two files make up a copy here. Boot's choice rests on the manifest's revision
        // and min_shell_code.
        write(dir, "index.html", "<html>ota</html>");
        write(dir, "ota-manifest.json", manifest);
    }

    private static Path zip(String name, String... entries) throws Exception {
        Map<String, byte[]> m = new LinkedHashMap<>();
        // Each entry's bytes are a small JSON text with revision 300, so a zip that includes
        // ota-manifest.json gives an installable manifest.
        for (String e : entries) m.put(e, ("{\"revision\":300,\"file\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8));
        return StandInServer.start().zip(name, m);
    }

    private static String sha(Path p) throws Exception {
        // Lower-case hex SHA-256 of the whole file, the form passed to unzipOtaZip as sha256.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(p)));
    }

    private static String unzip(Page page, String zip, String dest, String sha, long bytes) throws Exception {
        // Returns just the error text, for the failure cases.
        return error(page.call("DraroLiaBoot.unzipOtaZip", options("zipPath", zip, "destDir", dest, "sha256", sha, "bytes", bytes)));
    }

    /** Plays a splash, hides it and waits out the fade; returns the state play answered. */
    private static JSONObject splash(Page page) throws Exception {
        JSONObject s = data(page.call("DraroLiaBoot.playSplashGif"));
        // Fails with the whole answered state if the count isn't 1.
        assertEquals(s.toString(), 1, s.getInt("splashGifN"));
        page.call("DraroLiaBoot.hideSplashGif");
        // Waits out 500 ms so the hide has finished before the next play.
        page.pass(500);
        return s;
    }

    /**
     * A new process on a device that may not install packages yet: Robolectric keeps the install grant
     * across tests.
     */
    private static Page startFresh() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        StandInServer.start();
        return Page.startAccepted();
    }

    private static Intent waitStarted(Page page) {
        // Polls up to 500 times with 10 ms of looper time in between, about 5 seconds, then fails
        // if nothing was launched.
        for (int i = 0; i < 500; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            page.pass(10);
        }
        throw new AssertionError("nothing started");
    }

    private static JSONArray payRows(Page page) throws Exception {
        // Drains every pending row and keeps only the pay-return ones. Draining also empties the
        // store for later calls.
        JSONArray all = new JSONArray(data(page.call("DraroLiaCrashLog.drainPending")).getString("raw"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if ("[accept] pay.vip-return".equals(all.getJSONObject(i).getString("message"))) out.put(all.get(i));
        }
        return out;
    }
}
