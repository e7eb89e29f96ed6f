/*
 * Wires the native player overlay's buttons and keeps its action and effect chrome in step with
 * state pushed from the web layer. A static table pairs view ids with click handlers. Once the
 * overlay exists, bindActionClicks walks that table and attaches handlers to whichever views the
 * current page contains, then adds tap and touch handling for the lyric area and the overlay
 * itself. setActionChrome and setFxChrome first write incoming values into shared SdyPlayerState
 * fields and repaint only while the session is showing. Most handlers read SdyPlayerState.locked
 * or followReadOn at click time, so those flags gate buttons without any rebinding.
 */
package com.drarolia.app;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.getcapacitor.JSObject;

final class SdyActionChrome {
    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private SdyActionChrome() {}

    /**
     * One table entry: a layout view id and the listener bindActionClicks attaches to the view
     * found under that id.
     */
    private static final class ActionClickRow {
        final int id;
        final View.OnClickListener click;

        ActionClickRow(int id, View.OnClickListener click) {
            this.id = id;
            this.click = click;
        }
    }

    /**
     * Ids missing from the current page are skipped at bind time, so one table serves the player,
     * cloud, random, long and follow variants, and several ids share one action. Prev and next
     * start MediaPlaybackService directly and do nothing while follow-read is on. The others emit
     * a named action through PlayerUiPlugin, and most of them are ignored while locked. Close,
     * play, lock and follow-exit have no guard.
     */
    static final ActionClickRow[] ACTION_CLICK_ROWS = {
        new ActionClickRow(R.id.sdy_native_player_close, v -> SdyNativePlayerPage.hide(true)),
        new ActionClickRow(R.id.sdy_native_cloud_close, v -> SdyNativePlayerPage.hide(true)),
        new ActionClickRow(R.id.sdy_native_random_close, v -> SdyNativePlayerPage.hide(true)),
        new ActionClickRow(R.id.sdy_native_cloud_search, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("search"); }),
        new ActionClickRow(R.id.sdy_native_player_prev, v -> { if (!SdyPlayerState.followReadOn) MediaPlaybackService.startAction(v.getContext(), "com.drarolia.app.ENGINE_PREV"); }),
        new ActionClickRow(R.id.sdy_native_player_play, v -> PlayerUiPlugin.emitAction("play")),
        new ActionClickRow(R.id.sdy_native_random_prev, v -> { if (!SdyPlayerState.followReadOn) MediaPlaybackService.startAction(v.getContext(), "com.drarolia.app.ENGINE_PREV"); }),
        new ActionClickRow(R.id.sdy_native_random_play, v -> PlayerUiPlugin.emitAction("play")),
        new ActionClickRow(R.id.sdy_native_random_next, v -> { if (!SdyPlayerState.followReadOn) MediaPlaybackService.startAction(v.getContext(), "com.drarolia.app.ENGINE_NEXT"); }),
        new ActionClickRow(R.id.sdy_native_random_fav, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("favorite"); }),
        new ActionClickRow(R.id.sdy_native_random_sleep, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("sleep"); }),
        new ActionClickRow(R.id.sdy_native_random_pick, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("randomPick"); }),
        new ActionClickRow(R.id.sdy_native_follow_exit, v -> PlayerUiPlugin.emitAction("followOff")),
        new ActionClickRow(R.id.sdy_native_follow_exit_long, v -> PlayerUiPlugin.emitAction("followOff")),
        new ActionClickRow(R.id.sdy_native_follow_exit_land, v -> PlayerUiPlugin.emitAction("followOff")),
        new ActionClickRow(R.id.sdy_native_cloud_play, v -> PlayerUiPlugin.emitAction("play")),
        new ActionClickRow(R.id.sdy_native_long_play, v -> PlayerUiPlugin.emitAction("play")),
        new ActionClickRow(R.id.sdy_native_player_next, v -> { if (!SdyPlayerState.followReadOn) MediaPlaybackService.startAction(v.getContext(), "com.drarolia.app.ENGINE_NEXT"); }),
        new ActionClickRow(R.id.sdy_native_player_pinyin, v -> {
            // The flag is flipped before the in-place update is tried; a false return means it
            // could not patch the lyrics, so a full bind rebuilds them. Only this pinyin path
            // calls relight. The new pinyin and translation pair is then sent to the plugin so the
            // web side mirrors it.
            SdyPlayerLyrics.togglePinyin();
            if (!SdyPlayerLyrics.applyPinyinToggleInPlace()) { SdyPlayerLyrics.bind(); }
            SdyPlayerLyrics.relight();
            SdyPlayerLyrics.bindLyricChrome();
            SdyNativePlayerSession.current().bindChrome();
            PlayerUiPlugin.emitLyricChrome(SdyPlayerLyrics.pinyinOn(), SdyPlayerLyrics.transOn());
        }),
        new ActionClickRow(R.id.sdy_native_player_translation, v -> {
            // Same sequence as the pinyin toggle, but without the relight step.
            SdyPlayerLyrics.toggleTrans();
            if (!SdyPlayerLyrics.applyTransToggleInPlace()) { SdyPlayerLyrics.bind(); }
            SdyPlayerLyrics.bindLyricChrome();
            SdyNativePlayerSession.current().bindChrome();
            PlayerUiPlugin.emitLyricChrome(SdyPlayerLyrics.pinyinOn(), SdyPlayerLyrics.transOn());
        }),
        new ActionClickRow(R.id.sdy_native_player_queue_btn, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("queue"); }),
        new ActionClickRow(R.id.sdy_native_player_mode_btn, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("mode"); }),
        new ActionClickRow(R.id.sdy_native_player_lock, v -> SdyLockChrome.toggleLock()),
        new ActionClickRow(R.id.sdy_native_cloud_lock, v -> SdyLockChrome.toggleLock()),
        new ActionClickRow(R.id.sdy_native_long_lock, v -> SdyLockChrome.toggleLock()),
        new ActionClickRow(R.id.sdy_native_player_orient, v -> {
            if (SdyPlayerState.locked) return;
            SdyPageLayout.toggleOrient();
        }),
        new ActionClickRow(R.id.sdy_native_cloud_orient, v -> { if (!SdyPlayerState.locked) SdyPageLayout.toggleOrient(); }),
        new ActionClickRow(R.id.sdy_native_long_orient, v -> { if (!SdyPlayerState.locked) SdyPageLayout.toggleOrient(); }),
        new ActionClickRow(R.id.sdy_native_cloud_mode, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("mode"); }),
        new ActionClickRow(R.id.sdy_native_jiaohu_mode, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("mode"); }),
        new ActionClickRow(R.id.sdy_native_cloud_queue, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("queue"); }),
        new ActionClickRow(R.id.sdy_native_transport_queue, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("queue"); }),
        new ActionClickRow(R.id.sdy_native_player_lyrics_scroll, v -> SdyPlayerLyrics.onCloudLyricAreaClick()),
        new ActionClickRow(R.id.sdy_native_player_effect, v -> {
            // The lock check comes before the bounce, so a locked tap neither animates nor emits.
            if (SdyPlayerState.locked) return;
            bounceFxButton(v);
            PlayerUiPlugin.emitAction("effect");
        }),
        new ActionClickRow(R.id.sdy_native_cloud_effect, v -> {
            if (SdyPlayerState.locked) return;
            bounceFxButton(v);
            PlayerUiPlugin.emitAction("effect");
        }),
        new ActionClickRow(R.id.sdy_native_player_audio, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("audio"); }),
        new ActionClickRow(R.id.sdy_native_cloud_audio, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("audio"); }),
        new ActionClickRow(R.id.sdy_native_cloud_study, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("study"); }),
        new ActionClickRow(R.id.sdy_native_cloud_my_read, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("myRead"); }),
        new ActionClickRow(R.id.sdy_native_cloud_plugin, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("plugin"); }),
        new ActionClickRow(R.id.sdy_native_player_lyric_prev, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("lyricPrev"); }),
        new ActionClickRow(R.id.sdy_native_player_lyric_next, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("lyricNext"); }),
        new ActionClickRow(R.id.sdy_native_player_loop, v -> {
            if (SdyPlayerState.locked) return;
            PlayerUiPlugin.emitLoopCycle();
        }),
        new ActionClickRow(R.id.sdy_native_player_sleep, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("sleep"); }),
        new ActionClickRow(R.id.sdy_native_cloud_sleep, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("sleep"); }),
        new ActionClickRow(R.id.sdy_native_player_like, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("like"); }),
        new ActionClickRow(R.id.sdy_native_player_like_wrap, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("like"); }),
        new ActionClickRow(R.id.sdy_native_player_fav, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("favorite"); }),
        new ActionClickRow(R.id.sdy_native_player_fav_wrap, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("favorite"); }),
        new ActionClickRow(R.id.sdy_native_player_tingdan, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("tingdan"); }),
        new ActionClickRow(R.id.sdy_native_player_comment_wrap, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("comments"); }),
        new ActionClickRow(R.id.sdy_native_player_comment, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("comments"); }),
        new ActionClickRow(R.id.sdy_native_player_share, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("share"); }),
        new ActionClickRow(R.id.sdy_native_player_download, v -> { if (!SdyPlayerState.locked) PlayerUiPlugin.emitAction("download"); })
    };

    /**
     * Without an overlay nothing is bound. setOnClickListener and setOnTouchListener replace any
     * earlier listener, so a repeat call rebinds instead of stacking handlers.
     */
    static void bindActionClicks() {
        View overlay = SdyNativePlayerSession.current().overlay;
        if (overlay == null) return;
        for (ActionClickRow row : ACTION_CLICK_ROWS) {
            View v = pageView(row.id);
            if (v != null) v.setOnClickListener(row.click);
        }
        // The lyric scroll already has a click handler from the table; this touch listener
        // forwards every event to noteLyricTouch. If that returns true, the view's own click
        // handling never sees the event.
        View scroll = pageView(R.id.sdy_native_player_lyrics_scroll);
        if (scroll != null) {
            scroll.setOnTouchListener((v, ev) -> SdyNativePlayerSession.current().noteLyricTouch(v, ev));
        }
        overlay.setOnTouchListener((v, ev) -> SdyNativePlayerSession.current().noteLyricTouch(v, ev));
        // Overlay tap order: while locked it only reveals the lock button. In any lyric style
        // other than classic or zhuokai it acts as a lyric-area click. In those two styles it acts
        // only when lyricLong is set, so a classic-style tap with lyricLong false does nothing.
        overlay.setOnClickListener(v -> {
            if (SdyPlayerState.locked) {
                SdyNativePlayerSession.current().revealLockBtn();
                return;
            }
            if (!SdyNativePlayerSession.current().lyricClassic() && !SdyNativePlayerSession.current().lyricZhuokai()) {
                SdyPlayerLyrics.onCloudLyricAreaClick();
                return;
            }
            if (SdyPlayerState.lyricLong) SdyPlayerLyrics.onCloudLyricAreaClick();
        });
    }

    /**
     * setActionChrome applies these keys in this order. "followRead" must precede the four follow
     * sub-keys, because each sub-flag is ANDed with the followReadOn value just written.
     */
    static final String[] ACTION_CHROME_KEYS = {
        "favorited", "liked", "downloaded", "commentCount", "study", "followRead", "followRec",
        "followArmed", "followPause", "followAloud", "myRead", "followCount", "myReadPlaying",
        "myReadLock", "pickLabel", "likeN", "favN"
    };

    /**
     * Every key is applied even when o lacks it, so an absent boolean becomes false and an absent
     * count becomes 0; a null o resets them all the same way. The dependent hint and lock painters
     * run only while showing.
     */
    static void setActionChrome(JSObject o) {
        for (String key : ACTION_CHROME_KEYS) {
            applyActionChromeKey(o, key);
        }
        if (SdyNativePlayerSession.current().isShowing()) {
            bindActionChrome();
            SdyPlayerChrome.applyStudyChrome();
            SdyPlayerChrome.applyMyReadChrome();
            SdyFollowReadChrome.applyFollowReadHint();
            SdyFollowReadChrome.applyNoSrtHint();
            SdyFollowReadChrome.applyMainPlayLock();
            SdyFollowReadChrome.applyFollowNavLock();
        }
    }

    /**
     * True only when the key is present and reads as true; a null object or a missing key gives
     * false.
     */
    static boolean actionChromeTruth(JSObject o, String key) {
        return o != null && o.has(key) && o.optBoolean(key, false);
    }

    static void applyActionChromeKey(JSObject o, String key) {
        switch (key) {
            case "favorited" -> {
                SdyPlayerState.favorited = actionChromeTruth(o, "favorited");
                SdyRandomActCount.paint();
            }
            case "downloaded" -> SdyPlayerState.downloaded = actionChromeTruth(o, "downloaded");
            // Clamped at zero, so -3 becomes 0; a null object also gives 0.
            case "commentCount" -> SdyPlayerState.commentCount = Math.max(0, o != null ? o.optInt("commentCount", 0) : 0);
            case "study" -> SdyPlayerState.studyAllowed = actionChromeTruth(o, "study");
            case "followRead" -> SdyPlayerState.followReadOn = actionChromeTruth(o, "followRead");
            // With followRead false, this flag is false even if o sends true. For example,
            // {followRead:false, followRec:true} leaves followRecOn false.
            case "followRec" -> SdyPlayerState.followRecOn =
                actionChromeTruth(o, "followRec") && SdyPlayerState.followReadOn;
            case "followArmed" -> SdyPlayerState.followArmedOn =
                actionChromeTruth(o, "followArmed") && SdyPlayerState.followReadOn;
            case "followPause" -> SdyPlayerState.followPauseOn =
                actionChromeTruth(o, "followPause") && SdyPlayerState.followReadOn;
            case "followAloud" -> SdyPlayerState.followAloudOn =
                actionChromeTruth(o, "followAloud") && SdyPlayerState.followReadOn;
            case "myRead" -> SdyPlayerState.myReadAllowed = actionChromeTruth(o, "myRead");
            case "followCount" -> SdyPlayerState.followCount = Math.max(0, o != null ? o.optInt("followCount", 0) : 0);
            case "myReadPlaying" -> SdyPlayerState.myReadPlaying = actionChromeTruth(o, "myReadPlaying");
            case "myReadLock" -> SdyPlayerState.myReadLock = actionChromeTruth(o, "myReadLock");
            case "pickLabel" -> {
                // Unlike the other keys, an absent pickLabel leaves the previous label and paint
                // untouched.
                if (o != null && o.has("pickLabel")) {
                    SdyRandomPickChrome.label = o.optString("pickLabel", "随机");
                    SdyRandomPickChrome.paint();
                }
            }
            // "liked", "likeN", "favN" and any other key
            default -> SdyRandomLikeChrome.apply(key, o);
        }
    }

    // The fx button animation lives in SdyActionBounce.
    static void bounceFxButton(View v) {
        SdyActionBounce.run(v);
    }

    /**
     * A deadline in elapsedRealtime milliseconds. Until the clock reaches it, bindFxChrome leaves
     * the cloud effect button's margins alone; the initial 0 never blocks.
     */
    static long fxBounceUntil = 0L;

    static void setFxChrome(boolean hasEffect, boolean hasAudio, boolean effectOn, boolean audioOn) {
        SdyPlayerState.fxHasEffect = hasEffect;
        SdyPlayerState.fxHasAudio = hasAudio;
        // When an effect exists, the effectOn argument is ignored and the value is read from
        // SdyStarsBg instead.
        SdyPlayerState.fxEffectOn = hasEffect ? SdyStarsBg.effectOn() : effectOn;
        SdyPlayerState.fxAudioOn = audioOn;
        if (SdyNativePlayerSession.current().isShowing()) bindFxChrome();
    }

    static void bindFxChrome() {
        View overlay = SdyNativePlayerSession.current().overlay;
        if (overlay == null) return;
        // chrome means immersive and unlocked, and cloud means immersive alone, so locking hides
        // all four fx buttons.
        boolean chrome = SdyNativePlayerSession.current().usesImmersiveChrome() && !SdyPlayerState.locked;
        boolean cloud = SdyNativePlayerSession.current().usesImmersiveChrome();
        View fx = pageView(R.id.sdy_native_player_effect);
        if (fx != null) {
            fx.setVisibility(!cloud && chrome && SdyPlayerState.fxHasEffect ? View.VISIBLE : View.GONE);
            // An inactive effect or player audio button is dimmed to 0.55 alpha rather than
            // hidden; the cloud audio button below dims only to 0.85.
            fx.setAlpha(SdyPlayerState.fxEffectOn ? 1f : 0.55f);
        }
        View au = pageView(R.id.sdy_native_player_audio);
        if (au != null) {
            au.setVisibility(!cloud && chrome && SdyPlayerState.fxHasAudio ? View.VISIBLE : View.GONE);
            au.setAlpha(SdyPlayerState.fxAudioOn ? 1f : 0.55f);
        }
        View cfx = pageView(R.id.sdy_native_cloud_effect);
        if (cfx != null) {
            // The cloud effect button is also hidden in landscape chrome, while cloud audio is
            // not.
            cfx.setVisibility(cloud && chrome && SdyPlayerState.fxHasEffect && !SdyOverlayMetrics.chromeLand() ? View.VISIBLE : View.GONE);
            cfx.setAlpha(SdyPlayerState.fxEffectOn ? 1f : 0.55f);
        }
        View cau = pageView(R.id.sdy_native_cloud_audio);
        if (cau != null) {
            cau.setVisibility(cloud && chrome && SdyPlayerState.fxHasAudio ? View.VISIBLE : View.GONE);
            cau.setAlpha(SdyPlayerState.fxAudioOn ? 1f : 0.85f);
            // A visible audio button is re-pinned only in landscape or long layouts and otherwise
            // keeps its position. A hidden one is parked.
            if (cau.getVisibility() == View.VISIBLE
                && (SdyOverlayMetrics.chromeLand() || SdyOverlayMetrics.chromeLong())) {
                pinCloudAudio(cau);
            } else if (cau.getVisibility() != View.VISIBLE) {
                SdyPageLayout.parkGoneChrome(cau);
            }
        }
        View cloudPlugin = pageView(R.id.sdy_native_cloud_plugin);
        // The plugin button is always hidden here, yet it still receives a margin further down.
        if (cloudPlugin != null) cloudPlugin.setVisibility(View.GONE);
        boolean longLayout = SdyOverlayMetrics.chromeLong();
        // Short portrait layouts hand the row to pinShortFxRow. Other layouts clear the overlay's
        // tag under the cloud audio id and position the effect button themselves.
        if (SdyOverlayMetrics.chromeShort() && !SdyOverlayMetrics.chromeLand()) {
            SdyFxChrome.pinShortFxRow();
        } else {
            overlay.setTag(R.id.sdy_native_cloud_audio, null);
            // The effect sits 40 units higher when audio is present to leave room for it. For
            // example, long with audio gives corner 110 and y 50, normal without audio gives
            // corner 10 and y 175, and normal with audio gives y 215.
            int effectCorner = longLayout ? 110 : 10;
            int effectY = longLayout ? (SdyPlayerState.fxHasAudio ? 50 : 10)
                : (SdyPlayerState.fxHasAudio ? 215 : 175);
            // While a bounce animation is still running, moving the button would fight it, so the
            // margin update waits for a later bind.
            if (SystemClock.elapsedRealtime() >= fxBounceUntil) {
                SdyLockChrome.setCloudFabMargin(cfx, effectCorner, effectY);
            }
        }
        SdyLockChrome.setCloudFabMargin(cloudPlugin, 10, 135);
        SdyCloudIcons.paintCloudAudioIcon();
        SdyPlayerFabs.applySpin(overlay, SdyOverlayMetrics.chromeLand());
    }

    /**
     * Only landscape and long layouts get a position; any other layout returns before the button
     * is touched. The button becomes a 36dp square anchored top-start in landscape, below the
     * 112dp offset plus the top cutout in pixels, or bottom-start in long layouts.
     */
    static void pinCloudAudio(View btn) {
        View container = SdyNativePlayerSession.current().overlay;
        if (btn == null || !(container instanceof ViewGroup vg)) return;
        Context c = container.getContext();
        int d = dp(c, 36);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(d, d);
        if (SdyOverlayMetrics.chromeLand()) {
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.setMarginStart(dp(c, 10));
            lp.topMargin = dp(c, 112) + SdyOverlayMetrics.cutTopPx;
        } else if (SdyOverlayMetrics.chromeLong()) {
            lp.gravity = Gravity.BOTTOM | Gravity.START;
            lp.setMarginStart(dp(c, 110));
            lp.bottomMargin = dp(c, 10);
        } else {
            return;
        }
        // The button is detached from the overlay first if it is a direct child, so it can be
        // adopted again with the new params.
        if (btn.getParent() == container) vg.removeView(btn);
        SdyPageLayout.adoptInto(vg, btn, lp);
        // Padding and minimum sizes are cleared so the button's defaults cannot stretch it past
        // the 36dp box; CENTER_INSIDE keeps the icon within it.
        btn.setPadding(0, 0, 0, 0);
        btn.setMinimumWidth(0);
        btn.setMinimumHeight(0);
        if (btn instanceof ImageButton) {
            ((ImageButton) btn).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Does nothing until an overlay exists; it repaints the icons, pick label, comment badge and
     * follow-read hint from current state.
     */
    static void bindActionChrome() {
        if (SdyNativePlayerSession.current().overlay == null) return;
        SdyCloudIcons.paintCloudIcons();
        SdyRandomPickChrome.paint();
        SdyCommentBadge.bindCommentBadge();
        SdyFollowReadChrome.applyFollowReadHint();
    }

    private static int dp(Context c, int v) { return SdyNativePlayerSession.current().dp(c, v); }

    /**
     * The return type is inferred from the caller, so a caller expecting the wrong view type gets
     * a ClassCastException at the call site.
     */
    private static <T extends View> T pageView(int id) { return SdyNativePlayerPage.pageView(id); }
}
