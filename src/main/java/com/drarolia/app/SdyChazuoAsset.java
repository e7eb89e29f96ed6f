/*
 * Resolves a skin asset URL to a non-empty local file. relOf maps "/images/..." and "/sound/..."
 * onto the "chazuo-assets/..." tree and passes "chazuo-assets/..." paths through unchanged. file
 * then looks that path up in a fixed order: first the pack of the current store skin, then the OTA
 * merged directory, and last the bundled assets, which it copies once into the cache directory.
 * Empty files are skipped at every step, and any failure gives null.
 */
package com.drarolia.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 插座皮资源 URL ↔ 本地文件解析。
 */
final class SdyChazuoAsset {

    private SdyChazuoAsset() {}

    /** {@code /images/...} / {@code /sound/...} / {@code chazuo-assets/...} → 包内 rel */
    static String relOf(String rawUrl) {
        // Null or empty input gives null before trim. A whitespace-only string passes this check,
        // is trimmed to "", matches no prefix, and also ends as null.
        if (rawUrl == null || rawUrl.isEmpty()) return null;
        String u = rawUrl.trim();
        // Example: "/images/a.png" becomes "chazuo-assets/images/a.png".
        if (u.startsWith("/images/")) return "chazuo-assets/images/" + u.substring("/images/".length());
        if (u.startsWith("/sound/")) return "chazuo-assets/sound/" + u.substring("/sound/".length());
        if (u.startsWith("chazuo-assets/")) return u;
        // Any other form, such as a full http URL, gives null, so file() returns null without
        // touching the disk.
        return null;
    }

    static File file(Context ctx, String rawUrl) {
        if (ctx == null) return null;
        String rel = relOf(rawUrl);
        if (rel == null) return null;
        // 1) 店内皮包（只认非空文件）
        SdyPlayerMode.Spec spec = SdyPlayerMode.current();
        // A missing spec is passed on as an empty id.
        String storeId = spec != null ? spec.id : "";
        if (SdySkinStore.isStoreId(storeId)) {
            File store = new File(SdySkinStore.packDir(ctx, storeId), rel);
            // A zero-length pack file falls through to the next source.
            if (store.isFile() && store.length() > 0) return store;
        }
        // 2) OTA 合并目录
        File ota = new File(ctx.getFilesDir(), "drarolia-ota/current/" + rel);
        if (ota.isFile() && ota.length() > 0) return ota;
        // 3) assets → cacheDir（空文件视为未物化）
        try (InputStream in = ctx.getAssets().open("public/app/drarolia/" + rel)) {
            // Flattens the path into one file name: "chazuo-assets/sound/x.mp3" becomes
            // "sdy-chazuo-chazuo-assets_sound_x.mp3".
            File cache = new File(ctx.getCacheDir(), "sdy-chazuo-" + rel.replace('/', '_'));
            // Copies only when the cache file is absent or empty, so later calls reuse the earlier
            // copy.
            if (!cache.isFile() || cache.length() == 0) {
                // Copies into a ".tmp" file first, so the final name appears only after the whole
                // asset has been written.
                File tmp = new File(ctx.getCacheDir(), cache.getName() + ".tmp");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                // If the rename fails, the temp file is removed and the check below returns null.
                if (!tmp.renameTo(cache)) tmp.delete();
            }
            return cache.isFile() && cache.length() > 0 ? cache : null;
        } catch (Exception e) {
            // A missing asset (open throws) or an I/O error gives null.
            return null;
        }
    }
}
