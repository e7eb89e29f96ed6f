/*
 * Mounts the player page overlay into an Activity's content view and takes it down again with a
 * vertical sheet animation. show first tears down a page still bound to another Activity, records
 * the title and artist, and loads cues. It inflates the layout once, adds it to
 * android.R.id.content, then either slides it in on the next frame or snaps it into place, and
 * starts the position pulse. hide either finishes at once or slides the sheet down; finishHide
 * then stops backgrounds, resets shared player state and detaches the view. Each slide-in and each
 * hide bumps the session's hideGen, and posted callbacks compare the generation they captured, so
 * a superseded animation's end does nothing.
 */
package com.drarolia.app;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;

/** 播放页容器生命周期：展开与收起。 */
final class SdyNativePlayerLife {

    /**
     * Duration in milliseconds of both the slide-in and the slide-out.
     */
    static final int SHEET_MS = 240;
    /**
     * Timing and count figures for the last open, all reported by putOpenTicks; show zeroes
     * lyricMs, colorAttachMs and imageAttachMs and measures cueMs itself.
     */
    static long blockMs;
    static long colorAttachMs;
    static long cueMs;
    static long cueN;
    static long heitiMs;
    static long heitiN;
    static long imageAttachMs;
    static long lyricMs;
    static long pairChars;
    static long pairN;
    static long pyMs;
    static long richN;
    static long zhuokaiMs;
    static long zhuokaiN;

    private SdyNativePlayerLife() {}

    static SdyNativePlayerSession currentSession() { return SdyNativePlayerSession.current(); }

    static void show(
            Activity act,
            String title,
            String artist,
            String cues,
            boolean timed,
            boolean pinyinOn,
            boolean transOn,
            boolean hasPinyin,
            boolean hasTrans) {
        // The mini-expand flag is consumed once: it is read and cleared before the
        // finishing-Activity check, so a flag meant for a call that bails out does not carry over
        // to a later show.
        boolean miniExpandHere = currentSession().miniExpandOnShow;
        currentSession().miniExpandOnShow = false;
        if (act == null || act.isFinishing()) return;
        // 换了 Activity：先拆掉旧播放页，再挂到新 Activity 上。
        if (currentSession().boundAct != null && currentSession().boundAct != act) {
            hide(false);
            // A slide-out that hide started is finished at once by a second hide.
            if (currentSession().sheetHiding) hide(false);
            // Dropping the overlay forces a fresh inflate against the new Activity, the view cache
            // is cleared because it holds the old overlay's views, and backCb is reset so
            // ensureBack registers with the new Activity's dispatcher.
            currentSession().overlay = null;
            currentSession().pageViews.clear();
            currentSession().backCb = null;
        }
        currentSession().boundAct = act;
        currentSession().openTitle = title == null ? "" : title.trim();
        currentSession().openArtist = artist == null ? "" : artist.trim();
        SdyPlayerLyrics.setToggle(pinyinOn, transOn);
        SdyPlayerLyrics.setHas(hasPinyin, hasTrans);
        lyricMs = 0;
        colorAttachMs = 0;
        imageAttachMs = 0;
        // cueMs is the uptime in milliseconds spent inside applyCues.
        long tCue = SystemClock.uptimeMillis();
        SdyPlayerLyrics.applyCues(cues, timed);
        cueMs = SystemClock.uptimeMillis() - tCue;
        ensureBack(act);

        ViewGroup root = act.findViewById(android.R.id.content);
        if (root == null) return;
        // Inflation, click binding, seek listeners and the insets listener all happen once per
        // overlay; later shows reuse the same view and re-add it if it was detached.
        if (currentSession().overlay == null) {
            currentSession().overlay = LayoutInflater.from(act).inflate(R.layout.sdy_native_player_page, root, false);
            SdyActionChrome.bindActionClicks();
            SdyNativePlayerSeek.bind();
            // Pads the top bar and cloud buttons by the system-bar top inset, refreshes the
            // nav-bar bottom and re-fills the page layout for minimal or shell chrome; the insets
            // are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(currentSession().overlay, (v, insets) -> {
                SdyPageSafe.rememberCutout(insets);
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                View top = v.findViewById(R.id.sdy_native_player_top);
                if (top != null) {
                    top.setPadding(
                            top.getPaddingLeft(),
                            bars.top,
                            top.getPaddingRight(),
                            top.getPaddingBottom());
                }
                SdyPageSafe.padCloudTop(v, R.id.sdy_native_cloud_close, bars.top);
                SdyPageSafe.padCloudTop(v, R.id.sdy_native_cloud_search, bars.top);
                SdyPageSafe.padCloudTop(v, R.id.sdy_native_cloud_mode, bars.top);
                SdyPageSafe.padCloudTop(v, R.id.sdy_native_cloud_queue, bars.top);
                SdyPageSafe.padTopMargin(v, R.id.sdy_native_random_close, bars.top);
                SdyOverlayMetrics.navBottomPx = StatusBarPlugin.homeNavBottomPx();
                SdyPageSafe.applyCloudLandSafe();
                if (currentSession().isMinimalMode()) {
                    SdyPageLayout.fillColumnPage();
                } else if (currentSession().shellChrome()) {
                    SdyPageLayout.fillShellPage();
                }
                return insets;
            });
        }
        boolean mount = currentSession().overlay.getParent() == null;
        // 未上屏、隐藏中、正在收起或仍停在滑出位置时，从收起态滑入。
        boolean animateIn = mount
                || currentSession().overlay.getVisibility() != View.VISIBLE
                || currentSession().sheetHiding
                || (currentSession().sheetSlide && currentSession().overlay.getTranslationY() > 4f);
        SdyGlBgHost.prepareWindowForOpen();
        if (animateIn) {
            // Cancelling the running animation and clearing sheetHiding stops an in-flight
            // slide-out from finishing, and keeps a later hide off the immediate-finish path.
            currentSession().overlay.animate().cancel();
            currentSession().sheetHiding = false;
            // The sheet is placed at its start position before it becomes visible, so it never
            // flashes at its final place.
            setSheetStart(currentSession().overlay, miniExpandHere);
        } else {
            currentSession().overlay.setTranslationY(0f);
            currentSession().overlay.setAlpha(1f);
        }
        if (currentSession().usesFogBg()) {
            currentSession().overlay.setBackgroundColor(SdyGlBgHost.pageColorInt());
        }
        if (mount) {
            // Random chrome attaches its host before the overlay is added; the other chromes only
            // warm that host in a posted task.
            if (currentSession().usesRandomChrome()) {
                SdyRandomHostMount.attachRandom(currentSession().overlay);
            } else {
                currentSession().overlay.post(() -> SdyRandomHostKeep.warm(currentSession().overlay));
            }
            root.addView(currentSession().overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        currentSession().overlay.setVisibility(View.VISIBLE);
        currentSession().overlay.bringToFront();
        if (animateIn) {
            // 等下一帧布局后再滑入。
            currentSession().sheetInSettled = false;
            currentSession().sheetMoving = true;
            View toIn = currentSession().overlay;
            // Posting waits for layout, and the captured generation plus overlay identity let a
            // hide or a newer show that lands first cancel this slide-in.
            int animLife = ++currentSession().hideGen;
            toIn.post(() -> {
                if (toIn != currentSession().overlay || animLife != currentSession().hideGen) return;
                playSheetIn(toIn, miniExpandHere, animLife);
            });
        } else {
            // The snap path settles and reports opened right away, which the animated path does
            // only in playSheetIn's end action.
            currentSession().sheetInSettled = true;
            SdyGlBgHost.afterSheetIn();
            PlayerUiPlugin.emitOpened();
        }
        SdyPlayerState.suspended = false;
        // The back callback is enabled only while the page is open; finishHide disables it again.
        if (currentSession().backCb != null) {
            currentSession().backCb.setEnabled(true);
        }
        SdyActionChrome.bindActionChrome();
        SdyPageVisual.applyVisual();
        if (SdyPlayerState.locked) SdyLockChrome.applyLockUi();
        SdyPageLayout.applyFakeLandscape();
        // Reruns the insets listener so paddings and layout are recomputed for this open.
        ViewCompat.requestApplyInsets(currentSession().overlay);
        currentSession().startPositionPulse();
    }

    static void ensureBack(Activity act) {
        // Registers at most one callback per session, only for a ComponentActivity, with the
        // Activity as its lifecycle owner; it starts disabled until show enables it.
        if (currentSession().backCb != null || !(act instanceof ComponentActivity)) return;
        currentSession().backCb = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                // While the page is locked, back toggles the lock instead of closing the page.
                if (SdyPlayerState.locked) {
                    SdyLockChrome.toggleLock();
                    return;
                }
                hide(true);
            }
        };
        ComponentActivity ca = (ComponentActivity) act;
        ca.getOnBackPressedDispatcher().addCallback(ca, currentSession().backCb);
    }

    static void hide(boolean notify) {
        // 每次收起换代，旧动画的回调据此作废。
        int life = ++currentSession().hideGen;
        // A hide during a running slide-out cancels it and finishes at once; show relies on this
        // to tear down immediately.
        if (currentSession().sheetHiding) {
            if (currentSession().overlay != null) currentSession().overlay.animate().cancel();
            finishHide();
            if (notify) PlayerUiPlugin.emitClosed();
            return;
        }
        // With no overlay, a detached overlay, or sliding turned off, there is nothing to animate,
        // so teardown happens at once.
        if (currentSession().overlay == null || currentSession().overlay.getParent() == null || !currentSession().sheetSlide) {
            finishHide();
            if (notify) PlayerUiPlugin.emitClosed();
            return;
        }
        // These flags are set before the post so a concurrent show or hide sees a slide-out in
        // progress.
        currentSession().sheetHiding = true;
        currentSession().sheetMoving = true;
        SdyPageLayout.applySystemBars();
        PlayerUiPlugin.emitSheetOut();
        View v = currentSession().overlay;
        // 下一帧再启动下滑动画。
        v.post(() -> {
            // Aborts if another hide or a show bumped the generation, or if the overlay was
            // replaced before the frame ran.
            if (life != currentSession().hideGen || currentSession().overlay != v) return;
            SdyGlBgHost.prepareSheetOut(v);
            currentSession().overlay.animate().cancel();
            // Slides down by the full sheet height, for example 2000 px when the overlay is not
            // yet measured and no Activity is bound.
            currentSession().overlay.animate()
                    .translationY(sheetHeightPx())
                    .setDuration(SHEET_MS)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(() -> {
                        // A stale end action, superseded by a later show or hide, must not tear
                        // down the page that is now showing.
                        if (life != currentSession().hideGen) return;
                        finishHide();
                        if (notify) PlayerUiPlugin.emitClosed();
                    })
                    .start();
        });
    }

    /**
     * The overlay is kept rather than nulled, so the next show reuses the inflated view and
     * re-adds it because its parent is gone.
     */
    static void finishHide() {
        currentSession().sheetHiding = false;
        currentSession().sheetMoving = false;
        currentSession().sheetInSettled = false;
        SdyAmbientAudio.stop();
        SdyAmbientAudio.resetUserOn();
        SdyGifBg.I.detach();
        SdyFireBg.pause();
        SdyStarsBg.pause();
        SdyWaveBg.pause();
        SdyColorBg.I.detach();
        SdyImageBg.I.detach();
        SdyVinyl.detach();
        if (currentSession().overlay != null) currentSession().overlay.setVisibility(View.GONE);
        SdyGlBgHost.setActive(false);
        SdyGlBgHost.restoreUnderWeb();
        SdyPageLayout.applyPageBarIcons(false);
        SdyLockChrome.cancelHide();
        SdyNativePlayerSeek.seekDragging = false;
        SdyCoverChrome.clearCoverKey();
        SdyPlayerState.modeKey = "";
        SdyPlayerLyrics.clear();
        SdyPlayerState.favorited = false;
        SdyCloudIcons.resetPaintKeys();
        SdyPlayerState.downloaded = false;
        SdyPlayerState.studyAllowed = false;
        SdyPlayerState.myReadAllowed = false;
        SdyPlayerState.fxHasEffect = false;
        SdyPlayerState.fxHasAudio = false;
        SdyPlayerState.fxEffectOn = false;
        SdyPlayerState.fxAudioOn = false;
        SdyPlayerState.reset();
        currentSession().parentPinned = false;
        // The view cache is cleared here, so the next pageView call finds views again with
        // findViewById.
        currentSession().pageViews.clear();
        SdyPageLayout.forgetVisBox();
        SdyPageLayout.applyParentBox();
        SdyGlBgHost.restoreWebBox(currentSession().overlay);
        currentSession().ink = SdyNativePlayerSession.INK_DARK;
        if (currentSession().overlay != null) {
            // Stops the position pulse directly, without the final repaint that stopPositionPulse
            // would do.
            Choreographer.getInstance().removeFrameCallback(SdyNativePlayerClock.positionPulse);
            // Transforms are reset so the next show starts from a neutral view before
            // setSheetStart positions it.
            currentSession().overlay.setBackground(null);
            currentSession().overlay.setRotation(0f);
            currentSession().overlay.setTranslationX(0f);
            currentSession().overlay.setTranslationY(0f);
            currentSession().overlay.setAlpha(1f);
            if (currentSession().overlay instanceof ViewGroup) {
                ((ViewGroup) currentSession().overlay).setClipChildren(true);
            }
            currentSession().overlay.setVisibility(View.GONE);
            ViewGroup host = currentSession().overlay.getParent() instanceof ViewGroup
                    ? (ViewGroup) currentSession().overlay.getParent() : null;
            if (host != null) {
                host.setClipChildren(true);
                host.removeView(currentSession().overlay);
            }
        }
        if (currentSession().backCb != null) currentSession().backCb.setEnabled(false);
        SdyPageLayout.dropLandHost();
        SdyPageLayout.applySystemBars();
        // Activity 已结束时才释放 boundAct。
        if (currentSession().boundAct != null && (currentSession().boundAct.isFinishing() || currentSession().boundAct.isDestroyed())) {
            currentSession().boundAct = null;
        }
    }

    /** 写出打开播放页各阶段的计时与计数。 */
    static void putOpenTicks(JSObject o) {
        o.put("cueMs", cueMs);
        o.put("lyricMs", lyricMs);
        o.put("colorAttachMs", colorAttachMs);
        o.put("imageAttachMs", imageAttachMs);
        o.put("cueN", cueN);
        o.put("richN", richN);
        o.put("pairN", pairN);
        o.put("pairChars", pairChars);
        o.put("blockMs", blockMs);
        o.put("pyMs", pyMs);
        o.put("heitiMs", heitiMs);
        o.put("heitiN", heitiN);
        o.put("zhuokaiMs", zhuokaiMs);
        o.put("zhuokaiN", zhuokaiN);
    }

    static void updateTrack(
            String title,
            String artist,
            String cues,
            boolean timed,
            boolean pinyinOn,
            boolean transOn,
            boolean hasPinyin,
            boolean hasTrans) {
        // A null title or artist keeps the previous value, while an empty string clears it.
        if (title != null) currentSession().openTitle = title.trim();
        if (artist != null) currentSession().openArtist = artist.trim();
        // A blank title with no cues (null, blank or "[]") counts as clearing the track: lyrics
        // are left untouched and only the chrome is rebound.
        boolean clearTrk = (title == null || title.trim().isEmpty())
                && (cues == null || cues.trim().isEmpty() || "[]".equals(cues.trim()));
        if (!clearTrk) {
            SdyPlayerLyrics.setHas(hasPinyin, hasTrans);
            SdyPlayerLyrics.applyCues(cues, timed);
        }
        // Lyric data is updated even while the page is hidden; views are touched only when it is
        // showing.
        if (!currentSession().isShowing() || currentSession().overlay == null) return;
        if (clearTrk) {
            currentSession().overlay.post(() -> currentSession().bindChrome());
            return;
        }
        // Rebuilds the lyric views when they are stale, and otherwise only rebinds the lyric
        // chrome.
        if (!SdyPlayerLyrics.viewsCurrent()) SdyPlayerLyrics.bind();
        else SdyPlayerLyrics.bindLyricChrome();
        currentSession().overlay.post(() -> currentSession().bindChrome());
        SdyFollowReadChrome.applyNoSrtHint();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T pageView(int id) {
        if (currentSession().overlay == null) return null;
        View v = currentSession().pageViews.get(id);
        if (v != null) return (T) v;
        v = currentSession().overlay.findViewById(id);
        if (v != null) currentSession().pageViews.put(id, v);
        return (T) v;
    }

    /**
     * Uses the measured overlay height, else the bound Activity's screen height in pixels, else
     * 2000 px.
     */
    static int sheetHeightPx() {
        if (currentSession().overlay != null && currentSession().overlay.getHeight() > 0) {
            return currentSession().overlay.getHeight();
        }
        if (currentSession().boundAct != null) {
            return currentSession().boundAct.getResources().getDisplayMetrics().heightPixels;
        }
        return 2000;
    }

    static void toast(String text) {
        toast(text, 0);
    }

    /** 新提示先取消上一条；{@code durationMs > 0} 时到点取消。 */
    static void toast(String text, final int durationMs) {
        Context ctx = currentSession().overlay != null ? currentSession().overlay.getContext() : currentSession().boundAct;
        if (ctx == null || text == null || text.isEmpty()) return;
        if (currentSession().liveToast != null) {
            currentSession().liveToast.cancel();
            currentSession().liveToast = null;
        }
        // The toast uses the application context, so it does not hold the overlay's Activity.
        final Toast t = Toast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_SHORT);
        currentSession().liveToast = t;
        t.show();
        if (durationMs > 0) {
            // The delayed cancel applies only if no newer toast has replaced this one.
            SdyNativePlayerSession.MAIN.postDelayed(() -> {
                if (currentSession().liveToast == t) {
                    t.cancel();
                    currentSession().liveToast = null;
                }
            }, durationMs);
        }
    }

    /**
     * Shrink mode starts 30% down and fully transparent (height 2000 gives 600 px, alpha 0);
     * otherwise the sheet starts a full height below and opaque. The max with 1 keeps the start
     * offset positive.
     */
    private static void setSheetStart(View v, boolean shrink) {
        float h = Math.max(sheetHeightPx(), 1);
        v.setTranslationY(shrink ? h * 0.30f : h);
        v.setAlpha(shrink ? 0f : 1f);
    }

    /**
     * The start position is set again because layout may have changed the measured height since
     * show placed it.
     */
    private static void playSheetIn(View v, boolean shrink, int life) {
        SdyPageLayout.applySystemBars();
        setSheetStart(v, shrink);
        v.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(SHEET_MS)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    // Only the current overlay and generation may mark the sheet settled and emit
                    // opened.
                    if (v != currentSession().overlay || life != currentSession().hideGen) return;
                    currentSession().sheetMoving = false;
                    currentSession().sheetInSettled = true;
                    SdyGlBgHost.afterSheetIn();
                    SdyPageLayout.applySystemBars();
                    PlayerUiPlugin.emitOpened();
                })
                .start();
    }

}
