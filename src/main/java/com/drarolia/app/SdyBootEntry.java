/*
 * Decides whether the web app loads from the bundled assets or from an installed OTA copy, and
 * points the Capacitor bridge there. resolve gathers the inputs: the bundled revision from the
 * asset index, the OTA manifest revision, the applied revision from shared preferences and the
 * shell version gate. Before that it moves aside any OTA with a millisecond-sized revision, then
 * passes everything to choose. openLivingRoom, livingRoomServerPath and toWebUrl turn the
 * resulting Choice into a bridge path or URL. Preference reads go through a cached snapshot until
 * invalidateSnapshot clears it, and read failures fall back to 0 or an empty value.
 */
package com.drarolia.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.FileUtils;
import com.getcapacitor.ServerPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Native boot entry: compare bundled WebAsset revision vs installed OTA revision.
 * Pure Java (no Android classes in {@link #choose}) so it is unit-testable.
 * OTA dir: filesDir/drarolia-ota/current
 */
final class SdyBootEntry {

    private SdyBootEntry() {
    }

    static final String TAG = "SdyBootEntry";
    static final String BUNDLED_PATH = "app/drarolia/index.html";
    static final String BUNDLED_ASSET_INDEX = "public/app/drarolia/asset-index.json";
    static final String BUNDLED_ASSET_DIR = "public/app/drarolia";
    static final String OTA_CURRENT_REL = "drarolia-ota/current";
    static final String OTA_INDEX_REL = "drarolia-ota/current/index.html";
    static final String OTA_MANIFEST_REL = "drarolia-ota/current/ota-manifest.json";
    static final String PREF_FILE = "CapacitorStorage";
    static final String PREF_REV = "drarolia_ota_revision_v1";
    static final String PRIVACY_KEY = "drarolia_privacy_accepted_v1";

    /**
     * Result of a boot decision: source is ota or bundled, and localPath is the relative index
     * path for that source.
     */
    static final class Choice {
        final String source;
        final long revision;
        final String localPath;
        final boolean useOta;

        Choice(boolean useOta, String source, long revision, String localPath) {
            this.useOta = useOta;
            this.source = source;
            this.revision = revision;
            this.localPath = localPath;
        }
    }

    static Choice choose(
            long bundledRev,
            boolean otaReady,
            long otaManifestRev,
            long prefRev
    ) {
        // Example: bundled 40, OTA ready with manifest 42 and applied 41 gives useOta with
        // revision 42. Manifest 38 instead gives bundled with revision max(40, 41) = 41. Only the
        // manifest revision is compared with bundledRev; the applied revision never makes an OTA
        // eligible.
        long installedRev = Math.max(otaManifestRev, prefRev);
        boolean useOta = otaReady && otaManifestRev >= bundledRev;
        long revision = useOta
                ? (installedRev != 0 ? installedRev : otaManifestRev != 0 ? otaManifestRev : bundledRev)
                : Math.max(bundledRev, installedRev);
        return new Choice(useOta, useOta ? "ota" : "bundled", revision,
                useOta ? OTA_INDEX_REL : BUNDLED_PATH);
    }

    /**
     * Builds one log line for a named case, showing the inputs and the resulting Choice.
     */
    static String formatCase(
            String name,
            long bundledRev,
            boolean otaReady,
            long otaManifestRev,
            long prefRev
    ) {
        Choice c = choose(bundledRev, otaReady, otaManifestRev, prefRev);
        return name
                + " bundledRev=" + bundledRev
                + " otaReady=" + (otaReady ? "1" : "0")
                + " otaRev=" + otaManifestRev
                + " appliedRev=" + prefRev
                + " useOta=" + (c.useOta ? "1" : "0")
                + " source=" + c.source
                + " revision=" + c.revision
                + " path=" + c.localPath;
    }

    /**
     * Cuts at the first # and then at the first ?, e.g. a/index.html?v=1#top becomes a/index.html;
     * null gives an empty string.
     */
    static String stripQueryHash(String s) {
        if (s == null) return "";
        int hash = s.indexOf('#');
        if (hash >= 0) s = s.substring(0, hash);
        int q = s.indexOf('?');
        return q >= 0 ? s.substring(0, q) : s;
    }

    static String toWebUrl(Choice choice, Context context, String serverBase) {
        String raw;
        if (choice == null || !choice.useOta) {
            raw = BUNDLED_PATH;
        } else if (context == null) {
            raw = "";
        } else {
            File index = new File(context.getFilesDir(), OTA_INDEX_REL);
            String base = serverBase != null && serverBase.length() != 0
                    ? serverBase.replaceAll("/+$", "")
                    : "https://localhost";
            raw = FileUtils.getPortablePath(context, base, Uri.fromFile(index));
        }
        String clean = stripQueryHash(raw);
        logUrl(choice, clean);
        return clean;
    }

    /**
     * Builds a Capacitor file URL for a local OTA path under the given server base.
     */
    static String portableOtaUrl(String serverBase, String localPath) {
        String p = localPath == null ? "" : localPath.replace('\\', '/');
        if (p.startsWith("file://")) {
            p = p.substring("file://".length());
        }
        String base = serverBase != null && serverBase.length() != 0
                ? serverBase.replaceAll("/+$", "")
                : "https://localhost";
        return stripQueryHash(base + "/_capacitor_file_" + p);
    }

    static void logUrl(Choice choice, String url) {
        String u = url == null ? "" : url;
        // Long URLs are cut to their first 80 characters, and a RuntimeException from logging is
        // swallowed so callers never fail on a log line.
        if (u.length() > 80) {
            u = u.substring(0, 80);
        }
        String src = choice == null ? "" : choice.source;
        long rev = choice == null ? 0L : choice.revision;
        try {
            Log.d(TAG, "source=" + src + " revision=" + rev + " url=" + u);
        } catch (RuntimeException ignored) {
        }
    }

    /** Cached SharedPreferences snapshot, read once until invalidated. */
    static final class BootSnapshot {
        final Map<String, ?> all;

        BootSnapshot(Map<String, ?> m) {
            all = m != null ? m : new HashMap<String, Object>();
        }

        String get(String k) {
            Object v = all.get(k);
            // Missing or null values read as an empty string; others go through String.valueOf, so
            // a stored boolean true reads as true, not 1.
            return v == null ? "" : String.valueOf(v);
        }
    }

    private static volatile BootSnapshot snapshot;

    /**
     * Caches whatever it reads, including the empty snapshot built when reading fails (a null
     * context too), until invalidateSnapshot. Threads reading at the same moment may each load the
     * preferences, and the last assignment wins.
     */
    static BootSnapshot readOnce(Context context) {
        BootSnapshot b = snapshot;
        if (b != null) return b;
        BootSnapshot read;
        try {
            read = new BootSnapshot(
                    context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getAll());
        } catch (Exception e) {
            read = new BootSnapshot(new HashMap<String, Object>());
        }
        snapshot = read;
        return read;
    }

    static void invalidateSnapshot() {
        snapshot = null;
    }

    static boolean privacyAccepted(Context context) {
        BootSnapshot b = readOnce(context);
        // Only the string 1 counts as accepted; the literal key equals PRIVACY_KEY.
        return "1".equals(b.get("drarolia_privacy_accepted_v1"));
    }

    static ServerPath livingRoomServerPath(Context context) {
        Choice c = resolve(context);
        // For an OTA choice this returns a base path on the OTA current directory; otherwise it
        // returns the bundled asset directory as an asset path.
        if (c.useOta) {
            File dir = new File(context.getApplicationContext().getFilesDir(), OTA_CURRENT_REL);
            return new ServerPath(ServerPath.PathType.BASE_PATH, dir.getAbsolutePath());
        }
        return new ServerPath(ServerPath.PathType.ASSET_PATH, BUNDLED_ASSET_DIR);
    }

    /** Points the bridge at the OTA directory or at the bundled assets. */
    static void openLivingRoom(Bridge bridge, Context context) {
        // Clearing the cache first makes resolve re-read the applied revision from preferences.
        invalidateSnapshot();
        if (bridge == null || context == null) return;
        Choice c = resolve(context);
        logUrl(c, c.localPath);
        if (c.useOta) {
            File dir = new File(context.getApplicationContext().getFilesDir(), OTA_CURRENT_REL);
            // If the OTA directory is missing, this falls through to the bundled assets even
            // though the Choice said ota.
            if (dir.isDirectory()) {
                bridge.setServerBasePath(dir.getAbsolutePath());
                return;
            }
        }
        bridge.setServerAssetPath(BUNDLED_ASSET_DIR);
    }

    // ── File I/O + installed decisions (plugin-facing) ─────────────

    static Choice resolve(Context context) {
        // Without a context the choice is bundled with revision 0.
        if (context == null) return choose(0L, false, 0L, 0L);
        Context app = context.getApplicationContext();
        long bundledRev = readBundledRev(app);
        File filesDir = app.getFilesDir();
        // Runs before otaReady is checked, so a quarantined OTA has no index and counts as not
        // ready, and its manifest then reads as revision 0.
        quarantineMillisecondOta(filesDir);
        File otaIndex = new File(filesDir, OTA_INDEX_REL);
        boolean otaReady = otaIndex.isFile();
        long otaManifestRev = readOtaRev(new File(filesDir, OTA_MANIFEST_REL));
        long prefRev = readAppliedRev(app);
        boolean useOta = otaReady;
        // A manifest that needs a newer shell turns the OTA off, which also makes choose report
        // the bundled source.
        if (otaReady && !shellAllows(app, new File(filesDir, OTA_MANIFEST_REL))) {
            useOta = false;
        }
        return choose(bundledRev, useOta, otaManifestRev, prefRev);
    }

    /** Moves aside an OTA whose revision looks like a millisecond timestamp. */
    static void quarantineMillisecondOta(File filesDir) {
        File manifest = new File(filesDir, OTA_MANIFEST_REL);
        long rev = readOtaRev(manifest);
        // Revisions below 1,000,000,000,000 (12 digits or fewer) are kept; larger ones are moved
        // to current-legacy-ms-<rev>.
        if (rev < 1_000_000_000_000L) return;
        File current = new File(filesDir, OTA_CURRENT_REL);
        File legacy = new File(filesDir, "drarolia-ota/current-legacy-ms-" + rev);
        // Nothing moves when that target already exists or the rename fails, and the log line is
        // written only on success.
        if (current.isDirectory() && !legacy.exists() && current.renameTo(legacy)) {
            try {
                Log.w(TAG, "quarantine legacy ms ota revision=" + rev);
            } catch (RuntimeException ignored) {
            }
        }
    }

    static long readBundledRev(Context context) {
        InputStream stream = null;
        try {
            stream = context.getAssets().open(BUNDLED_ASSET_INDEX);
            // A missing asset or unparsable JSON logs bundledMiss=1 and returns 0. Any ready,
            // shell-allowed OTA then wins, because its manifest revision is at least 0.
            return parseRevisionJson(readUtf8(stream));
        } catch (Exception e) {
            Log.w(TAG, "bundledMiss=1");
            return 0L;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    static long readOtaRev(File manifestFile) {
        if (manifestFile == null || !manifestFile.isFile()) return 0L;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(manifestFile);
            return parseRevisionJson(readUtf8(stream));
        } catch (Exception e) {
            return 0L;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    static boolean shellAllows(Context context, File manifestFile) {
        long minShell = readMinShell(manifestFile);
        if (minShell <= 0L) return true;
        int code = shellCode(context);
        // A missing or non-positive min_shell_code allows every shell, and so does an unknown
        // shell code of 0; e.g. min 30 with code 28 is refused.
        return code <= 0 || code >= minShell;
    }

    static long readMinShell(File manifestFile) {
        if (manifestFile == null || !manifestFile.isFile()) return 0L;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(manifestFile);
            String json = readUtf8(stream);
            JSONObject root = new JSONObject(json);
            return revNum(root.opt("min_shell_code"));
        } catch (Exception e) {
            return 0L;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    static int shellCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Casts the long version code to int, keeping its low 32 bits; any failure returns
                // 0, which shellAllows treats as allowed.
                return (int) info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    static long readAppliedRev(Context context) {
        try {
            BootSnapshot b = readOnce(context);
            long prefRev = revNum(b.get(PREF_REV));
            // A value at or above 1,000,000,000,000 drops its last three digits, e.g.
            // 1,000,000,000,500 becomes 1,000,000,000. This is the same threshold used by
            // quarantineMillisecondOta.
            if (prefRev >= 1_000_000_000_000L) return prefRev / 1000L;
            return prefRev;
        } catch (Exception e) {
            return 0L;
        }
    }

    static long parseRevisionJson(String json) {
        if (json == null || json.length() == 0) return 0L;
        try {
            JSONObject root = new JSONObject(json);
            // Null, empty or unparsable input, or a missing revision key, all give 0.
            if (!root.has("revision")) return 0L;
            return revNum(root.opt("revision"));
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Keeps only the leading digits after trimming. 42 stays 42, 42.9 and 42abc give 42, -5 and
     * abc give 0, and a digit run too large for a long gives 0.
     */
    static long revNum(Object v) {
        if (v == null) return 0L;
        String s = String.valueOf(v).trim();
        if (s.length() == 0 || "null".equals(s)) return 0L;
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        if (i == 0) return 0L;
        try {
            return Long.parseLong(s.substring(0, i));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    static String readUtf8(InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads to the end of the stream; the caller keeps ownership and closes it.
        while ((n = stream.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), Charset.forName("UTF-8"));
    }
}
