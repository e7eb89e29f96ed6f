/*
 * Checks a downloaded ZIP inside the app's files directory and then extracts it. Both the archive
 * and destination paths are resolved under filesDir and rejected if they escape it. The file must
 * exist, match the expected size when one is given, and match the SHA-256 digest. Entries are then
 * streamed into the destination, with each entry path checked the same way. Every failure throws
 * IOException whose message is one category: "disk", "http", "hash" or "unzip". The return value
 * is the number of regular files written.
 */
package com.drarolia.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 在 filesDir 内校验 ZIP 的大小与 SHA-256 后解压到目标目录。
 */
final class SdyOtaUnzip {

  private SdyOtaUnzip() {}

  /** @return 写入文件条数（>0 才算成功） */
  static int unzip(Context ctx, String zipRel, String dirRel, String sha256, long expectedSize)
      throws IOException {
    // A null context is reported as "disk".
    if (ctx == null) throw new IOException("disk");
    File files = ctx.getFilesDir();
    File zipFile = safeChild(files, zipRel);
    File destDir = safeChild(files, dirRel);
    // A missing archive is reported as "http".
    if (!zipFile.isFile()) throw new IOException("http");
    // The size check is skipped when expectedSize is 0 or below.
    if (expectedSize > 0 && zipFile.length() != expectedSize) throw new IOException("hash");
    String want = sha256 == null ? "" : sha256.trim().toLowerCase();
    // The digest must be 64 characters after trimming and lowercasing, so a null or short value is
    // rejected before any hashing.
    if (want.length() != 64) throw new IOException("hash");
    if (!want.equals(sha256Hex(zipFile))) throw new IOException("hash");
    // An existing destination is reused; matching files are overwritten and other files stay.
    if (!destDir.exists()) {
      if (!destDir.mkdirs()) throw new IOException("disk");
    }
    int n = 0;
    byte[] buf = new byte[65536];
    try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
      ZipEntry e;
      while ((e = zis.getNextEntry()) != null) {
        String name = e.getName();
        // Entries with blank names are skipped.
        if (name == null || name.isEmpty()) { zis.closeEntry(); continue; }
        // A bad entry aborts with "unzip", and files already extracted stay on disk.
        File out = zipEntryFile(destDir, name);
        if (e.isDirectory()) {
          if (!out.exists() && !out.mkdirs()) throw new IOException("disk");
          zis.closeEntry();
          continue;
        }
        File parent = out.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("disk");
        try (FileOutputStream fos = new FileOutputStream(out)) {
          int len;
          while ((len = zis.read(buf)) != -1) fos.write(buf, 0, len);
        }
        n++;
        zis.closeEntry();
      }
    }
    // An archive holding no regular files fails with "unzip".
    if (n <= 0) throw new IOException("unzip");
    return n;
  }

  private static String sha256Hex(File f) throws IOException {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("hash");
    }
    byte[] buf = new byte[65536];
    try (InputStream in = new FileInputStream(f)) {
      int len;
      while ((len = in.read(buf)) != -1) md.update(buf, 0, len);
    }
    byte[] raw = md.digest();
    StringBuilder sb = new StringBuilder(64);
    // Two lowercase hex digits per byte, which matches the lowercased expected digest.
    for (byte b : raw) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  private static File safeChild(File base, String rel) throws IOException {
    if (rel == null || rel.trim().isEmpty()) throw new IOException("unzip");
    // Backslashes become slashes and leading slashes are stripped. Any ".." is then rejected,
    // including inside a name such as "a..b".
    String clean = rel.replace('\\', '/').replaceFirst("^/+", "");
    if (clean.contains("..") || clean.startsWith("/")) throw new IOException("unzip");
    File out = new File(base, clean);
    String bp = base.getCanonicalPath();
    String op = out.getCanonicalPath();
    // The separator suffix keeps a sibling such as "/data/files2" from passing as a child of
    // "/data/files".
    if (!op.equals(bp) && !op.startsWith(bp + File.separator)) throw new IOException("unzip");
    return out;
  }

  private static File zipEntryFile(File destDir, String name) throws IOException {
    String clean = name.replace('\\', '/');
    // Unlike safeChild, a leading slash is rejected here instead of stripped.
    if (clean.startsWith("/") || clean.contains("..")) throw new IOException("unzip");
    File out = new File(destDir, clean);
    String bp = destDir.getCanonicalPath();
    String op = out.getCanonicalPath();
    if (!op.equals(bp) && !op.startsWith(bp + File.separator)) throw new IOException("unzip");
    return out;
  }
}
