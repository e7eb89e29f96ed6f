package com.drarolia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 崩溃/诊断日志暂存（DraroLiaCrashLog 的存储）：行存于私有 SharedPreferences，最多 MAX_ROWS 行，
 * JS 侧 drain 取走。mark 是同步落盘的阶段面包屑，进程死在该阶段时下次 install 转成一行。
 */
final class SdyCrashLogStore {

    private static final String PREFS = "sdy_crash_log";
    private static final String KEY_ROWS = "rows";
    private static final String KEY_MARK = "mark";
    private static final String KEY_MARK_PID = "mark_pid";
    private static final String KEY_MARK_AT = "mark_at";
    /** Oldest rows are dropped beyond this many. */
    private static final int MAX_ROWS = 200;
    private static final Object LOCK = new Object();
    private static boolean installed;

    private SdyCrashLogStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Runs once per process: a mark left by another process becomes a row, and uncaught
     * exceptions are appended before the previous handler runs.
     */
    static void install(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        synchronized (LOCK) {
            if (installed) return;
            installed = true;
            SharedPreferences sp = prefs(app);
            String stage = sp.getString(KEY_MARK, "");
            // A mark from this process is a stage still in progress (set before the service
            // started), not a death.
            if (!stage.isEmpty() && sp.getInt(KEY_MARK_PID, 0) != Process.myPid()) {
                append(app, fromPluginFields(app, "native", "fatal",
                        "process died in " + stage, "", "", "", "", true,
                        "markAt=" + sp.getLong(KEY_MARK_AT, 0L)));
                clearMark(app);
            }
        }
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            appendThrowable(app, "uncaught", e);
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    static JSONObject fromPluginFields(Context ctx, String source, String level, String message,
            String stack, String pageUrl, String appVersion, String otaRevision,
            boolean nativeEngine, String extra) {
        JSONObject row = new JSONObject();
        try {
            row.put("source", source == null ? "" : source);
            row.put("level", level == null ? "" : level);
            row.put("message", message == null ? "" : message);
            row.put("stack", stack == null ? "" : stack);
            row.put("page_url", pageUrl == null ? "" : pageUrl);
            row.put("app_version", appVersion == null ? "" : appVersion);
            row.put("ota_revision", otaRevision == null ? "" : otaRevision);
            row.put("native_engine", nativeEngine);
            row.put("extra", extra == null ? "" : extra);
            row.put("ts", System.currentTimeMillis());
        } catch (Exception ignored) {
            // put only throws for a null key or a non-finite number; neither occurs here.
        }
        return row;
    }

    /** Written with commit, so a row appended just before the process dies is kept. */
    static void append(Context ctx, JSONObject row) {
        if (ctx == null || row == null) return;
        synchronized (LOCK) {
            SharedPreferences sp = prefs(ctx);
            JSONArray rows = read(sp);
            rows.put(row);
            JSONArray kept = new JSONArray();
            for (int i = Math.max(0, rows.length() - MAX_ROWS); i < rows.length(); i++) {
                kept.put(rows.opt(i));
            }
            sp.edit().putString(KEY_ROWS, kept.toString()).commit();
        }
    }

    /** Every stored row, oldest first; the store is empty afterwards. */
    static JSONArray drain(Context ctx) {
        if (ctx == null) return new JSONArray();
        synchronized (LOCK) {
            SharedPreferences sp = prefs(ctx);
            JSONArray rows = read(sp);
            sp.edit().remove(KEY_ROWS).commit();
            return rows;
        }
    }

    private static JSONArray read(SharedPreferences sp) {
        try {
            return new JSONArray(sp.getString(KEY_ROWS, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static void mark(Context ctx, String stage) {
        if (ctx == null) return;
        synchronized (LOCK) {
            prefs(ctx).edit()
                    .putString(KEY_MARK, stage == null ? "" : stage)
                    .putInt(KEY_MARK_PID, Process.myPid())
                    .putLong(KEY_MARK_AT, System.currentTimeMillis())
                    .commit();
        }
    }

    static void clearMark(Context ctx) {
        if (ctx == null) return;
        synchronized (LOCK) {
            prefs(ctx).edit().remove(KEY_MARK).remove(KEY_MARK_PID).remove(KEY_MARK_AT).commit();
        }
    }

    static void appendThrowable(Context ctx, String source, Throwable t) {
        if (t == null) return;
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        append(ctx, fromPluginFields(ctx, source, "error", String.valueOf(t), sw.toString(),
                "", "", "", true, ""));
    }

    /** e.g. "DraroLia/1.0 (com.drarolia.app; Android 15)". */
    static String appUserAgent(Context ctx) {
        String version = "0";
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (info.versionName != null) version = info.versionName;
        } catch (Exception ignored) {
            // An unknown package keeps version "0".
        }
        return "DraroLia/" + version + " (" + ctx.getPackageName() + "; Android "
                + Build.VERSION.RELEASE + ")";
    }
}
