/*
 * Implements the export and share actions behind PlayerUiPlugin calls. PDFs arrive as base64 and
 * are either written to a public downloads location or cached and sent through an ACTION_SEND
 * intent; audio is fetched over HTTP and then saved to a public music folder or sent the same way;
 * skin files are handed to SdySkinStore. Each entry point reads its arguments from the PluginCall
 * up front, does the work inside a Runnable, and settles the call with resolve or reject. The
 * byte-writing helpers signal failure by throwing, and the entry points turn the exception message
 * into the reject code.
 */
package com.drarolia.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * PlayerUiPlugin 的"导出 · 分享"相关工具逻辑。纯文件：不注册、不继承。所有方法 package-private static。
 */
final class PlayerUiExport {
  /**
   * The private constructor keeps this holder of static helpers from being instantiated.
   */
  private PlayerUiExport() {}

  /**
   * Sends the "url" argument as plain text to the single package set below, and rejects with
   * "no-url" when the value is blank after trimming.
   */
  static void shareToWeChat(PlayerUiPlugin plugin, PluginCall call) {
    String url = call.getString("url", "");
    Runnable task = () -> {
      String u = url == null ? "" : url.trim();
      if (u.isEmpty()) { call.reject("no-url"); return; }
      Activity act = plugin.getActivity();
      if (act == null) { call.reject("no-activity"); return; }
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("text/plain");
      send.putExtra(Intent.EXTRA_TEXT, u);
      // setPackage limits the intent to that one app with no chooser, so when the app is absent
      // startActivity throws ActivityNotFoundException, which becomes "no-wechat".
      send.setPackage("com.tencent.mm");
      send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        act.startActivity(send);
        JSObject ok = new JSObject(); ok.put("ok", true); call.resolve(ok);
      } catch (android.content.ActivityNotFoundException e) {
        call.reject("no-wechat");
      }
    };
    // The same task runs through the activity's runOnUiThread when an activity exists, or is
    // posted to the main looper otherwise, so startActivity is always issued from the main thread.
    Activity act = plugin.getActivity();
    if (act != null) act.runOnUiThread(task);
    else new Handler(Looper.getMainLooper()).post(task);
  }

  /** 导出 PDF 的清洗文件名：去非法字符 / 空名兜底 / 强制 .pdf 尾缀 */
  static String safePdfName(String name) {
    // Strips the characters \ / : * ? " < > | and then trims. For example, " a/b:c " becomes
    // "abc".
    String n = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "").trim();
    if (n.isEmpty()) n = "诵读云.pdf";
    // The suffix test is case-insensitive, so "Report.PDF" is kept as is, while "abc" becomes
    // "abc.pdf".
    if (!n.toLowerCase().endsWith(".pdf")) n = n + ".pdf";
    return n;
  }

  /** 解码前端传来的 PDF base64 → 字节（Base64.DEFAULT）；空或坏数据返回 null */
  static byte[] decodePdfBytes(String b64) {
    try {
      if (b64 == null || b64.isEmpty()) return null;
      // Base64.DEFAULT tolerates line breaks in the input, and malformed input throws
      // IllegalArgumentException, which the catch below maps to null.
      byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
      return (bytes == null || bytes.length == 0) ? null : bytes;
    } catch (IllegalArgumentException e) { return null; }
  }

  /** 把 PDF 字节存到系统公共"下载"目录：API29+ MediaStore · 老版本应用私有外部目录兜底。
   *  返回可读的存放位置（失败抛 Exception，调用方统一 reject）。 */
  static String writePublicPdf(PlayerUiPlugin plugin, Activity act, String fileName, byte[] bytes) throws Exception {
    // On API 29 and above the file goes through MediaStore.Downloads, so the returned location is
    // a display path rather than a real file path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentValues cv = new ContentValues();
      cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
      cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
      Uri pubUri = act.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
      // A null insert result means MediaStore created no row. Throwing here lets savePdf reject
      // with "no-mediastore".
      if (pubUri == null) throw new IllegalStateException("no-mediastore");
      try (java.io.OutputStream os = act.getContentResolver().openOutputStream(pubUri)) {
        if (os == null) throw new IllegalStateException("no-stream");
        os.write(bytes);
      }
      return "Download/" + fileName;
    }
    File dir = act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);  // 老版本走应用私有外部目录
    // If external storage is unavailable, getExternalFilesDir returns null and the app cache
    // directory is used instead.
    if (dir == null) dir = act.getCacheDir();
    if (dir != null && !dir.exists()) dir.mkdirs();
    File dest = new File(dir, fileName);
    try (FileOutputStream fos = new FileOutputStream(dest)) { fos.write(bytes); }
    return dest.getAbsolutePath();
  }

  /** 把字节写入 App 私有缓存目录以便 FileProvider 暴露（供微信分享直发）。返回缓存 File。 */
  static File writePdfCache(PlayerUiPlugin plugin, String fileName, byte[] bytes) throws Exception {
    // Files land directly in the cache root under the cleaned name, so a second export with the
    // same name overwrites the earlier file. The File is returned so the caller can build a
    // FileProvider URI for it.
    File dir = plugin.getContext().getCacheDir();
    if (dir != null && !dir.exists()) dir.mkdirs();
    File f = new File(dir, fileName);
    try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(bytes); }
    return f;
  }

  /** 把已生成的 PDF（base64）存进系统公共"下载"目录。
   *  入参与 sharePdfToWeChat 同构（{name, base64}）。 */
  static void savePdf(PlayerUiPlugin plugin, PluginCall call) {
    // Arguments are read before the Runnable is built, so the task only captures plain strings.
    String fileName = safePdfName(call.getString("name", "诵读云.pdf"));
    String base64 = call.getString("base64", "");
    Runnable task = () -> {
      try {
        byte[] bytes = decodePdfBytes(base64);
        if (bytes == null) { call.reject("no-bytes"); return; }
        AppCompatActivity act = plugin.getActivity();
        if (act == null) { call.reject("no-activity"); return; }
        // Exceptions thrown by writePublicPdf, such as "no-mediastore" or "no-stream", fall
        // through to the catch, which uses their message as the reject code.
        String where = writePublicPdf(plugin, act, fileName, bytes);
        JSObject ok = new JSObject(); ok.put("ok", true); ok.put("path", where); call.resolve(ok);
      } catch (Exception e) {
        call.reject(e.getMessage() != null ? e.getMessage() : "save-fail");
      }
    };
    Activity act = plugin.getActivity();
    if (act != null) act.runOnUiThread(task);
    else new Handler(Looper.getMainLooper()).post(task);
  }

  /** base64 解码 → 写进 cache → FileProvider uri → ACTION_SEND(application/pdf, com.tencent.mm)。
   *  未装微信时 reject "no-wechat"。 */
  static void sharePdfToWeChat(PlayerUiPlugin plugin, com.getcapacitor.PluginCall call) {
    String fileName = safePdfName(call.getString("name", "诵读云.pdf"));
    String base64 = call.getString("base64", "");
    Runnable task = () -> {
      try {
        byte[] bytes = decodePdfBytes(base64);
        if (bytes == null) { call.reject("no-bytes"); return; }
        Activity act = plugin.getActivity();
        if (act == null) { call.reject("no-activity"); return; }
        File dest = writePdfCache(plugin, fileName, bytes);
        // The authority is the package name plus ".fileprovider". It must match the provider
        // declared for the app, or getUriForFile throws and the call is rejected with that
        // exception's message.
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
            plugin.getContext(),
            plugin.getContext().getPackageName() + ".fileprovider",
            dest);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/pdf");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // The URI is set both as EXTRA_STREAM and as ClipData so the read grant flag added below
        // applies to it. The explicit grantUriPermission call grants the same read access to the
        // target package directly.
        send.setClipData(android.content.ClipData.newRawUri("pdf", uri));
        send.setPackage("com.tencent.mm");
        send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.startActivity(send);
        JSObject ok = new JSObject(); ok.put("ok", true); call.resolve(ok);
      } catch (android.content.ActivityNotFoundException e) {
        call.reject("no-wechat");
      } catch (Exception e) {
        // ActivityNotFoundException is caught first because it is more specific. Every other
        // failure uses its message, or "share-fail" when the message is null.
        call.reject(e.getMessage() != null ? e.getMessage() : "share-fail");
      }
    };
    Activity act = plugin.getActivity();
    if (act != null) act.runOnUiThread(task);
    else new Handler(Looper.getMainLooper()).post(task);
  }

  /** 导出 MP3 的清洗文件名：去非法字符 / 空名兜底 / 强制 .mp3 尾缀 */
  static String safeAudioName(String name) {
    // Uses the same cleaning rules as safePdfName, but with an ".mp3" suffix and a different
    // default name.
    String n = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "").trim();
    if (n.isEmpty()) n = "drarolia.mp3";
    if (!n.toLowerCase().endsWith(".mp3")) n = n + ".mp3";
    return n;
  }

  /** GET 拉取字节，附带调用方传入的请求头（跳过 Content-Type 与空值）；HTTP 错误抛异常。 */
  static byte[] downloadBytes(String url, JSObject headers) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    // Connecting may take up to 20 s and each read may wait up to 60 s before a
    // SocketTimeoutException propagates to the caller.
    conn.setConnectTimeout(20_000);
    conn.setReadTimeout(60_000);
    conn.setInstanceFollowRedirects(true);
    conn.setRequestMethod("GET");
    if (headers != null) {
      Iterator<String> it = headers.keys();
      while (it.hasNext()) {
        String k = it.next();
        // Content-Type is skipped because a GET sends no body. Header names are matched without
        // regard to case.
        if (k == null || k.equalsIgnoreCase("Content-Type")) continue;
        String v = headers.getString(k);
        if (v == null || v.isEmpty()) continue;
        conn.setRequestProperty(k, v);
      }
    }
    InputStream is = null;
    try {
      int code = conn.getResponseCode();
      is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
      // Any status of 400 or above throws "http-" plus the code. For example, a 404 rejects
      // exportAudio with "http-404" even when an error body is present.
      if (is == null || code >= 400) throw new IllegalStateException("http-" + code);
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = is.read(buf)) >= 0) out.write(buf, 0, n);
      return out.toByteArray();
    } finally {
      if (is != null) {
        try { is.close(); } catch (java.io.IOException ignored) {}
      }
      // Disconnecting in finally releases the connection on both the success and the error path.
      conn.disconnect();
    }
  }

  /** 把 MP3 字节存到 Music/DraroLia 公共目录 · API29+ MediaStore + IS_PENDING · 老版本应用私有外部目录兜底。 */
  static String writePublicAudio(PlayerUiPlugin plugin, Activity act, String fileName, byte[] bytes) throws Exception {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentValues cv = new ContentValues();
      cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
      cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
      cv.put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_MUSIC + "/DraroLia");
      cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri aUri = act.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
      if (aUri == null) throw new IllegalStateException("no-mediastore");
      try (java.io.OutputStream os = act.getContentResolver().openOutputStream(aUri)) {
        if (os == null) throw new IllegalStateException("no-stream");
        os.write(bytes);
      }
      cv.clear();
      cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
      act.getContentResolver().update(aUri, cv, null, null);
      // The returned text mirrors the RELATIVE_PATH set above and is only meant for display.
      return "Music/DraroLia/" + fileName;
    }
    // Before API 29 the audio goes to the app's own external Music directory, falling back to the
    // cache directory.
    File dir = act.getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC);
    if (dir == null) dir = act.getCacheDir();
    if (dir != null && !dir.exists()) dir.mkdirs();
    File dest = new File(dir, fileName);
    try (FileOutputStream fos = new FileOutputStream(dest)) { fos.write(bytes); }
    return dest.getAbsolutePath();
  }

  /** 拉到 audio 字节 · mode=save 存到 Music/DraroLia · mode=wechat 直发微信。 */
  static void exportAudio(PlayerUiPlugin plugin, PluginCall call) {
    String url = call.getString("url", "");
    String fileName = safeAudioName(call.getString("name", "drarolia.mp3"));
    String mode = call.getString("mode", "save");
    // Headers are passed unchanged to downloadBytes, which forwards every non-empty value except
    // Content-Type.
    JSObject headers = call.getObject("headers");
    // The download, the write and the URI creation all run inside the task handed to SdyBg.net.
    // Only the intent launch is posted back through runOnUiThread.
    SdyBg.net(() -> {
      try {
        if (url == null || url.trim().isEmpty()) { call.reject("no-url"); return; }
        byte[] bytes = downloadBytes(url.trim(), headers);
        if (bytes == null || bytes.length == 0) { call.reject("no-bytes"); return; }
        Activity act = plugin.getActivity();
        if (act == null) { call.reject("no-activity"); return; }
        // Only the exact string "wechat" selects sharing. Any other mode value, including the
        // default "save", writes to the public music location.
        if ("wechat".equals(mode)) {
          // writePdfCache writes any bytes, so here it caches the MP3 under its .mp3 name for
          // FileProvider.
          File dest = writePdfCache(plugin, fileName, bytes);
          Uri uri = androidx.core.content.FileProvider.getUriForFile(
              plugin.getContext(),
              plugin.getContext().getPackageName() + ".fileprovider",
              dest);
          act.runOnUiThread(() -> {
            try {
              Intent send = new Intent(Intent.ACTION_SEND);
              send.setType("audio/mpeg");
              send.putExtra(Intent.EXTRA_STREAM, uri);
              send.setClipData(android.content.ClipData.newRawUri("audio", uri));
              send.setPackage("com.tencent.mm");
              send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              act.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
              act.startActivity(send);
              JSObject ok = new JSObject(); ok.put("ok", true); call.resolve(ok);
            } catch (android.content.ActivityNotFoundException e) {
              call.reject("no-wechat");
            } catch (Exception e) {
              call.reject(e.getMessage() != null ? e.getMessage() : "share-fail");
            }
          });
          // Returning here keeps the save path below from running. The call is settled later by
          // the UI-thread runnable.
          return;
        }
        String where = writePublicAudio(plugin, act, fileName, bytes);
        JSObject ok = new JSObject(); ok.put("ok", true); ok.put("path", where); call.resolve(ok);
      } catch (Exception e) {
        call.reject(e.getMessage() != null ? e.getMessage() : "export-fail");
      }
    });
  }

  /**
   * Resolves with fixed values, engine 1 and disk true, and reads no arguments from the call.
   */
  static void skinEngine(PlayerUiPlugin plugin, PluginCall call) {
    JSObject r = new JSObject();
    r.put("engine", 1);
    r.put("disk", true);
    call.resolve(r);
  }

  static void saveSkinFile(PlayerUiPlugin plugin, PluginCall call) {
    String skinId = call.getString("id", "");
    String pathKey = call.getString("path", "");
    String b64raw = call.getString("base64", "");
    // The "id", "path" and "base64" arguments go to SdySkinStore. A null file from writeFile
    // rejects with "skin-write", and otherwise the call resolves with the file's absolute path.
    SdyBg.io(() -> {
      byte[] bytes = SdySkinStore.decodeB64(b64raw);
      File f = SdySkinStore.writeFile(plugin.getContext(), skinId, pathKey, bytes);
      if (f == null) { call.reject("skin-write"); return; }
      JSObject r = new JSObject();
      r.put("ok", true);
      r.put("path", f.getAbsolutePath());
      call.resolve(r);
    });
  }
}
