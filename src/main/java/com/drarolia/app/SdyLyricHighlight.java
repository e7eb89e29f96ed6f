/*
 * Keeps the lyric list in the overlay in step with playback. highlight picks the cue for a time,
 * restyles the previous and new active child views of the lyrics LinearLayout, and scrolls the new
 * one to the middle; relight re-applies that style to the stored line. Both address child view i
 * as cues entry i, and SdyLyricCues.activeCue records which line is currently styled active.
 */
package com.drarolia.app;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Active-cue highlight + scroll sync. */
final class SdyLyricHighlight {

    private SdyLyricHighlight() {}

    static void highlight(double ts) {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null || SdyLyricCues.cues.isEmpty()) {
            return;
        }
        // Untimed lyrics are handled only in show-only-active mode, where cue 0 is made active.
        if (!SdyLyricCues.lyricsTimed && !SdyLyricPaint.onlyActive()) {
            return;
        }
        int next = -1;
        if (SdyLyricCues.lyricsTimed) {
            // Same scan as the clock check: the last cue whose inclusive range contains ts wins.
            for (int i = 0; i < SdyLyricCues.cues.size(); i++) {
                SdyLyricCues.Cue cue = SdyLyricCues.cues.get(i);
                if (ts >= cue.start && ts <= cue.end) {
                    next = i;
                }
            }
        } else if (SdyLyricPaint.onlyActive()) {
            next = 0;
        }
        // In show-only-active mode a gap between cues keeps the latest cue that has started, and a
        // time before the first start falls back to cue 0; for cues starting at 0, 10 and 20 with
        // ts 15 outside every range, the result is 1.
        if (next < 0 && SdyLyricPaint.onlyActive()) {
            for (int i = SdyLyricCues.cues.size() - 1; i >= 0; i--) {
                if (ts >= SdyLyricCues.cues.get(i).start) {
                    next = i;
                    break;
                }
            }
            if (next < 0) {
                next = 0;
            }
        }
        LinearLayout lyrics = overlay.findViewById(R.id.sdy_native_player_lyrics);
        if (lyrics == null) {
            return;
        }
        // Views are restyled only when the index changes, so repeated calls within the same cue do
        // no work here apart from the fade check below.
        if (next != SdyLyricCues.activeCue) {
            if (SdyLyricCues.activeCue >= 0 && SdyLyricCues.activeCue < lyrics.getChildCount()) {
                styleLine(lyrics.getChildAt(SdyLyricCues.activeCue), false);
            }
            SdyLyricCues.activeCue = next;
            if (next >= 0 && next < lyrics.getChildCount()) {
                View el = lyrics.getChildAt(next);
                SdyDivineCharAnim.clearFadeFlag(el);
                styleLine(el, true);
                scrollToCenter(el);
            }
        }
        // With immersive chrome the active line fades in its last second: for end 12.0 the fade is
        // requested on every call from ts 11.0 on.
        if (SdyNativePlayerSession.current().usesImmersiveChrome() && SdyLyricCues.activeCue >= 0
                && SdyLyricCues.activeCue < SdyLyricCues.cues.size()
                && SdyLyricCues.activeCue < lyrics.getChildCount()) {
            SdyLyricCues.Cue ac = SdyLyricCues.cues.get(SdyLyricCues.activeCue);
            if (ts >= ac.end - 1.0) {
                SdyDivineCharAnim.fadeOut(lyrics.getChildAt(SdyLyricCues.activeCue));
            }
        }
    }

    /** Re-applies the active style to the current line, or rebinds the chrome when there is none. */
    static void relight() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return;
        }
        LinearLayout lyricsList = overlay.findViewById(R.id.sdy_native_player_lyrics);
        if (lyricsList == null) {
            return;
        }
        if (SdyLyricCues.activeCue >= 0 && SdyLyricCues.activeCue < lyricsList.getChildCount()
                && SdyLyricCues.activeCue < SdyLyricCues.cues.size()) {
            View active = lyricsList.getChildAt(SdyLyricCues.activeCue);
            SdyDivineCharAnim.clearFadeFlag(active);
            styleLine(active, true);
            scrollToCenter(active);
        } else {
            SdyLyricCues.activeCue = -1;
            SdyNativePlayerSession.current().bindChrome();
        }
    }

    /**
     * Styles one line view in two ways: with immersive chrome the line's Integer tag selects its
     * cue and the char-animation helper builds the content, otherwise the tagged children body-py,
     * body, py-line and yi are restyled in place.
     */
    static void styleLine(View line, boolean active) {
        if (line == null) {
            return;
        }
        int ink = SdyNativePlayerSession.current().lyricInk();
        if (SdyNativePlayerSession.current().usesImmersiveChrome()) {
            line.setAlpha(1f);
            line.setVisibility(!SdyLyricPaint.onlyActive() || active ? View.VISIBLE : View.GONE);
            Object tag = line.getTag();
            // A line with no Integer tag, or an out-of-range one, gets only its alpha and
            // visibility set.
            int idx = tag instanceof Integer ? (Integer) tag : -1;
            SdyLyricCues.Cue cue = idx >= 0 && idx < SdyLyricCues.cues.size()
                    ? SdyLyricCues.cues.get(idx) : null;
            if (cue == null) {
                return;
            }
            if (active) {
                // Translation text is passed only when translations are on; otherwise an empty
                // string is sent.
                String trans = SdyPlayerLyrics.transOn ? cue.yi : "";
                SdyDivineCharAnim.wrapActive(line, cue.text, cue.py, trans, ink,
                        SdyLyricPaint.lyricBodySp(true), SdyLyricPaint.lyricPySp(), SdyLyricPaint.lyricYiSp(),
                        SdyPlayerLyrics.pinyinOn);
            } else {
                String trans = SdyPlayerLyrics.transOn ? cue.yi : "";
                SdyDivineCharAnim.unwrap(line, cue.text, trans, cue.py, ink,
                        SdyLyricPaint.lyricBodySp(false), SdyLyricPaint.lyricYiSp(),
                        SdyLyricPaint.lyricPySp(), SdyPlayerLyrics.pinyinOn);
            }
            return;
        }
        if (SdyLyricPaint.onlyActive()) {
            line.setVisibility(active ? View.VISIBLE : View.GONE);
        } else {
            line.setVisibility(View.VISIBLE);
        }
        View pyBody = line.findViewWithTag("body-py");
        if (pyBody instanceof ViewGroup) {
            SdyLyricPaint.stylePyTree((ViewGroup) pyBody, active, ink);
        }
        // A body group is styled as a pinyin tree and a body TextView directly; with neither, the
        // line itself is used if it is a TextView, otherwise styling stops here and the pinyin and
        // translation rows are left untouched.
        View body = line.findViewWithTag("body");
        if (body instanceof ViewGroup) {
            SdyLyricPaint.stylePyTree((ViewGroup) body, active, ink);
        } else if (!(body instanceof TextView)) {
            if (!(line instanceof TextView)) {
                return;
            }
            body = line;
        }
        if (body instanceof TextView) {
            TextView bTv = (TextView) body;
            bTv.setTextColor(ink);
            bTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, SdyLyricPaint.lyricBodySp(active));
            bTv.setLineSpacing(0, SdyLyricPaint.lyricBodyLineMult());
            // Classic and zhuokai drop the extra font padding above and below the body text.
            if (SdyNativePlayerSession.current().lyricClassic() || SdyNativePlayerSession.current().lyricZhuokai()) {
                bTv.setIncludeFontPadding(false);
            }
            SdyLyricPaint.applyLyricFace(bTv);
            if (SdyNativePlayerSession.current().lyricClassic()) {
                SdyLyricPaint.applyClassicBodyWeight(bTv);
            }
        }
        if (SdyNativePlayerSession.current().lyricClassic() || SdyNativePlayerSession.current().lyricZhuokai()) {
            View py = line.findViewWithTag("py-line");
            if (py instanceof TextView) {
                TextView pTv = (TextView) py;
                pTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, SdyLyricPaint.lyricPySp());
                SdyZhuokaiFont.applyPinyin(pTv);
                // Records the pinyin face just applied in shared lyric state.
                SdyPlayerLyrics.lastPyFace = SdyZhuokaiFont.pinyinFaceName();
                SdyLyricPaint.applyClassicPyWeight(pTv);
                pTv.setTextColor(ink);
            }
            View yi = line.findViewWithTag("yi");
            if (yi instanceof TextView) {
                TextView yTv = (TextView) yi;
                yTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, SdyLyricPaint.lyricYiSp());
                yTv.setTextColor(ink);
                SdyLyricPaint.applyLyricYiFace(yTv);
                // Classic sets the translation weight by active state; in this block any other
                // case is zhuokai, which always gets sans-serif-medium.
                if (SdyNativePlayerSession.current().lyricClassic()) {
                    yTv.setIncludeFontPadding(false);
                    yTv.setLineSpacing(0, SdyLyricPaint.lyricYiLineMult());
                    SdyLyricPaint.applyClassicYiWeight(yTv, active);
                } else if (SdyNativePlayerSession.current().lyricZhuokai() || active) {
                    yTv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                }
            }
        }
    }

    static void scrollToCenter(View line) {
        View attached = SdyNativePlayerSession.current().attachedOverlay();
        ScrollView scroll = attached == null ? null
                : attached.findViewById(R.id.sdy_native_player_lyrics_scroll);
        if (scroll == null || line == null || scroll.getHeight() <= 0) {
            return;
        }
        // Centres the line's middle in the viewport: a line at top 800 with height 60 in a 600px
        // scroll gives 800 + 30 - 300 = 530, and negative results clamp to 0. Nothing happens
        // before the scroll has a height.
        int y = line.getTop() + line.getHeight() / 2 - scroll.getHeight() / 2;
        scroll.smoothScrollTo(0, Math.max(0, y));
    }
}
