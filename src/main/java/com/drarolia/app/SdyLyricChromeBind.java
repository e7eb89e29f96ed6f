package com.drarolia.app;

import android.view.View;

final class SdyLyricChromeBind {
  private SdyLyricChromeBind() {}

  /**
   * 拼音条 / 翻译条可见性:沉浸式且非短 chrome 时全部隐藏;
   * 否则按是否有拼音/翻译数据显示。
   */
  static void apply() {
    // With no lyric style, nothing here is touched.
    if (SdyNativePlayerSession.current().lyricNone()) return;
    if (SdyNativePlayerSession.current().attachedOverlay() == null) return;
    View py = SdyNativePlayerPage.pageView(R.id.sdy_native_player_pinyin);
    View tr = SdyNativePlayerPage.pageView(R.id.sdy_native_player_translation);
    View pyBar = SdyNativePlayerPage.pageView(R.id.sdy_native_py_bar);
    // Immersive with short chrome does not return here; it falls through to the data-driven path
    // below.
    if (SdyNativePlayerSession.current().usesImmersiveChrome() && !SdyLyricPaint.chromeShort()) {
      if (py != null) py.setVisibility(View.GONE);
      if (tr != null) tr.setVisibility(View.GONE);
      if (pyBar != null) pyBar.setVisibility(View.GONE);
      SdyCloudIcons.paintCloudIcons();
      return;
    }
    boolean hasPinyin = SdyLyricPaint.hasPinyinData();
    // A translation needs data and one of the classic, zhuokai or immersive lyric styles.
    boolean hasTrans = SdyLyricPaint.hasTransData()
        && (SdyNativePlayerSession.current().lyricClassic() || SdyNativePlayerSession.current().lyricZhuokai()
            || SdyNativePlayerSession.current().lyricImmersive());
    if (py != null) {
      py.setVisibility(hasPinyin ? View.VISIBLE : View.GONE);
      py.setAlpha(1f);
    }
    if (tr != null) {
      tr.setVisibility(hasTrans ? View.VISIBLE : View.GONE);
      tr.setAlpha(1f);
    }
    if (pyBar != null) {
      // The bar is never shown in immersive chrome, even when pinyin or a translation is present.
      pyBar.setVisibility(!SdyNativePlayerSession.current().usesImmersiveChrome() && (hasPinyin || hasTrans)
          ? View.VISIBLE : View.GONE);
    }
    SdyCloudIcons.paintCloudIcons();
    // paintCloudIcons 之后再确保有拼音时拼音可见。
    if (py != null && hasPinyin) py.setVisibility(View.VISIBLE);
  }
}
