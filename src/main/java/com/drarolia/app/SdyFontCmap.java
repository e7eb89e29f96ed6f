/*
 * Reads the bundled TrueType font once and keeps just enough of it to answer whether a code point
 * has a drawn glyph. ensure starts the one parse, either on the calling thread or by handing
 * runParse to SdyBg.ioTag when called on the main thread. parse walks the table directory, fills
 * the range arrays through readCmap and one of the two cmap format readers, then fills glyfBytes
 * from loca. hasOutline maps a code point with glyphId's binary search and checks that glyph's
 * byte count. All state is static and shared, and ready turns true only after the arrays are in
 * place.
 */
package com.drarolia.app;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 从 assets 里打包的字体文件解析 cmap。
 *
 * <p>不解析笔画，只抽出两件事：
 * <ol>
 *   <li><b>码点 → glyph id</b>：cmap 的 format 12（范围）/ format 4（分段）；</li>
 *   <li><b>有没有轮廓</b>：loca 相邻两项之差 &gt; 0。</li>
 * </ol>
 */
final class SdyFontCmap {
    /**
     * Table tags as stored big-endian in the table directory, compared whole against the int read
     * at the start of each table record.
     */
    private static final int TAG_CMAP = 0x636d6170;
    private static final int TAG_GLYF = 0x676c7966;
    private static final int TAG_HEAD = 0x68656164;
    private static final int TAG_LOCA = 0x6c6f6361;
    private static final int TAG_MAXP = 0x6d617870;

    /**
     * tried is set once a parse attempt begins and is never cleared, so a failed read or parse is
     * not retried; parsing marks a main-thread handoff whose task has not started yet.
     */
    private static boolean tried;
    private static boolean parsing;
    /**
     * Volatile, so a thread that reads true also sees the arrays parse wrote before setting it.
     */
    private static volatile boolean ready;

    /** 区间表：按 startCp 排序，供二分查找。 */
    private static int[] startCp = new int[0];
    /**
     * endCp and startGid run parallel to startCp: entry i covers code points startCp[i]..endCp[i]
     * inclusive and maps them to consecutive glyph ids from startGid[i].
     */
    private static int[] endCp = new int[0];
    private static int[] startGid = new int[0];
    /** glyphId → 轮廓字节数，0 表示无轮廓。 */
    private static int[] glyfBytes = new int[0];

    private SdyFontCmap() {}

    /** 只解析一次：主线程上转到后台解析，其他线程直接解析。 */
    static void ensure(Context appContext) {
        if (tried || appContext == null) {
            return;
        }
        // Off the main thread the parse runs right here, and the caller waits until it finishes.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runParse(appContext);
            return;
        }
        // The lock lets only one main-thread caller queue a parse while an earlier one is still
        // pending.
        synchronized (SdyFontCmap.class) {
            if (tried || parsing) {
                return;
            }
            parsing = true;
        }
        // Only the application context is captured by the queued task.
        Context cx = appContext.getApplicationContext();
        SdyBg.ioTag("sdy-cmap", () -> runParse(cx));
    }

    private static synchronized void runParse(Context appContext) {
        if (tried) {
            return;
        }
        // Marked before any reading, so a concurrent or later call returns at once even if this
        // attempt fails.
        tried = true;
        parsing = false;
        if (appContext == null) {
            return;
        }
        try {
            byte[] data = readAsset(appContext, "public/app/drarolia/fonts/zhuokai.ttf");
            // Fewer than 16 bytes cannot hold the header and a first table record, so the data is
            // left unparsed and ready stays false.
            if (data == null || data.length < 16) {
                return;
            }
            parse(data);
        } catch (Exception ignored) {
            // An exception while reading or parsing ends here, with ready forced false so
            // hasOutline keeps answering false.
            ready = false;
        }
    }

    static boolean ready() {
        return ready;
    }

    /** 该码点在字体里有没有轮廓。 */
    static boolean hasOutline(int cp) {
        if (!ready || cp <= 0) {
            return false;
        }
        int gid = glyphId(cp);
        // Glyph 0 is treated as having no outline, and an id outside glyfBytes counts as missing
        // rather than throwing.
        return gid > 0 && gid < glyfBytes.length && glyfBytes[gid] > 0;
    }

    /**
     * Binary search over the ranges sorted by startCp; returns 0 when cp falls in no range.
     * Example: with a range 0x4E00..0x4E05 starting at glyph 100, cp 0x4E03 returns 100 + 3 = 103.
     */
    private static int glyphId(int cp) {
        int lo = 0;
        int hi = startCp.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (cp < startCp[mid]) {
                hi = mid - 1;
            } else if (cp > endCp[mid]) {
                lo = mid + 1;
            } else {
                return startGid[mid] + (cp - startCp[mid]);
            }
        }
        return 0;
    }

    private static byte[] readAsset(Context context, String path) throws Exception {
        InputStream in = context.getAssets().open(path);
        try {
            // available() is only a size hint; when it reports 0 the buffer starts at 64 KiB and
            // grows as the loop writes.
            ByteArrayOutputStream out = new ByteArrayOutputStream(in.available() > 0 ? in.available() : 65536);
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) >= 0) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void parse(byte[] d) {
        ByteBuffer buf = ByteBuffer.wrap(d).order(ByteOrder.BIG_ENDIAN);
        // numTables is the u16 at offset 4; table records follow from offset 12, 16 bytes each:
        // tag, checksum, offset, length.
        int numTables = buf.getShort(4) & 0xffff;
        int cmapOff = -1;
        int locaOff = -1;
        int locaLen = 0;
        int glyfOff = -1;
        int headOff = -1;
        int maxpOff = -1;
        for (int i = 0; i < numTables; i++) {
            int rec = 12 + i * 16;
            // A directory that runs past the data ends parsing with ready still false.
            if (rec + 16 > d.length) {
                return;
            }
            int tag = buf.getInt(rec);
            int off = buf.getInt(rec + 8);
            int len = buf.getInt(rec + 12);
            if (tag == TAG_CMAP) {
                cmapOff = off;
            } else if (tag == TAG_LOCA) {
                locaOff = off;
                locaLen = len;
            } else if (tag == TAG_GLYF) {
                glyfOff = off;
            } else if (tag == TAG_HEAD) {
                headOff = off;
            } else if (tag == TAG_MAXP) {
                maxpOff = off;
            }
        }
        // All five tables are required; a font missing any of them is left unparsed.
        if (cmapOff < 0 || locaOff < 0 || glyfOff < 0 || headOff < 0 || maxpOff < 0) {
            return;
        }
        if (!readCmap(buf, cmapOff)) {
            return;
        }
        // numGlyphs is the u16 at offset 4 of maxp; the short at offset 50 of head picks the loca
        // entry width, nonzero meaning 32-bit offsets.
        int numGlyphs = buf.getShort(maxpOff + 4) & 0xffff;
        boolean longLoc = buf.getShort(headOff + 50) != 0;

        glyfBytes = new int[numGlyphs];
        for (int g = 0; g < numGlyphs; g++) {
            int start;
            int end;
            if (longLoc) {
                // Stops when entry g+1 would lie beyond the loca table's recorded length; glyphs
                // from there on keep a count of 0.
                if (locaOff + (g + 1) * 4 + 4 > locaOff + locaLen) {
                    break;
                }
                start = buf.getInt(locaOff + g * 4);
                end = buf.getInt(locaOff + (g + 1) * 4);
            } else {
                if (locaOff + (g + 1) * 2 + 2 > locaOff + locaLen) {
                    break;
                }
                // Short loca entries store half the byte offset, so both are doubled: entries 10
                // and 25 give bytes 20 to 50, a 30-byte outline.
                start = (buf.getShort(locaOff + g * 2) & 0xffff) * 2;
                end = (buf.getShort(locaOff + (g + 1) * 2) & 0xffff) * 2;
            }
            int size = end - start;
            // An empty or backwards span counts as no outline.
            glyfBytes[g] = size > 0 ? size : 0;
        }
        // ready depends only on the cmap ranges being non-empty, and is written last so both
        // arrays are complete first.
        ready = startCp.length > 0;
    }

    private static boolean readCmap(ByteBuffer buf, int cmapOff) {
        // Encoding records start at cmapOff + 4, 8 bytes each: platform id, encoding id, and a
        // subtable offset relative to the cmap table.
        int n = buf.getShort(cmapOff + 2) & 0xffff;
        int bestOff = -1;
        int bestFormat = -1;
        for (int i = 0; i < n; i++) {
            int rec = cmapOff + 4 + i * 8;
            int pid = buf.getShort(rec) & 0xffff;
            int eid = buf.getShort(rec + 2) & 0xffff;
            int off = cmapOff + buf.getInt(rec + 4);
            int format = buf.getShort(off) & 0xffff;
            // Only platform 0 and 3 subtables are considered; the encoding id is read but not
            // used.
            boolean bmp = pid == 3 || pid == 0;
            // The first format 12 subtable found wins at once; without one, the last format 4
            // subtable seen is used.
            if (format == 12 && bmp) {
                bestOff = off;
                bestFormat = 12;
                break;
            }
            if (format == 4 && bmp && bestFormat != 12) {
                bestOff = off;
                bestFormat = 4;
            }
        }
        if (bestFormat == 12) {
            return readFormat12(buf, bestOff);
        }
        if (bestFormat == 4) {
            return readFormat4(buf, bestOff);
        }
        return false;
    }

    private static boolean readFormat12(ByteBuffer buf, int off) {
        // numGroups is the u32 at offset 12 of the subtable; zero or more than 200000 is refused,
        // which also keeps the cast to int in range.
        long groups = buf.getInt(off + 12) & 0xffffffffL;
        if (groups <= 0 || groups > 200000) {
            return false;
        }
        int n = (int) groups;
        startCp = new int[n];
        endCp = new int[n];
        startGid = new int[n];
        // Each 12-byte group holds start code, end code and start glyph id, copied as-is into the
        // three arrays.
        int p = off + 16;
        for (int i = 0; i < n; i++) {
            startCp[i] = buf.getInt(p);
            endCp[i] = buf.getInt(p + 4);
            startGid[i] = buf.getInt(p + 8);
            p += 12;
        }
        return true;
    }

    private static boolean readFormat4(ByteBuffer buf, int off) {
        // The header stores segCount doubled at offset 6; end codes start at offset 14, a 2-byte
        // pad separates them from the start codes, and the idDelta and idRangeOffset arrays
        // follow.
        int segCount = (buf.getShort(off + 6) & 0xffff) / 2;
        if (segCount <= 0 || segCount > 20000) {
            return false;
        }
        startCp = new int[segCount];
        endCp = new int[segCount];
        startGid = new int[segCount];
        int endArr = off + 14;
        int startArr = endArr + segCount * 2 + 2;
        int delta = startArr + segCount * 2;
        int range = delta + segCount * 2;
        int n = 0;
        for (int i = 0; i < segCount; i++) {
            int end = buf.getShort(endArr + i * 2) & 0xffff;
            int start = buf.getShort(startArr + i * 2) & 0xffff;
            short idDelta = buf.getShort(delta + i * 2);
            int idRange = buf.getShort(range + i * 2) & 0xffff;
            // The closing 0xFFFF segment is dropped.
            if (start == 0xffff && end == 0xffff) {
                continue;
            }
            // Segments whose ids come through idRangeOffset are skipped, so their code points map
            // to no glyph.
            if (idRange != 0) {
                continue;
            }
            startCp[n] = start;
            endCp[n] = end;
            // Start plus the signed delta, modulo 65536: start 0x41 with idDelta -29 gives glyph
            // 36, and glyphId adds cp - start for later code points in the segment.
            startGid[n] = (start + idDelta) & 0xffff;
            n++;
        }
        if (n <= 0) {
            return false;
        }
        // Arrays are shrunk to the kept count so the binary search never meets unfilled zero
        // entries.
        if (n != segCount) {
            startCp = trim(startCp, n);
            endCp = trim(endCp, n);
            startGid = trim(startGid, n);
        }
        return true;
    }

    private static int[] trim(int[] src, int n) {
        int[] out = new int[n];
        System.arraycopy(src, 0, out, 0, n);
        return out;
    }
}
