/*
 * Background option with id "none": attaching only pauses the fog while keeping the cover, and
 * colour updates just prime the GL base colour.
 */
package com.drarolia.app;

import android.view.View;

/** id=none：无背景，暂停 fog，只保留封面底色。 */
final class SdyNoneBg implements SdyNativeBg {
  static final SdyNoneBg I = new SdyNoneBg();

  private SdyNoneBg() {}

  @Override
  public String bgId() { return "none"; }

  @Override
  public void attach(View host, String uiCover) {
    detach();
  }

  @Override
  public void detach() {
    SdyGlBgHost.pauseFogKeepCover();
  }

  @Override
  public void setLand(boolean land) {
    // 无背景，无需横屏布局。
  }

  @Override
  public void setCoverHex(String hex) {
    SdyGlBgHost.primeBaseHex(hex);
  }
}
