/*
 * Shows a one-shot full-screen animated GIF over an activity at launch and records what happened
 * in static diagnostic fields. play() first syncs the GIFs bundled in the app assets into a
 * private folder and reads a skip list and today's calendar list. It then picks a name from the
 * catalog in daily mode, or the catalog fallback otherwise, and looks it up in the private or OTA
 * folder, downloading it through SdyBg.net when missing. showPicked() decodes the file into a
 * non-cancelable dialog, and hide() fades and dismisses it. All state is static and shared, so one
 * splash runs at a time and state() snapshots the latest run.
 */
package com.drarolia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.WindowCompat;

import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** 开机 splash GIF：主包 chazuo-assets / OTA / 站点下载。勿放 @CapacitorPlugin（防自动注册）。 */
final class SdySplashGif {

    /**
     * Private folder under getFilesDir() holding copied bundled GIFs and downloads; file names
     * inside are lowercase.
     */
    static final String DISK_DIR = "drarolia-splash";
    /**
     * Base that downloadSplashGif appends the lowercase GIF name to.
     */
    static final String SITE_SPLASH = "https://cdn.example/app/splash/";
    /**
     * Relative splash path, used both under the assets public tree and under the OTA current
     * folder.
     */
    static final String REL_DIR = "chazuo-assets/images/splash";
    static final String SKIP_FILE = "skip.txt";
    static final String CAL_FILE = "calendar.txt";

    /**
     * Download timeouts in milliseconds: 4 s to connect, 20 s per read.
     */
    private static final int DL_CONNECT_MS = 4000;
    private static final int DL_READ_MS = 20000;
    /**
     * Upper bound after which done is set even if the animation end callback never fires.
     */
    private static final int FALLBACK_MS = 5200;
    private static final int HIDE_FADE_MS = 400;
    /**
     * Fallback tasks and download results are posted to the main looper, where the dialog and
     * views are touched.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Random RND = new Random();

    /**
     * gifN is -1 while a pick is in progress, 0 when nothing is shown, and 1 once a dialog is up;
     * these volatile fields are read back through state() and some are written from the download
     * task.
     */
    private static volatile int gifN;
    private static volatile boolean done = false;
    private static volatile boolean playing = false;
    private static volatile boolean hiding = false;
    private static volatile String asset = "";
    private static volatile int hostY;
    private static volatile int cutoutOn = 0;
    private static volatile int otaN = 0;
    private static volatile int diskN = 0;
    private static volatile int bundledN = 0;
    private static volatile int openOk = 0;
    private static volatile String openErr = "none";
    private static volatile int assetN = 0;
    private static volatile String assetHead = "";
    private static volatile int splashGifDl = 0;

    /**
     * Non-null from a successful show until hide()'s fade ends; play() treats it as busy and
     * refuses a second splash.
     */
    private static Dialog dialog;
    /**
     * Fallback runnable posted in showPicked, kept so markDone and hide can cancel it.
     */
    private static Runnable doneTask;

    private SdySplashGif() {}

    /**
     * Builds a fresh snapshot for the JS side; null or empty strings become "" or "none", so every
     * key always has a value. splashGifPick and splashGifAsset carry the same value.
     */
    static JSObject state() {
        JSObject o = new JSObject();
        o.put("splashGifN", gifN);
        o.put("splashGifDone", done ? 1 : 0);
        o.put("splashGifOn", playing ? 1 : 0);
        o.put("splashGifAsset", asset == null ? "" : asset);
        o.put("splashGifHostY", hostY);
        o.put("splashGifCutout", cutoutOn);
        o.put("splashGifOtaN", otaN);
        o.put("splashGifDiskN", diskN);
        o.put("splashGifBundledN", bundledN);
        o.put("splashGifOpen", openOk);
        o.put("splashGifOpenErr", (openErr == null || openErr.isEmpty()) ? "none" : openErr);
        o.put("splashGifAssetN", assetN);
        o.put("splashGifAssetHead", assetHead == null ? "" : assetHead);
        o.put("splashGifDl", splashGifDl);
        o.put("splashGifPick", asset == null ? "" : asset);
        o.put("splashGifDaily", splashGifDaily);
        return o;
    }

    static int gifN() {
        return gifN;
    }

    static int doneInt() {
        return done ? 1 : 0;
    }

    static String assetName() {
        return asset == null ? "" : asset;
    }

    static void play(Activity act) {
        play(act, null);
    }

    /**
     * Every exit path runs after exactly once: at once on early exits, or once the dialog is shown
     * (not when the animation ends), and on the download path later, from the main handler.
     */
    static void play(Activity act, Runnable after) {
        final Runnable next = after == null ? () -> {} : after;
        if (act == null || act.isFinishing()) {
            done = true;
            gifN = 0;
            openErr = act == null ? "no-act" : "finishing";
            next.run();
            return;
        }
        // A dialog still showing or fading out blocks a new run; only openErr of the existing
        // state changes.
        if (dialog != null) {
            openErr = "busy";
            next.run();
            return;
        }
        // Reset diagnostics for this run; gifN -1 marks selection in progress.
        done = false;
        playing = false;
        hiding = false;
        hostY = -1;
        cutoutOn = 0;
        otaN = 0;
        diskN = 0;
        bundledN = 0;
        openOk = 0;
        assetN = 0;
        assetHead = "";
        openErr = "none";
        splashGifDl = 0;
        gifN = -1;
        // Skip and hold sets are read once and reused for copying, counting and listing, so every
        // step filters names the same way.
        Set<String> skip = readSkip(act);
        Set<String> hold = readHoldToday(act);
        // Copying runs before counting and lookup so bundled GIFs already sit in the private
        // folder when findLocalGif and listExisting search it.
        copyBundledGifs(act, skip, hold);
        countLocal(act, skip, hold);
        // While the daily preference is off, only the fallback plays, and markDailyAfterShow asks
        // showPicked to switch the preference on after a successful show, so later launches take
        // the catalog path.
        boolean daily = dailySplashEnabled(act);
        splashGifDaily = daily ? 1 : 0;
        markDailyAfterShow = !daily;
        String pick;
        if (daily) {
            pick = pickCatalogName(act, skip, hold);
        } else {
            // 非每日模式：只播 catalog 的 apkFallback
            pick = fallbackName(act);
        }
        // Only reachable in daily mode, since fallbackName never returns an empty name; a random
        // GIF already on disk is played. gifN briefly holds the file count, e.g. 3, before
        // showPicked sets it to 1.
        if (pick == null || pick.isEmpty()) {
            File[] files = listExisting(act, skip, hold);
            gifN = files.length;
            if (gifN < 1) {
                done = true;
                asset = "";
                markDailyAfterShow = false;
                // An earlier, more specific error such as mkdir is kept; only a generic one is
                // filled in.
                if (openErr == null || openErr.isEmpty() || "none".equals(openErr)) {
                    openErr = "list-empty";
                }
                next.run();
                return;
            }
            showPicked(act, files[RND.nextInt(files.length)], 0, next);
            return;
        }
        asset = pick;
        // Lookup checks the private folder before the OTA folder.
        File cached = findLocalGif(act, pick);
        if (cached != null) {
            showPicked(act, cached, 0, next);
            return;
        }
        // Non-daily mode never goes to the network; a missing fallback ends the run with
        // first-miss.
        if (!daily) {
            File fb = findLocalGif(act, fallbackName(act));
            if (fb != null) {
                showPicked(act, fb, 0, next);
                return;
            }
            done = true;
            gifN = 0;
            markDailyAfterShow = false;
            if (openErr == null || openErr.isEmpty() || "none".equals(openErr)) {
                openErr = "first-miss";
            }
            next.run();
            return;
        }
        // 每日模式且本地无缓存 → 后台从站点下载，回主线程播放
        SdyBg.net(() -> {
            File dl = downloadSplashGif(act, pick);
            MAIN.post(() -> {
                // The activity may have finished during the download, in which case no dialog is
                // created.
                if (act.isFinishing()) {
                    done = true;
                    gifN = 0;
                    openErr = "finishing";
                    next.run();
                    return;
                }
                // Fallback chain after a failed download: catalog fallback name, then the first
                // listed local GIF (first, not random). fromNet is 1 only when the download
                // produced the file.
                File show = dl != null ? dl : findLocalGif(act, fallbackName(act));
                if (show == null) {
                    File[] files = listExisting(act, skip, hold);
                    if (files.length > 0) {
                        show = files[0];
                    }
                }
                if (show == null) {
                    done = true;
                    gifN = 0;
                    if (openErr == null || openErr.isEmpty() || "none".equals(openErr)) {
                        openErr = "dl-miss";
                    }
                    next.run();
                    return;
                }
                showPicked(act, show, dl != null ? 1 : 0, next);
            });
        });
    }

    /**
     * Decodes the chosen file and shows it in a full-screen dialog, then runs after at once while
     * the animation keeps playing; done becomes 1 when it ends or the fallback fires. fromNet is
     * stored as splashGifDl.
     */
    private static void showPicked(
        Activity act,
        File pick,
        int fromNet,
        Runnable after
    ) {
        if (act == null || pick == null) {
            done = true;
            gifN = 0;
            if (after != null) {
                after.run();
            }
            return;
        }
        // asset takes the file's actual name, which differs from the catalog pick when a fallback
        // file was chosen.
        asset = pick.getName();
        splashGifDl = fromNet;
        ImageView iv = new ImageView(act);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Decoding comes before the dialog is built, so a bad file never opens a window; decodeGif
        // returns null below API 28.
        Drawable gif = decodeGif(pick);
        if (gif == null) {
            done = true;
            gifN = 0;
            openErr = "decode";
            if (after != null) {
                after.run();
            }
            return;
        }
        iv.setImageDrawable(gif);
        // Non-cancelable, so back presses and outside touches can't dismiss it; only hide()
        // removes it.
        Dialog d = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        FrameLayout root = new FrameLayout(act);
        // Opaque background under transparent GIF pixels and behind the now transparent system
        // bars.
        root.setBackgroundColor(0xFFF8F4EC);
        root.addView(iv, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            // Edge-to-edge: content draws under transparent status and navigation bars, with
            // contrast scrims turned off on API 29+ so the bars stay clear.
            WindowCompat.setDecorFitsSystemWindows(w, false);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            );
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                w.setStatusBarContrastEnforced(false);
                w.setNavigationBarContrastEnforced(false);
            }
            // Short-edges cutout mode lets the image extend into a display notch; cutoutOn records
            // that it was requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                w.setAttributes(lp);
                cutoutOn = 1;
            }
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // State is set before show() so a throwing show can roll it back to the not-shown values
        // below.
        dialog = d;
        playing = true;
        gifN = 1;
        openOk = 1;
        openErr = "none";
        try {
            d.show();
        } catch (Exception e) {
            dialog = null;
            playing = false;
            done = true;
            gifN = 0;
            markDailyAfterShow = false;
            openErr = "show";
            if (after != null) {
                after.run();
            }
            return;
        }
        // The daily preference is written only once the dialog is actually on screen.
        if (markDailyAfterShow) {
            markDailySplash(act);
            markDailyAfterShow = false;
        }
        // Screen position is known only after layout, so it is read in a posted task; hostY stays
        // -1 until then.
        root.post(() -> {
            int[] loc = new int[2];
            root.getLocationOnScreen(loc);
            hostY = loc[1];
        });
        // Repeat count 0 plays the animation once; the end callback or the 5200 ms fallback sets
        // done, and markDone removes a still-pending fallback.
        if (gif instanceof AnimatedImageDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AnimatedImageDrawable ad = (AnimatedImageDrawable) gif;
            ad.setRepeatCount(0);
            ad.registerAnimationCallback(
                new Animatable2.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        markDone();
                    }
                }
            );
            ad.start();
            doneTask = SdySplashGif::markDone;
            MAIN.postDelayed(doneTask, FALLBACK_MS);
        } else {
            // Non-animated drawables have no end event, so the splash counts as done at once.
            markDone();
        }
        if (after != null) {
            after.run();
        }
    }

    /**
     * Repeated calls during the fade return at once via hiding. Cancels the fallback, fades the
     * decor out over 400 ms and only then clears dialog and dismisses, so play() reports busy
     * until the fade ends.
     */
    static void hide() {
        if (hiding) {
            return;
        }
        hiding = true;
        if (doneTask != null) {
            MAIN.removeCallbacks(doneTask);
            doneTask = null;
        }
        playing = false;
        hostY = 0;
        cutoutOn = 0;
        Dialog d = dialog;
        if (d == null) {
            hiding = false;
            return;
        }
        Window w = d.getWindow();
        View decor = w != null ? w.getDecorView() : null;
        // Without a decor view there is nothing to animate, so the dialog is dismissed immediately
        // and dismiss errors are ignored.
        if (decor == null) {
            dialog = null;
            hiding = false;
            try {
                d.dismiss();
            } catch (Exception ignored) {}
            return;
        }
        decor
            .animate()
            .alpha(0f)
            .setDuration(HIDE_FADE_MS)
            .withEndAction(() -> {
                dialog = null;
                hiding = false;
                try {
                    d.dismiss();
                } catch (Exception ignored) {}
            })
            .start();
    }

    /**
     * Only flags completion and cancels the fallback; the dialog stays until hide().
     */
    private static void markDone() {
        done = true;
        if (doneTask != null) {
            MAIN.removeCallbacks(doneTask);
            doneTask = null;
        }
    }

    /**
     * Returns null for missing files, below API 28 where ImageDecoder is absent, or on any decode
     * error, which showPicked reports as decode.
     */
    private static Drawable decodeGif(File f) {
        if (f == null || !f.isFile() || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        try {
            ImageDecoder.Source src = ImageDecoder.createSource(f);
            return ImageDecoder.decodeDrawable(src);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Appends non-empty files from dir that pass keepGif, skipping names already in seen (compared
     * lowercase), so across several folders the first folder's copy of a name wins.
     */
    private static void addGifs(
        File dir,
        Set<String> skip,
        Set<String> hold,
        ArrayList<File> out,
        Set<String> seen
    ) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] list = dir.listFiles((parent, name) -> keepGif(name, skip, hold));
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f == null || !f.isFile() || f.length() <= 0) {
                continue;
            }
            String k = f.getName().toLowerCase();
            if (seen.contains(k)) {
                continue;
            }
            seen.add(k);
            out.add(f);
        }
    }

    /** 主包内 assets/public/app/drarolia/chazuo-assets/images/splash/*.gif → 私有目录同步。 */
    private static void copyBundledGifs(Context ctx, Set<String> skip, Set<String> hold) {
        // bundledN and openOk count files present in the private folder after the sync, whether
        // copied now or already there.
        bundledN = 0;
        openOk = 0;
        File outDir = new File(ctx.getFilesDir(), DISK_DIR);
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            openErr = "mkdir";
            return;
        }
        // assetN and assetHead (first six names, comma-joined) record the asset listing before any
        // filtering.
        String assetsDir = "public/app/drarolia/" + REL_DIR;
        String[] list;
        try {
            list = ctx.getAssets().list(assetsDir);
        } catch (Exception e) {
            openErr = e.getClass().getSimpleName();
            return;
        }
        if (list == null || list.length < 1) {
            openErr = "list-empty";
            assetN = 0;
            assetHead = "";
            return;
        }
        assetN = list.length;
        StringBuilder sb = new StringBuilder();
        for (int hi = 0; hi < list.length && hi < 6; hi++) {
            if (hi > 0) {
                sb.append(',');
            }
            sb.append(list[hi] == null ? "" : list[hi]);
        }
        assetHead = sb.toString();
        for (String name : list) {
            if (!keepGif(name, skip, hold)) {
                continue;
            }
            // Destination names are lowercased; an existing non-empty file is kept, so a changed
            // bundled GIF under the same name is not recopied.
            File dst = new File(outDir, name.toLowerCase());
            if (dst.isFile() && dst.length() > 0) {
                bundledN++;
                openOk = 1;
                continue;
            }
            // The copy goes to a .part file and is renamed afterwards; .part names fail keepGif,
            // so a partial copy is never listed.
            File tmp = new File(outDir, name + ".part");
            try (InputStream in = ctx.getAssets().open(assetsDir + "/" + name);
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } catch (Exception e) {
                if (tmp.isFile()) {
                    tmp.delete();
                }
                openErr = e.getClass().getSimpleName();
                // A failed file records its exception class name and the loop moves on to the next
                // asset.
                continue;
            }
            if (dst.isFile()) {
                dst.delete();
            }
            if (tmp.renameTo(dst) && dst.isFile() && dst.length() > 0) {
                bundledN++;
                openOk = 1;
            } else {
                openErr = "rename";
                if (tmp.isFile()) {
                    tmp.delete();
                }
            }
        }
        // no-gif is set only when no more specific error was recorded.
        if (bundledN < 1 && (openErr == null || openErr.isEmpty() || "none".equals(openErr))) {
            openErr = "no-gif";
        }
    }

    /**
     * The OTA folder is added first, so its copy wins over a same-named file in the private
     * folder.
     */
    private static File[] listExisting(Context ctx, Set<String> skip, Set<String> hold) {
        ArrayList<File> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        File ota = new File(ctx.getFilesDir(), "drarolia-ota/current/" + REL_DIR);
        File disk = new File(ctx.getFilesDir(), DISK_DIR);
        addGifs(ota, skip, hold, out, seen);
        addGifs(disk, skip, hold, out, seen);
        return out.toArray(new File[0]);
    }

    /**
     * Separate seen sets count each folder on its own; a name present in both folders counts once
     * in each.
     */
    private static void countLocal(Context ctx, Set<String> skip, Set<String> hold) {
        ArrayList<File> ota = new ArrayList<>();
        ArrayList<File> disk = new ArrayList<>();
        HashSet<String> so = new HashSet<>();
        HashSet<String> sd = new HashSet<>();
        File otaDir = new File(ctx.getFilesDir(), "drarolia-ota/current/" + REL_DIR);
        File diskDir = new File(ctx.getFilesDir(), DISK_DIR);
        addGifs(otaDir, skip, hold, ota, so);
        addGifs(diskDir, skip, hold, disk, sd);
        otaN = ota.size();
        diskN = disk.size();
    }

    /**
     * Gives the same result as listExisting but reads the filters and syncs bundled GIFs itself.
     */
    private static File[] list(Context ctx) {
        ArrayList<File> out = new ArrayList<>();
        Set<String> skip = readSkip(ctx);
        Set<String> hold = readHoldToday(ctx);
        HashSet<String> seen = new HashSet<>();
        copyBundledGifs(ctx, skip, hold);
        File ota = new File(ctx.getFilesDir(), "drarolia-ota/current/" + REL_DIR);
        File disk = new File(ctx.getFilesDir(), DISK_DIR);
        addGifs(ota, skip, hold, out, seen);
        addGifs(disk, skip, hold, out, seen);
        return out.toArray(new File[0]);
    }

    /**
     * Key in the CapacitorStorage preferences file that turns daily mode on; splashGifDaily
     * mirrors it for state().
     */
    private static final String PREF_DAILY = "sdy_splash_daily_v1";
    private static volatile int splashGifDaily = 0;
    /**
     * Set by play() when daily mode is off and consumed by showPicked after a successful show.
     */
    private static boolean markDailyAfterShow = false;

    /** catalog.apkFallback；缺省 video5.gif */
    private static String fallbackName(Context ctx) {
        JSONObject c = readCatalogJson(ctx);
        if (c != null) {
            String f = c.optString("apkFallback", "").trim().toLowerCase();
            if (!f.isEmpty()) {
                return f.endsWith(".gif") ? f : f + ".gif";
            }
        }
        return "video5.gif";
    }

    /**
     * An absent key reads as false, which sends play() down the non-daily path.
     */
    private static boolean dailySplashEnabled(Context ctx) {
        if (ctx == null) {
            return false;
        }
        return ctx
            .getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
            .getBoolean(PREF_DAILY, false);
    }

    /**
     * apply() writes asynchronously, while splashGifDaily is updated at once so state() reflects
     * it.
     */
    private static void markDailySplash(Context ctx) {
        if (ctx == null) {
            return;
        }
        ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_DAILY, true)
            .apply();
        splashGifDaily = 1;
    }

    /**
     * The OTA catalog wins when present and non-empty, otherwise the bundled one is used; any read
     * or parse error yields null, which callers treat as no catalog.
     */
    private static JSONObject readCatalogJson(Context ctx) {
        File otaCatalog = new File(ctx.getFilesDir(), "drarolia-ota/current/" + REL_DIR + "/catalog.json");
        File bundled = SdyChazuoAsset.file(ctx, "/images/splash/catalog.json");
        File f = otaCatalog;
        if (!f.isFile() || f.length() <= 0) {
            f = bundled;
        }
        if (f == null || !f.isFile()) {
            return null;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /** catalog.gifs 中随机挑一个可用名；catalog 缺失或无可用名 → null */
    private static String pickCatalogName(Context ctx, Set<String> skip, Set<String> hold) {
        JSONObject c = readCatalogJson(ctx);
        if (c == null) {
            return null;
        }
        JSONArray arr = c.optJSONArray("gifs");
        if (arr == null || arr.length() < 1) {
            return null;
        }
        ArrayList<String> pool = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            String name = String.valueOf(arr.optString(i, "")).trim().toLowerCase();
            if (!keepGif(name, skip, hold)) {
                continue;
            }
            pool.add(name);
        }
        if (pool.isEmpty()) {
            return null;
        }
        return pool.get(RND.nextInt(pool.size()));
    }

    /**
     * Empty files count as missing; no skip or hold filter is applied here.
     */
    private static File findLocalGif(Context ctx, String name) {
        if (ctx == null || name == null || name.isEmpty()) {
            return null;
        }
        String nm = name.toLowerCase();
        File disk = new File(ctx.getFilesDir(), DISK_DIR + "/" + nm);
        if (disk.isFile() && disk.length() > 0) {
            return disk;
        }
        File ota = new File(ctx.getFilesDir(), "drarolia-ota/current/" + REL_DIR + "/" + nm);
        if (ota.isFile() && ota.length() > 0) {
            return ota;
        }
        return null;
    }

    /**
     * Returns the saved file, or null with openErr set, e.g. a 404 reply gives http-404. A
     * non-empty file already on disk is reused without a request.
     */
    private static File downloadSplashGif(Context ctx, String name) {
        if (ctx == null || name == null || name.isEmpty()) {
            openErr = "dl-name";
            return null;
        }
        String nm = name.toLowerCase();
        File outDir = new File(ctx.getFilesDir(), DISK_DIR);
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            openErr = "mkdir";
            return null;
        }
        File dst = new File(outDir, nm);
        if (dst.isFile() && dst.length() > 0) {
            splashGifDl = 1;
            return dst;
        }
        // The .part file fails keepGif, so a half-written download is never listed; dst is
        // replaced only after the stream completes.
        File tmp = new File(outDir, nm + ".part");
        HttpURLConnection conn = null;
        try {
            URL url = new URL(SITE_SPLASH + nm);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(DL_CONNECT_MS);
            conn.setReadTimeout(DL_READ_MS);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                openErr = "http-" + code;
                return null;
            }
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            if (dst.isFile()) {
                dst.delete();
            }
            if (tmp.renameTo(dst) && dst.isFile() && dst.length() > 0) {
                splashGifDl = 1;
                return dst;
            }
            openErr = "rename";
            if (tmp.isFile()) {
                tmp.delete();
            }
            return null;
        } catch (Exception e) {
            openErr = e.getClass().getSimpleName();
            if (tmp.isFile()) {
                tmp.delete();
            }
            return null;
        } finally {
            // disconnect runs on every exit, including the non-2xx early return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Rules in order: the name must end in .gif in any case, must not be in skip, and when today's
     * hold list is non-empty must be in it. With hold {x.gif}, x.gif passes and y.gif fails even
     * if not skipped; with an empty hold every unskipped GIF passes.
     */
    private static boolean keepGif(String name, Set<String> skip, Set<String> hold) {
        if (name == null) {
            return false;
        }
        String n = name.toLowerCase();
        if (!n.endsWith(".gif")) {
            return false;
        }
        if (skip != null && skip.contains(n)) {
            return false;
        }
        if (hold != null && !hold.isEmpty()) {
            return hold.contains(n);
        }
        return true;
    }

    /**
     * A non-empty OTA skip.txt replaces the bundled one entirely; the two are never merged.
     */
    private static Set<String> readSkip(Context ctx) {
        HashSet<String> skip = new HashSet<>();
        File otaSkipFile = new File(ctx.getFilesDir(), "drarolia-ota/current/" + REL_DIR + "/" + SKIP_FILE);
        if (otaSkipFile.isFile() && otaSkipFile.length() > 0) {
            fillSkip(skip, otaSkipFile);
            return skip;
        }
        // OTA 侧无 skip → 读主包 assets
        File f = SdyChazuoAsset.file(ctx, "/images/splash/" + SKIP_FILE);
        if (f != null && f.isFile()) {
            fillSkip(skip, f);
        }
        return skip;
    }

    /**
     * One name per line; blank and # lines are ignored, and names are lowercased and get .gif when
     * missing, so "a" skips a.gif. A read error keeps whatever was added so far.
     */
    private static void fillSkip(Set<String> skip, File f) {
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim().toLowerCase();
                if (line.isEmpty() || line.charAt(0) == '#') {
                    continue;
                }
                if (!line.endsWith(".gif")) {
                    line = line + ".gif";
                }
                skip.add(line);
            }
        } catch (Exception ignored) {}
    }

    /** calendar.txt → 今日 GIF 名单。 */
    private static Set<String> readHoldToday(Context ctx) {
        HashSet<String> hold = new HashSet<>();
        File otaCalendar = new File(ctx.getFilesDir(), "drarolia-ota/current/" + REL_DIR + "/" + CAL_FILE);
        File f = otaCalendar;
        if (!f.isFile() || f.length() <= 0) {
            f = SdyChazuoAsset.file(ctx, "/images/splash/" + CAL_FILE);
        }
        if (f == null || !f.isFile()) {
            return hold;
        }
        int ymd = todayYmd();
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.charAt(0) == '#') {
                    continue;
                }
                // Fewer than three fields means no names, so the line is skipped.
                String[] p = line.split("\\s+");
                if (p.length < 3) {
                    continue;
                }
                int d0 = ymd(p[0]);
                int d1 = ymd(p[1]);
                // An invalid date (ymd 0) skips the line; comparing packed ints works because they
                // sort like dates.
                if (d0 <= 0 || d1 <= 0 || ymd < d0 || ymd > d1) {
                    continue;
                }
                for (int i = 2; i < p.length; i++) {
                    for (String tok : p[i].split("[,，]")) {
                        tok = tok.trim().toLowerCase();
                        if (tok.isEmpty()) {
                            continue;
                        }
                        if (!tok.endsWith(".gif")) {
                            tok = tok + ".gif";
                        }
                        hold.add(tok);
                    }
                }
            }
        } catch (Exception ignored) {}
        return hold;
    }

    /**
     * Uses Asia/Shanghai, not the device zone, packed as year*10000+month*100+day; Calendar months
     * start at 0, hence the +1.
     */
    private static int todayYmd() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        return (
            cal.get(Calendar.YEAR) * 10000
                + (cal.get(Calendar.MONTH) + 1) * 100
                + cal.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * Reads digits at fixed positions 0-3, 5-6 and 8-9, accepting any separator characters, and
     * checks only basic month and day ranges. Year Y, month 03, day 09 gives Y*10000+309; any
     * malformed part gives 0.
     */
    private static int ymd(String s) {
        if (s == null || s.length() < 10) {
            return 0;
        }
        try {
            int y = Integer.parseInt(s.substring(0, 4));
            int m = Integer.parseInt(s.substring(5, 7));
            int d = Integer.parseInt(s.substring(8, 10));
            if (m < 1 || m > 12 || d < 1 || d > 31) {
                return 0;
            }
            return y * 10000 + m * 100 + d;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
