package com.drarolia.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class SdyPageLayout {

    /**
     * Private constructor; every member is static, so the class is used without instances.
     */
    private SdyPageLayout() {
    }

    /**
     * Looks the session up on every call, so each read sees whichever session current() returns at
     * that moment; landHost reassignments made through it are seen by later calls.
     */
    private static SdyNativePlayerSession currentSession() {
        return SdyNativePlayerSession.current();
    }

    //竖排列样式1
    static void layoutCloudColumn() {
        // Reorders the column's children into a fixed sequence chosen by the chrome style, then
        // moves the child tagged "sdy-vinyl" to sit just after the artist row.
        if (currentSession().overlay == null) {
            return;
        }
        ViewGroup col = SdyNativePlayerPage.pageView(R.id.sdy_native_player_column);
        if (col == null) {
            return;
        }
        // Plain order: the lyric chrome row comes above the lyrics scroll view.
        int[] plainOrder = new int[]{
                R.id.sdy_native_player_top,
                R.id.sdy_native_player_cover,
                R.id.sdy_native_player_title,
                R.id.sdy_native_player_artist,
                R.id.sdy_native_player_lyric_chrome,
                R.id.sdy_native_player_lyrics_scroll,
                R.id.sdy_native_player_actions,
                R.id.sdy_native_player_progress_row,
                R.id.sdy_native_follow_read_hint,
                R.id.sdy_native_player_transport,
        };
        // Immersive order differs from the plain order only in that the lyrics scroll view comes
        // before the lyric chrome row.
        int[] immersiveOrder = new int[]{
                R.id.sdy_native_player_top,
                R.id.sdy_native_player_cover,
                R.id.sdy_native_player_title,
                R.id.sdy_native_player_artist,
                R.id.sdy_native_player_lyrics_scroll,
                R.id.sdy_native_player_lyric_chrome,
                R.id.sdy_native_player_actions,
                R.id.sdy_native_player_progress_row,
                R.id.sdy_native_follow_read_hint,
                R.id.sdy_native_player_transport,
        };
        int[] ids = currentSession().usesImmersiveChrome() ? immersiveOrder : plainOrder;
        // When the listed children already appear in this order, nothing is removed or re-added;
        // the vinyl position is not checked in that case.
        if (columnOrderMatches(ids)) {
            return;
        }
        // Removing and re-appending each listed child in array order moves them all to the end in
        // that order; children not in the list end up in front of them. Example: [X, top, title,
        // cover] becomes [X, title, cover, top], then [X, title, top, cover], then [X, top, cover,
        // title]. Ids whose view is missing or belongs to another parent are skipped.
        for (int i = 0; i < ids.length; i++) {
            View vChild = SdyNativePlayerPage.pageView(ids[i]);
            if (vChild != null && vChild.getParent() == col) {
                col.removeView(vChild);
                col.addView(vChild);
            }
        }
        // Takes the first child carrying the "sdy-vinyl" tag; after the loop above, unlisted
        // children such as this one sit at the front of the column.
        View vinyl = null;
        for (int i = 0; i < col.getChildCount(); i++) {
            View vChild = col.getChildAt(i);
            if (vChild != null && "sdy-vinyl".equals(vChild.getTag())) {
                vinyl = vChild;
                break;
            }
        }
        View vArtist = SdyNativePlayerPage.pageView(R.id.sdy_native_player_artist);
        // The vinyl is removed first and the artist index read afterwards, because the removal
        // shifts later indices. Example: [vinyl, top, cover, title, artist] becomes [top, cover,
        // title, artist] with artist at 3, so the vinyl goes back in at 4, directly after the
        // artist; the clamp keeps the index within 0..childCount.
        if (vinyl != null && vArtist != null && vArtist.getParent() == col) {
            col.removeView(vinyl);
            int ai = col.indexOfChild(vArtist);
            int insertAt = Math.max(0, Math.min(ai + 1, col.getChildCount()));
            col.addView(vinyl, insertAt);
        }
    }

    //当前顺序是否已与目标一致
    private static boolean columnOrderMatches(int[] ids) {
        // Returns true only when at least one listed view is a direct child of the column and the
        // indices of those views never decrease in array order; missing views and views under
        // other parents are ignored, and unlisted children in between do not matter. Example:
        // indices 0, 2, 1 return false at the third view; no matching views at all return false.
        if (currentSession().overlay == null) {
            return false;
        }
        ViewGroup col = SdyNativePlayerPage.pageView(R.id.sdy_native_player_column);
        if (col == null) {
            return false;
        }
        int last = -1;
        boolean sawAny = false;
        for (int i = 0; i < ids.length; i++) {
            View vChild = SdyNativePlayerPage.pageView(ids[i]);
            if (vChild == null || vChild.getParent() != col) {
                continue;
            }
            int ix = col.indexOfChild(vChild);
            if (ix < last) {
                return false;
            }
            last = ix;
            sawAny = true;
        }
        return sawAny;
    }

    static void applyImmersiveChrome() {
        SdyPlayerChrome.apply();
    }

    /**
     * Keeps the side padding but zeroes top and bottom padding; the column is anchored to the
     * bottom with content height only when its params are FrameLayout params, otherwise only the
     * padding changes.
     */
    static void wrapColumnBottom() {
        //列贴底，高度随内容
        View col = SdyNativePlayerSession.current().overlay == null
                ? null
                : SdyNativePlayerPage.pageView(R.id.sdy_native_player_column);
        if (col == null) {
            return;
        }
        col.setPadding(
                col.getPaddingLeft(), 0,
                col.getPaddingRight(), 0);
        if (col.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) col.getLayoutParams();
            llp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            llp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            llp.gravity = Gravity.BOTTOM;
            col.setLayoutParams(llp);
        }
    }

    static void fillColumnPage() {
        //填充整个页面剩余高度
        if (currentSession().overlay == null || !SdyNativePlayerSession.current().isMinimalMode()) {
            return;
        }
        View col = SdyNativePlayerPage.pageView(R.id.sdy_native_player_column);
        if (col == null) {
            return;
        }
        Context ctx = col.getContext();
        View close = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_close);
        // Fallback start inset, used when the close button is missing or its params are not
        // FrameLayout params.
        int gap = SdyNativePlayerSession.current().dp(ctx, 56);
        int titleTopPad = 0;
        if (close != null && close.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams clp = (FrameLayout.LayoutParams) close.getLayoutParams();
            titleTopPad = clp.topMargin;
            // Before the first layout pass getWidth() is 0, so the dp(ctx, 40) value stands in for
            // the button width. Example: start margin 12 px with width 0 gives gap = 12 + dp(40) +
            // dp(8).
            int cw = close.getWidth() > 0 ? close.getWidth() : SdyNativePlayerSession.current().dp(ctx, 40);
            gap = clp.getMarginStart() + cw + SdyNativePlayerSession.current().dp(ctx, 8);
        }
        col.setPadding(
                col.getPaddingLeft(), titleTopPad,
                col.getPaddingRight(), 0);
        if (col.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) col.getLayoutParams();
            flp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            flp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            flp.gravity = Gravity.TOP;
            col.setLayoutParams(flp);
        }
        // The title row gets a fixed dp(ctx, 40) height and minimum height; the artist row wraps
        // its content.
        pinCreamHead(SdyNativePlayerPage.pageView(R.id.sdy_native_player_title), ctx, gap, true);
        pinCreamHead(SdyNativePlayerPage.pageView(R.id.sdy_native_player_artist), ctx, gap, false);
        //歌词区填满剩余高度
        View sc = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyrics_scroll);
        // Zero height with weight 1 lets a LinearLayout parent hand the lyrics scroll view all
        // height left after the other rows; params of another type are replaced rather than cast.
        if (sc != null && sc.getParent() == col) {
            LinearLayout.LayoutParams slp;
            if (sc.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                slp = (LinearLayout.LayoutParams) sc.getLayoutParams();
            } else {
                slp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            }
            slp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            slp.height = 0;
            slp.weight = 1f;
            sc.setLayoutParams(slp);
            // Fill-viewport stretches the scroll content to at least the viewport height, so short
            // lyrics still fill the area.
            if (sc instanceof ScrollView) {
                ((ScrollView) sc).setFillViewport(true);
            }
        }
        col.requestLayout();
    }

    static void fillShellPage() {
        //填充整个页面高度
        if (currentSession().overlay == null || !SdyNativePlayerSession.current().shellChrome()) {
            return;
        }
        final View col = SdyNativePlayerPage.pageView(R.id.sdy_native_player_column);
        if (col == null) {
            return;
        }
        Context ctx = col.getContext();
        View close = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_close);
        View search = SdyNativePlayerPage.pageView(R.id.sdy_native_cloud_search);
        int gap = SdyNativePlayerSession.current().dp(ctx, 56);
        // Fallback end inset, used when the search button is missing or its params are not
        // FrameLayout params.
        int gapR = SdyNativePlayerSession.current().dp(ctx, 56);
        int titleTopPad = 0;
        if (close != null && close.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams clp = (FrameLayout.LayoutParams) close.getLayoutParams();
            titleTopPad = clp.topMargin;
            int cw = close.getWidth() > 0 ? close.getWidth() : SdyNativePlayerSession.current().dp(ctx, 40);
            gap = clp.getMarginStart() + cw + SdyNativePlayerSession.current().dp(ctx, 8);
        }
        if (search != null && search.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams sp = (FrameLayout.LayoutParams) search.getLayoutParams();
            int sw = search.getWidth() > 0 ? search.getWidth() : SdyNativePlayerSession.current().dp(ctx, 40);
            // Same derivation as gap, but from the search button's end margin and width, with the
            // same dp(ctx, 40) width fallback before layout.
            gapR = sp.getMarginEnd() + sw + SdyNativePlayerSession.current().dp(ctx, 8);
        }
        col.setPadding(
                col.getPaddingLeft(), titleTopPad,
                col.getPaddingRight(), 0);
        if (col.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) col.getLayoutParams();
            flp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            flp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            flp.gravity = Gravity.TOP;
            col.setLayoutParams(flp);
        }
        // Clipping is switched on here so the weighted lyrics area cannot draw past the column
        // bounds or into its padding.
        if (col instanceof ViewGroup) {
            ((ViewGroup) col).setClipChildren(true);
            ((ViewGroup) col).setClipToPadding(true);
        }
        pinShellHead(SdyNativePlayerPage.pageView(R.id.sdy_native_player_title), ctx, gap, gapR, true);
        pinShellHead(SdyNativePlayerPage.pageView(R.id.sdy_native_player_artist), ctx, gap, gapR, false);
        final View sc = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyrics_scroll);
        // lyricsIdx is read before adoptInto: since the scroll view is not yet in the column,
        // appending it leaves the actions index unchanged. With no actions row it equals the child
        // count before appending, which is exactly where adoptInto puts it, so no move follows.
        if (sc != null && sc.getParent() != col) {
            View ac = SdyNativePlayerPage.pageView(R.id.sdy_native_player_actions);
            int lyricsIdx = (ac != null && ac.getParent() == col)
                    ? ((ViewGroup) col).indexOfChild(ac)
                    : ((ViewGroup) col).getChildCount();
            adoptInto((ViewGroup) col, sc,
                    //歌词区填满剩余高度
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            //移到操作栏之前
            int si = ((ViewGroup) col).indexOfChild(sc);
            // Moves the appended scroll view to the actions row's old index, putting it just
            // before that row. Example: [title, artist, actions, transport] has actions at 2;
            // adopting gives the scroll view index 4, and re-inserting at 2 yields [title, artist,
            // scroll, actions, transport].
            if (si >= 0 && si != lyricsIdx) {
                ((ViewGroup) col).removeView(sc);
                ((ViewGroup) col).addView(sc,
                        Math.max(0, Math.min(lyricsIdx, ((ViewGroup) col).getChildCount())),
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
        }
        // Weight 1 with zero height gives the lyrics the remaining column height; long lyrics get
        // no top margin and fill the viewport, other lyrics get a dp(ctx, 4) top margin and keep
        // their natural content height.
        if (sc != null && sc.getParent() == col) {
            LinearLayout.LayoutParams slp;
            if (sc.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                slp = (LinearLayout.LayoutParams) sc.getLayoutParams();
            } else {
                slp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            }
            slp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            slp.height = 0;
            slp.weight = 1f;
            //歌词高度
            slp.topMargin = SdyPlayerState.lyricLong
                    ? 0
                    : SdyNativePlayerSession.current().dp(ctx, 4);
            slp.bottomMargin = 0;
            sc.setLayoutParams(slp);
            if (sc instanceof ScrollView) {
                ((ScrollView) sc).setFillViewport(SdyPlayerState.lyricLong);
                ((ScrollView) sc).setClipChildren(true);
                ((ScrollView) sc).setClipToPadding(true);
            }
            sc.setClickable(true);
            // Taps on the lyrics area go to SdyPlayerLyrics.onCloudLyricAreaClick in both lyric
            // modes.
            sc.setOnClickListener(v -> SdyPlayerLyrics.onCloudLyricAreaClick());
        }
        //仅长歌词模式下整列可点击，作为歌词区点击处理
        if (!SdyPlayerState.lyricLong) {
            // The listener is cleared as well, dropping one set by an earlier long-lyric pass;
            // setting a null listener does not make the view clickable again.
            col.setClickable(false);
            col.setOnClickListener(null);
        } else {
            col.setClickable(true);
            col.setOnClickListener(v -> SdyPlayerLyrics.onCloudLyricAreaClick());
        }
        // Asks for a new layout pass so the changed params and padding take effect.
        col.requestLayout();
    }

    private static void pinShellHead(View v, Context ctx, int gap, int gapR, boolean titleHead) {
        // Pins a header row between both header buttons: full width, content height, no vertical
        // margins, start margin gap and end margin gapR. New LinearLayout params replace params of
        // any other type.
        if (v == null) {
            return;
        }
        LinearLayout.LayoutParams lp;
        if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        } else {
            lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        lp.setMarginStart(gap);
        lp.setMarginEnd(gapR);
        v.setLayoutParams(lp);
        // Text rows become centred single lines cut with an ellipsis at the end. The title is 16
        // sp bold; the artist is 12 sp when the player mode uses an image and 16 sp otherwise.
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
            boolean imageMode = SdyPlayerMode.current().usesImage();
            if (titleHead) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setMinHeight(0);
            } else {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, imageMode ? 12 : 16);
                tv.setTypeface(android.graphics.Typeface.DEFAULT);
                tv.setMinHeight(0);
            }
            // Dark text with a white shadow of radius equal to the display density in pixels (one
            // dp) and zero offset, giving a thin halo around the glyphs.
            tv.setTextColor(0xFF111111);
            android.content.res.Resources res = tv.getResources();
            tv.setShadowLayer(res.getDisplayMetrics().density, 0,0, Color.WHITE);
        }
    }

    private static void pinCreamHead(View v, Context ctx, int gap, boolean titleHead) {
        // Cream-style header: the title row gets a fixed dp(ctx, 40) height and the artist row
        // wraps its content; both start at gap and end a fixed 16 dp from the end edge.
        if (v == null) {
            return;
        }
        LinearLayout.LayoutParams lp;
        if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        } else {
            lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = titleHead
                ? SdyNativePlayerSession.current().dp(ctx, 40)
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        //左侧让出关闭按钮
        lp.setMarginStart(gap);
        //右侧固定16dp
        lp.setMarginEnd(SdyNativePlayerSession.current().dp(ctx, 16));
        v.setLayoutParams(lp);
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
            // The minimum height matches the fixed row height, so the title text keeps 40 dp even
            // if its params are replaced later.
            if (titleHead) {
                tv.setMinHeight(SdyNativePlayerSession.current().dp(ctx, 40));
            }
        }
    }
    //将被隐藏的组件安全地从布局树中移出,放到底层(索引1)处,并设置为不可见
    //后续调用SdyNativePlayerSession.current().pageView(viewId)始终能拿到实例
    static void parkGoneChrome(View v) {
        // Works only when the overlay is a ViewGroup; the view is always hidden first. A view
        // already at overlay index 1 only has its params shrunk to 0x0 when they are not already;
        // a view elsewhere in the overlay is re-added at index 1; a view under any other parent,
        // or none, is detached and added to the overlay at index 1.
        if (v == null || SdyNativePlayerSession.current().overlay == null
                || !(SdyNativePlayerSession.current().overlay instanceof ViewGroup)) {
            return;
        }
        //隐藏
        v.setVisibility(View.GONE);
        if (v.getParent() == SdyNativePlayerSession.current().overlay) {
            ViewGroup g = (ViewGroup) SdyNativePlayerSession.current().overlay;
            // Re-insertion index is min(1, childCount) after removal, so an overlay whose only
            // child was this view receives it back at 0. Example: [bg, column, v] becomes [bg,
            // column] and then [bg, v, column], placing v directly above child 0.
            if (g.indexOfChild(v) != 1) {
                g.removeView(v);
                g.addView(v, Math.min(1, g.getChildCount()),
                        new FrameLayout.LayoutParams(0, 0));
            } else {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                if (lp == null || lp.width != 0 || lp.height != 0) {
                    v.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                }
            }
            return;
        }
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        View bgLayer = ((ViewGroup) SdyNativePlayerSession.current().overlay).getChildAt(0);
        if (bgLayer != null && bgLayer.getParent() != SdyNativePlayerSession.current().overlay) {
            bgLayer = null;
        }
        int at = bgLayer == null ? 1 : 1;
        ((ViewGroup) SdyNativePlayerSession.current().overlay).addView(v, at,
                new FrameLayout.LayoutParams(0, 0));
    }

    //进度条样式
    static void applyWebSeekBar(Context ctx) {
        // Skipped without an overlay or context; calls SdySeekPaint.one for the player seek bar
        // with true and for the random seek bar with false.
        if (SdyNativePlayerSession.current().overlay == null || ctx == null) {
            return;
        }
        //进度条样式
        SdySeekPaint.one(ctx, R.id.sdy_native_player_seek, true);
        SdySeekPaint.one(ctx, R.id.sdy_native_random_seek, false);
    }

    static void paintSeekBarIfShowing() {
        // Repaints only while the session is showing, taking the context from the overlay view.
        if (!SdyNativePlayerSession.current().isShowing() || SdyNativePlayerSession.current().overlay == null) {
            return;
        }
        Context ctx = SdyNativePlayerSession.current().overlay.getContext();
        if (ctx == null) {
            return;
        }
        applyWebSeekBar(ctx);

    }

    static void sizeChromeRow(View root, int navTarget, int loopTarget, int playTarget) {
        // Sizes each direct child of a control row to a square of the given pixel target: the loop
        // button gets loopTarget, the play button playTarget, and the listed navigation buttons
        // and every other child navTarget. Children tagged "sdy-spread" and children without
        // layout params are left alone.
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ViewGroup g = (ViewGroup) root;
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            //跳过spread占位
            if ("sdy-spread".equals(v.getTag())) {
                continue;
            }
            //递归
            if (v.getId() == R.id.sdy_native_py_bar) {
                // The py bar is not sized itself; its children are sized in a recursive call in
                // which the py bar is root, so they get no padding.
                sizeChromeRow(v, navTarget, loopTarget, playTarget);
                continue;
            }
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp == null) {
                continue;
            }
            //图标大小
            int target = navTarget;
            if (v.getId() == R.id.sdy_native_player_loop) {
                target = loopTarget;
            } else if (v.getId() == R.id.sdy_native_player_play) {
                target = playTarget;
            } else if (v.getId() == R.id.sdy_native_player_prev
                    || v.getId() == R.id.sdy_native_player_next
                    || v.getId() == R.id.sdy_native_player_lyric_prev
                    || v.getId() == R.id.sdy_native_player_lyric_next
                    || v.getId() == R.id.sdy_native_transport_queue) {
                target = navTarget;
            }
            //操作栏与py栏内的按钮不加内边距
            boolean noPad = root.getId() == R.id.sdy_native_player_actions
                    || root.getId() == R.id.sdy_native_py_bar;
            //设置尺寸
            lp.height = target;
            lp.width = target;
            // Weight is zeroed so a LinearLayout parent cannot stretch the button past its target
            // size.
            if (lp instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) lp).weight = 0f;
            }
            // Minimum sizes are cleared because a larger minimum would override the target size
            // during measuring.
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            //播放/ 暂停
            float iconFill = (v.getId() == R.id.sdy_native_player_play) ? 0.58f : 0.70f;
            // Padding leaves the icon filling 70 % of the square, or 58 % for play. Example:
            // target 120 px gives round(120 * 0.30 / 2) = 18 px on each side, or round(120 * 0.42
            // / 2) = 25 px for play.
            int pad = noPad ? 0 : Math.round(target * (1f - iconFill) / 2f);
            v.setPadding(pad, pad, pad, pad);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                // Text buttons drop font padding and minimum sizes so their glyph fits the square
                // without extra height.
                tv.setIncludeFontPadding(false);
                tv.setMinWidth(0);
                tv.setMinHeight(0);
            } else if (v instanceof ImageButton) {
                //icon 图标
                ((ImageButton) v).setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // Params were changed in place, so they are set again to make the view lay out with
            // the new size.
            v.setLayoutParams(lp);
        }
    }

    static void spreadChromeRow(View root) {
        // Only LinearLayout rows are handled. Earlier spacers are removed first, iterating
        // backwards so each removal does not shift indices still to be visited.
        if (!(root instanceof LinearLayout)) {
            return;
        }
        LinearLayout row = (LinearLayout) root;
        for (int i = row.getChildCount() - 1; i >= 0; i--) {
            View cx = row.getChildAt(i);
            if (cx != null && "sdy-spread".equals(cx.getTag())) {
                row.removeViewAt(i);
            }
        }
        // Records the indices of visible children after the old spacers are gone; invisible and
        // gone children get no spacer of their own.
        java.util.ArrayList<Integer> vis = new java.util.ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            View cx = row.getChildAt(i);
            if (cx != null && cx.getVisibility() == View.VISIBLE && !"sdy-spread".equals(cx.getTag())) {
                vis.add(i);
            }
        }
        // Inserts a weighted spacer before every visible child except the first, working from the
        // last index so earlier recorded indices stay valid. Example: visible at [0, 2, 3] inserts
        // at 3, then at 2, giving [c0, c1, S, c2, S, c3]. Each zero-width spacer with weight 1
        // takes an equal share of the spare width.
        for (int k = vis.size() - 1; k >= 1; k--) {
            Space sp = new Space(row.getContext());
            sp.setTag("sdy-spread");
            //平均分布
            row.addView(sp, vis.get(k), new LinearLayout.LayoutParams(
                    0, 1, 1f));
        }
    }

    static FrameLayout ensureLandHost(FrameLayout col) {
        // An existing land host that is already a child of this column is reused with its
        // background cleared.
        if (currentSession().landHost != null && currentSession().landHost.getParent() == col) {
            currentSession().landHost.setBackground(null);
            return currentSession().landHost;
        }
        // Otherwise the lyrics scroll view is taken from the old host, the old host is detached,
        // and a new non-clipping, non-clickable frame that fills the column replaces it in the
        // session, so callers should use the returned frame.
        View carried = null;
        if (currentSession().landHost != null) {
            carried = currentSession().landHost.findViewById(R.id.sdy_native_player_lyrics_scroll);
        }
        if (currentSession().landHost != null && currentSession().landHost.getParent() instanceof ViewGroup) {
            ((ViewGroup) currentSession().landHost.getParent()).removeView(currentSession().landHost);
        }
        currentSession().landHost = new FrameLayout(col.getContext());
        currentSession().landHost.setBackground(null);
        currentSession().landHost.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        currentSession().landHost.setClipChildren(false);
        currentSession().landHost.setClipToPadding(false);
        currentSession().landHost.setClickable(false);
        View slot = col.findViewById(R.id.sdy_native_gl_slot);
        // The host goes directly after the gl slot child when the slot is in this column,
        // otherwise at index 1, clamped to the child count. Example: [bg, slot, content] puts it
        // at 2; an empty column gets it at 0.
        int at = 1;
        if (slot != null && slot.getParent() == col) {
            at = col.indexOfChild(slot) + 1;
        }
        col.addView(currentSession().landHost, Math.min(at, col.getChildCount()));
        // The lyrics carried over from the old host are moved into the new one, centred with
        // content height.
        if (carried != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            adoptInto(currentSession().landHost, carried, lp);
        }
        return currentSession().landHost;
    }


    static void releaseLandHostChildren() {
        // Moves the lyrics scroll view back into the column, appended at the end with weight 1 and
        // zero height. It is looked up inside the land host when one exists, otherwise through the
        // page; nothing happens if it is missing, the column is missing, or it already lives in
        // the column.
        if (currentSession().overlay == null) {
            return;
        }
        ViewGroup col = currentSession().pageView(R.id.sdy_native_player_column);
        View carried;
        if (currentSession().landHost != null) {
            carried = currentSession().landHost.findViewById(R.id.sdy_native_player_lyrics_scroll);
        } else {
            carried = currentSession().pageView(R.id.sdy_native_player_lyrics_scroll);
        }
        if (carried == null || col == null || carried.getParent() == col) {
            return;
        }
        if (carried.getParent() instanceof ViewGroup) {
            ((ViewGroup) carried.getParent()).removeView(carried);
        }
        col.addView(carried, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    static void dropLandHost() {
        // Lyrics are released first so the scroll view is not detached along with the host; the
        // host is then removed from its parent and the session field cleared.
        releaseLandHostChildren();
        if (currentSession().landHost != null && currentSession().landHost.getParent() instanceof ViewGroup) {
            ((ViewGroup) currentSession().landHost.getParent()).removeView(currentSession().landHost);
        }
        currentSession().landHost = null;
    }

    static void toggleOrient() {
        // Ignored in minimal mode.
        if (SdyNativePlayerSession.current().isMinimalMode()) {
            return;
        }
        if (!SdyPlayerState.fakeLandscape) {
            // Entering landscape records the portrait layout to return to: null or empty counts as
            // "short", and any value other than "short" or "long", such as "land", is stored as
            // "long". Example: layout null gives portrait "short"; layout "land" gives portrait
            // "long".
            String from = (SdyPlayerState.layout != null && !SdyPlayerState.layout.isEmpty())
                    ? SdyPlayerState.layout : "short";
            SdyPlayerState.portrait = ("short".equals(from) || "long".equals(from)) ? from : "long";
            SdyPlayerState.fakeLandscape = true;
            SdyPlayerState.layout = "land";
        } else {
            // Leaving landscape restores the stored portrait layout, using "long" when it is not
            // "short" or "long".
            SdyPlayerState.fakeLandscape = false;
            String p = SdyPlayerState.portrait;
            SdyPlayerState.layout = ("short".equals(p) || "long".equals(p)) ? p : "long";
        }
        applyFakeLandscapeThenChrome();
    }

    static void applyOrientChrome() {
        // Only reapplies chrome while the page is showing and uses immersive chrome; otherwise
        // applyImmersiveChrome and SdyActionChrome.bindFxChrome are skipped.
        if (!SdyNativePlayerSession.current().isShowing() || !SdyNativePlayerSession.current().usesImmersiveChrome()) {
            return;
        }
        applyImmersiveChrome();
        SdyActionChrome.bindFxChrome();
    }

    static void applyFakeLandscapeThenChrome() {
        // The box is laid out first so the chrome and the orientation event are applied
        // afterwards.
        applyFakeLandscape();
        //横屏尺寸尚未就绪时等待下一次回调
        if (SdyPlayerState.fakeLandscape && (SdyOverlayMetrics.visBoxW <= 0 || SdyOverlayMetrics.visBoxH <= 0)) {
            return;
        }
        applyOrientChrome();
        PlayerUiPlugin.emitOrient(SdyPlayerState.fakeLandscape);
    }

    //将图标放回原位
    static void restorePyBarToActions() {
        // Moves the py bar back into the actions row, appended with content-sized params; nothing
        // happens when either view is missing or the bar is already there.
        if (currentSession().overlay == null) {
            return;
        }
        View py = currentSession().pageView(R.id.sdy_native_py_bar);
        ViewGroup ac = currentSession().pageView(R.id.sdy_native_player_actions);
        if (py == null || ac == null || py.getParent() == ac) {
            return;
        }
        adoptInto(ac, py, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    static void pinPageFabs() {
        if (currentSession().overlay == null) {
            return;
        }
        SdyChromeParts.applyFabs(currentSession());
    }

    static void restoreColumnChrome() {
        // Puts each control back into its row at its size: the jiaohu mode button at the front of
        // the actions row with a 6 dp end margin, the lyric page buttons after loop and after
        // next, and the queue button after lyric next.
        if (currentSession().overlay == null) {
            return;
        }
        ViewGroup ac = currentSession().pageView(R.id.sdy_native_player_actions);
        ViewGroup transport = currentSession().pageView(R.id.sdy_native_player_transport);
        //交互模式
        putInRow(ac, R.id.sdy_native_jiaohu_mode, 0, 34, 34, 6);
        //歌词上下翻页
        putInRow(transport, R.id.sdy_native_player_lyric_prev,
                indexOfId(transport, R.id.sdy_native_player_loop) + 1, 40, 40, 0);
        // indexOfId returns -1 when the anchor is absent, so +1 inserts at the front of the row.
        // The queue index is read only after lyric next has been placed, so it follows that
        // button's final position.
        putInRow(transport, R.id.sdy_native_player_lyric_next,
                indexOfId(transport, R.id.sdy_native_player_next) + 1, 40, 40, 0);
        //播放列表图标
        putInRow(transport, R.id.sdy_native_transport_queue,
                indexOfId(transport, R.id.sdy_native_player_lyric_next) + 1, 44, 44, 0);
        //短布局尺寸
        if (SdyNativePlayerSession.current().usesImmersiveChrome() && SdyOverlayMetrics.chromeShort()) {
            SdyPlayerChrome.applyShortChromeMetrics();
        }
    }

    static int indexOfId(ViewGroup parent, int id) {
        // Returns -1 when the parent or overlay is missing, the view is missing, or the view is
        // not a direct child of parent.
        if (parent == null || SdyNativePlayerSession.current().overlay == null) {
            return -1;
        }
        View v = SdyNativePlayerSession.current().pageView(id);
        if (v == null || v.getParent() != parent) {
            return -1;
        }
        return parent.indexOfChild(v);
    }

    static void putInRow(ViewGroup row, int vid, int index, int dpw, int dph, int endDp) {
        // Params are dpw by dph passed through the session's dp, with an end margin only when
        // endDp is positive.
        if (row == null || SdyNativePlayerSession.current().overlay == null) {
            return;
        }
        View v = SdyNativePlayerSession.current().pageView(vid);
        if (v == null) {
            return;
        }
        Context ctx = row.getContext();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                SdyNativePlayerSession.current().dp(ctx, dpw), SdyNativePlayerSession.current().dp(ctx, dph));
        if (endDp > 0) {
            lp.setMarginEnd(SdyNativePlayerSession.current().dp(ctx, endDp));
        }
        // A view already in the row keeps its position and index is ignored; its params are
        // replaced only if they are not LinearLayout params or their width or height differs, so a
        // margin difference alone does not update them.
        if (v.getParent() == row) {
            if (!(v.getLayoutParams() instanceof LinearLayout.LayoutParams)
                    || v.getLayoutParams().width != lp.width
                    || v.getLayoutParams().height != lp.height) {
                v.setLayoutParams(lp);
            }
            return;
        }
        // Otherwise the view leaves its old parent and is inserted at index clamped to
        // 0..childCount. Example: index 5 in a three-child row appends at 3.
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        row.addView(v, Math.max(0, Math.min(index, row.getChildCount())), lp);
    }

    static void pinLandHostZ() {
        // Keeps the land host, when it is a direct child of the overlay, right after the gl slot
        // child, and never below index 1.
        if (currentSession().landHost == null || !(SdyNativePlayerSession.current().overlay instanceof ViewGroup)) {
            return;
        }
        ViewGroup root = (ViewGroup) SdyNativePlayerSession.current().overlay;
        View slot = root.findViewById(R.id.sdy_native_gl_slot);
        int at = 1;
        if (slot != null && slot.getParent() == root) {
            at = Math.max(1, root.indexOfChild(slot) + 1);
        }
        int cur = root.indexOfChild(currentSession().landHost);
        // A negative index means the land host is not a direct child of the overlay, for example
        // while it sits inside the column; nothing is moved then or when it is already in place.
        if (cur < 0 || cur == at) {
            return;
        }
        // Example: [bg, slot, col, host] has the slot at 1, so the target is 2; removing the host
        // from 3 and inserting at 2 gives [bg, slot, host, col].
        root.removeView(currentSession().landHost);
        //沿用原有布局参数
        root.addView(currentSession().landHost, Math.min(at, root.getChildCount()),
                currentSession().landHost.getLayoutParams());
    }

    static void adoptInto(ViewGroup host, View v, ViewGroup.LayoutParams lp) {
        // Reparents v into host, appended at the end with lp. A view already in host keeps its
        // position and only takes lp when lp is not null.
        if (host == null || v == null) {
            return;
        }
        if (v.getParent() == host) {
            if (lp != null) {
                v.setLayoutParams(lp);
            }
            return;
        }
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        host.addView(v, lp);
    }

    static int[] rawLayoutBox() {
        // Each dimension falls back independently: the overlay parent's size, then the overlay's
        // own size, then the screen size from SdyOverlayMetrics. Example: parent 0x0 before layout
        // and overlay 1080x0 give [1080, screen height].
        int sw = SdyOverlayMetrics.chromeScreenW();
        int sh = SdyOverlayMetrics.chromeScreenH();
        ViewGroup pbox = null;
        if (SdyNativePlayerSession.current().overlay != null && SdyNativePlayerSession.current().overlay.getParent() instanceof ViewGroup) {
            pbox = (ViewGroup) SdyNativePlayerSession.current().overlay.getParent();
        }
        int bw = pbox != null ? pbox.getWidth() : 0;
        int bh = pbox != null ? pbox.getHeight() : 0;
        if (bw <= 0 && SdyNativePlayerSession.current().overlay != null) {
            bw = SdyNativePlayerSession.current().overlay.getWidth();
        }
        if (bh <= 0 && SdyNativePlayerSession.current().overlay != null) {
            bh = SdyNativePlayerSession.current().overlay.getHeight();
        }
        return new int[]{bw > 0 ? bw : sw, bh > 0 ? bh : sh};
    }

    static void rememberVisBox() {
        // Once both dimensions are stored they are kept until forgetVisBox zeroes them.
        if (SdyOverlayMetrics.visBoxW > 0 && SdyOverlayMetrics.visBoxH > 0) {
            return;
        }
        if (SdyNativePlayerSession.current().overlay == null || !(SdyNativePlayerSession.current().overlay.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup pbox = (ViewGroup) SdyNativePlayerSession.current().overlay.getParent();
        int w = pbox.getWidth();
        int h = pbox.getHeight();
        // An unmeasured parent leaves the box at zero so callers can try again after layout.
        if (w <= 0 || h <= 0) {
            return;
        }
        int sw = SdyOverlayMetrics.chromeScreenW();
        int sh = SdyOverlayMetrics.chromeScreenH();
        // The parent size is capped at positive screen dimensions. Example: parent 1080x2400 on a
        // 1080x2340 screen stores 1080x2340.
        int hh = (sh > 0 && h > sh) ? sh : h;
        SdyOverlayMetrics.visBoxW = (sw > 0 && w > sw) ? sw : w;
        SdyOverlayMetrics.visBoxH = hh;
    }

    static void forgetVisBox() {
        // Zero marks the box as not recorded for rememberVisBox, visibleLayoutBox and
        // applyFakeLandscape.
        SdyOverlayMetrics.visBoxW = 0;
        SdyOverlayMetrics.visBoxH = 0;
    }

    static int[] layoutBox() {
        return rawLayoutBox();
    }

    static int[] visibleLayoutBox() {
        //h：height, w：width
        int sw = SdyOverlayMetrics.chromeScreenW();
        int sh = SdyOverlayMetrics.chromeScreenH();
        // The remembered box is used only when both dimensions are positive; otherwise both come
        // from rawLayoutBox, and either is then capped at a positive screen dimension.
        int bw = SdyOverlayMetrics.visBoxW > 0 ? SdyOverlayMetrics.visBoxW : 0;
        int bh = SdyOverlayMetrics.visBoxH > 0 ? SdyOverlayMetrics.visBoxH : 0;
        if (bw <= 0 || bh <= 0) {
            int[] raw = rawLayoutBox();
            bw = raw[0];
            bh = raw[1];
        }
        if (sw > 0 && bw > sw) {
            bw = sw;
        }
        if (sh > 0 && bh > sh) {
            bh = sh;
        }
        return new int[]{bw, bh};
    }

    static void applyParentBox() {
        // Needs a parent with layout params; the parent is made to fill its own container,
        // anchored top-start when it has FrameLayout params.
        if (SdyNativePlayerSession.current().overlay == null || !(SdyNativePlayerSession.current().overlay.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup pbox = (ViewGroup) SdyNativePlayerSession.current().overlay.getParent();
        ViewGroup.LayoutParams blp = pbox.getLayoutParams();
        if (blp == null) {
            return;
        }
        blp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        blp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (blp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) blp).gravity = Gravity.TOP | Gravity.START;
        }
        //锁定
        SdyNativePlayerSession.current().parentPinned = SdyPlayerState.fakeLandscape && SdyNativePlayerSession.current().usesImmersiveChrome();
        pbox.setLayoutParams(blp);
    }

    static void applyOverlayBox() {
        // Resets pivot, rotation and horizontal offset and makes the overlay fill its parent from
        // the top-start corner.
        if (SdyNativePlayerSession.current().overlay == null) {
            return;
        }
        ViewGroup pbox = null;
        if (SdyNativePlayerSession.current().overlay.getParent() instanceof ViewGroup) {
            pbox = (ViewGroup) SdyNativePlayerSession.current().overlay.getParent();
        }
        FrameLayout.LayoutParams lp;
        if (SdyNativePlayerSession.current().overlay.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            lp = (FrameLayout.LayoutParams) SdyNativePlayerSession.current().overlay.getLayoutParams();
        } else {
            lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        SdyNativePlayerSession.current().overlay.setPivotX(0f);
        SdyNativePlayerSession.current().overlay.setPivotY(0f);
        SdyNativePlayerSession.current().overlay.setRotation(0f);
        SdyNativePlayerSession.current().overlay.setTranslationX(0f);
        // The vertical offset is left alone while sheetMoving is set, so an in-progress sheet
        // offset is kept.
        if (!SdyNativePlayerSession.current().sheetMoving) {
            SdyNativePlayerSession.current().overlay.setTranslationY(0f);
        }
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.TOP | Gravity.START;
        SdyNativePlayerSession.current().overlay.setLayoutParams(lp);
        SdyPageSafe.applyOverlaySysPad();
        // Child clipping is off in landscape and on in portrait, for both the parent and the
        // overlay; the overlay never clips to its padding.
        if (pbox != null) {
            pbox.setClipChildren(!SdyPlayerState.fakeLandscape);
        }
        if (SdyNativePlayerSession.current().overlay instanceof ViewGroup) {
            ((ViewGroup) SdyNativePlayerSession.current().overlay).setClipChildren(!SdyPlayerState.fakeLandscape);
            ((ViewGroup) SdyNativePlayerSession.current().overlay).setClipToPadding(false);
        }
    }

    static void applyLandHostBox() {
        // Sizes the land host to the visible box and skips when either dimension is not positive.
        // A lyrics view inside the host is re-centred with content height, and the host's stacking
        // position is then rechecked.
        if (currentSession().landHost == null) {
            return;
        }
        int[] box = visibleLayoutBox();
        if (box[0] <= 0 || box[1] <= 0) {
            return;
        }
        applyLandBox(currentSession().landHost, box[0], box[1]);
        View sc = SdyNativePlayerSession.current().overlay == null ? null
                : SdyNativePlayerSession.current().pageView(R.id.sdy_native_player_lyrics_scroll);
        if (sc != null && sc.getParent() == currentSession().landHost) {
            sc.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        pinLandHostZ();
    }

    static void applyLandBox(View v, int layW, int layH) {
        // Passes the box through together with the current landscape flag and chrome style.
        SdyPlayerLyrics.applyHostBox(v, layW, layH, SdyPlayerState.fakeLandscape,
                SdyNativePlayerSession.current().usesImmersiveChrome());
    }

    static void applyFakeLandscape() {
        // Three branches follow: minimal mode forcing portrait, portrait, and landscape. Each ends
        // by applying the system bars.
        if (SdyNativePlayerSession.current().overlay == null || !(SdyNativePlayerSession.current().overlay.getParent() instanceof ViewGroup)) {
            return;
        }
        if (SdyNativePlayerSession.current().isMinimalMode()) {
            // Minimal mode always leaves landscape; here the layout defaults to "short", whereas
            // toggleOrient defaults to "long". Unlike the other two branches, this one does not
            // call pinPageFabs.
            SdyPlayerState.fakeLandscape = false;
            String p = SdyPlayerState.portrait;
            SdyPlayerState.layout = ("short".equals(p) || "long".equals(p)) ? p : "short";
            forgetVisBox();
            applyParentBox();
            applyOverlayBox();
            SdyGlBgHost.restoreWebBox(SdyNativePlayerSession.current().overlay);
            applyLandHostBox();
            pinLandHostZ();
            SdyPlayerBg.setLand(false);
            applySystemBars();
            return;
        }
        //竖屏：仅在之前锁定过父容器或记录过可见区域时才恢复布局
        if (!SdyPlayerState.fakeLandscape) {
            // shouldDo is read before forgetVisBox because forgetting zeroes the very fields it
            // checks. Without a pinned parent or a remembered box, only the system bars are
            // applied.
            boolean shouldDo = SdyNativePlayerSession.current().parentPinned
                    || SdyOverlayMetrics.visBoxW > 0
                    || SdyOverlayMetrics.visBoxH > 0;
            forgetVisBox();
            if (!shouldDo) {
                applySystemBars();
                return;
            }
            applyParentBox();
            applyOverlayBox();
            SdyGlBgHost.restoreWebBox(SdyNativePlayerSession.current().overlay);
            applyLandHostBox();
            pinPageFabs();
            pinLandHostZ();
            SdyPlayerBg.setLand(false);
            applySystemBars();
            return;
        }
        // Landscape needs the visible box; when the parent has not been measured yet,
        // applyFakeLandscapeThenChrome is posted to run again on a later pass of the view's
        // message queue.
        rememberVisBox();
        //可见区域尚未测量时稍后重试
        if (SdyOverlayMetrics.visBoxW <= 0 || SdyOverlayMetrics.visBoxH <= 0) {
            SdyNativePlayerSession.current().overlay.post(SdyPageLayout::applyFakeLandscapeThenChrome);
            return;
        }
        applyParentBox();
        applyOverlayBox();
        SdyGlBgHost.restoreWebBox(SdyNativePlayerSession.current().overlay);
        applyLandHostBox();
        pinPageFabs();
        pinLandHostZ();
        SdyPlayerBg.setLand(true);
        applySystemBars();
        // After the bars change, the parent and overlay boxes are applied again in a posted call.
        SdyNativePlayerSession.current().overlay.post(SdyPageLayout::relockParentAfterBars);
    }
    //锁定
    static void relockParentAfterBars() {
        // Because this runs later from a post, it checks again that the page is showing, still in
        // landscape, and still has an overlay.
        if (!SdyNativePlayerSession.current().isShowing() || !SdyPlayerState.fakeLandscape || SdyNativePlayerSession.current().overlay == null) {
            return;
        }
        applyParentBox();
        applyOverlayBox();
    }

    static void applyPageBarIcons(boolean barsOnPagePlate) {
        // Nothing happens without a live activity and window.
        Activity act = SdyNativePlayerSession.current().boundAct;
        if (act == null || act.isFinishing()) {
            return;
        }
        Window win = act.getWindow();
        if (win == null) {
            return;
        }
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(win, win.getDecorView());
        // Both bars use the same setting: true selects the light bar appearance, which draws dark
        // icons.
        ic.setAppearanceLightStatusBars(barsOnPagePlate);
        //一样的颜色
        ic.setAppearanceLightNavigationBars(barsOnPagePlate);
    }


    static void applySystemBars() {
        // Nothing happens without a live activity and window. Each bar is shown or hidden
        // independently according to hideStatusBar and hideNavBar.
        Activity act = SdyNativePlayerSession.current().boundAct;
        if (act == null || act.isFinishing()) {
            return;
        }
        Window win = act.getWindow();
        if (win == null) {
            return;
        }
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(win, win.getDecorView());
        // Swipe-to-reveal behaviour is set only when some bar is hidden; otherwise the
        // controller's behaviour is left unchanged.
        if (hideStatusBar() || hideNavBar()) {
            //滑动时临时显示系统栏
            ic.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        if (hideStatusBar()) {
            ic.hide(WindowInsetsCompat.Type.statusBars());
        } else {
            ic.show(WindowInsetsCompat.Type.statusBars());
        }
        if (hideNavBar()) {
            ic.hide(WindowInsetsCompat.Type.navigationBars());
        } else {
            ic.show(WindowInsetsCompat.Type.navigationBars());
        }
    }

    static boolean hideStatusBar() {
        // While the sheet is moving, hiding or not yet settled, the status bar stays visible.
        // After that, landscape always hides it; in portrait it is hidden only for immersive
        // chrome with the "long" chrome layout.
        if (!SdyNativePlayerSession.current().isShowing()) {
            return false;
        }
        if (SdyNativePlayerSession.current().sheetMoving || SdyNativePlayerSession.current().sheetHiding || !SdyNativePlayerSession.current().sheetInSettled) {
            return false;
        }
        if (SdyPlayerState.fakeLandscape) {
            return true;
        }
        //长歌词模式隐藏状态栏
        return SdyNativePlayerSession.current().usesImmersiveChrome() && "long".equals(SdyOverlayMetrics.chromeLayout());
    }

    static boolean hideNavBar() {
        // Unlike the status bar, this ignores the sheet state and depends only on showing and
        // landscape.
        if (!SdyNativePlayerSession.current().isShowing()) {
            return false;
        }
        //仅横屏隐藏导航栏
        return SdyPlayerState.fakeLandscape;
    }

    static boolean statusBarHidden() {
        // Reads whether the status bar is actually hidden from the decor view's root insets.
        Activity act = SdyNativePlayerSession.current().boundAct;
        if (act == null || act.getWindow() == null) {
            return false;
        }
        WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(act.getWindow().getDecorView());
        // getRootWindowInsets returns null while the decor view is not attached; the intended
        // state from hideStatusBar is used instead.
        if (wi == null) {
            return hideStatusBar();
        }
        return !wi.isVisible(WindowInsetsCompat.Type.statusBars());
    }
}
