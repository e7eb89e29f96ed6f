/*
 * Deletes leftover update files under the app's files directory and counts them. sweep first
 * removes the whole drarolia-ota/previous tree without any check. It then prunes
 * drarolia-ota/current, keeping only the paths its ota-manifest.json lists and deleting every
 * other regular file. For chazuo-assets entries it also drops the matching cache file. If the
 * manifest cannot be read or lists nothing usable, pruning deletes nothing.
 */
package com.drarolia.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 清理垃圾文件：ota/previous 整树 + ota/current 里 manifest 已不收录的孤儿文件。
 *
 * 删 current 孤儿时顺带清其缓存文件（cacheDir/sdy-chazuo-{relKey}）。
 */
final class SdyAppJunk {
    private SdyAppJunk() {}

    /**
     * prev counts regular files found in the previous tree, orphan counts files actually deleted
     * from current, and junk is their sum.
     */
    static final class Result {
        int prev;
        int orphan;
        int junk;
    }

    static Result sweep(Context ctx) {
        Result r = new Result();
        // A null context or missing files directory yields all-zero counts.
        if (ctx == null) return r;
        Context app = ctx.getApplicationContext();
        File filesDir = app.getFilesDir();
        if (filesDir == null) return r;

        File previous = new File(filesDir, "drarolia-ota/previous");
        r.prev = deleteTree(previous);

        File current = new File(filesDir, "drarolia-ota/current");
        r.orphan = pruneCurrent(app, current);

        r.junk = r.prev + r.orphan;
        return r;
    }

    private static int pruneCurrent(Context app, File current) {
        if (current == null || !current.isDirectory()) return 0;
        File manifest = new File(current, "ota-manifest.json");
        Set<String> keep = readKeep(manifest);
        // keep always contains ota-manifest.json itself, so a size of 1 or less means no usable
        // entry; pruning is skipped rather than deleting the whole tree.
        if (keep == null || keep.size() <= 1) return 0;
        return walkDelete(app, current, current, keep);
    }

    /** 返回 keep 集（相对 current 的 POSIX 路径，含 ota-manifest.json）；读不到返 null=整批跳过不删。 */
    private static Set<String> readKeep(File manifest) {
        // A missing, empty or unreadable manifest returns null, which makes pruneCurrent delete
        // nothing.
        if (manifest == null || !manifest.isFile() || manifest.length() <= 0) return null;
        String text = readUtf8(manifest);
        if (text.length() == 0) return null;
        try {
            JSONObject json = new JSONObject(text);
            JSONArray files = json.optJSONArray("files");
            if (files == null || files.length() == 0) return null;
            Set<String> s = new HashSet<>();
            s.add("ota-manifest.json");
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.optJSONObject(i);
                String p = f != null ? f.optString("path", "") : "";
                // Entries are normalised, e.g. "//img/a.png" becomes "img/a.png". Empty entries
                // and any containing ".." are left out of the keep set.
                p = p.replace('\\', '/').replaceFirst("^/+", "");
                if (!p.isEmpty() && p.indexOf("..") < 0) s.add(p);
            }
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Post-order walk: children first, then a subdirectory left empty is removed. root itself is
     * never removed, and the return value is the number of files deleted.
     */
    private static int walkDelete(Context app, File root, File dir, Set<String> keep) {
        int n = 0;
        if (dir == null || !dir.exists()) return 0;
        if (dir.isDirectory()) {
            File[] kids = dir.listFiles();
            if (kids != null) for (File c : kids) n += walkDelete(app, root, c, keep);
            if (!dir.equals(root)) {
                File[] left = dir.listFiles();
                if (left == null || left.length == 0) dir.delete();
            }
            return n;
        }
        // The root-relative path must match a manifest entry exactly. The cache is dropped only
        // after the file delete succeeds.
        String rel = relOf(root, dir);
        if (!rel.isEmpty() && !keep.contains(rel) && dir.delete()) {
            dropChazuoCache(app, rel);
            return 1;
        }
        return 0;
    }

    private static String relOf(File root, File child) {
        String rootPath = root.getAbsolutePath().replace('\\', '/');
        String childPath = child.getAbsolutePath().replace('\\', '/');
        // A child outside root yields "", which walkDelete treats as keep. For example, root
        // /x/current and child /x/current/img/a.png give "img/a.png".
        if (!childPath.startsWith(rootPath)) return "";
        String rel = childPath.substring(rootPath.length());
        return rel.startsWith("/") ? rel.substring(1) : rel;
    }

    /** 删除 current 孤儿文件时，一并清其查卓缓存文件。 */
    private static void dropChazuoCache(Context app, String rel) {
        if (app == null || rel == null || !rel.startsWith("chazuo-assets/")) return;
        // Slashes are flattened, e.g. "chazuo-assets/a/b.ogg" maps to
        // cacheDir/sdy-chazuo-chazuo-assets_a_b.ogg.
        File cache = new File(app.getCacheDir(), "sdy-chazuo-" + rel.replace('/', '_'));
        if (cache.isFile()) cache.delete();
    }

    /**
     * Counts each regular file seen whether or not its delete succeeds. A directory is deleted
     * after its children, so one with an undeletable child stays.
     */
    private static int deleteTree(File dir) {
        if (dir == null || !dir.exists()) return 0;
        int n = 0;
        if (dir.isDirectory()) {
            File[] kids = dir.listFiles();
            if (kids != null) for (File c : kids) n += deleteTree(c);
        } else if (dir.isFile()) {
            n = 1;
        }
        dir.delete();
        return n;
    }

    private static String readUtf8(File f) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) > 0) bo.write(buf, 0, n);
            return new String(bo.toByteArray(), Charset.forName("UTF-8"));
        } catch (Exception e) {
            return "";
        } finally {
            if (fis != null) try { fis.close(); } catch (Exception ignored) {}
        }
    }
}
