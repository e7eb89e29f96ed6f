/*
 * Holds follow-read recordings in a cache subdirectory until they are uploaded. keep copies a wav
 * there under a sanitized key, writes a same-named JSON sidecar with the metadata and the copied
 * path, then deletes the source. wavFile finds a kept wav by path or by key, and clear removes
 * both files for a key. All three apply the same character filter, so one key maps to the same
 * file names in each.
 */
package com.drarolia.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** 跟读待传录音：缓存目录下的 wav 与 json 元数据。 */
final class SdyFollowReadPending {

  private SdyFollowReadPending() {}

  /**
   * Every path is built through here, so the directory is recreated if the cache was cleared.
   */
  static File root(Context ctx) {
    File d = new File(ctx.getCacheDir(), "sdy-follow-read-pending");
    if (!d.isDirectory()) d.mkdirs();
    return d;
  }

  /** 将录音 wav 拷入待传目录并写元数据，随后删除原件；错误上抛。 */
  static File keep(Context ctx, File wav, String clientKey, int workId, int cueCount, int dur,
                   String cueMs, String kind) throws Exception {
    if (wav == null || !wav.isFile()) throw new Exception("no-wav");
    // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
    // "a/b c" becomes "a_b_c". A null or empty key falls back to a millisecond-timestamp name.
    String safeKey = (clientKey != null && !clientKey.isEmpty())
        ? clientKey.replaceAll("[^A-Za-z0-9._-]", "_") : "fr-" + System.currentTimeMillis();
    File dstWav = new File(root(ctx), safeKey + ".wav");
    // The copy runs before the JSON write; if it throws, no sidecar is written and the source wav
    // stays.
    copyFile(wav, dstWav);

    JSONObject meta = new JSONObject();
    meta.put("clientKey", safeKey);
    meta.put("workId", workId);
    meta.put("cueCount", cueCount);
    meta.put("durationMs", dur);
    meta.put("cueMs", cueMs != null ? cueMs : "");
    meta.put("kind", (kind != null && !kind.isEmpty()) ? kind : "follow");
    meta.put("wavPath", dstWav.getAbsolutePath());
    File dstJson = new File(root(ctx), safeKey + ".json");
    try (FileOutputStream fos = new FileOutputStream(dstJson)) {
      fos.write(meta.toString().getBytes(StandardCharsets.UTF_8));
    }

    // The source is deleted only after both writes succeed.
    wav.delete();
    return dstWav;
  }

  static void clear(Context ctx, String clientKey) {
    if (clientKey == null || clientKey.isEmpty()) return;
    // Same filter as keep, so the same key finds the same files.
    String k = clientKey.replaceAll("[^A-Za-z0-9._-]", "_");
    File wav = new File(root(ctx), k + ".wav");
    File meta = new File(root(ctx), k + ".json");
    if (wav.isFile()) wav.delete();
    if (meta.isFile()) meta.delete();
  }

  /** 按 pendingWav 路径或 pendingKey 解析待传 wav；不存在返回 null。 */
  static File wavFile(Context ctx, String pendingWav, String pendingKey) {
    // An existing explicit path wins over the key.
    if (pendingWav != null && !pendingWav.isEmpty()) {
      File f = new File(pendingWav);
      if (f.isFile()) return f;
    }
    if (pendingKey != null && !pendingKey.isEmpty()) {
      File f = new File(root(ctx), pendingKey.replaceAll("[^A-Za-z0-9._-]", "_") + ".wav");
      if (f.isFile()) return f;
    }
    return null;
  }

  private static void copyFile(File src, File dst) throws Exception {
    try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
      // Copies in 8KB chunks until read reports no more bytes.
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
  }
}
