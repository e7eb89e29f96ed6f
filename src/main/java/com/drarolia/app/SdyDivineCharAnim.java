/*
 * Turns a lyric row's body and translation into per-character cells that fade and slide in, then
 * bob up and down without end. Pinyin can be stacked over each character, and the cells can be
 * faded out or swapped back for plain text. A row is a ViewGroup whose parts are found by the view
 * tags "body", "yi" and "py-line". Keyed tags carry state between calls: the wrap key lets
 * wrapActive skip an unchanged row, the faded flag blocks repeat fades, and each view's animator
 * list lets cancelTree stop animations before a part is removed.
 */
package com.drarolia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class SdyDivineCharAnim {
    private static final String TAG_WRAP = "sdy-divine-wrapped";
    private static final String TAG_FADED = "sdy-divine-faded";
    /**
     * Hanzi count and aligned pinyin count from the latest wrapText call made with pinyin shown.
     */
    private static int lastPyNeed;
    private static int lastPyHave;

    private SdyDivineCharAnim() {
    }

    /**
     * Returns the number of cells in a wrapped body. It returns 0 when the body is missing, is not
     * a group, or carries no wrap tag in one of the forms this class writes.
     */
    static int charCount(View root) {
        View body = root == null ? null : root.findViewWithTag("body");
        boolean group = body instanceof ViewGroup;
        String tag = group ? String.valueOf(body.getTag(R.id.sdy_divine_wrap)) : "";
        boolean wrapped = group
                && (tag.equals(TAG_WRAP) || tag.equals(TAG_WRAP + "-py")
                        || tag.startsWith(TAG_WRAP + "-py:") || tag.startsWith(TAG_WRAP + ":"));
        // Each cell holds one code point of the line, punctuation included, so this counts
        // characters, not syllables.
        return wrapped ? ((ViewGroup) body).getChildCount() : 0;
    }

    /**
     * Rebuilds the body as a Flow of animated cells, drops or keeps the separate pinyin line, and
     * rebuilds the translation the same way without pinyin. A repeat call with the same inputs
     * returns early, so running animations are not restarted.
     */
    static void wrapActive(View root, String hanzi, String pinyin, String yi, int color,
            float hanziSp, float pySp, float yiSp, boolean showPinyin) {
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ViewGroup col = (ViewGroup) root;
        View body = col.findViewWithTag("body");
        String layoutTag = SdyOverlayMetrics.chromeLayout();
        String pyKey = showPinyin ? String.valueOf(pinyin != null ? pinyin : "") : "";
        boolean ink = SdyNativePlayerSession.current().usesInkPaper();
        // The key lists every input that changes the cells: whether pinyin is shown and its text,
        // layout, stroke, paper, lyric mode, colour, the lyric line and its translation.
        String key = (showPinyin ? TAG_WRAP + "-py" : TAG_WRAP)
                + ":" + pyKey
                + ":" + layoutTag
                + (SdyLyricStroke.wanted() ? ":k" : "")
                + (ink ? ":paper" : ":plain")
                + ":" + SdyPlayerMode.current().lyric
                + ":" + Integer.toHexString(color)
                + ":" + hanzi
                + ":" + yi
                + ":w";
        // A matching key means the cells on screen already reflect these inputs; rebuilding would
        // restart every appear animation.
        if (body != null && key.equals(String.valueOf(body.getTag(R.id.sdy_divine_wrap)))) {
            return;
        }
        Context ctx = col.getContext();
        SdyZhuokaiFont.resetGlyphCounts();
        SdyXuandongFont.resetGlyphCounts();
        // delayStart 0 makes the stagger follow each character's position from the start of the
        // line.
        Flow flow = wrapText(ctx, hanzi, pinyin, color, hanziSp, pySp, showPinyin, 0);
        flow.setTag("body");
        flow.setTag(R.id.sdy_divine_wrap, key);
        replaceTagged(col, "body", flow);
        flow.setTag(R.id.sdy_divine_wrap, key);
        View py = col.findViewWithTag("py-line");
        // With pinyin hidden the separate pinyin line is removed. Otherwise lastPyHave comes from
        // this build; when it is positive, pinyin sits above each character, so the separate
        // pinyin line is removed.
        if (py != null && (!showPinyin || lastPyHave > 0)) {
            cancelTree(py);
            col.removeView(py);
        }
        View yiOld = col.findViewWithTag("yi");
        // The translation gets its own Flow with pinyin off and the bare wrap tag, which fadeOut
        // checks for exactly. It goes back at the old translation's index so the row order holds,
        // or at the end when there was none.
        if (yi != null && !yi.isEmpty()) {
            Flow yiFlow = wrapText(ctx, yi, "", color, yiSp, pySp, false, 0);
            yiFlow.setTag("yi");
            yiFlow.setTag(R.id.sdy_divine_wrap, TAG_WRAP);
            if (yiOld != null) {
                int idx = col.indexOfChild(yiOld);
                cancelTree(yiOld);
                col.removeView(yiOld);
                col.addView(yiFlow, idx < 0 ? col.getChildCount() : idx, matchWrap());
            } else {
                col.addView(yiFlow, matchWrap());
            }
        } else if (yiOld != null) {
            cancelTree(yiOld);
            col.removeView(yiOld);
        }
    }

    /**
     * Reverses wrapActive: it cancels cell animations and puts plain stroked TextViews back for
     * the body and translation at the same positions.
     */
    static void unwrap(View root, String hanzi, String yi, String pinyin, int color,
            float hanziSp, float yiSp, float pySp, boolean showPinyin) {
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ViewGroup col = (ViewGroup) root;
        Context ctx = col.getContext();
        cancelTree(col.findViewWithTag("body"));
        replaceTagged(col, "body", plainText(ctx, hanzi, color, hanziSp, "body"));
        View oldYi = col.findViewWithTag("yi");
        if (yi != null && !yi.isEmpty()) {
            TextView ty = plainText(ctx, yi, color, yiSp, "yi");
            if (oldYi != null) {
                int idx = col.indexOfChild(oldYi);
                cancelTree(oldYi);
                col.removeView(oldYi);
                col.addView(ty, idx < 0 ? col.getChildCount() : idx, matchWrap());
            } else {
                col.addView(ty, matchWrap());
            }
        } else if (oldYi != null) {
            cancelTree(oldYi);
            col.removeView(oldYi);
        }
        View py = col.findViewWithTag("py-line");
        // An existing pinyin line is kept as it is, text included; a new one is inserted as the
        // first child, above the body.
        if (showPinyin && pinyin != null && !pinyin.isEmpty()) {
            if (py == null) {
                col.addView(plainText(ctx, pinyin, color, pySp, "py-line"), 0, matchWrap());
            }
        } else if (py != null) {
            cancelTree(py);
            col.removeView(py);
        }
        // Clearing the flag lets a later wrapped build be faded again.
        clearFadeFlag(root);
    }

    /**
     * Fades a row only once: the faded tag blocks repeats until clearFadeFlag or unwrap runs.
     * Fading happens only when body's wrap tag starts with TAG_WRAP.
     */
    static void fadeOut(View lyricRow) {
        if (lyricRow == null) {
            return;
        }
        View body = lyricRow.findViewWithTag("body");
        if (!(body instanceof ViewGroup) || !String.valueOf(body.getTag(R.id.sdy_divine_wrap)).startsWith(TAG_WRAP)) {
            return;
        }
        if (TAG_FADED.equals(String.valueOf(lyricRow.getTag(R.id.sdy_divine_faded)))) {
            return;
        }
        lyricRow.setTag(R.id.sdy_divine_faded, TAG_FADED);
        // Body and translation both start their stagger at 0, so they fade side by side.
        fadeGroup((ViewGroup) body, 0);
        View yi = lyricRow.findViewWithTag("yi");
        // A plain TextView left by unwrap fails this check and is not faded.
        if (yi instanceof ViewGroup && TAG_WRAP.equals(String.valueOf(yi.getTag(R.id.sdy_divine_wrap)))) {
            fadeGroup((ViewGroup) yi, 0);
        }
    }

    static void clearFadeFlag(View lyricRow) {
        if (lyricRow == null) {
            return;
        }
        lyricRow.setTag(R.id.sdy_divine_faded, null);
    }

    /**
     * Cancels each child's earlier animators, then fades it from its current alpha to 0 over one
     * second, each child starting 20 ms after the one before. With 10 cells, the last starts at
     * 180 ms and is gone at 1180 ms. Each fade is remembered so that a later cancelTree stops it
     * too.
     */
    private static void fadeGroup(ViewGroup group, int delayOffset) {
        int n = group.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = group.getChildAt(i);
            cancelView(child);
            final float from = child.getAlpha();
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(child, View.ALPHA, from, 0f);
            fadeOut.setDuration(1000);
            fadeOut.setStartDelay((delayOffset + i) * 20L);
            fadeOut.setInterpolator(new DecelerateInterpolator());
            remember(child, fadeOut);
            fadeOut.start();
        }
    }

    static int lastPyNeed() {
        return lastPyNeed;
    }

    static int lastPyHave() {
        return lastPyHave;
    }

    /**
     * Walks the line by code point, so a surrogate pair stays in one cell. With pinyin shown, each
     * hanzi takes the next aligned syllable; any other character gets an empty label and uses no
     * syllable. Once the syllables run out, the remaining hanzi also get empty labels.
     */
    private static Flow wrapText(Context ctx, String text, String pinyin, int color,
            float hanziSp, float pySp, boolean showPinyin, int delayStart) {
        Flow flow = new Flow(ctx);
        String line = text != null ? text : "";
        List<String> slots = showPinyin ? alignPinyinToText(line, pyTokens(pinyin)) : new ArrayList<>();
        if (showPinyin) {
            // Recorded during the build so that wrapActive can test lastPyHave right after it.
            lastPyNeed = countHanzi(line);
            lastPyHave = slots.size();
        }
        int slotIdx = 0;
        int idx = delayStart;
        for (int i = 0; i < line.length(); ) {
            int cp = line.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            i += Character.charCount(cp);
            View cell;
            if (showPinyin) {
                String py = "";
                if (isHanzi(ch)) {
                    while (slotIdx < slots.size() && isPySkip(slots.get(slotIdx))) {
                        slotIdx++;
                    }
                    if (slotIdx < slots.size()) {
                        py = slots.get(slotIdx++);
                        if (isPySkip(py)) {
                            py = "";
                        }
                    }
                }
                cell = makePair(ctx, ch, py, color, hanziSp, pySp);
            } else {
                cell = makeChar(ctx, ch, color, hanziSp);
            }
            attachAppearAndFloat(cell, idx, ctx);
            flow.addView(cell, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // idx counts every character, punctuation too, so each cell's appear delay follows its
            // place in the line.
            idx++;
        }
        return flow;
    }

    /**
     * Example: index 4 starts after 200 to 300 ms (4*0.05 s plus up to 0.1 s at random). Its float
     * cycle is 2.5 + (4 % 3)*0.15 = 2.65 s, so neighbouring cells cycle at 2.5, 2.65 and 2.8 s and
     * drift out of step.
     */
    private static void attachAppearAndFloat(final View cell, int index, Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // Each cell starts 10 dp above or below its rest position at random, scaled by density so
        // the offset looks the same across screens.
        float startTranslateY = Math.random() > 0.5 ? -10f * density : 10f * density;
        float appearDelay = index * 0.05f + (float) Math.random() * 0.1f;
        float duration = 2.5f + (index % 3) * 0.15f;
        float floatHeight = 2f * density;
        cell.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        cell.setAlpha(0f);
        cell.setTranslationY(startTranslateY);
        // Rises to 0.9 alpha, not full, while sliding back to translation 0.
        ObjectAnimator appear = ObjectAnimator.ofPropertyValuesHolder(cell,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 0.9f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, startTranslateY, 0f));
        appear.setDuration(500);
        appear.setStartDelay((long) (appearDelay * 1000));
        appear.setInterpolator(new DecelerateInterpolator());
        // The float starts from the appear's end callback, so its keyframes begin at translation
        // 0, where the appear leaves the cell.
        appear.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                startFloat(cell, duration, floatHeight);
            }
        });
        remember(cell, appear);
        appear.start();
    }

    /**
     * One cycle goes 0, up by floatHeight, 0, down by floatHeight, 0 at quarter steps; 2 dp on a
     * density-3 screen is 6 px each way. It repeats without end until cancelView cancels it.
     */
    private static void startFloat(View cell, float duration, float floatHeight) {
        Keyframe k0 = Keyframe.ofFloat(0f, 0f);
        Keyframe k1 = Keyframe.ofFloat(0.25f, -floatHeight);
        Keyframe k2 = Keyframe.ofFloat(0.5f, 0f);
        Keyframe k3 = Keyframe.ofFloat(0.75f, floatHeight);
        Keyframe k4 = Keyframe.ofFloat(1f, 0f);
        ObjectAnimator fly = ObjectAnimator.ofPropertyValuesHolder(cell,
                PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y.getName(), k0, k1, k2, k3, k4));
        fly.setDuration((long) (duration * 1000));
        fly.setInterpolator(new AccelerateDecelerateInterpolator());
        fly.setRepeatCount(ValueAnimator.INFINITE);
        remember(cell, fly);
        fly.start();
    }

    /**
     * Builds one stroked TextView for a whole line. The py-line tag picks the pinyin face, while
     * body and translation get the lyric face.
     */
    private static TextView plainText(Context ctx, String text, int color, float sp, String tag) {
        TextView tv = SdyLyricStroke.create(ctx);
        tv.setTag(tag);
        tv.setText(text != null ? text : "");
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if ("py-line".equals(tag)) {
            SdyZhuokaiFont.applyPinyin(tv);
        } else {
            SdyPlayerLyrics.applyLyricFace(tv);
        }
        return tv;
    }

    private static View makeChar(Context ctx, String ch, int color, float sp) {
        TextView tv = SdyLyricStroke.create(ctx);
        tv.setText(ch);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // Font padding and view padding are removed so that cells sit tight together in the Flow.
        tv.setIncludeFontPadding(false);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 0, 0, 0);
        // The face is chosen per character here, unlike the whole-line face in plainText.
        SdyPlayerLyrics.applyLyricGlyph(tv, ch);
        return tv;
    }

    /**
     * Stacks the pinyin label above its character in a vertical cell; the label is single-line, so
     * a syllable never breaks across lines.
     */
    private static View makePair(Context ctx, String ch, String py, int color, float hanziSp, float pySp) {
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView pyTv = SdyLyricStroke.create(ctx);
        pyTv.setText(py != null ? py : "");
        pyTv.setTextColor(color);
        pyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, pySp);
        pyTv.setIncludeFontPadding(false);
        pyTv.setGravity(Gravity.CENTER);
        pyTv.setSingleLine(true);
        SdyZhuokaiFont.applyPinyin(pyTv);
        cell.addView(pyTv);
        cell.addView(makeChar(ctx, ch, color, hanziSp));
        return cell;
    }

    private static ViewGroup.LayoutParams matchWrap() {
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Keeps the replaced view's child position; with no old view, the replacement is appended.
     * findViewWithTag can return a deeper descendant, whose indexOfChild is -1, and the max then
     * puts the replacement first.
     */
    private static void replaceTagged(ViewGroup col, String tag, View replacement) {
        View old = col.findViewWithTag(tag);
        int idx = old != null ? col.indexOfChild(old) : col.getChildCount();
        if (old != null) {
            cancelTree(old);
            col.removeView(old);
        }
        replacement.setTag(tag);
        col.addView(replacement, Math.max(0, idx), matchWrap());
    }

    @SuppressWarnings("unchecked")
    private static void remember(View v, Animator a) {
        List<Animator> list = new ArrayList<>();
        Object raw = v.getTag(R.id.sdy_divine_anims);
        if (raw instanceof List) {
            list = (List<Animator>) raw;
        }
        list.add(a);
        v.setTag(R.id.sdy_divine_anims, list);
    }

    @SuppressWarnings("unchecked")
    private static void cancelView(View v) {
        Object raw = v.getTag(R.id.sdy_divine_anims);
        if (!(raw instanceof List)) {
            return;
        }
        List<Animator> list = (List<Animator>) raw;
        for (int i = 0; i < list.size(); i++) {
            list.get(i).cancel();
        }
        list.clear();
    }

    /**
     * Walks the whole subtree, because each cell inside a Flow holds its own animator list.
     */
    private static void cancelTree(View v) {
        if (v == null) {
            return;
        }
        cancelView(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                cancelTree(g.getChildAt(i));
            }
        }
    }

    /**
     * Splits on runs of whitespace; null or blank text gives an empty list.
     */
    private static List<String> pyTokens(String pinyin) {
        List<String> list = new ArrayList<>();
        if (pinyin == null || pinyin.trim().isEmpty()) {
            return list;
        }
        for (String tok : pinyin.trim().split("\\s+")) {
            if (!tok.isEmpty()) {
                list.add(tok);
            }
        }
        return list;
    }

    private static List<String> filterPinyinSlots(List<String> slots) {
        List<String> out = new ArrayList<>();
        if (slots == null) {
            return out;
        }
        for (int i = 0; i < slots.size(); i++) {
            String s = slots.get(i);
            if (!isPySkip(s)) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Matches syllables to hanzi. If there are no more syllables than hanzi, they are kept in
     * order and any trailing hanzi go without. A surplus with no punctuation drops the tail.
     * Otherwise the surplus is cut right after the hanzi before the first punctuation mark.
     * Example: 你好，世界 with tokens ni hao , shi jie gives need 4, extra 1 and headSlots 2, so the
     * result is ni hao shi jie.
     */
    private static List<String> alignPinyinToText(String hanzi, List<String> pinyinTokens) {
        // Placeholder tokens are dropped first, so they never take a hanzi's slot.
        List<String> py = filterPinyinSlots(pinyinTokens != null ? pinyinTokens : new ArrayList<>());
        int need = countHanzi(hanzi);
        if (py.isEmpty() || need == 0) {
            return new ArrayList<>();
        }
        if (py.size() <= need) {
            return new ArrayList<>(py.subList(0, Math.min(need, py.size())));
        }
        int extra = py.size() - need;
        int punct = firstPunctIndex(hanzi);
        if (punct < 0) {
            return new ArrayList<>(py.subList(0, need));
        }
        int headHanzi = countHanzi(hanzi.substring(0, punct));
        int headSlots = Math.min(headHanzi, Math.max(0, py.size() - extra));
        List<String> out = new ArrayList<>(py.subList(0, headSlots));
        out.addAll(py.subList(headSlots + extra, py.size()));
        if (out.size() > need) {
            return new ArrayList<>(out.subList(0, need));
        }
        if (out.size() < need) {
            int shortfall = need - out.size();
            int tail = Math.min(py.size(), headSlots + shortfall);
            if (headSlots < tail) {
                out.addAll(py.subList(headSlots, tail));
            }
        }
        return out;
    }

    /**
     * Returns the UTF-16 index of the first full- or half-width comma, stop, semicolon,
     * enumeration comma, colon, exclamation or question mark, or -1 if there is none.
     */
    private static int firstPunctIndex(String s) {
        if (s == null) {
            return -1;
        }
        for (int i = 0; i < s.length(); i++) {
            if ("，。,．；;、：:！？!?".indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts characters from U+3400 to U+9FFF (CJK Extension A and the main unified ideographs)
     * one each. It also counts one for each surrogate pair whose high half is D840 to D868, or
     * D869 with a qualifying low half, stepping over both units.
     */
    private static int countHanzi(String s) {
        if (s == null) {
            return 0;
        }
        int count = 0;
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (ch >= 0x3400 && ch <= 0x9fff) {
                count++;
                i++;
                continue;
            }
            if (i + 1 < s.length()) {
                char low = s.charAt(i + 1);
                if ((ch >= 0xd840 && ch <= 0xd868 && low >= 0xdc00 && low <= 0xdfff)
                        || (ch == 0xd869 && low >= 0xd000 && low <= 0xdedf)) {
                    count++;
                    i += 2;
                    continue;
                }
            }
            i++;
        }
        return count;
    }

    /**
     * Placeholder syllables: null, empty, an underscore, or one of the listed dot and bullet
     * marks.
     */
    private static boolean isPySkip(String tok) {
        return tok == null || tok.isEmpty()
                || "_".equals(tok) || "·".equals(tok) || "・".equals(tok) || "•".equals(tok) || "‧".equals(tok);
    }

    /**
     * Given one code point's text, this is true exactly when countHanzi counts that character.
     */
    private static boolean isHanzi(String ch) {
        return ch != null && countHanzi(ch) > 0;
    }

    /**
     * Lays children out left to right, starts a new line when the next child would pass the width,
     * and centres each line horizontally; children sit at the top of their line.
     */
    static final class Flow extends ViewGroup {
        Flow(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = MeasureSpec.getSize(widthMeasureSpec);
            // With no width available and a zero minimum, w stays 0 and nothing wraps.
            int w = size > 0 ? size : getSuggestedMinimumWidth();
            int lineW = 0;
            int lineH = 0;
            int totalH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                measureChild(v, widthMeasureSpec, heightMeasureSpec);
                int cw = v.getMeasuredWidth();
                int ch = v.getMeasuredHeight();
                // A break needs lineW above 0, so a child wider than the whole width still gets a
                // line of its own. Example: for width 300 and children 100, 120 and 90, the break
                // falls before the 90, giving lines of 220 and 90.
                if (w > 0 && lineW > 0 && lineW + cw > w) {
                    totalH += lineH;
                    lineW = 0;
                    lineH = 0;
                }
                lineW += cw;
                lineH = Math.max(lineH, ch);
            }
            totalH += lineH;
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            setMeasuredDimension(
                    mode == MeasureSpec.EXACTLY ? w : Math.max(lineW, w),
                    Math.max(totalH, getSuggestedMinimumHeight()));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            int y = 0;
            int i = 0;
            while (i < getChildCount()) {
                int lineW = 0;
                int lineH = 0;
                int lineStart = i;
                int lineEnd = i;
                while (lineEnd < getChildCount()) {
                    View v = getChildAt(lineEnd);
                    int cw = v.getMeasuredWidth();
                    int ch = v.getMeasuredHeight();
                    // Uses the same break rule as onMeasure, so the lines match the measured
                    // height.
                    if (lineW > 0 && w > 0 && lineW + cw > w) {
                        break;
                    }
                    lineW += cw;
                    lineH = Math.max(lineH, ch);
                    lineEnd++;
                }
                // Centres the line: a 90-wide line in a 300-wide Flow starts at x = 105, and an
                // overflowing line starts at 0.
                int x = Math.max(0, (w - lineW) / 2);
                for (int j = lineStart; j < lineEnd; j++) {
                    View v = getChildAt(j);
                    int cw = v.getMeasuredWidth();
                    int ch = v.getMeasuredHeight();
                    v.layout(x, y, x + cw, y + ch);
                    x += cw;
                }
                y += lineH;
                i = lineEnd;
            }
        }
    }
}
