/*
 * Validates skin pack ids and relative paths and writes pack files atomically under
 * filesDir/drarolia-skins/<id>. Callers decode base64 payloads with decodeB64, then writeFile
 * checks the id slot and path whitelist, writes a .part sibling and renames it over the target.
 * Two reserved slots exist beside store ids: _catalog for catalog resources and _fonts for font
 * binaries.
 */
package com.drarolia.app;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 皮肤包本地路径集中点：校验 id / rel 是否合法，并原子写入 filesDir 下的皮肤目录。
 */
final class SdySkinStore {

    static final int ENGINE = 1;
    static final String ROOT = "drarolia-skins";           // filesDir/drarolia-skins
    static final String CATALOG_ID = "_catalog";            // 目录本 id
    static final String FONTS_ID = "_fonts";                // 字体共享池 id

    /**
     * Built-in skin ids, which can never be written as store packs.
     */
    private static final Set<String> BUILTIN = new HashSet<>(Arrays.asList(
            "color", "minimal", "image", "cloud", "starfield", "wave"));
    // 字体共享池 id，不可用作商店皮肤 id
    private static final Set<String> FONT_IDS = new HashSet<>(Arrays.asList(
            "xuandong", "dakai"));

    private SdySkinStore() {
    }

    static boolean isBuiltin(String id) {
        return id != null && BUILTIN.contains(id);
    }

    /** 商店皮肤 id 约定：小写字母开头的蛇形串，且不与内置皮肤或字体 id 冲突。 */
    static boolean isStoreId(String id) {
        // Examples: "neon_2" passes; "2neon" and "Neon" fail the pattern; "wave" is built in and
        // "dakai" is a font id, so both are rejected.
        return id != null && id.matches("[a-z][a-z0-9_]*") && !isBuiltin(id) && !FONT_IDS.contains(id);
    }

    /** rel 白名单：拒 `..`、反斜杠、绝对路径、OTA 目录。 */
    static boolean allowedRel(String rel) {
        // Examples: "thumbs/a.png" and "fonts/A.ttf" pass, "thumbs/x/a.png" and "fonts/a.woff"
        // fail, "chazuo-assets/x/y.png" passes. The ".." check also rejects ordinary names that
        // contain two dots.
        if (rel == null || rel.isEmpty()) return false;
        if (rel.contains("..") || rel.contains("\\") || rel.startsWith("/")) return false;
        if (rel.contains("drarolia-ota")) return false;
        if ("theme.json".equals(rel) || "catalog.json".equals(rel)) return true;
        // Index 7 is just past "thumbs/", so any further slash means a nested path.
        if (rel.startsWith("thumbs/") && rel.indexOf('/', 7) < 0) return true;           // 一级文件即可
        if (rel.startsWith("fonts/") && rel.indexOf('/', 6) < 0
                && rel.matches("fonts/[A-Za-z0-9._-]+\\.(ttf|otf)")) return true;        // 字体二进制
        if (rel.startsWith("chazuo-assets/")) return true;  // 整个子树放行
        return false;
    }

    static File root(Context ctx) {
        return new File(ctx.getFilesDir(), ROOT);
    }

    static File packDir(Context ctx, String id) {
        return new File(root(ctx), id);
    }

    /** 原子落盘：.part → rename 进目标。成功返回目标文件，失败 null。 */
    static File writeFile(Context ctx, String id, String rel, byte[] data) {
        if (ctx == null || data == null || data.length == 0) return null;
        // The reserved ids start with an underscore, which the store-id pattern rejects, so they
        // are matched separately here.
        final boolean sys = CATALOG_ID.equals(id);
        final boolean fonts = FONTS_ID.equals(id);
        if (!sys && !fonts && !isStoreId(id)) return null;
        if (!allowedRel(rel)) return null;
        if (sys && !("catalog.json".equals(rel) || rel.startsWith("thumbs/"))) return null;  // 系统槽只收目录资源
        if (fonts && !rel.startsWith("fonts/")) return null;                                 // 字体槽只收字体二进制
        final File dir = packDir(ctx, id);
        final File target = new File(dir, rel);
        final File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return null;
        // The temporary file sits beside the target so the rename stays within one directory.
        final File part = new File(target.getAbsolutePath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(data);
            out.flush();
        } catch (Exception e) {
            part.delete();
            return null;
        }
        // 覆盖写：已有同名文件要先删，删不掉也判失败
        if (target.exists() && !target.delete()) {
            part.delete();
            return null;
        }
        if (!part.renameTo(target)) {
            part.delete();
            return null;
        }
        // Also rejects a rename that produced an empty or non-regular file.
        return (target.isFile() && target.length() > 0) ? target : null;
    }

    /** base64 → 字节；空/非法 base64 → null。 */
    static byte[] decodeB64(String b64) {
        if (b64 == null || b64.isEmpty()) return null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is mapped to
            // null.
            byte[] out = Base64.decode(b64, Base64.DEFAULT);
            return (out == null || out.length == 0) ? null : out;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
