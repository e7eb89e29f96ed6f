/*
 * Records microphone audio cue by cue into raw 16 kHz mono 16-bit PCM files, stitches them into
 * one WAV and posts it as a multipart form to a URL the caller supplies. The JS side calls begin
 * to pick a per-work directory, then pairs of pauseStart and pauseStop for each cue: a pump thread
 * writes each part up to its requested length, and stopRecPad pads it with zeros and closes it.
 * save builds session.wav, filling any missing cue with silence, and hands the upload to
 * SdyBg.net; the reply is posted back through the main-looper handler. The recorder, the open part
 * stream and the byte counters are shared state that stopRecPad resets. Gen counters turn away
 * stale starts, while workGen and sendingWav decide whether a finished upload may delete the parts
 * and keep its WAV from being deleted meanwhile.
 */
package com.drarolia.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(
  name = "DraroLiaFollowRead",
  permissions = {
    @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO })
  }
)
public class SdyFollowReadPlugin extends Plugin {

  // Sample rate in Hz, used both to open the AudioRecord and in the WAV header, so recorded and
  // declared rates always agree.
  private static final int SAMPLE = 16000;
  /** 16kHz 单声道 16bit：每毫秒 32 字节 */
  private static final int BYTES_PER_MS = 32;
  // Handler on the main looper. The save and uploadPending lambdas resolve their calls through it
  // rather than from the thread that finishes the upload.
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  // Loop condition for the pump thread. It is cleared by stopRecPad, by pump itself once the
  // target length is reached, and by pauseStart's failure and skip paths.
  private final AtomicBoolean recOn = new AtomicBoolean(false);
  // Current recorder, null whenever nothing is recording. stopRecPad detaches it before stopping
  // it, so pump sees null and exits.
  private AudioRecord rec;
  private Thread recThread;
  // Set by begin. It stays null until then, and pauseStart rejects with no-session while it is
  // null.
  private File workDir;
  private File partFile;
  private FileOutputStream partOut;
  private int partCount;
  // Byte cap for the open part: durationMs times 32. writtenBytes counts what pump has written,
  // plus any zeros stopRecPad appends.
  private int targetBytes;
  private int writtenBytes;
  // 组装诊断快照（buildWav 之后）：看每段/每秒声量判断"静音段"在哪
  private String lastStitchOrder = "";   // 实际拼接的段号顺序
  private String lastStitchSlots = "";   // 每段落的是 file(真实)/pad(静音补位)
  private String lastWavSeg = "";        // 用 session.wav 数据区每段计算声量
  private String lastWavSilent = "";     // 峰值<=256 的静音段号
  private String lastWavSec = "";        // 用 session.wav 数据区每秒计算声量（秒索引）
  private String lastSecSilent = "";     // 峰值<=256 的静音秒索引 (0-based)
  /** 最近一次 pauseStop 的 gen；忽略同 gen 或更早的 pauseStart（防 JS 多发 stop 后 start） */
  private int lastStopGen = 0;
  /** 当前正在录的段 gen（stop 时用来抬高 lastStopGen） */
  private int liveGen = 0;
  // Raised by begin and by each part that pauseStart opens. A save's upload, which ends on another
  // thread, clears the parts only while this still holds the value it had at save.
  private volatile int workGen = 0;
  // The WAV that a save's upload still needs: begin and discard leave it to that upload.
  private volatile File sendingWav;

  // Returns the cache subfolder that holds one directory per work id, creating it on first use.
  private File rootDir() {
    File cache = new File(getContext().getCacheDir(), "sdy-follow-read");
    if (!cache.isDirectory()) cache.mkdirs();
    return cache;
  }

  @Override
  public void handleOnStop() {
    stopRecPad();
    super.handleOnStop();
  }

  @Override
  public void handleOnDestroy() {
    // This deletes every file in the current work directory, including session.wav unless an upload
    // still needs it.
    discardParts();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("ok", true);
    call.resolve(ret);
  }

  // Never rejects. If access is already granted it resolves at once; otherwise onMic resolves with
  // whatever state the permission request leaves.
  @PluginMethod
  public void requestMic(PluginCall call) {
    if (getPermissionState("mic") == PermissionState.GRANTED) {
      JSObject ret = new JSObject();
      ret.put("granted", true);
      call.resolve(ret);
      return;
    }
    requestPermissionForAlias("mic", call, "onMic");
  }

  // Referenced by its name string in requestPermissionForAlias, so renaming it breaks the
  // permission flow.
  @PermissionCallback
  private void onMic(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("granted", getPermissionState("mic") == PermissionState.GRANTED);
    call.resolve(ret);
  }

  // Starts a session for a positive workId. It stops any recording, clears the previous work
  // directory, switches to the new one and removes its leftovers. It then resets the gen counters
  // so gen numbering from JS starts fresh.
  @PluginMethod
  public void begin(PluginCall call) {
    int workId = call.getInt("workId", 0);
    if (workId <= 0) {
      call.reject("缺少作品");
      return;
    }
    // Stopping first closes the open part stream before its file is deleted.
    stopRecPad();
    // The previous workDir may be a different work's directory, so it is cleared before workDir is
    // replaced.
    discardParts();
    File root = rootDir();
    workDir = new File(root, String.valueOf(workId));
    // Files left in the new directory by an earlier run are removed. The WAV an upload is still
    // sending is kept.
    if (workDir.exists()) {
      File[] old = workDir.listFiles();
      if (old != null) {
        for (File f : old) {
          if (!f.equals(sendingWav)) f.delete();
        }
      }
    }
    workDir.mkdirs();
    workGen++;
    partCount = 0;
    // Zeroing these means gens from the previous session no longer block starts in this one.
    lastStopGen = 0;
    liveGen = 0;
    JSObject ret = new JSObject();
    ret.put("ok", 1);
    ret.put("dir", workDir.getAbsolutePath());
    call.resolve(ret);
  }

  // Opens one part file for a cue and starts recording into it on a new pump thread. The
  // permission is checked directly, not through the mic alias.
  @PluginMethod
  public void pauseStart(PluginCall call) {
    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
      != PackageManager.PERMISSION_GRANTED) {
      call.reject("no-mic");
      return;
    }
    if (workDir == null) {
      call.reject("no-session");
      return;
    }
    // 同 gen 或过期：已被 pauseStop 处理，跳过
    int gen = call.getInt("gen", 0);
    // Example: once pauseStop has run with gen 5, a start carrying gen 1 to 5 resolves as skipped
    // and gen 6 records. A start with gen 0 is never skipped.
    if (gen > 0 && gen <= lastStopGen) {
      JSObject skip = new JSObject();
      skip.put("cueI", call.getInt("cueI", 0));
      skip.put("skipped", 1);
      skip.put("gen", gen);
      skip.put("lastStop", lastStopGen);
      call.resolve(skip);
      return;
    }
    // Any part still open is padded and closed here, so at most one recorder and one part file are
    // live at a time.
    stopRecPad();
    int cueI = call.getInt("cueI", 0);
    // Example: durationMs 150 is raised to 200, giving targetBytes 6400. Omitting it gives 400 ms,
    // or 12800 bytes.
    int durMs = Math.max(200, call.getInt("durationMs", 400));
    targetBytes = durMs * BYTES_PER_MS;
    writtenBytes = 0;
    // Four-digit zero padding makes name order match cue order for cues 0 to 9999. buildWav looks
    // parts up with the same pattern by 0-based index, and a repeated cueI overwrites its earlier
    // file.
    partFile = new File(workDir, String.format(Locale.US, "p-%04d.pcm", cueI));
    workGen++;
    try {
      partOut = new FileOutputStream(partFile);
      // getMinBufferSize reports an unsupported configuration as a negative error code, hence the
      // check for a value of 0 or less. The buffer is at least 4096 bytes.
      int min = AudioRecord.getMinBufferSize(SAMPLE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      if (min <= 0) {
        throw new Exception("buf");
      }
      rec = new AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        SAMPLE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        Math.max(min, 4096)
      );
      if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
        rec.release();
        rec = null;
        throw new Exception("rec-init");
      }
      // The flag must be true before the pump thread starts, or its loop would exit on the first
      // check.
      recOn.set(true);
      rec.startRecording();
      // 初始化期间已被 stop → 立刻丢弃，不跑 pump
      if (gen > 0 && gen <= lastStopGen) {
        recOn.set(false);
        try { rec.stop(); } catch (Exception ignored) {}
        try { rec.release(); } catch (Exception ignored) {}
        rec = null;
        // Each resource is detached from its field before it is closed or deleted, and the
        // counters are zeroed. A later stopRecPad then finds nothing to pad or count.
        FileOutputStream fo = partOut;
        partOut = null;
        if (fo != null) {
          try { fo.close(); } catch (Exception ignored) {}
        }
        if (partFile != null) {
          partFile.delete();
          partFile = null;
        }
        targetBytes = 0;
        writtenBytes = 0;
        JSObject skip = new JSObject();
        skip.put("cueI", cueI);
        skip.put("skipped", 1);
        skip.put("gen", gen);
        skip.put("lastStop", lastStopGen);
        call.resolve(skip);
        return;
      }
      // Remembering the gen lets a pauseStop sent without a gen still raise lastStopGen past this
      // part.
      liveGen = gen;
      // The thread starts only after rec, partOut and targetBytes are set, because pump reads all
      // three.
      recThread = new Thread(this::pump, "sdy-fr-rec");
      recThread.start();
      partCount = Math.max(partCount, 1);
      JSObject ret = new JSObject();
      ret.put("cueI", cueI);
      ret.put("durationMs", durMs);
      ret.put("targetBytes", targetBytes);
      ret.put("path", partFile.getName());
      ret.put("dir", workDir.getAbsolutePath());
      call.resolve(ret);
    } catch (Exception e) {
      // Undoes whatever was opened before the failure. The rejection carries buf, rec-init or the
      // exception's own message.
      recOn.set(false);
      if (partOut != null) {
        try {
          partOut.close();
        } catch (Exception ignored) {}
        partOut = null;
      }
      if (rec != null) {
        try {
          rec.release();
        } catch (Exception ignored) {}
        rec = null;
      }
      call.reject(e.getMessage() == null ? "rec-fail" : e.getMessage());
    }
  }

  // Runs on the pump thread. Each pass re-reads rec and partOut because stopRecPad nulls them, and
  // a null ends the loop. Reads that return 0 or a negative error code are skipped.
  private void pump() {
    byte[] buf = new byte[2048];
    while (recOn.get()) {
      AudioRecord r = rec;
      FileOutputStream out = partOut;
      if (r == null || out == null) {
        break;
      }
      int n = r.read(buf, 0, buf.length);
      if (n <= 0) {
        continue;
      }
      // Example: with a target of 12800 bytes, six full 2048-byte reads write 12288. The seventh
      // writes only the 512 bytes left, and the next pass finds nothing left and stops.
      int left = targetBytes - writtenBytes;
      if (left <= 0) {
        // Clearing the flag here lets the thread end once the part is full, while the recorder
        // itself keeps running until stopRecPad.
        recOn.set(false);
        break;
      }
      int w = Math.min(n, left);
      try {
        out.write(buf, 0, w);
        writtenBytes += w;
      } catch (Exception e) {
        // A failed write ends the thread without clearing recOn. stopRecPad then pads from
        // whatever writtenBytes reached.
        break;
      }
    }
  }

  // Order matters: the flag is cleared and the recorder stopped before the join, and the join
  // comes before padding. Otherwise pump could still be writing to the stream while zeros are
  // appended. If the join times out after 1200 ms, the code carries on regardless.
  private void stopRecPad() {
    recOn.set(false);
    AudioRecord r = rec;
    rec = null;
    if (r != null) {
      try {
        r.stop();
      } catch (Exception ignored) {}
      try {
        r.release();
      } catch (Exception ignored) {}
    }
    Thread t = recThread;
    recThread = null;
    if (t != null) {
      try {
        t.join(1200);
      } catch (Exception ignored) {}
    }
    FileOutputStream out = partOut;
    partOut = null;
    // 不足目标长度时补零
    if (out != null && writtenBytes < targetBytes && targetBytes > 0) {
      int pad = targetBytes - writtenBytes;
      try {
        byte[] z = new byte[Math.min(4096, pad)];
        while (writtenBytes < targetBytes) {
          int w = Math.min(z.length, targetBytes - writtenBytes);
          out.write(z, 0, w);
          writtenBytes += w;
        }
      } catch (Exception ignored) {}
    }
    if (out != null) {
      try {
        out.close();
      } catch (Exception ignored) {}
    }
    if (partFile != null && partFile.isFile() && partFile.length() > 0) {
      partCount = Math.max(partCount, 1);
    }
    // Clearing these makes a repeated call find nothing left to pad, close or count.
    partFile = null;
    targetBytes = 0;
    writtenBytes = 0;
  }

  // Ends the current part and reports on it. partFile, writtenBytes and targetBytes are captured
  // before stopRecPad clears them. written is the count before padding, while fileLen is read
  // after padding.
  @PluginMethod
  public void pauseStop(PluginCall call) {
    final File segPart = partFile;
    int cueI = -1;
    if (segPart != null) {
      String n = segPart.getName();
      if (n != null && n.startsWith("p-") && n.endsWith(".pcm")) {
        try {
          // A name such as p-0012.pcm gives 12 from characters 2 to 5. Without an open part, cueI
          // stays -1.
          cueI = Integer.parseInt(n.substring(2, 6));
        } catch (Exception ignored) {}
      }
    }
    final int wroteBytes = writtenBytes;
    final int targetSnap = targetBytes;
    int stopGen = call.getInt("gen", 0);
    // 标记这段已 stop：过期的 pauseStart 不得再开录音
    lastStopGen = Math.max(lastStopGen, Math.max(liveGen, stopGen));
    liveGen = 0;
    stopRecPad();
    // 用写盘回读算波形
    long fLen = 0;
    int pk = 0, rms = 0, nz = 0;
    if (segPart != null && segPart.isFile()) {
      fLen = segPart.length();
      int[] w = pcmWave(segPart);
      pk = w[0]; rms = w[1]; nz = w[2];
    }
    JSObject ret = new JSObject();
    ret.put("cueI", cueI);
    ret.put("written", wroteBytes);
    ret.put("target", targetSnap);
    ret.put("fileLen", fLen);
    ret.put("peak", pk);
    ret.put("rms", rms);
    ret.put("nz", nz);
    ret.put("path", segPart != null ? segPart.getName() : "");
    ret.put("dir", workDir != null ? workDir.getAbsolutePath() : "");
    ret.put("sort", "name");
    // 头段 1s 能量：stopRecPad 后立刻回读
    if (segPart != null && segPart.isFile()) {
      int[] hw = pcmWaveLen(segPart, Math.min((int) fLen, SAMPLE)); // 头 ≤1s
      ret.put("headPk", hw[0]);
      ret.put("headRms", hw[1]);
      ret.put("headNz", hw[2]);
    }
    call.resolve(ret);
  }

  /** 返回当前 p-*.pcm 段数及各段诊断信息 */
  @PluginMethod
  public void hasParts(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("n", countParts());
    // 调试：每段 "文件名=字节数"
    ret.put("lens", partLens());
    // 调试：每段 PCM 回读声量 pk/rms/nz（仅诊断不改变序）
    ret.put("wave", partWaves());
    // 调试：按文件名升序的实际文件序
    ret.put("order", partOrder());
    ret.put("dir", workDir != null ? workDir.getAbsolutePath() : "");
    ret.put("sort", "name");
    call.resolve(ret);
  }

  /** 回读 PCM16LE：峰值 / RMS / 大声(|s|>256)采样数 */
  private int[] pcmWave(File f) {
    long sum = 0;
    int n = 0;
    int pk = 0;
    int nz = 0;
    try (FileInputStream in = new FileInputStream(f)) {
      byte[] buf = new byte[4096];
      int r;
      while ((r = in.read(buf)) > 0) {
        for (int i = 0; i + 1 < r; i += 2) {
          int s = (buf[i] & 0xff) | ((buf[i + 1] & 0xff) << 8);
          if (s > 32767) {
            s -= 65536;
          }
          if (s < 0) {
            s = -s;
          }
          if (s > pk) {
            pk = s;
          }
          sum += (long) s * s;
          n++;
          if (s > 256) {
            nz++;
          }
        }
      }
    } catch (Exception e) {
      return new int[] { 0, 0, 0 };
    }
    return new int[] { pk, n > 0 ? (int) Math.sqrt((double) sum / n) : 0, nz };
  }

  /** 同上，但算内存中从 off 起 len 字节的 PCM 数据 */
  private int[] pcmWaveBuf(byte[] b, int off, int len) {
    if (b == null || off < 0 || len <= 0 || off >= b.length) {
      return new int[] { 0, 0, 0 };
    }
    int end = Math.min(b.length, off + len);
    long sum = 0;
    int n = 0;
    int pk = 0;
    int nz = 0;
    int i = off;
    // An odd offset moves up one byte so samples are read on 2-byte boundaries of the array.
    if ((i & 1) != 0) {
      i++; // 对齐 16bit
    }
    for (; i + 1 < end; i += 2) {
      int s = (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
      if (s > 32767) {
        s -= 65536;
      }
      if (s < 0) {
        s = -s;
      }
      if (s > pk) {
        pk = s;
      }
      sum += (long) s * s;
      n++;
      if (s > 256) {
        nz++;
      }
    }
    return new int[] { pk, n > 0 ? (int) Math.sqrt((double) sum / n) : 0, nz };
  }

  // Walks the PCM in 32000-byte windows, which is one second at 32 bytes per ms. Each window gives
  // an entry sec:pk,rms,nz, and the entries are joined by a bar. Example: 80000 bytes give seconds
  // 0 and 1 in full and second 2 of 16000 bytes, half a second.
  private String wavSecOf(byte[] b) {
    if (b == null || b.length <= 0) return "";
    StringBuilder sb = new StringBuilder();
    for (int o = 0, sec = 0; o < b.length; o += 32000, sec++) {
      int[] w = pcmWaveBuf(b, o, Math.min(32000, b.length - o));
      if (sec > 0) sb.append('|');
      sb.append(sec).append(':').append(w[0]).append(',').append(w[1]).append(',').append(w[2]);
    }
    return sb.toString();
  }

  // Uses the same one-second windows as wavSecOf, but lists only the indices whose peak is at most
  // 256, joined by commas. It returns an empty string when no second is that quiet.
  private String secSilentOf(byte[] b) {
    if (b == null || b.length <= 0) return "";
    StringBuilder sb = new StringBuilder();
    for (int o = 0, sec = 0; o < b.length; o += 32000, sec++) {
      int[] w = pcmWaveBuf(b, o, Math.min(32000, b.length - o));
      if (w[0] <= 256) {
        if (sb.length() > 0) sb.append(',');
        sb.append(sec);
      }
    }
    return sb.toString();
  }

  // Steps through segLens in order, so each window starts where the previous one ended. buildWav
  // records segLens as the exact size of each stitched segment, so the windows line up with the
  // parts.
  private String wavSegOf(byte[] b, int[] segLens) {
    if (b == null || segLens == null) return "";
    StringBuilder sb = new StringBuilder();
    int off = 0;
    for (int i = 0; i < segLens.length; i++) {
      int[] w = pcmWaveBuf(b, off, segLens[i]);
      if (i > 0) sb.append('|');
      sb.append(i).append(":pk=").append(w[0])
        .append(",rms=").append(w[1])
        .append(",nz=").append(w[2])
        .append(",b=").append(segLens[i]);
      off += segLens[i];
    }
    return sb.toString();
  }

  private String silentOf(byte[] b, int[] segLens) {
    if (b == null || segLens == null) return "";
    StringBuilder sb = new StringBuilder();
    int off = 0;
    for (int i = 0; i < segLens.length; i++) {
      int[] w = pcmWaveBuf(b, off, segLens[i]);
      if (w[0] <= 256) {
        if (sb.length() > 0) sb.append(',');
        sb.append(i);
      }
      off += segLens[i];
    }
    return sb.toString();
  }

  /** 读文件头前 limit 字节算 pk/rms/nz */
  private int[] pcmWaveLen(File f, int limit) {
    long sum = 0;
    int n = 0;
    int pk = 0;
    int nz = 0;
    int remaining = Math.max(0, limit);
    try (FileInputStream in = new FileInputStream(f)) {
      byte[] buf = new byte[4096];
      while (remaining > 0) {
        int want = Math.min(buf.length, remaining);
        int r = in.read(buf, 0, want);
        if (r <= 0) {
          break;
        }
        remaining -= r;
        for (int i = 0; i + 1 < r; i += 2) {
          int s = (buf[i] & 0xff) | ((buf[i + 1] & 0xff) << 8);
          if (s > 32767) {
            s -= 65536;
          }
          if (s < 0) {
            s = -s;
          }
          if (s > pk) {
            pk = s;
          }
          sum += (long) s * s;
          n++;
          if (s > 256) {
            nz++;
          }
        }
      }
    } catch (Exception e) {
      return new int[] { 0, 0, 0 };
    }
    return new int[] { pk, n > 0 ? (int) Math.sqrt((double) sum / n) : 0, nz };
  }

  /** 每段 PCM 自身：峰值 / RMS / 大声采样数。顺序=文件名升序 */
  private String partWaves() {
    if (workDir == null || !workDir.isDirectory()) {
      return "";
    }
    // File arrays sort by path name. With four-digit names, that puts p-0002.pcm before
    // p-0010.pcm.
    File[] fs = workDir.listFiles((d, n) -> n.endsWith(".pcm"));
    if (fs == null || fs.length == 0) {
      return "";
    }
    java.util.Arrays.sort(fs);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fs.length; i++) {
      int[] w = pcmWave(fs[i]);
      if (i > 0) {
        sb.append('|');
      }
      sb.append(fs[i].getName()).append(":pk=").append(w[0])
        .append(",rms=").append(w[1])
        .append(",nz=").append(w[2]);
    }
    return sb.toString();
  }

  private String partLens() {
    if (workDir == null || !workDir.isDirectory()) {
      return "";
    }
    File[] fs = workDir.listFiles((d, n) -> n.endsWith(".pcm"));
    if (fs == null || fs.length == 0) {
      return "";
    }
    java.util.Arrays.sort(fs);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fs.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(fs[i].getName()).append('=').append(fs[i].length());
    }
    return sb.toString();
  }

  /** 按文件名升序列出各段文件名 */
  private String partOrder() {
    if (workDir == null || !workDir.isDirectory()) {
      return "";
    }
    File[] fs = workDir.listFiles((d, n) -> n.endsWith(".pcm"));
    if (fs == null || fs.length == 0) {
      return "";
    }
    java.util.Arrays.sort(fs);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fs.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(fs[i].getName());
    }
    return sb.toString();
  }

  // Counts every .pcm file in the directory, whatever its name. save uses this count as the
  // default cue count.
  private int countParts() {
    if (workDir == null || !workDir.isDirectory()) {
      return 0;
    }
    File[] fs = workDir.listFiles((d, n) -> n.endsWith(".pcm"));
    return fs == null ? 0 : fs.length;
  }

  @PluginMethod
  public void discard(PluginCall call) {
    stopRecPad();
    discardParts();
    call.resolve();
  }

  // Deletes every file but the WAV that an upload still needs, and keeps the directory and the
  // workDir reference.
  private void discardParts() {
    if (workDir == null) {
      return;
    }
    File[] fs = workDir.listFiles();
    if (fs != null) {
      for (File f : fs) {
        if (!f.equals(sendingWav)) f.delete();
      }
    }
    partCount = 0;
  }

  // Stops recording, stitches the parts into session.wav on the calling thread, then hands the
  // upload to SdyBg.net. Either outcome resolves rather than rejects: success carries the server
  // fields plus the stitching diagnostics, and failure carries pending=1 and the kept WAV's path.
  // Only bad input or a failed build rejects.
  @PluginMethod
  public void save(PluginCall call) {
    // The last part must be padded and closed before buildWav reads it.
    stopRecPad();
    final String base = call.getString("url", "");
    final String sess = call.getString("session", "");
    final int workId = call.getInt("workId", 0);
    // If JS sends no cueCount, the number of .pcm files on disk is used.
    final int cueCount = call.getInt("cueCount", countParts());
    final int durationMs = call.getInt("durationMs", 0);
    final String cueMsStr = call.getString("cueMs", "");
    String kind = call.getString("kind", "follow");
    String ck = call.getString("clientKey", "");
    final String kindVal = kind != null && !kind.isEmpty() ? kind : "follow";
    if (base == null || base.isEmpty() || workId <= 0) {
      call.reject("bad-save");
      return;
    }
    File wav = null;
    try {
      wav = buildWav(cueCount, cueMsStr);
    } catch (Exception e) {
      call.reject(e.getMessage() == null ? "wav" : e.getMessage());
      return;
    }
    if (wav == null || !wav.isFile()) {
      call.reject("no-wav");
      return;
    }
    final File wavFile = wav;
    final String clientKey = ck == null ? "" : ck;
    // The gen is captured before the hand-off. A later begin or pauseStart raises workGen, and the
    // upload then leaves the newer files alone.
    final int gen = workGen;
    // Set before the hand-off, so a begin or discard that runs during the upload keeps this file.
    sendingWav = wavFile;
    SdyBg.net(() -> {
      try {
        // gen tells postWav to delete the part files, but only after a 2xx response and while no
        // newer session or part has begun.
        JSObject ok = postWav(wavFile, base, sess, workId, cueCount, durationMs, cueMsStr, kindVal, gen);
        int takeId = ok != null ? ok.getInteger("take_id", 0) : 0;
        // Runs only after postWav returned without throwing, that is, after a 2xx reply.
        SdyFollowReadPending.clear(getContext(), clientKey);
        if (ok == null) {
          ok = new JSObject();
        }
        ok.put("ok", 1);
        ok.put("takeId", takeId);
        ok.put("order", lastStitchOrder);
        ok.put("slots", lastStitchSlots);
        ok.put("wavSeg", lastWavSeg);
        ok.put("silent", lastWavSilent);
        ok.put("wavSec", lastWavSec);
        ok.put("secSilent", lastSecSilent);
        ok.put("cueN", cueCount);
        ok.put("dir", workDir != null ? workDir.getAbsolutePath() : "");
        final JSObject finalOk = ok;
        MAIN.post(() -> call.resolve(finalOk));
      } catch (Exception e) {
        String wavPath = "";
        try {
          // Parts are discarded only if keep returned without throwing and nothing newer was
          // recorded. Otherwise they stay on disk.
          wavPath = SdyFollowReadPending.keep(getContext(), wavFile, clientKey, workId, cueCount, durationMs, cueMsStr, kindVal).getAbsolutePath();
          sendingWav = null;
          if (workGen == gen) {
            discardParts();
          }
        } catch (Exception ignored) {}
        JSObject fail = new JSObject();
        fail.put("ok", 0);
        fail.put("pending", 1);
        fail.put("wavPath", wavPath);
        // An empty key is kept under its fr-<millis> name: that name is the key that clears it.
        fail.put("clientKey", clientKey.isEmpty() && !wavPath.isEmpty() ? new File(wavPath).getName().replace(".wav", "") : clientKey);
        fail.put("message", e.getMessage() == null ? "upload" : e.getMessage());
        MAIN.post(() -> call.resolve(fail));
      }
    });
  }

  // Missing inputs resolve with "no-pending" instead of rejecting. -1 leaves the current work
  // directory's parts untouched.
  @PluginMethod
  public void uploadPending(PluginCall call) {
    // Retries a WAV that an earlier failed save kept. SdyFollowReadPending.wavFile locates it from
    // the path or the key. On failure, the reply repeats the path and key so the caller can retry
    // again.
    String base = call.getString("url", "");
    String sess = call.getString("session", "");
    String wavPath = call.getString("wavPath", "");
    String clientKey = call.getString("clientKey", "");
    int workId = call.getInt("workId", 0);
    int cueCount = call.getInt("cueCount", 0);
    int durationMs = call.getInt("durationMs", 0);
    String cueMsStr = call.getString("cueMs", "");
    String kind = call.getString("kind", "follow");
    String kindVal = kind != null && !kind.isEmpty() ? kind : "follow";
    File wav = SdyFollowReadPending.wavFile(getContext(), wavPath, clientKey);
    if (base == null || base.isEmpty() || workId <= 0 || wav == null) {
      JSObject none = new JSObject();
      none.put("ok", 0);
      none.put("pending", 1);
      none.put("message", "no-pending");
      call.resolve(none);
      return;
    }
    String cueMsFinal = cueMsStr == null ? "" : cueMsStr;
    String keyFinal = clientKey == null ? "" : clientKey;
    SdyBg.net(() -> {
      try {
        JSObject ok = postWav(wav, base, sess, workId, cueCount, durationMs, cueMsFinal, kindVal, -1);
        int takeId = ok != null ? ok.getInteger("take_id", 0) : 0;
        SdyFollowReadPending.clear(getContext(), keyFinal);
        if (ok == null) {
          ok = new JSObject();
        }
        ok.put("ok", 1);
        ok.put("takeId", takeId);
        final JSObject finalOk = ok;
        MAIN.post(() -> call.resolve(finalOk));
      } catch (Exception e) {
        JSObject fail = new JSObject();
        fail.put("ok", 0);
        fail.put("pending", 1);
        fail.put("wavPath", wav.getAbsolutePath());
        fail.put("clientKey", keyFinal);
        fail.put("message", e.getMessage() == null ? "upload" : e.getMessage());
        MAIN.post(() -> call.resolve(fail));
      }
    });
  }

  @PluginMethod
  public void discardPending(PluginCall call) {
    String clientKey = call.getString("clientKey", "");
    // Passes the key straight through and always resolves with no data.
    SdyFollowReadPending.clear(getContext(), clientKey);
    call.resolve();
  }

  // Returns exactly max(0, cueCount) durations. Missing, non-numeric, zero or negative entries
  // become 400. Example: cueCount 3 with "500, x" gives 500, 400, 400, because trim lets the space
  // before x parse and x itself fails.
  private int[] parseCueMs(int cueCount, String cueMsStr) {
    int n = Math.max(0, cueCount);
    int[] out = new int[n];
    String[] parts = (cueMsStr != null && !cueMsStr.isEmpty()) ? cueMsStr.split(",") : new String[0];
    for (int i = 0; i < n; i++) {
      int ms = 400;
      if (i < parts.length) {
        try {
          ms = Integer.parseInt(parts[i].trim());
        } catch (Exception ignored) {}
      }
      out[i] = ms > 0 ? ms : 400;
    }
    return out;
  }

  // Parts are looked up by index from 0 to n-1, not taken from the directory listing. Each part is
  // copied in full, never truncated, and zero-padded up to cueMs times 32 bytes; a missing or
  // empty part becomes that much silence. Example: cue 500 ms gives 16000 bytes, so a 12000-byte
  // file gets 4000 zero bytes. A 20000-byte file is kept whole, and its segLens entry is 20000.
  // The whole PCM is held in memory before the WAV is written.
  private File buildWav(int cueCount, String cueMsStr) throws Exception {
    if (workDir == null) {
      return null;
    }
    int n = cueCount > 0 ? cueCount : 0;
    if (n <= 0) {
      File[] fs = workDir.listFiles((d, name) -> name.endsWith(".pcm"));
      n = fs == null ? 0 : fs.length;
    }
    if (n <= 0) {
      return null;
    }
    int[] cueMs = parseCueMs(n, cueMsStr);
    java.io.ByteArrayOutputStream pcmOut = new java.io.ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    // 诊断：本次组装实际拼了哪几段、每段落的是真实文件还是静音补位（不影响拼接本身）
    StringBuilder ord = new StringBuilder();
    StringBuilder slot = new StringBuilder();
    int[] segLens = new int[n];
    for (int i = 0; i < n; i++) {
      if (i > 0) {
        ord.append(',');
        slot.append('|');
      }
      ord.append(i);
      File part = new File(workDir, String.format(Locale.US, "p-%04d.pcm", i));
      int targetSeg = cueMs[i] * BYTES_PER_MS;
      int segStart = pcmOut.size();
      if (part.isFile() && part.length() > 0) {
        slot.append(i).append(":file:").append(part.length()).append(":ms=").append(cueMs[i]);
        try (FileInputStream in = new FileInputStream(part)) {
          int r;
          int copied = 0;
          while ((r = in.read(chunk)) > 0) {
            pcmOut.write(chunk, 0, r);
            copied += r;
          }
          if (copied < targetSeg) {
            int pad = targetSeg - copied;
            while (pad > 0) {
              int w = Math.min(chunk.length, pad);
              // chunk was just used for reading, so the bytes being written are zeroed first.
              java.util.Arrays.fill(chunk, 0, w, (byte) 0);
              pcmOut.write(chunk, 0, w);
              pad -= w;
            }
          }
        }
      } else {
        slot.append(i).append(":pad:").append(targetSeg).append(":ms=").append(cueMs[i]);
        int pad = targetSeg;
        java.util.Arrays.fill(chunk, (byte) 0);
        while (pad > 0) {
          int w = Math.min(chunk.length, pad);
          pcmOut.write(chunk, 0, w);
          pad -= w;
        }
      }
      // Records the size actually written, including padding, so wavSegOf can find each segment in
      // the joined data.
      segLens[i] = pcmOut.size() - segStart;
    }
    // 组装快照（仅取诊断串）
    lastStitchOrder = ord.toString();
    lastStitchSlots = slot.toString();
    // 用最终 wav 音频数据区回读算声量
    byte[] wavPcm = pcmOut.toByteArray();
    lastWavSeg = wavSegOf(wavPcm, segLens);
    lastWavSilent = silentOf(wavPcm, segLens);
    lastWavSec = wavSecOf(wavPcm);
    lastSecSilent = secSilentOf(wavPcm);
    if (wavPcm.length <= 0) {
      return null;
    }
    File wav = new File(workDir, "session.wav");
    try (FileOutputStream out = new FileOutputStream(wav)) {
      int dataSize = wavPcm.length;
      int sampleRate = SAMPLE;
      int channels = 1;
      int bits = 16;
      int byteRate = sampleRate * channels * bits / 8;
      short blockAlign = (short) (channels * bits / 8);
      // Standard 44-byte PCM WAV header in little-endian order. The RIFF size is 36 plus the data
      // size, the fmt chunk is 16 bytes with format 1, byteRate is 16000*1*16/8 = 32000, and
      // blockAlign is 2. Example: 32000 data bytes give a RIFF size of 32036 and a 32044-byte
      // file.
      ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
      h.put("RIFF".getBytes("US-ASCII"));
      h.putInt(36 + dataSize);
      h.put("WAVE".getBytes("US-ASCII"));
      h.put("fmt ".getBytes("US-ASCII"));
      h.putInt(16);
      h.putShort((short) 1);
      h.putShort((short) channels);
      h.putInt(sampleRate);
      h.putInt(byteRate);
      h.putShort(blockAlign);
      h.putShort((short) bits);
      h.put("data".getBytes("US-ASCII"));
      h.putInt(dataSize);
      out.write(h.array());
      out.write(wavPcm);
    }
    return wav;
  }

  // Sends five text fields, then the WAV as the file part, then the closing boundary. A non-2xx
  // status throws http-<code> before any cleanup, so a failed post leaves sendingWav and the parts
  // in place. On 2xx it releases sendingWav if it is this file, and clears the parts only when
  // clearGen still equals workGen. workGen starts at 0 and is only incremented, so -1 never
  // matches.
  private JSObject postWav(
    File wav,
    String base,
    String sess,
    int workId,
    int cueCount,
    int durationMs,
    String cueMsStr,
    String kind,
    int clearGen
  ) throws Exception {
    // Each part starts with two dashes and this boundary, and the body ends with the boundary
    // followed by two dashes.
    String boundary = "----sdyfr" + System.currentTimeMillis();
    URL u = new URL(base);
    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
    conn.setConnectTimeout(20000);
    conn.setReadTimeout(120000);
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    if (sess != null && !sess.isEmpty()) {
      conn.setRequestProperty("X-DraroLia-Session", sess);
    }
    try (OutputStream out = conn.getOutputStream()) {
      writeField(out, boundary, "work_id", String.valueOf(workId));
      writeField(out, boundary, "cue_count", String.valueOf(cueCount));
      writeField(out, boundary, "duration_ms", String.valueOf(durationMs));
      writeField(out, boundary, "cue_ms", cueMsStr == null ? "" : cueMsStr);
      writeField(out, boundary, "kind", kind != null && !kind.isEmpty() ? kind : "follow");
      out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
      out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"session.wav\"\r\n").getBytes("UTF-8"));
      out.write(("Content-Type: audio/wav\r\n\r\n").getBytes("UTF-8"));
      try (FileInputStream in = new FileInputStream(wav)) {
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) > 0) {
          out.write(buf, 0, r);
        }
      }
      out.write(("\r\n").getBytes("UTF-8"));
      out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }
    int code = conn.getResponseCode();
    // Non-2xx replies are read from the error stream, which may be null, in which case the body
    // stays empty.
    InputStream is = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
    String body = "";
    if (is != null) {
      java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[2048];
      int r;
      while ((r = is.read(buf)) > 0) {
        bo.write(buf, 0, r);
      }
      body = bo.toString("UTF-8");
    }
    conn.disconnect();
    if (code < 200 || code >= 300) {
      throw new Exception("http-" + code);
    }
    if (wav.equals(sendingWav)) {
      sendingWav = null;
    }
    if (clearGen == workGen) {
      discardParts();
    }
    JSObject ret = new JSObject();
    // An empty body, or one that is not valid JSON, gives an empty object, so callers read take_id
    // as 0.
    if (body != null && !body.isEmpty()) {
      try {
        org.json.JSONObject j = new org.json.JSONObject(body);
        ret.put("compare_fail", j.optString("compare_fail", ""));
        ret.put("compare_id", j.optInt("compare_id", 0));
        ret.put("take_id", j.optInt("take_id", 0));
        ret.put("kind", j.optString("kind", kind));
      } catch (Exception ignored) {}
    }
    return ret;
  }

  // Writes one text part: boundary line, disposition header, blank line, value, CRLF. Every caller
  // passes a non-null value.
  private void writeField(OutputStream out, String boundary, String name, String value) throws Exception {
    out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
    out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
    out.write(value.getBytes("UTF-8"));
    out.write(("\r\n").getBytes("UTF-8"));
  }

}
