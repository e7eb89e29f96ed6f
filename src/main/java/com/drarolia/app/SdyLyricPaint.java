/*
 * Builds the lyric views inside the player overlay and keeps them in step with the pinyin,
 * translation and style switches. It also reports many runtime measurements of those views. bind()
 * clears the lyrics container, resets the SdyNativePlayerLife counters and adds one vertical block
 * per cue through addCueBlock, which gets its content from fillCueInto. In the classic and zhuokai
 * styles with more than 24 cues, only blocks near the active cue start out rich; fillVisible (on
 * scroll) and the scheduleFill chain on the main-thread handler fill the rest, and fillGen makes
 * stale chains stop. The pinyin and translation toggles first try an in-place visibility switch
 * and return false so the caller can rebuild instead. Child views are found by string tags (body,
 * body-py, py-line, py-pair, py-top, py-char, yi), and the key stored in
 * SdyPlayerLyrics.lyricsBindKey lets viewsCurrent tell whether the views still match the cues and
 * switches.
 */
package com.drarolia.app;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

/**
 * 歌词渲染：cue 块构建（含 py 行内拼音对齐）、懒填充（滚动/bind 末），
 * 拼音/译词显隐切换、各项运行态测量 getter。
 */
final class SdyLyricPaint {
    /** 块已 rich 填充的 view tag key。 */
    static final int TAG_RICH = 87924497;
    /**
     * Generation counter that cancelFill increments; a scheduled fill task remembers the value it
     * was posted with and does nothing once the two differ, so a rebuild disables any chain still
     * queued.
     */
    static int fillGen;
    /**
     * The fill runnable currently posted, kept so cancelFill can remove it from FILL; the chain
     * sets it back to null when a run finds nothing left to fill.
     */
    static Runnable fillTask;
    /**
     * Bound to the main looper, so fill tasks run on the UI thread that owns the lyric views.
     */
    static final Handler FILL = new Handler(Looper.getMainLooper());

    private SdyLyricPaint() {
    }

    /** 清除歌词滚动区、歌词容器与栏位的背景，并取消滚动区与栏位的硬件层。 */
    static void applyPaint() {
        // Returns quietly until an overlay is attached; each of the three views below is optional
        // and is only changed if found.
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return;
        }
        View ls = overlay.findViewById(R.id.sdy_native_player_lyrics_scroll);
        if (ls != null) {
            ls.setBackground(null);
            ls.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        View wrap = overlay.findViewById(R.id.sdy_native_player_lyrics);
        if (wrap != null) {
            wrap.setBackground(null);
        }
        View col = overlay.findViewById(R.id.sdy_native_player_column);
        if (col != null) {
            col.setBackground(null);
            col.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * 拼音开关就地切换：仅切换每条 cue 内 py 块/原文的可见性，不重建全部 cue 块。
     * 拼音开启而某块缺 py 块，或没有可切换的块时返回 false 交由 bind() 重建。
     */
    static boolean applyPinyinToggleInPlace() {
        // Returning false here, as in every early exit below, tells the caller to fall back to a
        // full rebuild.
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return false;
        }
        LinearLayout wrap = overlay.findViewById(R.id.sdy_native_player_lyrics);
        if (wrap == null) {
            return false;
        }
        // Fills any lazily pending blocks in view first, so blocks that were still plain gain
        // their body-py pair layout before the loop looks for it.
        fillVisible();
        int touched = 0;
        for (int i = 0; i < wrap.getChildCount(); i++) {
            View child = wrap.getChildAt(i);
            if (!(child instanceof ViewGroup)) {
                continue;
            }
            ViewGroup block = (ViewGroup) child;
            // Rich classic/zhuokai blocks hold both the pair layout (body-py) and the plain body;
            // other styles only have body plus an optional py-line above it.
            View py = firstTagged(block, "body-py");
            View body = firstTagged(block, "body");
            // Turning pinyin on needs a pre-built pair layout. A non-rich block, a non-pair style
            // or a cue without pinyin lacks one and aborts the whole switch, although blocks
            // earlier in the loop were already changed.
            if (SdyPlayerLyrics.pinyinOn) {
                if (py == null) {
                    return false;
                }
                py.setVisibility(View.VISIBLE);
                if (body != null) {
                    body.setVisibility(View.GONE);
                }
            } else {
                // Blocks without a plain body are skipped and are not counted as touched.
                if (body == null) {
                    continue;
                }
                if (py != null) {
                    py.setVisibility(View.GONE);
                }
                // The whole-line pinyin of non-pair styles is hidden as well, because it exists
                // only if pinyin was on when the block was built.
                View pyLine = firstTagged(block, "py-line");
                if (pyLine != null) {
                    pyLine.setVisibility(View.GONE);
                }
                body.setVisibility(View.VISIBLE);
                // Re-applies the body line spacing, which in classic depends on pinyinOn: 1.0 with
                // pinyin off instead of 1.8.
                if (body instanceof TextView) {
                    ((TextView) body).setLineSpacing(0f, lyricBodyLineMult());
                }
            }
            touched++;
        }
        // Nothing was switched, for example in an empty container, so a rebuild is requested.
        if (touched <= 0) {
            return false;
        }
        // Stores the key for the new switch state so viewsCurrent accepts the in-place result
        // without a rebuild.
        SdyPlayerLyrics.lyricsBindKey = currentBindKey();
        SdyPlayerLyrics.applyLayout();
        return true;
    }

    /**
     * 译词开关就地切换（同拼音）：仅切 yi 行可见性。
     * 开启时有译文的块缺 yi 行，或有译文却没切到任何 yi 行 → false 交 bind()。
     */
    static boolean applyTransToggleInPlace() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return false;
        }
        LinearLayout wrap = overlay.findViewById(R.id.sdy_native_player_lyrics);
        if (wrap == null) {
            return false;
        }
        fillVisible();
        int touched = 0;
        for (int i = 0; i < wrap.getChildCount(); i++) {
            View child = wrap.getChildAt(i);
            if (!(child instanceof ViewGroup)) {
                continue;
            }
            ViewGroup block = (ViewGroup) child;
            Object tagObj = block.getTag();
            // Block tags hold the cue index set in addCueBlock; an untagged block falls back to
            // its position in the container.
            int cueIdx = tagObj instanceof Integer ? (Integer) tagObj : i;
            SdyLyricCues.Cue cueRef = cueIdx >= 0 && cueIdx < SdyLyricCues.cues.size()
                    ? SdyLyricCues.cues.get(cueIdx) : null;
            // Cues without translation have no yi line by design, so only cues that have
            // translation make a missing yi line an error.
            boolean hasYi = cueRef != null && cueRef.yi != null && !cueRef.yi.isEmpty();
            View yi = firstTagged(block, "yi");
            if (SdyPlayerLyrics.transOn) {
                if (hasYi && yi == null) {
                    return false;
                }
                if (yi != null) {
                    yi.setVisibility(View.VISIBLE);
                    touched++;
                }
            } else if (yi != null) {
                yi.setVisibility(View.GONE);
                touched++;
            }
        }
        // Catches translation being on while cues have translation but no block carries a yi line.
        // Turning translation off never fails here, even when there was nothing to hide.
        if (SdyPlayerLyrics.transOn && hasAnyYi() && touched <= 0) {
            return false;
        }
        SdyPlayerLyrics.lyricsBindKey = currentBindKey();
        SdyPlayerLyrics.applyLayout();
        return true;
    }

    /** 诊断用：当前歌词 wrap 的块数。 */
    static int lyricsDrawnCount() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return 0;
        }
        LinearLayout wrap = overlay.findViewById(R.id.sdy_native_player_lyrics);
        return wrap == null ? 0 : wrap.getChildCount();
    }

    /** 诊断用：拼音层是否开启且有拼音行。 */
    static boolean lyricsPinyinShown() {
        // Reads the switch and the cue data only, not whether any pinyin view is actually visible
        // on screen.
        return SdyPlayerLyrics.pinyinOn && hasAnyPy();
    }

    /** 诊断用：译词层是否实际开启且有行。 */
    static boolean lyricsTransShown() {
        return SdyPlayerLyrics.transOn && hasAnyYi();
    }

    /** 诊断用：是否存在可开拼音（当前 cues 或 JS 侧）。 */
    static boolean hasPinyinData() {
        // Also true when the JS side reports pinyin, even if no current cue carries any.
        return hasAnyPy() || SdyPlayerLyrics.jsHasPinyin;
    }

    /** 诊断用：是否存在可开译词。 */
    static boolean hasTransData() {
        return hasAnyYi() || SdyPlayerLyrics.jsHasTrans;
    }

    /** 诊断用：有拼音行的 cue 数。 */
    static int pinyinCueCount() {
        int n = 0;
        for (int i = 0; i < SdyLyricCues.cues.size(); i++) {
            String py = SdyLyricCues.cues.get(i).py;
            if (py != null && !py.isEmpty()) {
                n++;
            }
        }
        return n;
    }

    /** 诊断用：有译词行的 cue 数。 */
    static int transCueCount() {
        int n = 0;
        for (int i = 0; i < SdyLyricCues.cues.size(); i++) {
            String yi = SdyLyricCues.cues.get(i).yi;
            if (yi != null && !yi.isEmpty()) {
                n++;
            }
        }
        return n;
    }

    /** 诊断用：activeCue 块内 divine 字个数。 */
    static int divineChars() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        // The active block is found by child position, which matches the cue index because bind
        // adds exactly one block per cue in order.
        if (overlay == null || SdyLyricCues.activeCue < 0) {
            return 0;
        }
        LinearLayout wrap = overlay.findViewById(R.id.sdy_native_player_lyrics);
        if (wrap == null || SdyLyricCues.activeCue >= wrap.getChildCount()) {
            return 0;
        }
        return SdyDivineCharAnim.charCount(wrap.getChildAt(SdyLyricCues.activeCue));
    }

    /** 诊断用：activeCue 块内描边字个数。 */
    static int lyricStrokeCount() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null || SdyLyricCues.activeCue < 0) {
            return 0;
        }
        LinearLayout wrap = overlay.findViewById(R.id.sdy_native_player_lyrics);
        if (wrap == null || SdyLyricCues.activeCue >= wrap.getChildCount()) {
            return 0;
        }
        return SdyLyricStroke.countOn(wrap.getChildAt(SdyLyricCues.activeCue));
    }

    /** 诊断用：activeCue 可见正文的高度 px。 */
    static int lyricBodyH() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null || SdyLyricCues.activeCue < 0) {
            return 0;
        }
        LinearLayout wrap = overlay.findViewById(R.id.sdy_native_player_lyrics);
        if (wrap == null || SdyLyricCues.activeCue >= wrap.getChildCount()) {
            return 0;
        }
        // Measures whichever view visibleLyricBody picks (pair layout or plain body); the height
        // is 0 before layout.
        View body = visibleLyricBody(wrap.getChildAt(SdyLyricCues.activeCue));
        return body == null ? 0 : body.getHeight();
    }

    /** 诊断用：按页面查找的歌词容器块数。 */
    static int chromeLyricsCount() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return 0;
        }
        // Finds the container through SdyNativePlayerPage.pageView rather than the overlay, though
        // an attached overlay is still required.
        LinearLayout wrap = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyrics);
        return wrap == null ? 0 : wrap.getChildCount();
    }

    /** 诊断用：首条可见歌词块的中线 Y（含容器 top）。 */
    static int chromeLyricMid() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return 0;
        }
        LinearLayout wrap = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyrics);
        ScrollView scroll = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyrics_scroll);
        if (wrap == null || scroll == null) {
            return 0;
        }
        for (int i = 0; i < wrap.getChildCount(); i++) {
            View row = wrap.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE) {
                // Row top is relative to the container, so adding wrap.getTop() gives a Y in the
                // container's parent, with no scroll offset subtracted. Example: row top 120,
                // height 80, container top 40 gives 120 + 40 + 40 = 200.
                return row.getTop() + (row.getHeight() / 2) + wrap.getTop();
            }
        }
        return 0;
    }

    /** 诊断用：歌词滚动区屏幕 Y 底边。 */
    static int chromeLyricBottom() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return 0;
        }
        View scroll = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyrics_scroll);
        if (scroll == null) {
            return 0;
        }
        // lyricScreenY uses -1 for a missing view, and any negative Y is reported as 0 here;
        // otherwise the result is the screen top plus the scroll view height.
        int y = lyricScreenY(R.id.sdy_native_player_lyrics_scroll);
        return y < 0 ? 0 : y + scroll.getHeight();
    }

    /** 诊断用：歌词滚动区的父容器（overlay / host / column / 类名）。 */
    static String chromeLyricParent() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return "none";
        }
        View ls = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyrics_scroll);
        if (ls == null || ls.getParent() == null) {
            return "none";
        }
        // Checked in this order: the root id, the session's landHost frame by identity, the column
        // id, and finally the parent's simple class name.
        View p = (View) ls.getParent();
        if (p.getId() == R.id.sdy_native_player_root) {
            return "overlay";
        }
        FrameLayout host = SdyNativePlayerSession.current().landHost;
        if (host != null && p == host) {
            return "host";
        }
        if (p.getId() == R.id.sdy_native_player_column) {
            return "column";
        }
        return p.getClass().getSimpleName();
    }

    /** 诊断用：歌词描边色（墨纸/经典/zhuokai 为白，其余为黑）。 */
    static String chromeLyricStrokeHex() {
        // White whenever ink paper, classic or zhuokai is active; the string has no leading '#'.
        boolean iv = SdyNativePlayerSession.current().usesInkPaper()
                || SdyNativePlayerSession.current().lyricClassic() || SdyNativePlayerSession.current().lyricZhuokai();
        return iv ? "FFFFFF" : "000000";
    }

    /**
     * Returns the screen Y of the view's top edge from getLocationOnScreen, or -1 when the page
     * has no such view.
     */
    static int lyricScreenY(int id) {
        View v = SdyNativePlayerPage.pageView(id);
        if (v == null) {
            return -1;
        }
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        return xy[1];
    }

    /** 重建全部 cue 块并应用布局。 */
    static void bind() {
        bind(true);
    }

    /** 当前歌词视图是否仍对应当前 cues 与构建键。 */
    static boolean viewsCurrent() {
        LinearLayout wrap = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyrics);
        // Either a different block count or any change in the key (cues, switches, style, paper)
        // marks the views as stale.
        return wrap != null && wrap.getChildCount() == SdyLyricCues.cues.size()
                && currentBindKey().equals(SdyPlayerLyrics.lyricsBindKey);
    }

    /** 重建全部 cue 块；applyLayout 为 false 时不应用布局。 */
    static void bind(boolean applyLayout) {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return;
        }
        LinearLayout wrap = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyrics);
        if (wrap == null) {
            return;
        }
        // Queued lazy fills are cancelled before the children they would touch are removed.
        cancelFill();
        wrap.removeAllViews();
        ViewGroup.LayoutParams wrapLp = wrap.getLayoutParams();
        if (wrapLp != null) {
            // Height is reset to wrap content so the container sizes itself to the new blocks.
            wrapLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            wrap.setLayoutParams(wrapLp);
        }
        if (overlay.getContext() == null) {
            return;
        }
        // No cue is active right after a rebuild. As a side effect, visWindow below centres on cue
        // 0.
        SdyLyricCues.activeCue = -1;
        SdyPlayerLyrics.lastYiLine = 0f;
        // Only classic and zhuokai use the lazy window; other styles get the full range [0, size),
        // so every block is built rich.
        boolean winFill = SdyNativePlayerSession.current().lyricClassic() || SdyNativePlayerSession.current().lyricZhuokai();
        int[] win = winFill ? visWindow(overlay) : new int[]{0, SdyLyricCues.cues.size()};
        // Diagnostic counters are zeroed per bind and then accumulated by fillCueInto and the font
        // helpers.
        SdyNativePlayerLife.cueN = SdyLyricCues.cues.size();
        SdyNativePlayerLife.richN = 0;
        SdyNativePlayerLife.pairN = 0;
        SdyNativePlayerLife.pairChars = 0;
        SdyNativePlayerLife.blockMs = 0;
        SdyNativePlayerLife.pyMs = 0;
        SdyNativePlayerLife.heitiMs = 0;
        SdyNativePlayerLife.heitiN = 0;
        SdyNativePlayerLife.zhuokaiMs = 0;
        SdyNativePlayerLife.zhuokaiN = 0;
        long blockT0 = SystemClock.uptimeMillis();
        for (int i = 0; i < SdyLyricCues.cues.size(); i++) {
            // 超过 24 条时只 rich 填充可见窗口内的块
            boolean rich = !winFill || SdyLyricCues.cues.size() <= 24
                || (i >= win[0] && i < win[1]);
            // Example: 60 cues with window [0,14) gives richN 14; with 24 or fewer cues every
            // block counts.
            if (rich) SdyNativePlayerLife.richN++;
            addCueBlock(wrap, i, rich);
        }
        SdyNativePlayerLife.blockMs = SystemClock.uptimeMillis() - blockT0;
        // The container and each block report touches to the session, so taps on gaps between
        // blocks are caught too.
        wrap.setOnTouchListener((v, ev) -> SdyNativePlayerSession.current().noteLyricTouch(v, ev));
        wrap.setOnClickListener(v -> SdyPlayerLyrics.onCloudLyricAreaClick());
        wrap.setClickable(true);
        // 记录本次构建所对应的键，供 viewsCurrent 等判定视图是否对应当前歌词。
        SdyPlayerLyrics.lyricsBindKey = currentBindKey();
        ScrollView scroll = overlay.findViewById(R.id.sdy_native_player_lyrics_scroll);
        // 滚动时补填进入可见区的块。
        if (scroll != null) {
            // Each scroll change calls fillVisible, which costs little once nearby blocks are
            // marked rich.
            scroll.setOnScrollChangeListener((v, sx, sy, osx, osy) -> {
                fillVisible();
            });
        }
        // bind(false) leaves applyLayout and the chrome binding to the caller.
        if (applyLayout) {
            SdyPlayerLyrics.applyLayout();
            SdyLyricChromeBind.apply();
        }
        // 懒填充：经典/zhuokai 且超过 24 条时先填可见块，再分片补填其余。
        if (winFill && SdyLyricCues.cues.size() > 24) {
            // On-screen blocks are filled synchronously first; the rest follow two per posted
            // task.
            fillVisible();
            scheduleFill();
        }
    }

    /** 可见窗口 [min,max)：以 activeCue 为中心的块数窗口（仅懒填充用）。 */
    static int[] visWindow(View overlay) {
        int n = SdyLyricCues.cues.size();
        // Falls back to cue 0 when no cue is active, which is always the case inside bind because
        // activeCue was just reset.
        int cur = SdyLyricCues.activeCue >= 0 && SdyLyricCues.activeCue < n ? SdyLyricCues.activeCue : 0;
        // 粗估每块高度（px），拼音/译词开启时加高。
        int per = dp(overlay.getContext(), SdyPlayerLyrics.pinyinOn ? 88 : 56);
        if (SdyPlayerLyrics.transOn) {
            per += dp(overlay.getContext(), 40);
        }
        int host = overlay.getHeight();
        // 覆层高度未测得则取 24 块窗口。
        int margin = host > 0 ? Math.max(8, host / Math.max(per, 1) + 4)
                : 24;
        // Example: overlay height 1800 px, per = 168 px (56dp at density 3), so margin = max(8,
        // 1800 / 168 + 4) = 14; with cur 5 the window is min = max(0, 5 - 7) = 0 and max = 14.
        int min = Math.max(0, cur - margin / 2);
        int max = Math.min(n, min + margin);
        // Near the end the window slides back to keep margin blocks: n = 100, cur = 98, margin 14
        // gives min 91, max 100, then min becomes 86.
        if (max - min < margin) {
            min = Math.max(0, max - margin);
        }
        return new int[]{min, max};
    }

    /** 取消未完成的分片填充（代数递增使旧任务失效）。 */
    static void cancelFill() {
        // Incrementing first means that even a task already running, or removed too late, sees a
        // mismatched generation and stops.
        fillGen++;
        if (fillTask != null) {
            FILL.removeCallbacks(fillTask);
            fillTask = null;
        }
    }

    /** 填充滚动可见区（上下各多留一块高）内尚未 rich 的块。 */
    static void fillVisible() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return;
        }
        ScrollView scroll = overlay.findViewById(R.id.sdy_native_player_lyrics_scroll);
        LinearLayout wrap = overlay.findViewById(R.id.sdy_native_player_lyrics);
        if (scroll == null || wrap == null || wrap.getChildCount() == 0) {
            return;
        }
        // The visible band in container coordinates is [scrollY, scrollY + height]; a block
        // qualifies when it overlaps that band widened by its own height on each side.
        int top = scroll.getScrollY();
        int bot = top + scroll.getHeight();
        for (int i = 0; i < wrap.getChildCount(); i++) {
            View ch = wrap.getChildAt(i);
            if (!(ch instanceof ViewGroup)) {
                continue;
            }
            if (Boolean.TRUE.equals(ch.getTag(TAG_RICH))) {
                continue; // 已 rich，跳过
            }
            int y = ch.getTop();
            if (ch.getBottom() < top - ch.getHeight() || y > bot + ch.getHeight()) {
                continue; // 不在可见区余量内，跳过
            }
            // Blocks from addCueBlock are LinearLayouts, and the child position i is used as the
            // cue index, matching bind's order.
            fillCueInto((LinearLayout) ch, i, true);
        }
    }

    /** 异步补填：每轮最多填 2 块后再 post，带代数防旧任务生效。 */
    static void scheduleFill() {
        // The generation is captured at scheduling time; a later cancelFill or bind changes
        // fillGen and this chain ends at its next run.
        final int gen = fillGen;
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (gen != fillGen) {
                    return;
                }
                LinearLayout wrap = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyrics);
                if (wrap == null) {
                    return;
                }
                int filled = 0;
                // Takes the first two non-rich blocks from the top, whatever the scroll position,
                // so each run does a bounded amount of UI-thread work.
                for (int i = 0; i < wrap.getChildCount() && filled < 2; i++) {
                    View ch = wrap.getChildAt(i);
                    if (!(ch instanceof ViewGroup)) {
                        continue;
                    }
                    if (Boolean.TRUE.equals(ch.getTag(TAG_RICH))) {
                        continue;
                    }
                    fillCueInto((LinearLayout) ch, i, true);
                    filled++;
                }
                // Re-posts itself while it made progress; a run that fills nothing ends the chain
                // and clears fillTask.
                if (filled > 0) {
                    FILL.post(this);
                } else {
                    fillTask = null;
                }
            }
        };
        fillTask = task;
        FILL.post(task);
    }

    /** 为第 {@code index} 条 cue 添加词块：rich=true 连同拼音一起建，false 不建拼音。 */
    static void addCueBlock(LinearLayout wrap, int index, boolean rich) {
        // Out-of-range indexes or a missing context add nothing, so the block count can fall short
        // of the cue count, which viewsCurrent then reports as stale.
        Context ctx = wrap.getContext();
        if (ctx == null || index < 0 || index >= SdyLyricCues.cues.size()) {
            return;
        }
        SdyLyricCues.Cue cue = SdyLyricCues.cues.get(index);
        LinearLayout block = new LinearLayout(ctx);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setGravity(lyricRowGravity(cue, index));
        // The plain view tag holds the cue index, while the rich flag uses the keyed TAG_RICH
        // slot, so both coexist on one view.
        block.setTag(Integer.valueOf(index)); // 块 tag 为 cue 下标
        block.setOnTouchListener((v, ev) -> SdyNativePlayerSession.current().noteLyricTouch(v, ev));
        // 锁定时点块露出锁钮，否则交给歌词区点击。
        if (SdyNativePlayerSession.current().isLocked()) {
            // The lock state is read once at build time; changing it later does not rewire
            // existing blocks until the next bind.
            block.setOnClickListener(v -> SdyNativePlayerSession.current().revealLockBtn());
        } else {
            block.setOnClickListener(v -> SdyPlayerLyrics.onCloudLyricAreaClick());
        }
        // Content is filled before visibility and alpha are set and before the block is attached
        // to the container.
        fillCueInto(block, index, rich);
        // 仅显活动句：其余块隐藏；沉浸 chrome 下非活动块半透明。
        if (onlyActive()) {
            // Hidden blocks keep full alpha, unlike the 0.4 dimming applied under immersive
            // chrome.
            block.setVisibility(View.GONE);
            block.setAlpha(1f);
        } else if (SdyNativePlayerSession.current().usesImmersiveChrome()) {
            block.setAlpha(0.4f);
        }
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrap.addView(block, rlp);
    }

    /** 重填 {@code block} 为第 {@code index} 条 cue 的内容（拼音/正文/译词）。
     *  rich=true 时按版型建逐字拼音对或整行拼音；false 只建正文与译词。最后标记 TAG_RICH。 */
    static void fillCueInto(LinearLayout block, int index, boolean rich) {
        Context ctx = block.getContext();
        if (ctx == null || index < 0 || index >= SdyLyricCues.cues.size()) {
            return;
        }
        SdyLyricCues.Cue cue = SdyLyricCues.cues.get(index);
        // Old children are removed so the same block can be refilled, for example upgraded from
        // plain to rich by the lazy fill.
        block.removeAllViews();
        int hpad = dp(ctx, 4);
        int vpad = dp(ctx, 6);
        int ink = SdyNativePlayerSession.current().lyricInk();
        // Under immersive chrome, pinyin views of either kind are never built, whatever the pinyin
        // switch says.
        boolean iv = SdyNativePlayerSession.current().usesImmersiveChrome();
        int rowAlign = lyricRowGravity(cue, index);
        int textAlign = lyricTextGravity(rowAlign);
        boolean hasYi = cue.yi != null && !cue.yi.isEmpty();
        // showYi also serves as the tight flag, which drops the bottom margin of the body above a
        // visible translation.
        boolean showYi = SdyPlayerLyrics.transOn && hasYi;
        // Pair layouts require rich, no immersive chrome, non-empty pinyin and the classic or
        // zhuokai style.
        if (rich && !iv && cue.py != null && !cue.py.isEmpty()
                && (SdyNativePlayerSession.current().lyricClassic() || SdyNativePlayerSession.current().lyricZhuokai())) {
            // 经典/zhuokai：逐字拼音对与纯正文都建，按拼音开关二选一显示。
            SdyNativePlayerLife.pairN++;
            // pairChars counts UTF-16 units of the whole text, punctuation included, not just Han
            // characters.
            SdyNativePlayerLife.pairChars += cue.text == null ? 0 : cue.text.length();
            long pyT0 = SystemClock.uptimeMillis();
            // Both the pair layout and the plain body are built with only one of them visible,
            // which is what lets applyPinyinToggleInPlace switch without a rebuild.
            LinearLayout pyBlock = addPyPairs(block, ctx, cue.text, cue.py, ink, rowAlign, showYi);
            SdyNativePlayerLife.pyMs += SystemClock.uptimeMillis() - pyT0;
            TextView plainBody = addPlainBody(block, ctx, lyricBodyText(cue), ink, textAlign, hpad, vpad, showYi);
            if (pyBlock != null) pyBlock.setVisibility(SdyPlayerLyrics.pinyinOn ? View.VISIBLE : View.GONE);
            plainBody.setVisibility(SdyPlayerLyrics.pinyinOn ? View.GONE : View.VISIBLE);
        } else {
            // 其它版型：拼音开启时整行拼音在正文之上，无逐字单元。
            if (rich && SdyPlayerLyrics.pinyinOn && !iv && cue.py != null && !cue.py.isEmpty()) {
                TextView pyEl = SdyLyricStroke.create(ctx);
                pyEl.setText(cue.py);
                pyEl.setGravity(textAlign);
                pyEl.setTextSize(TypedValue.COMPLEX_UNIT_SP, lyricPySp());
                pyEl.setTextColor(ink);
                pyEl.setTag("py-line");
                SdyZhuokaiFont.applyPinyin(pyEl);
                // Records the pinyin face name for diagnostics; pyFaceName falls back to it.
                SdyPlayerLyrics.lastPyFace = SdyZhuokaiFont.pinyinFaceName();
                applyClassicPyWeight(pyEl);
                block.addView(pyEl, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            addPlainBody(block, ctx, lyricBodyText(cue), ink, textAlign, hpad, vpad, showYi);
        }
        // 译词行：有译文就建，按译词开关显隐。
        if (hasYi) {
            // The yi line is built whenever the cue has translation, regardless of rich or the
            // switch, so the translation toggle can always work in place.
            TextView yiView = SdyLyricStroke.create(ctx);
            yiView.setText(cue.yi);
            yiView.setGravity(textAlign);
            boolean compact = SdyNativePlayerSession.current().lyricClassic() || SdyNativePlayerSession.current().lyricZhuokai();
            // Classic and zhuokai use an 18dp bottom padding; other styles pad like the plain
            // body, with horizontal padding and vpad below.
            if (SdyNativePlayerSession.current().lyricClassic()) {
                yiView.setPadding(0, 0, 0, dp(ctx, 18));
                yiView.setIncludeFontPadding(false);
                yiView.setLineSpacing(0f, lyricYiLineMult()); // classic 译词 1.5
            } else if (SdyNativePlayerSession.current().lyricZhuokai()) {
                yiView.setPadding(0, 0, 0, dp(ctx, 18));
                yiView.setLineSpacing(0f, 1.5f);
            } else {
                yiView.setPadding(hpad, 0, hpad, vpad);
            }
            yiView.setTextSize(TypedValue.COMPLEX_UNIT_SP, lyricYiSp());
            yiView.setTextColor(ink);
            yiView.setTag("yi");
            // Visibility follows the switch at build time; applyTransToggleInPlace changes it
            // later.
            yiView.setVisibility(showYi ? View.VISIBLE : View.GONE);
            applyLyricYiFace(yiView);
            if (SdyNativePlayerSession.current().lyricClassic()) {
                // Classic translation starts at the unplayed weight of 400.
                applyClassicYiWeight(yiView, false);
            }
            LinearLayout.LayoutParams ylp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Compact styles use a fixed 5dp gap above the translation instead of the default zero
            // margins.
            if (compact) {
                ylp.topMargin = dp(ctx, 5);
                ylp.bottomMargin = 0;
            }
            block.addView(yiView, ylp);
        }
        // rich 标记：已 rich 的块不再被懒填充重复回填。
        block.setTag(TAG_RICH, rich ? Boolean.TRUE : Boolean.FALSE);
    }

    /** 是否有任意 cue 有拼音。 */
    static boolean hasAnyPy() {
        for (int i = 0; i < SdyLyricCues.cues.size(); i++) {
            if (SdyLyricCues.cues.get(i).py != null && !SdyLyricCues.cues.get(i).py.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** 是否有任意 cue 有译文。 */
    static boolean hasAnyYi() {
        for (int i = 0; i < SdyLyricCues.cues.size(); i++) {
            if (SdyLyricCues.cues.get(i).yi != null && !SdyLyricCues.cues.get(i).yi.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 歌词构建键：cues 标识 + 拼音/译词/沉浸开关 + 歌词版型 + 墨纸态。
     * bind 记下、之后比对，据此判视图是否对应当前歌词。
     */
    static String currentBindKey() {
        // Example: cuesKey K, pinyin on, translation off, no immersive chrome, lyric mode M, no
        // ink paper gives "K|100|M|plain".
        return SdyLyricCues.cuesKey
            + "|" + (SdyPlayerLyrics.pinyinOn ? "1" : "0")
            + (SdyPlayerLyrics.transOn ? "1" : "0")
            + (SdyNativePlayerSession.current().usesImmersiveChrome() ? "1" : "0")
            + "|" + SdyPlayerMode.current().lyric
            + (SdyNativePlayerSession.current().usesInkPaper() ? "|paper" : "|plain");
    }

    /** 沉浸 chrome 且布局为 short。 */
    static boolean chromeShort() {
        return SdyNativePlayerSession.current().usesImmersiveChrome()
                && "short".equals(SdyOverlayMetrics.chromeLayout());
    }

    static boolean onlyActive() {
        // When on, addCueBlock builds every block as GONE and leaves showing the active one to
        // other code.
        return SdyNativePlayerSession.current().lyricImmersive();
    }

    static boolean lyricUsesZhuokai() {
        return SdyNativePlayerSession.current().lyricUsesZhuokai();
    }

    /** 诊断用：拼音对（py-pair）块数。 */
    static int pyPairN() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return 0;
        }
        LinearLayout wrap = overlay.findViewById(R.id.sdy_native_player_lyrics);
        if (wrap == null) {
            return 0;
        }
        // Counts py-pair tags only; pairs built for dot characters are tagged py-pair-gap and are
        // not counted.
        return countTag(wrap, "py-pair");
    }

    /** 诊断用：py-top 底到字顶的间距 px。 */
    static int pyGapPx() {
        // Takes the first py-top and first py-char found depth-first in the container; both come
        // from the same pair because py-top is added before py-char.
        View top = firstTagged(null, "py-top");
        View ch = firstTagged(null, "py-char");
        if (top == null || ch == null
                || top.getHeight() <= 0 || ch.getHeight() <= 0) {
            return 0;
        }
        int[] ta = new int[2];
        int[] ca = new int[2];
        top.getLocationOnScreen(ta);
        ch.getLocationOnScreen(ca);
        int topBottom = ta[1] + top.getHeight();
        // Negative when the character's top overlaps the pinyin slot.
        return ca[1] - topBottom;
    }

    /** 诊断用：原文底到译词顶 px。 */
    static int yiDyPx() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        ViewGroup wrap = overlay == null ? null
                : (ViewGroup) overlay.findViewById(R.id.sdy_native_player_lyrics);
        if (wrap == null) {
            return 0;
        }
        for (int i = 0; i < wrap.getChildCount(); i++) {
            View ch = wrap.getChildAt(i);
            if (!(ch instanceof ViewGroup)) {
                continue;
            }
            ViewGroup block = (ViewGroup) ch;
            // Reports the first block, in order, that has both a laid-out body and a yi line; the
            // yi line may be hidden.
            View body = visibleLyricBody(block);
            View yi = firstTagged(block, "yi");
            if (body == null || yi == null || body.getHeight() <= 0) {
                continue;
            }
            int[] ba = new int[2];
            int[] ya = new int[2];
            body.getLocationOnScreen(ba);
            yi.getLocationOnScreen(ya);
            int bodyBottom = ba[1] + body.getHeight();
            return ya[1] - bodyBottom;
        }
        return 0;
    }

    /** 诊断用：py-pair 起始内边距 px。 */
    static int pairPadPx() {
        View p = firstTagged(null, "py-pair");
        return p == null ? 0 : p.getPaddingStart();
    }

    /** 诊断用：py-top 槽高 px。 */
    static int pyTopH() {
        View p = firstTagged(null, "py-top");
        return p == null ? 0 : p.getHeight();
    }

    /** 深度优先找首个 tag 匹配的子 view；root 为 null 时从歌词容器找。 */
    static View firstTagged(ViewGroup root, String tag) {
        // Pre-order depth-first search: a matching child is returned before its own descendants
        // are searched, and root itself is never tested.
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        ViewGroup wrap = root != null ? root
                : (overlay == null ? null
                : (ViewGroup) overlay.findViewById(R.id.sdy_native_player_lyrics));
        if (wrap == null) {
            return null;
        }
        for (int i = 0; i < wrap.getChildCount(); i++) {
            View ch = wrap.getChildAt(i);
            if (ch == null) {
                continue;
            }
            // Uses equals on the tag, so Integer cue-index tags and Boolean keyed tags never match
            // a string.
            if (tag.equals(ch.getTag())) {
                return ch;
            }
            if (ch instanceof ViewGroup) {
                View hit = firstTagged((ViewGroup) ch, tag);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /**
     * Counts every match below root, root excluded, including matches nested inside other matches.
     */
    static int countTag(ViewGroup root, String tag) {
        int n = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            View ch = root.getChildAt(i);
            if (ch == null) {
                continue;
            }
            if (tag.equals(ch.getTag())) {
                n++;
            }
            if (ch instanceof ViewGroup) {
                n += countTag((ViewGroup) ch, tag);
            }
        }
        return n;
    }

    static String lyricBodyText(SdyLyricCues.Cue cue) {
        // A null cue gives an empty string, as does a cue with null text outside the multi-line
        // case.
        if (cue == null) {
            return "";
        }
        // 经典/zhuokai 无拼音且有多段断行：按断行拼多行。
        if ((SdyNativePlayerSession.current().lyricClassic() || SdyNativePlayerSession.current().lyricZhuokai())
                && cue.breakLines != null && cue.breakLines.size() >= 2
                && (cue.py == null || cue.py.isEmpty())) {
            // Example: breakLines "ab" and "cd" give "ab" and "cd" on two lines joined by a single
            // newline.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cue.breakLines.size(); i++) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(cue.breakLines.get(i));
            }
            return sb.toString();
        }
        return cue.text != null ? cue.text : "";
    }

    /**
     * The rowAlign parameter receives the text gravity from fillCueInto. The body is returned so
     * the caller can set its visibility.
     */
    static TextView addPlainBody(LinearLayout block, Context ctx, String hanzi, int ink,
            int rowAlign, int hpad, int vpad, boolean tight) {
        TextView body = SdyLyricStroke.create(ctx);
        body.setText(hanzi);
        body.setGravity(rowAlign);
        boolean compact = SdyNativePlayerSession.current().lyricClassic() || SdyNativePlayerSession.current().lyricZhuokai();
        // Classic and zhuokai remove padding and font padding and rely on margins and line spacing
        // for the vertical rhythm.
        if (compact) {
            body.setPadding(0, 0, 0, 0);
            body.setIncludeFontPadding(false);
            body.setLineSpacing(0f, lyricBodyLineMult());
            body.setLetterSpacing(0f);
        } else {
            body.setPadding(hpad, vpad, hpad, vpad);
        }
        // Always uses the non-lifted size; stylePyTree is what varies the size of pair characters.
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, lyricBodySp(false));
        body.setTextColor(ink);
        body.setTag("body");
        applyLyricFace(body);
        if (SdyNativePlayerSession.current().lyricClassic()) {
            applyClassicBodyWeight(body);
        }
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (compact) {
            blp.topMargin = dp(ctx, 4);
            // tight removes the bottom margin when a visible translation line follows.
            blp.bottomMargin = tight ? 0 : dp(ctx, 4);
        }
        block.addView(body, blp);
        return body;
    }

    /** 逐字拼音对（py 上 / 字下）+ 负 margin 收紧 + 超宽换行。 */
    static LinearLayout addPyPairs(LinearLayout block, Context ctx, String hanzi, String pyStr,
            int ink, int rowAlign, boolean tight) {
        // Syllables are split on runs of whitespace after trimming; a blank string gives no
        // syllables, and alignPinyinToText then returns an empty array.
        String[] align = alignPinyinToText(hanzi, pyStr.trim().isEmpty()
                ? new String[0] : pyStr.trim().split("\\s+"));
        // Also stored in lastPyMaxW for pyMaxW to report.
        int lineMaxW = SdyPlayerLyrics.lastPyMaxW = pyStageWidth(ctx);
        float bodyPx = emPx(ctx, 1f, lyricBodySp(false));
        float pyEm = emPx(ctx, 1f, lyricPySp());
        // At 22sp and 3 px per sp, bodyPx is 66, so gapW = round(5.28) = 5 and marginOv =
        // round(-3.96) = -4.
        int gapW = Math.round(bodyPx * 0.08f); // 字词间隙 0.08em
        int marginOv = Math.round(bodyPx * -0.06f); // margin -0.06em
        // 仅 classic 按拼音字号收 py 左右内边距。
        int pyPadW = SdyNativePlayerSession.current().lyricClassic()
               ? Math.round(pyEm * 0.08f) : gapW;
        int charPadW = gapW;
        // Classic pinyin at 15.4sp gives 18.48sp, about 55 px at 3 px per sp; every py-top is
        // locked to this height.
        int slotH = Math.round(emPx(ctx, 1.2f, lyricPySp())); // py 槽（1.2em）
        // 行容器：垂直堆叠各行。
        LinearLayout block2 = new LinearLayout(ctx);
        block2.setOrientation(LinearLayout.VERTICAL);
        block2.setGravity(rowAlign);
        block2.setTag("body-py");
        // rowW tracks the current row's width including the negative margins, and lastPair
        // remembers the final pair so its margin can be cleared.
        LinearLayout row = newRow(ctx, rowAlign);
        int rowW = 0;
        LinearLayout lastPair = null;
        // ai walks the aligned syllables and advances only on Han characters, so punctuation and
        // Latin letters get empty pinyin above them.
        int ai = 0;
        for (int c = 0; c < hanzi.length(); c++) {
            char ch = hanzi.charAt(c);
            boolean isHan = isHan(ch);
            String py = "";
            if (isHan) {
                // 汉字槽配下一个非跳过音节。
                while (ai < align.length && isPinyinSkipToken(align[ai])) {
                    ai++;
                }
                py = ai < align.length ? align[ai] : "";
                if (isPinyinSkipToken(py)) {
                    py = "";
                }
                if (ai < align.length) {
                    ai++;
                }
            }
            // 词块 = py 上 + 字下。
            LinearLayout pair = new LinearLayout(ctx);
            pair.setOrientation(LinearLayout.VERTICAL);
            pair.setGravity(Gravity.CENTER_HORIZONTAL);
            // Dot characters still get a pair and take up width, but their tag keeps them out of
            // py-pair counts.
            pair.setTag(isPinyinDotChar(ch) ? "py-pair-gap" : "py-pair");
            pair.setPadding(gapW, 0, gapW, 0);
            TextView pt = SdyLyricStroke.create(ctx);
            pt.setText(py);
            pt.setGravity(lyricTextGravity(rowAlign));
            pt.setTextSize(TypedValue.COMPLEX_UNIT_SP, lyricPySp());
            pt.setTextColor(ink);
            SdyZhuokaiFont.applyPinyin(pt);
            SdyPlayerLyrics.lastPyFace = SdyZhuokaiFont.pinyinFaceName();
            applyClassicPyWeight(pt);
            pt.setIncludeFontPadding(false);
            pt.setLineSpacing(0f, 1.2f);
            pt.setMinHeight(slotH);
            pt.setHeight(slotH); // 槽锁死：单/多音节同高
            pt.setPadding(pyPadW, 0, pyPadW, 0);
            pt.setLetterSpacing(0f);
            pt.setTag("py-top");
            TextView ch2 = SdyLyricStroke.create(ctx);
            ch2.setText(String.valueOf(ch));
            ch2.setGravity(lyricTextGravity(rowAlign));
            ch2.setTextSize(TypedValue.COMPLEX_UNIT_SP, lyricBodySp(false));
            ch2.setTextColor(ink);
            ch2.setIncludeFontPadding(false);
            ch2.setLineSpacing(0f, 1.2f);
            ch2.setPadding(charPadW, 0, charPadW, 0);
            ch2.setLetterSpacing(0f);
            ch2.setTag("py-char");
            // Zhuokai picks a face per glyph from the character itself; other styles use the
            // shared body face.
            if (SdyNativePlayerSession.current().lyricZhuokai()) {
                applyLyricGlyph(ch2, String.valueOf(ch));
            } else {
                applyLyricFace(ch2);
                if (SdyNativePlayerSession.current().lyricClassic()) {
                    applyClassicBodyWeight(ch2);
                }
            }
            pair.addView(pt, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, slotH));
            pair.addView(ch2, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // 每块带自己的 margin-end，与块一体量宽换行。
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The negative end margin pulls the next pair slightly closer, offsetting part of the
            // gapW padding.
            rowLp.setMarginEnd(marginOv);
            // Measured unconstrained to get the natural width before attaching. Example: width 60
            // with marginOv -4 gives pairW 56, so with lineMaxW 900 a row holds 16 pairs (896) and
            // the 17th starts a new row.
            pair.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int pairW = pair.getMeasuredWidth() + marginOv;
            // A row always accepts its first pair, even one wider than lineMaxW, so the loop never
            // creates an empty row.
            if (row.getChildCount() > 0 && rowW + pairW > lineMaxW) {
                block2.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row = newRow(ctx, rowAlign);
                rowW = 0;
            }
            row.addView(pair, rowLp);
            // Math.max(1, ...) keeps rowW growing even if a pair's width plus margin is zero or
            // negative.
            rowW += Math.max(1, pairW);
            lastPair = pair;
        }
        if (lastPair != null) {
            // Only the very last pair of the text loses its negative margin; pairs at the ends of
            // earlier wrapped rows keep theirs.
            ViewGroup.LayoutParams lp = lastPair.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) lp).setMarginEnd(0); // 行尾无负 margin
                lastPair.setLayoutParams(lp);
            }
        }
        // Adds the final, partly filled row; for empty text no row is added and block2 stays
        // empty.
        if (row.getChildCount() > 0) {
            block2.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout.LayoutParams blp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Same 4dp margins as the plain body, so switching between the two keeps the vertical
        // spacing.
        blp2.topMargin = dp(ctx, 4);
        blp2.bottomMargin = tight ? 0 : dp(ctx, 4);
        block.addView(block2, blp2);
        return block2;
    }

    /** 块内当前可见的歌词正文 view（py 块 / 纯正文二选一）。 */
    static View visibleLyricBody(View blockRoot) {
        if (!(blockRoot instanceof ViewGroup)) {
            // A non-group root can only be searched with findViewWithTag for a body.
            return blockRoot == null ? null : blockRoot.findViewWithTag("body");
        }
        ViewGroup block = (ViewGroup) blockRoot;
        View py = firstTagged(block, "body-py");
        View plain = firstTagged(block, "body");
        // Order of preference: a visible pair layout while pinyin is on, a visible plain body, any
        // visible pair layout, then whichever exists (plain first) even if hidden.
        if (SdyPlayerLyrics.pinyinOn && py != null && py.getVisibility() == View.VISIBLE) {
            return py;
        }
        if (plain != null && plain.getVisibility() == View.VISIBLE) {
            return plain;
        }
        if (py != null && py.getVisibility() == View.VISIBLE) {
            return py;
        }
        return plain != null ? plain : py;
    }

    static int pyMaxW() {
        return SdyPlayerLyrics.lastPyMaxW;
    }

    /** py 词对可用行宽：滚动区宽（或覆层/屏宽）减左右边距，至少 160dp。 */
    static int pyStageWidth(Context ctx) {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        // Zhuokai reserves 24dp of horizontal padding, other styles 16dp.
        int padH = dp(ctx, SdyNativePlayerSession.current().lyricZhuokai() ? 24 : 16);
        int w = 0;
        if (overlay != null) {
            View sc = overlay.findViewById(R.id.sdy_native_player_lyrics_scroll);
            if (sc != null) {
                w = sc.getWidth();
            }
            // Before layout the scroll view has width 0, so the overlay width and then the display
            // width are tried.
            if (w <= 0) {
                w = overlay.getWidth();
            }
            if (w <= 0) {
                w = overlay.getResources().getDisplayMetrics().widthPixels;
            }
        }
        if (w <= 0) {
            w = ctx.getResources().getDisplayMetrics().widthPixels;
        }
        // Example: a width of 1080 px with zhuokai padding of 72 px (24dp at density 3) gives
        // 1008; the floor is 160dp, or 480 px.
        return Math.max(dp(ctx, 160), w - padH);
    }

    /** 词对横排行。 */
    static LinearLayout newRow(Context ctx, int rowAlign) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // START rows stay at the start edge; any other alignment centres the pairs.
        int hv = rowAlign == Gravity.START ? Gravity.START : Gravity.CENTER;
        row.setGravity(hv);
        return row;
    }

    /** 拼音跳过槽：空、「_」占位或单个间隔点。 */
    static boolean isPinyinSkipToken(String s) {
        if (s == null || s.isEmpty() || "_".equals(s)) {
            return true;
        }
        // Longer strings map to char 0, which is not a dot, so only single-character dots are
        // skipped.
        char dot = s.length() == 1 ? s.charAt(0) : 0;
        return isPinyinDotChar(dot);
    }

    /**
     * Two passes, counting then copying, keep the order of the kept syllables and size the array
     * exactly.
     */
    static String[] filterPinyinSlots(String[] raw) {
        if (raw == null || raw.length == 0) {
            return new String[0];
        }
        int n = 0;
        for (int i = 0; i < raw.length; i++) {
            if (!isPinyinSkipToken(raw[i])) {
                n++;
            }
        }
        String[] out = new String[n];
        int j = 0;
        for (int i = 0; i < raw.length; i++) {
            if (!isPinyinSkipToken(raw[i])) {
                out[j++] = raw[i];
            }
        }
        return out;
    }

    /** 拼音音节对齐到文本汉字槽：音节多于汉字时丢掉首个标点处多出的音节。 */
    static String[] alignPinyinToText(String hanzi, String[] rawPinyin) {
        // Example: text 你好，世界 (4 Han, comma at index 2) with 5 syllables gives extra 1, leftHan 2,
        // rightN 2; out takes p[0..1] and p[3..4] and drops p[2], the syllable at the comma.
        String[] p = filterPinyinSlots(rawPinyin);
        int han = hanziCount(hanzi);
        if (p.length == 0 || han == 0) {
            return new String[0];
        }
        // Without surplus syllables the list is returned as is; fewer syllables than characters
        // leaves the trailing characters without pinyin.
        if (p.length <= han) {
            return Arrays.copyOf(p, p.length);
        }
        int extra = p.length - han;
        int mid = firstPunctIndex(hanzi);
        // Without punctuation the surplus is cut from the end.
        if (mid < 0) {
            return Arrays.copyOf(p, han);
        }
        int leftHan = Math.min(hanziCount(hanzi.substring(0, mid)),
                Math.max(0, p.length - extra));
        int rightHan = Math.max(0, han - leftHan);
        int rightY = Math.max(0, p.length - extra - leftHan);
        int rightN = Math.min(rightHan, rightY);
        int outN = leftHan + rightN;
        String[] out = new String[outN];
        if (leftHan > 0) {
            System.arraycopy(p, 0, out, 0, leftHan);
        }
        if (rightN > 0) {
            System.arraycopy(p, leftHan + extra, out, leftHan, rightN);
        }
        if (outN > han) {
            return Arrays.copyOf(out, han);
        }
        if (outN < han) {
            String[] full = Arrays.copyOf(out, han);
            int extras = Math.min(han - outN, extra);
            if (extras > 0 && (leftHan + extras) <= p.length) {
                System.arraycopy(p, leftHan, full, outN, extras);
            }
            return full;
        }
        return out;
    }

    /** 汉字槽数（U+3400–9FFF）。 */
    static int hanziCount(String s) {
        // Counts UTF-16 units in U+3400..U+9FFF; supplementary-plane characters, stored as
        // surrogate pairs, are not counted.
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (isHan(s.charAt(i))) {
                n++;
            }
        }
        return n;
    }

    /** 第一个 ，。 , ； ; 、 ：等 点号索引。 */
    static int firstPunctIndex(String s) {
        // Covers full-width and ASCII commas, semicolons, colons, exclamation and question marks,
        // plus 。 ． and 、; the ASCII period is not included.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '，' || c == '。' || c == ',' || c == '．' || c == '；'
                    || c == ';' || c == '、' || c == '：' || c == ':'
                    || c == '！' || c == '？' || c == '!' || c == '?') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses SP units, so the result follows the user's font scale and not just the screen density.
     */
    static float emPx(Context ctx, float em, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp * em,
                ctx.getResources().getDisplayMetrics());
    }

    /** 递归重设拼音对树的颜色、字号与字体。 */
    static void stylePyTree(ViewGroup group, boolean rich, int ink) {
        // Only py-top and py-char get size and face changes; other text views get the colour
        // alone, and rich is passed to lyricBodySp as the lift flag.
        for (int i = 0; i < group.getChildCount(); i++) {
            View ch = group.getChildAt(i);
            if (ch instanceof TextView) {
                TextView t = (TextView) ch;
                Object tag = t.getTag();
                t.setTextColor(ink);
                if ("py-top".equals(tag)) {
                    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, lyricPySp());
                    SdyZhuokaiFont.applyPinyin(t);
                    SdyPlayerLyrics.lastPyFace = SdyZhuokaiFont.pinyinFaceName();
                    applyClassicPyWeight(t);
                } else if ("py-char".equals(tag)) {
                    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, lyricBodySp(rich));
                    if (SdyNativePlayerSession.current().lyricZhuokai()) {
                        applyLyricGlyph(t, t.getText().toString());
                    } else {
                        applyLyricFace(t);
                        if (SdyNativePlayerSession.current().lyricClassic()) {
                            applyClassicBodyWeight(t);
                        }
                    }
                }
            } else if (ch instanceof ViewGroup) {
                stylePyTree((ViewGroup) ch, rich, ink);
            }
        }
    }

    static float appliedBodySp() {
        return lyricBodySp(false);
    }

    static float lyricBodyLineMult() {
        // classic 开拼音 1.8，关拼音 1.0；其余 1.65。
        if (SdyNativePlayerSession.current().lyricClassic()) {
            return SdyPlayerLyrics.pinyinOn ? 1.8f : 1.0f;
        }
        // Zhuokai uses 1.65 regardless of the pinyin switch.
        if (SdyNativePlayerSession.current().lyricZhuokai()) {
            return 1.65f;
        }
        return SdyNativePlayerSession.current().lyricCream() ? 1.65f : 1.65f;
    }

    static float lyricYiLineMult() {
        // classic/zhuokai 译词 1.5；其余 1.65。
        if (SdyNativePlayerSession.current().lyricClassic()) {
            // Only this classic branch records lastYiLine here, so after bind it stays 0 in the
            // other styles.
            SdyPlayerLyrics.lastYiLine = 1.5f;
            return 1.5f;
        }
        if (SdyNativePlayerSession.current().lyricZhuokai()) {
            return 1.5f;
        }
        return 1.65f;
    }

    /**
     * round(22 × 0.7) = round(15.4) = 15, while lyricPySp returns the unrounded 15.4.
     */
    static int classicPySp() {
        // py = 正文 22×0.7
        return Math.round(classicBodySp() * 0.7f);
    }

    static float appliedPySp() {
        return lyricPySp();
    }

    static void applyClassicBodyWeight(TextView t) {
        if (t == null) {
            return;
        }
        // Keeps the current face and changes only its weight, starting from heiti when the view
        // has no typeface; API 28 and up sets exactly 700, older versions use the BOLD style.
        Typeface src = t.getTypeface();
        if (src == null) {
            src = lyricHeiti(t.getContext());
        }
        if (Build.VERSION.SDK_INT >= 28) {
            t.setTypeface(Typeface.create(src, 700, false)); // classic 歌词 700
        } else {
            t.setTypeface(src, Typeface.BOLD);
        }
        SdyPlayerLyrics.lastBodyWt = 700;
    }

    static void notePyWeight(int w) {
        SdyPlayerLyrics.lastPyWt = w;
    }

    static void applyClassicPyWeight(TextView t) {
        if (t == null) {
            return;
        }
        // Called for pinyin views in every lyric style. A view without a typeface first gets the
        // pinyin face; if there is still none, the weight and lastPyWt are left unchanged.
        Typeface src = t.getTypeface();
        if (src == null) {
            SdyZhuokaiFont.applyPinyin(t);
            SdyPlayerLyrics.lastPyFace = SdyZhuokaiFont.pinyinFaceName();
            src = t.getTypeface();
        }
        if (src == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            t.setTypeface(Typeface.create(src, 700, false));
        } else {
            t.setTypeface(src, Typeface.BOLD);
        }
        SdyPlayerLyrics.lastPyWt = 700;
    }

    static void applyClassicYiWeight(TextView t, boolean played) {
        if (t == null) {
            return;
        }
        Typeface src = t.getTypeface();
        if (src == null) {
            src = lyricHeiti(t.getContext());
        }
        // played selects 500 over 400; below API 28 these become BOLD and NORMAL.
        int w = played ? 500 : 400;
        if (Build.VERSION.SDK_INT >= 28) {
            t.setTypeface(Typeface.create(src, w, false));
        } else {
            t.setTypeface(src, played ? Typeface.BOLD : Typeface.NORMAL);
        }
        SdyPlayerLyrics.lastYiWt = w;
    }

    /** 最近一次设置的正文字重。 */
    static int appliedBodyWt() {
        return SdyPlayerLyrics.lastBodyWt;
    }

    /** 最近一次设置的译词字重。 */
    static int appliedYiWt() {
        return SdyPlayerLyrics.lastYiWt;
    }

    /** 最近一次设置的拼音字重。 */
    static int appliedPyWt() {
        return SdyPlayerLyrics.lastPyWt;
    }

    /** 当前正文行距倍数。 */
    static float appliedLineMult() {
        return lyricBodyLineMult();
    }

    /** 最近一次记录的译词行距倍数。 */
    static float appliedYiLine() {
        return SdyPlayerLyrics.lastYiLine;
    }

    /** 第 ci 条 cue 的对齐模式（无则空串）。 */
    static String cueAlignAt(int ci) {
        // Out-of-range indexes and a null align both give an empty string.
        return ci >= 0 && ci < SdyLyricCues.cues.size()
                ? (SdyLyricCues.cues.get(ci).align == null ? "" : SdyLyricCues.cues.get(ci).align)
                : "";
    }

    /** 实际拼音字体名。 */
    static String pyFaceName() {
        // Prefers the face name reported live, falling back to the last one recorded while
        // building.
        String w = SdyZhuokaiFont.pinyinFaceName();
        if (w != null && !w.isEmpty()) {
            return w;
        }
        return SdyPlayerLyrics.lastPyFace == null ? "" : SdyPlayerLyrics.lastPyFace;
    }

    // ── 歌词排版与样式 ──────────────────────

    /** 版型 → 行容器 gravity：classic/zhuokai 按 cue align（空时首条居中、其余靠左），其余居中。 */
    static int lyricRowGravity(SdyLyricCues.Cue cue, int index) {
        // Styles other than classic and zhuokai are always centred.
        if (!SdyNativePlayerSession.current().lyricClassic() && !SdyNativePlayerSession.current().lyricZhuokai()) {
            if (SdyNativePlayerSession.current().lyricCream()) {
                return Gravity.CENTER_HORIZONTAL;
            }
            SdyNativePlayerSession.current().usesImmersiveChrome();
            return Gravity.CENTER_HORIZONTAL;
        }
        // An empty align centres the first cue and left-aligns the rest; only "left" and "start"
        // map to START, and any other value centres.
        String al = cue != null && cue.align != null ? cue.align : "";
        if (al.isEmpty()) {
            al = index == 0 ? "center" : "left";
        }
        if ("left".equals(al) || "start".equals(al)) {
            return Gravity.START;
        }
        return Gravity.CENTER_HORIZONTAL;
    }

    /** py/字/译 用的文字 gravity：行靠起始则贴起始，否则居中。 */
    static int lyricTextGravity(int rowGravity) {
        return rowGravity == Gravity.START ? Gravity.START : Gravity.CENTER;
    }

    /** 正文字号 sp；activeLift 为放大档。 */
    static float lyricBodySp(boolean activeLift) {
        // Example values: classic and zhuokai 22, cream 16 (18 lifted), immersive without ink
        // paper 34, plain 16 (18 lifted), ink paper 34 through inkBodySp.
        if (SdyNativePlayerSession.current().lyricClassic()) {
            return classicBodySp();
        }
        if (SdyNativePlayerSession.current().lyricZhuokai()) {
            return classicBodySp();
        }
        if (SdyNativePlayerSession.current().lyricCream()) {
            return activeLift ? 18f : 16f;
        }
        if (!SdyNativePlayerSession.current().usesInkPaper()) {
            if (SdyNativePlayerSession.current().usesImmersiveChrome()) {
                return 34f;
            }
            return activeLift ? 18f : 16f;
        }
        return inkBodySp();
    }

    /** 拼音字号 sp：classic 为正文 ×0.7。 */
    static float lyricPySp() {
        // Classic pinyin is 22 × 0.7 = 15.4sp; zhuokai and immersive use 16, cream and the rest
        // 11.
        if (SdyNativePlayerSession.current().lyricClassic()) {
            return classicBodySp() * 0.7f;
        }
        if (SdyNativePlayerSession.current().lyricZhuokai()) {
            return 16f;
        }
        if (SdyNativePlayerSession.current().lyricCream()) {
            return 11f;
        }
        if (SdyNativePlayerSession.current().usesImmersiveChrome()) {
            return 16f;
        }
        return 11f;
    }

    /** 译词字号 sp。 */
    static float lyricYiSp() {
        if (SdyNativePlayerSession.current().lyricClassic()) {
            return classicYiSp();
        }
        if (SdyNativePlayerSession.current().lyricZhuokai()) {
            return classicYiSp();
        }
        if (SdyNativePlayerSession.current().lyricCream()) {
            return 13f;
        }
        if (SdyNativePlayerSession.current().usesImmersiveChrome()) {
            return 25f;
        }
        return 13f;
    }

    /** 正文字体：墨纸用 Xuandong，zhuokai 用 Zhuokai（计时），classic 用黑体。 */
    static void applyLyricFace(TextView t) {
        if (t == null) {
            return;
        }
        // Ink paper takes priority over every lyric style.
        if (SdyNativePlayerSession.current().usesInkPaper()) {
            SdyXuandongFont.apply(t);
            return;
        }
        // Zhuokai face loads are timed and counted into SdyNativePlayerLife for diagnostics.
        if (SdyNativePlayerSession.current().lyricUsesZhuokai()) {
            long t0 = SystemClock.uptimeMillis();
            SdyZhuokaiFont.apply(t);
            SdyNativePlayerLife.zhuokaiMs += SystemClock.uptimeMillis() - t0;
            SdyNativePlayerLife.zhuokaiN++;
            return;
        }
        if (SdyNativePlayerSession.current().lyricClassic()) {
            // Styles other than ink paper, zhuokai and classic leave the view's typeface
            // unchanged.
            t.setTypeface(lyricHeiti(t.getContext()), Typeface.NORMAL);
        }
    }

    /** 译词字体：墨纸用 Xuandong，classic 用黑体，其余默认。 */
    static void applyLyricYiFace(TextView t) {
        if (t == null) {
            return;
        }
        if (SdyNativePlayerSession.current().usesInkPaper()) {
            SdyXuandongFont.apply(t);
            return;
        }
        if (SdyNativePlayerSession.current().lyricClassic()) {
            t.setTypeface(lyricHeiti(t.getContext()), Typeface.NORMAL);
            return;
        }
        // Explicitly resets to the default face.
        t.setTypeface(Typeface.DEFAULT);
    }

    /** 取黑体并累计耗时与次数。 */
    static Typeface lyricHeiti(Context ctx) {
        // Every call is timed and counted, even when the face comes back quickly.
        long t0 = SystemClock.uptimeMillis();
        Typeface tf = lyricHeitiFace(ctx);
        SdyNativePlayerLife.heitiMs += SystemClock.uptimeMillis() - t0;
        SdyNativePlayerLife.heitiN++;
        return tf;
    }

    static Typeface lyricHeitiFace(Context ctx) {
        return SdyHeitiFace.get();
    }

    /** 按字形设字体：墨纸用 Xuandong，其余用 Zhuokai。 */
    static void applyLyricGlyph(TextView t, String sample) {
        if (t == null) {
            return;
        }
        // Ink paper picks a Xuandong face for the sample glyph; every other style uses Zhuokai.
        if (SdyNativePlayerSession.current().usesInkPaper()) {
            SdyXuandongFont.applyGlyph(t, sample);
            return;
        }
        SdyZhuokaiFont.applyGlyph(t, sample);
    }

    /**
     * A null context returns v unchanged; otherwise the result is v × density, rounded, e.g. 56dp
     * at density 2.75 gives 154.
     */
    static int dp(Context c, int v) {
        if (c == null) {
            return v;
        }
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static int classicBodySp() {
        return 22;
    }

    static int classicYiSp() {
        return 20;
    }

    static int inkBodySp() {
        return 34;
    }

    static boolean isHan(char c) {
        // A range check on a single UTF-16 unit covering U+3400 through U+9FFF.
        return c >= 0x3400 && c <= 0x9FFF;
    }

    /** 间隔点（· U+00B7 / ・ U+30FB / • U+2022 / ‧ U+2027）。 */
    static boolean isPinyinDotChar(char c) {
        return c == 0x00B7 || c == 0x30FB || c == 0x2022 || c == 0x2027;
    }
}
