/*
 * Static front for the lyrics feature. Nearly every method forwards unchanged to one of
 * SdyLyricLayout, SdyLyricPaint, SdyLyricCues, SdyLyricHighlight, SdyLyricClicks or
 * SdyLyricChromeBind, so callers need only this one class. The class also owns some plain static
 * state of its own. There are two pairs of flags: the on-flags are changed by setToggle,
 * togglePinyin and toggleTrans, and the has-flags only by setHas. There is also a bind key that
 * clear() empties after it clears the cue table.
 */
package com.drarolia.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

final class SdyPlayerLyrics {

    /**
     * Only clear() writes this within the class, resetting it right after
     * SdyLyricCues.clearTable().
     */
    static String lyricsBindKey = "";

    static void applyHostBox(View host, int overlayWPx, int overlayHPx, boolean lyricsOnRight, boolean onFog) {
        SdyLyricLayout.applyHostBox(host, overlayWPx, overlayHPx, lyricsOnRight, onFog);
    }

    static void applyLayout() { SdyLyricLayout.applyLayout(); }

    static void applyPaint() { SdyLyricPaint.applyPaint(); }

    /**
     * These share names with the pinyinOn() and transOn() accessors, which Java allows because
     * fields and methods have separate namespaces.
     */
    static boolean pinyinOn = false;
    static boolean transOn  = false;

    /**
     * These are independent of the on-flags. Nothing here checks that a feature is both present
     * and switched on, so readers must combine the two pairs themselves.
     */
    static boolean jsHasPinyin = false;
    static boolean jsHasTrans  = false;

    /**
     * This overwrites both flags at once. To change only one, pass the other's current value.
     */
    static void setToggle(boolean pinyin, boolean trans) {
        pinyinOn = pinyin;
        transOn  = trans;
    }

    static void setHas(boolean pinyin, boolean trans) {
        jsHasPinyin = pinyin;
        jsHasTrans  = trans;
    }

    /**
     * This flips the flag without checking jsHasPinyin, so pinyin can be on while the has-flag is
     * false. toggleTrans behaves the same way with jsHasTrans.
     */
    static void togglePinyin() { pinyinOn = !pinyinOn; }
    static void toggleTrans()  { transOn = !transOn; }

    static boolean pinyinOn() { return pinyinOn; }
    static boolean transOn()  { return transOn; }

    /**
     * The constructor is private and every member is static, so the class is never instantiated.
     */
    private SdyPlayerLyrics() {}

    static void applyCues(String json, boolean timed) { SdyLyricCues.applyCues(json, timed); }
    /**
     * Only the cue table and the bind key are reset here. The on-flags and has-flags keep their
     * values across clear().
     */
    static void clear() { SdyLyricCues.clearTable(); lyricsBindKey = ""; }
    static int cueCount() { return SdyLyricCues.cueCount(); }
    static boolean lyricsAreTimed() { return SdyLyricCues.lyricsAreTimed(); }
    static int activeCue() { return SdyLyricCues.activeCue(); }

    static void stackLyricsOnFog(boolean raiseOverFog) { SdyLyricLayout.stackLyricsOnFog(raiseOverFog); }
    static void onCloudLyricAreaClick() { SdyLyricClicks.onCloudLyricAreaClick(); }

    /**
     * These return whatever boolean SdyLyricPaint reports. They do not change pinyinOn or transOn
     * themselves.
     */
    static boolean applyPinyinToggleInPlace() { return SdyLyricPaint.applyPinyinToggleInPlace(); }
    static boolean applyTransToggleInPlace() { return SdyLyricPaint.applyTransToggleInPlace(); }

    /**
     * These are read-only accessors for state held by SdyLyricPaint.
     */
    static int lyricsDrawnCount() { return SdyLyricPaint.lyricsDrawnCount(); }
    static boolean lyricsPinyinShown() { return SdyLyricPaint.lyricsPinyinShown(); }
    static boolean lyricsTransShown() { return SdyLyricPaint.lyricsTransShown(); }
    static boolean hasPinyinData() { return SdyLyricPaint.hasPinyinData(); }
    static boolean hasTransData() { return SdyLyricPaint.hasTransData(); }
    static int pinyinCueCount() { return SdyLyricPaint.pinyinCueCount(); }
    static int transCueCount() { return SdyLyricPaint.transCueCount(); }
    static int divineChars() { return SdyLyricPaint.divineChars(); }
    static int lyricStrokeCount() { return SdyLyricPaint.lyricStrokeCount(); }
    static int lyricBodyH() { return SdyLyricPaint.lyricBodyH(); }

    static int chromeLyricsCount() { return SdyLyricPaint.chromeLyricsCount(); }
    static int chromeLyricMid() { return SdyLyricPaint.chromeLyricMid(); }
    static int chromeLyricBottom() { return SdyLyricPaint.chromeLyricBottom(); }
    static String chromeLyricParent() { return SdyLyricPaint.chromeLyricParent(); }
    static String chromeLyricStrokeHex() { return SdyLyricPaint.chromeLyricStrokeHex(); }

    static boolean viewsCurrent() { return SdyLyricPaint.viewsCurrent(); }

    /**
     * The no-argument and the boolean overloads forward to the matching SdyLyricPaint overloads,
     * so any default for force is decided there.
     */
    static void bind() { SdyLyricPaint.bind(); }
    static void bind(boolean force) { SdyLyricPaint.bind(force); }
    static void cancelFill() { SdyLyricPaint.cancelFill(); }
    static void bindLyricChrome() { SdyLyricChromeBind.apply(); }

    /**
     * The time t is passed through as a double with no conversion.
     */
    static void highlight(double t) { SdyLyricHighlight.highlight(t); }

    static void relight() { SdyLyricHighlight.relight(); }

    static int pyPairN() { return SdyLyricPaint.pyPairN(); }
    static int pyGapPx() { return SdyLyricPaint.pyGapPx(); }
    static int yiDyPx() { return SdyLyricPaint.yiDyPx(); }
    static int pairPadPx() { return SdyLyricPaint.pairPadPx(); }
    static int pyTopH() { return SdyLyricPaint.pyTopH(); }
    static int pyMaxW() { return SdyLyricPaint.pyMaxW(); }
    static int classicBodySp() { return SdyLyricPaint.classicBodySp(); }
    static int inkBodySp() { return SdyLyricPaint.inkBodySp(); }
    static float appliedBodySp() { return SdyLyricPaint.appliedBodySp(); }

    static int classicPySp() { return SdyLyricPaint.classicPySp(); }
    static float appliedPySp() { return SdyLyricPaint.appliedPySp(); }

    /**
     * This is the one call in the metric group that passes a value in rather than reading one out.
     */
    static void notePyWeight(int w) { SdyLyricPaint.notePyWeight(w); }

    static int appliedBodyWt() { return SdyLyricPaint.appliedBodyWt(); }

    static int lastBodyWt = 0;

    static int appliedYiWt() { return SdyLyricPaint.appliedYiWt(); }

    static int lastYiWt = 0;

    static int appliedPyWt() { return SdyLyricPaint.appliedPyWt(); }

    static int lastPyWt = 0;
    static String lastPyFace = "";

    static float appliedLineMult() { return SdyLyricPaint.appliedLineMult(); }

    static float appliedYiLine() { return SdyLyricPaint.appliedYiLine(); }

    static float lastYiLine = 0f;

    static int classicYiSp() { return SdyLyricPaint.classicYiSp(); }

    static String cueAlignAt(int i) { return SdyLyricPaint.cueAlignAt(i); }

    static String pyFaceName() { return SdyLyricPaint.pyFaceName(); }

    /**
     * These helpers act on the TextView the caller passes in.
     */
    static void applyLyricFace(TextView tv) { SdyLyricPaint.applyLyricFace(tv); }

    static void applyLyricYiFace(TextView tv) { SdyLyricPaint.applyLyricYiFace(tv); }

    static Typeface lyricHeiti(Context ctx) { return SdyLyricPaint.lyricHeiti(ctx); }

    static void applyLyricGlyph(TextView tv, String text) { SdyLyricPaint.applyLyricGlyph(tv, text); }

    static String lastHeitiName = "";

    static int lastPyMaxW = 0;
}
