/*
 * Keeps the single cover-tinted fog surface that sits behind the player and the web page, and
 * turns it on and off. ensure must run first, because it builds the fog view for the current
 * activity. setActive and the cover-color entry points then share the cover state kept in
 * SdyGlCoverHex. An "on" request that arrives before a usable cover color is stored as pendingOn.
 * It is replayed through flushPendingOn on the main thread once primeBaseHex or bindCoverColor
 * supplies a color. The sheet open and close hooks adjust the window, web and fog backgrounds; the
 * rest of the class passes straight through to the surface, web-stack and renderer classes.
 */
package com.drarolia.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

/**
 * 雾底 Host 单例。
 *
 * <p>Host 只管：播放器 GL Surface（fog）的 attach / detach / 显示 / base 染色。</p>
 */
final class SdyGlBgHost {

  /**
   * Set by ensure and cleared by dropStaleHost when the activity changes; the window and web
   * background changes below read these references.
   */
  static Activity activity;
  static WebView web;
  private static boolean attached;
  /**
   * Set by an accepted "on" in setActive and cleared by pauseFogKeepCover and dropStaleHost;
   * pauseFogSurface keeps the fog visible only while it is true.
   */
  static boolean active;
  /** surface 已暂停——再开时要 onResume，否则 surface 无 GL 线程 */
  private static boolean surfacePaused;
  /** 网页开盖前的可见性。 */
  static int webPrevVis;
  /** fog 是否已叠进 overlay */
  static boolean stackedUnderOverlay;

  /**
   * Stays null until ensure runs with a live activity, so every use below checks for null first.
   */
  static SdyGlFogSurface fog;
  /**
   * 记录"雾盖要开但 hex 还没到"——点 ▶ 时 coverHex 为空就只记意图。fog 只在真有 coverHex 时显示。
   */
  static boolean pendingOn;
  /** fog 形态 preset。 */
  static int fogPreset = 6;
  /**
   * A flush posted here runs on the UI thread after the current work ends, so it reads lastBaseHex
   * only after the caller has finished writing it.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /** 有效封面色已到时补开挂起的雾。 */
  private static final Runnable flushPendingOn = () -> {
    // Does nothing if an off tap or a pause cleared the intent after this runnable was posted.
    if (!pendingOn) return;
    if (SdyGlCoverHex.lastBaseHex != null && !SdyGlCoverHex.lastBaseHex.isEmpty()
        && !SdyGlCoverHex.isStockGreen(SdyGlCoverHex.lastBaseHex)) {
      // Cleared before the call; setActive clears the flag again anyway.
      pendingOn = false;
      setActive(true, SdyGlCoverHex.lastBaseHex);
    }
  };

  private SdyGlBgHost() {}

  /**
   * activity + webview 到来——建单例 host（fog surface 初始隐藏，web 本身不装）。
   * 幂等：已建就只刷新 activity/web 引用；换了 activity 先丢弃旧 host。
   * @param a activity
   * @param w webview
   */
  static void ensure(Activity a, WebView w) {
    // Ignores a finishing or destroyed activity, so no fog view is created for it.
    if (a != null && (a.isFinishing() || a.isDestroyed())) return;
    // The old fog view was built with the old activity's context, so it is dropped before the new
    // reference is stored.
    if (a != null && a != activity) dropStaleHost();
    if (a != null) activity = a;
    if (w != null) web = w;
    // If no activity was ever supplied, only the web reference can change.
    if (activity == null) return;
    // Builds the view once per activity; it stays GONE until setActive shows it.
    if (fog == null) {
      fog = new SdyGlFogSurface(activity);
      fog.setClickable(false);
      fog.setFocusable(false);
      fog.setVisibility(View.GONE);
    }
    attached = true;
  }

  /**
   * 点 ▶/■ 触发的开关。
   *
   *   · on=true：有效 coverHex → 立开；没有 → 存意图，等 hex 到来。
   *   · on=false：立关——停雾、隐藏并移出 fog view；播放器未显示时恢复网页。
   *
   * @param on 点了 ▶？
   */
  static void setActive(boolean on) {
    setActive(on, null);
  }

  /**
   * 点 ▶/■——带 playerHint（播放器卡片封面色）。同 @link #setActive(boolean)。
   */
  static void setActive(boolean on, String playerHint) {
    // A non-stock hint replaces the stored color before anything else reads it, e.g. a tap
    // carrying "#336699" makes that the base color.
    if (playerHint != null && !playerHint.isEmpty() && !SdyGlCoverHex.isStockGreen(playerHint)) {
      SdyGlCoverHex.lastBaseHex = playerHint;
      // Ties the color to the current cover only when no URL owns it yet.
      if (SdyGlCoverHex.lastBaseHexUrl.isEmpty()) SdyGlCoverHex.lastBaseHexUrl = SdyGlCoverHex.coverUrlKey;
    }
    // Clearing the intent and any queued flush first means a stale flush cannot reopen the fog
    // after this call, whatever branch follows.
    pendingOn = false;
    MAIN.removeCallbacks(flushPendingOn);
    // When the hold says to block, the call ends here, with the pending intent already cleared.
    if (SdyGlFogHold.block(on, playerHint)) return;

    String baseHex = SdyGlCoverHex.lastBaseHex;
    // Tints the renderer on both on and off taps, so the next show starts with the right base
    // color.
    if (fog != null && baseHex != null && !baseHex.isEmpty() && !SdyGlCoverHex.isStockGreen(baseHex)) {
      int rgb = SdyGlCoverHex.parseRgb(baseHex);
      // Splits packed RGB into 0–1 channels; 0x336699 gives 0.2, 0.4 and 0.6.
      fog.renderer.setBaseRgb(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
    }
    if (on) {
      if (baseHex != null && !baseHex.isEmpty() && !SdyGlCoverHex.isStockGreen(baseHex)) {
        active = true;
        if (fog != null) {
          // Captured before the visibility change so we still know whether the view was hidden.
          boolean showNow = fog.getVisibility() != View.VISIBLE;
          fog.setVisibility(View.VISIBLE);
          // 从隐藏或暂停恢复时补一次 onResume，唤起 GL 线程。
          if (showNow || surfacePaused) fog.onResume();
        }
        surfacePaused = false;
      } else {
        // No usable color yet; primeBaseHex or bindCoverColor posts flushPendingOn when one
        // arrives.
        pendingOn = true;
        // A fog that is already shown and has drawn counts as active even while the new color is
        // awaited.
        if (fog != null && fog.getVisibility() == View.VISIBLE && fog.renderer.hasDrawn()) active = true;
      }
      return;
    }
    // off 分支：停雾本体但留封面色。
    pauseFogKeepCover();
    // The web page is brought back only when the native player is not on screen.
    if (!SdyNativePlayerSession.current().isShowing()) {
      SdyGlWebStack.showWeb();
      Activity a = activity;
      Window w = a != null ? a.getWindow() : null;
      if (w != null) w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
      restoreUnderWeb();
    }
  }

  /**
   * 停雾但保留封面色——usesFogBg 时只清状态；否则暂停 surface、隐藏并移出 fog view。
   */
  static void pauseFogKeepCover() {
    pendingOn = false;
    MAIN.removeCallbacks(flushPendingOn);
    // This and the next line reset state even when usesFogBg keeps the view in place.
    surfacePaused = false;
    active = false;
    // When the player uses the fog as its background, the view stays attached and keeps running.
    if (SdyNativePlayerSession.current().usesFogBg()) return;
    stackedUnderOverlay = false;
    if (fog != null) {
      fog.onPause();
      fog.setVisibility(View.GONE);
      // The instanceof test is false for a detached view, which has a null parent, so this also
      // skips an unattached fog.
      if (fog.getParent() instanceof ViewGroup) ((ViewGroup) fog.getParent()).removeView(fog);
    }
  }

  /** 原始封面色（#rrggbb）·线条/进度条读它。无 → ""（含 stock 绿）。 */
  static String peekBaseHex() {
    // Returns "" rather than null, so callers never have to check for null.
    if (SdyGlCoverHex.lastBaseHex == null || SdyGlCoverHex.lastBaseHex.isEmpty()
        || SdyGlCoverHex.isStockGreen(SdyGlCoverHex.lastBaseHex)) {
      return "";
    }
    return SdyGlCoverHex.lastBaseHex;
  }

  /**
   * 预写封面色——染 renderer 并刷新进度条。
   */
  static void primeBaseHex(String hex) {
    // An empty, null or stock color changes nothing, not even the seek bar.
    if (hex == null || hex.isEmpty() || SdyGlCoverHex.isStockGreen(hex)) return;
    SdyGlCoverHex.lastBaseHex = hex;
    // Only claims the color for the current cover URL when no URL owns it yet.
    if (SdyGlCoverHex.lastBaseHexUrl.isEmpty()) SdyGlCoverHex.lastBaseHexUrl = SdyGlCoverHex.coverUrlKey;
    applyHexToRenderer(hex);
    // A fog waiting for a color opens now that one is known.
    if (pendingOn) MAIN.post(flushPendingOn);
    SdyPageLayout.paintSeekBarIfShowing();
  }

  /**
   * 封面绑定入口——caller 只传 (url,colorHint)。同 URL 去重。
   * 本方法只管<b>封面色绑定</b>；fog 显隐由 @link #setActive(boolean) 决定。
   *
   * @param coverUrl 封面 URL
   * @param colorHint 封面色（非 stock）
   */
  static void bindCoverColor(String coverUrl, String colorHint) {
    // Null and surrounding whitespace both become "", so " " and null count as the same URL.
    String url = coverUrl == null ? "" : coverUrl.trim();
    String hint = colorHint == null ? "" : colorHint.trim();
    // Dedupe rule: binding the same non-empty URL again without a usable hint keeps the stored
    // color and fetches nothing.
    boolean sameUrl = url.equals(SdyGlCoverHex.coverUrlKey);
    if (!sameUrl) SdyGlCoverHex.coverUrlKey = url;

    if (!hint.isEmpty() && !SdyGlCoverHex.isStockGreen(hint)) {
      // Adds a leading '#' when it is missing, e.g. "336699" becomes "#336699".
      SdyGlCoverHex.lastBaseHex = hint.charAt(0) == '#' ? hint : "#" + hint;
      SdyGlCoverHex.lastBaseHexUrl = url;
      applyHexToRenderer(SdyGlCoverHex.lastBaseHex);
      if (pendingOn) MAIN.post(flushPendingOn);
      // A fetch runs even when a hint was given.
      pullCoverHex(url);
    } else if (url.isEmpty()) {
      SdyGlCoverHex.lastBaseHex = "";
      SdyGlCoverHex.lastBaseHexUrl = "";
    } else if (!sameUrl) {
      // A color cached for this exact URL is reused at once; only a positive cached value counts.
      if (!url.isEmpty() && url.equals(SdyGlCoverHex.cachedCoverUrl) && SdyGlCoverHex.cachedCoverRgb > 0) {
        SdyGlCoverHex.applyCoverRgb(SdyGlCoverHex.cachedCoverRgb);
      } else {
        // Clears the old cover's color so it is not shown under the new cover while the fetch
        // runs.
        SdyGlCoverHex.lastBaseHex = "";
        SdyGlCoverHex.lastBaseHexUrl = "";
      }
      pullCoverHex(url);
    }

    // Runs on every path, including the deduped one.
    SdyPageLayout.paintSeekBarIfShowing();
  }

  /**
   * 当前封面 URL key（bindCoverColor 写入）。
   */
  static String peekCoverUrlKey() {
    return SdyGlCoverHex.coverUrlKey == null ? "" : SdyGlCoverHex.coverUrlKey;
  }

  /**
   * lastBaseHex 所属封面 URL。
   */
  static String peekBaseHexUrl() {
    return SdyGlCoverHex.lastBaseHexUrl == null ? "" : SdyGlCoverHex.lastBaseHexUrl;
  }

  /**
   * 封面色 ARGB。无封面色 / stock / 属于旧封面 / 纯黑 → 0。
   */
  static int rawCoverColorInt() {
    if (SdyGlCoverHex.lastBaseHex == null || SdyGlCoverHex.lastBaseHex.isEmpty() || SdyGlCoverHex.isStockGreen(SdyGlCoverHex.lastBaseHex)) {
      return 0;
    }
    // 颜色所属封面 URL 与当前封面不一致——仍是旧封面色。
    if (SdyGlCoverHex.lastBaseHexUrl != null && !SdyGlCoverHex.lastBaseHexUrl.isEmpty() && SdyGlCoverHex.coverUrlKey != null && !SdyGlCoverHex.coverUrlKey.isEmpty() && !SdyGlCoverHex.lastBaseHexUrl.equals(SdyGlCoverHex.coverUrlKey)) {
      // Both URLs must be non-empty to compare; with owner "a" and current cover "b" the result is
      // 0.
      return 0;
    }
    int rgb = SdyGlCoverHex.parseRgb(SdyGlCoverHex.lastBaseHex);
    // Pure black parses to 0 and is reported as "no color".
    if ((rgb & 0xFFFFFF) == 0) return 0;
    // Tests the parsed value again in its #RRGGBB form, so a spelling the first check did not
    // match is still caught.
    if (SdyGlCoverHex.isStockGreen(String.format("#%06X", rgb & 0xFFFFFF))) return 0;
    // Forces full alpha; 0x336699 becomes 0xFF336699.
    return 0xFF000000 | rgb;
  }

  static void applyHexToRenderer(String hex) {
    if (fog == null || hex == null || hex.isEmpty() || SdyGlCoverHex.isStockGreen(hex)) return;
    int rgb = SdyGlCoverHex.parseRgb(hex);
    fog.renderer.setBaseFromRgb(rgb);
  }

  /**
   * 标记开雾意图——等封面色到来。
   */
  static void markPendingOn() {
    // Only sets the flag; nothing is posted until a usable color arrives through primeBaseHex or
    // bindCoverColor.
    pendingOn = true;
  }

  /**
   * page 色——取自 renderer。无 fog / 无封面 / stock → #1A1A1A。
   */
  static int pageColorInt() {
    // Falls back to opaque 0xFF1A1A1A whenever the renderer has no usable base color to work from.
    if (fog == null || SdyGlCoverHex.lastBaseHex == null || SdyGlCoverHex.lastBaseHex.isEmpty() || SdyGlCoverHex.isStockGreen(SdyGlCoverHex.lastBaseHex)) {
      return 0xFF1A1A1A;
    }
    return fog.renderer.pageColorInt();
  }

  /**
   * 抽屉开后——overlay 提到最前、web 透明、刷播放器底、按 usesFogBg 设 window 底色。
   */
  static void afterSheetIn() {
    View overlay = SdyNativePlayerSession.current().attachedOverlay();
    // Puts the overlay above its siblings, so the now-transparent web does not cover it.
    if (overlay != null) overlay.bringToFront();
    if (web != null) web.setBackgroundColor(Color.TRANSPARENT);
    SdyPlayerBg.apply();
    Window w = activity != null ? activity.getWindow() : null;
    if (w != null) {
      // When the fog is the backdrop, the window matches its page color; otherwise it stays
      // transparent.
      int c = SdyNativePlayerSession.current().usesFogBg() ? pageColorInt() : Color.TRANSPARENT;
      w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(c));
    }
  }

  /**
   * 抽屉关前——window 透明；web 在 usesFogBg 时透明、否则浅色底；再停雾并显示网页。
   */
  static void prepareSheetOut(View overlay) {
    Activity a = activity;
    Window w = a != null ? a.getWindow() : null;
    if (w != null) w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
    // When the fog is not the backdrop, the web gets an opaque light fill so nothing shows through
    // it once the fog is removed.
    if (web != null) web.setBackgroundColor(SdyNativePlayerSession.current().usesFogBg() ? Color.TRANSPARENT : 0xFFEEF2F7);
    if (!SdyNativePlayerSession.current().usesFogBg()) {
      pauseFogKeepCover();
    } else {
      pauseFogSurface();
    }
    SdyGlWebStack.showWeb();
  }

  /**
   * 清挂起的开雾意图；雾仍 active 时保持 fog 可见并持续渲染。
   */
  static void pauseFogSurface() {
    pendingOn = false;
    MAIN.removeCallbacks(flushPendingOn);
    surfacePaused = false;
    // Only an active fog is forced visible and set to render continuously; an inactive one is left
    // as it is.
    if (fog != null && active) {
      fog.setVisibility(View.VISIBLE);
      fog.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }
  }

  // ---- 薄代理
  static void prepareWindowForOpen() {
  }

  static void prepareWebPaintForSheet() {
    SdyGlWebStack.prepareWebPaintForSheet();
  }

  static void raiseWebForSheet() {
    SdyGlWebStack.raiseWebForSheet();
  }

  static void restoreWebBox(View webView) {
    SdyGlWebStack.restoreWebBox(webView);
  }

  static int webAboveOverlay(View root) {
    return SdyGlWebStack.webAboveOverlay(root);
  }

  static void lowerWebAfterSheet() {
    // While the player is on screen, its background is repainted instead of showing the web.
    if (SdyNativePlayerSession.current().isShowing()) {
      SdyPlayerBg.apply();
    } else {
      SdyGlWebStack.showWeb();
    }
  }

  /**
   * Both stack methods hand off to the same surface method, so they behave the same way.
   */
  static void stackUnderOverlay(View overlay) {
    SdyGlFogSurface.stackFogInsideOverlay(overlay);
  }

  static void stackInsideOverlay(View overlay) {
    SdyGlFogSurface.stackFogInsideOverlay(overlay);
  }

  static int fogRot() {
    return SdyGlFogSurface.fogRot();
  }

  static void restoreUnderWeb() {
    SdyGlFogSurface.restoreUnderWeb();
  }

  /**
   * Reads the surface class's own state, not this class's active field.
   */
  static boolean isActive() {
    return SdyGlFogSurface.isActive();
  }

  static boolean isStackedUnderOverlay() {
    return SdyGlFogSurface.isStackedUnderOverlay();
  }

  static SdyGlCloudRenderer liveRenderer() {
    return SdyGlFogSurface.liveRenderer();
  }

  static boolean isSurfaceReady() {
    return SdyGlFogSurface.isSurfaceReady();
  }

  static boolean isShaderOk() {
    return SdyGlFogSurface.isShaderOk();
  }

  static int cloudCount() {
    return SdyGlFogSurface.cloudCount();
  }

  static int textureW() {
    return SdyGlFogSurface.textureW();
  }

  static int textureH() {
    return SdyGlFogSurface.textureH();
  }

  static boolean isFogDisplayed() {
    return SdyGlFogSurface.isFogDisplayed();
  }

  static boolean isFogRunning() {
    return SdyGlFogSurface.isFogRunning();
  }

  /**
   * Unlike its neighbours, this value comes from the renderer class.
   */
  static int fogLumMin() {
    return SdyGlCloudRenderer.fogLumMin();
  }

  static int fogLumMax() {
    return SdyGlFogSurface.fogLumMax();
  }

  static int fogLumLow() {
    return SdyGlFogSurface.fogLumLow();
  }

  static int fogLumMid() {
    return SdyGlFogSurface.fogLumMid();
  }

  static int fogLumTop() {
    return SdyGlFogSurface.fogLumTop();
  }

  static int fogLumSpan() {
    return SdyGlFogSurface.fogLumSpan();
  }

  static int fogSpread() {
    return SdyGlFogSurface.fogSpread();
  }

  static int fogBufW() {
    return SdyGlFogSurface.fogBufW();
  }

  static int fogBufH() {
    return SdyGlFogSurface.fogBufH();
  }

  static int fogMs() {
    return SdyGlFogSurface.fogMs();
  }

  static int fogGap() {
    return SdyGlFogSurface.fogGap();
  }

  /**
   * 合成 jank 实测就绪
   */
  static int fogJankReady() {
    return SdyGlFogSurface.fogJankReady();
  }

  /**
   * 合成 jank 最近窗合成数
   */
  static int fogJankN() {
    return SdyGlFogSurface.fogJankN();
  }

  /**
   * 合成 jank 最近窗卡帧数
   */
  static int fogJankOver() {
    return SdyGlFogSurface.fogJankOver();
  }

  /**
   * 合成 jank 最近窗最大间隔
   */
  static int fogJankMax() {
    return SdyGlFogSurface.fogJankMax();
  }

  /**
   * 合成 jank 最近窗 95 分位
   */
  static int fogJankP95() {
    return SdyGlFogSurface.fogJankP95();
  }

  static int detailLevel() {
    return SdyGlFogSurface.detailLevel();
  }

  static int preset() {
    return SdyGlFogSurface.preset();
  }

  static int scalePct() {
    return SdyGlFogSurface.scalePct();
  }

  /**
   * preset setter。
   */
  static void setPreset(int p) {
    SdyGlFogSurface.setPreset(p);
  }

  static int land() {
    return SdyGlFogSurface.land();
  }

  /**
   * land setter。
   */
  static void setLand(boolean b) {
    SdyGlFogSurface.setLand(b);
  }

  /**
   * detail setter。
   */
  static void setDetailLevel(int n) {
    SdyGlFogSurface.setDetailLevel(n);
  }

  /**
   * 渲染灰度。
   */
  static int fogGray() {
    return SdyGlFogSurface.fogGray();
  }

  /**
   * 亮度抬升。
   */
  static int fogLift() {
    return SdyGlFogSurface.fogLift();
  }

  static int baseColorInt() {
    return SdyGlFogSurface.baseColorInt();
  }

  static int fogBaseLum() {
    return SdyGlFogSurface.fogBaseLum();
  }

  static int fogPageLum() {
    return SdyGlFogSurface.fogPageLum();
  }

  static int fogMistLum() {
    return SdyGlFogSurface.fogMistLum();
  }

  static int fogVisW() {
    return SdyGlFogSurface.fogVisW();
  }

  static int fogVisH() {
    return SdyGlFogSurface.fogVisH();
  }

  static int fogBoxW() {
    return SdyGlFogSurface.fogBoxW();
  }

  static int fogBoxH() {
    return SdyGlFogSurface.fogBoxH();
  }

  static int fogIndex() {
    return SdyGlFogSurface.fogIndex();
  }

  static int fogWebGone() {
    return SdyGlFogSurface.fogWebGone();
  }

  static int fogAlphaPct() {
    return SdyGlFogSurface.fogAlphaPct();
  }

  static String coverKind() {
    return SdyGlFogSurface.coverKind();
  }

  /**
   * fog surface 当前 parent 类型。
   */
  static String parentKind() {
    return SdyGlFogSurface.parentKind();
  }

  /**
   * 隐藏网页。
   */
  static void hideWeb() {
    SdyGlWebStack.hideWeb();
  }

  /**
   * Activity.onPause 时转给 fog surface。
   */
  static void onPause() {
    SdyGlFogSurface.hostOnPause();
  }

  /**
   * Activity.onResume 时转给 fog surface。
   */
  static void onResume() {
    SdyGlFogSurface.hostOnResume();
  }

  /**
   * caller 语义壳——抽屉开时走单一出口。
   */
  static void revealWebForSheet() {
    // Same as prepareWebPaintForSheet; it is only a name for callers.
    prepareWebPaintForSheet();
  }

  /**
   * caller 语义壳——抽屉关时走单一出口。
   */
  static void concealWebAfterSheet() {
    lowerWebAfterSheet();
  }

  /**
   * 按封面 URL 拉取封面色。
   */
  static void pullCoverHex(String url) {
    SdyGlCoverHex.pullCoverHex(url);
  }

  // 换 activity 时丢弃旧 host 的 fog 与引用
  private static void dropStaleHost() {
    // Clears the same flags and queued flush as an off tap, so nothing from the old activity fires
    // later.
    MAIN.removeCallbacks(flushPendingOn);
    pendingOn = false;
    active = false;
    surfacePaused = false;
    stackedUnderOverlay = false;
    if (fog != null) {
      fog.onPause();
      if (fog.getParent() instanceof ViewGroup) ((ViewGroup) fog.getParent()).removeView(fog);
      // Setting this to null makes the next ensure build a new view for the new activity.
      fog = null;
    }
    // Both references are nulled; ensure stores the new ones right after this returns.
    web = null;
    activity = null;
  }

}
