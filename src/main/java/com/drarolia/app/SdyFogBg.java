/*
 * Fog background as a stateless singleton that hands each SdyNativeBg call to static methods of
 * SdyGlBgHost. attach selects host preset 6, ensures the host when the view's context is an
 * Activity, then either activates it with a colour or marks it pending, and stacks it inside the
 * holder's overlay.
 */
package com.drarolia.app;

import android.app.Activity;
import android.view.View;

/**
 * 雾背景：交给 SdyGlBgHost 绘制。
 */
final class SdyFogBg implements SdyNativeBg {
    /**
     * Shared instance; the constructor is private, so this is the only one.
     */
    static final SdyFogBg I = new SdyFogBg();

    private SdyFogBg() {}

    @Override
    public String bgId() {
        return "fog";
    }

    @Override
    public void attach(View holder, String coverHex) {
        // With no view there is no context to attach the host to, so nothing changes.
        if (holder == null) return;
        SdyGlBgHost.setPreset(6);
        // The host is ensured only for an Activity context; with any other context the later calls
        // still run.
        if (holder.getContext() instanceof android.app.Activity) {
            SdyGlBgHost.ensure((android.app.Activity) holder.getContext(), SdyGlBgHost.web);
        }
        // 未传入 hex 时取已有底色；仍没有则标记待开启
        String hex = coverHex;
        if (hex == null || hex.isEmpty()) hex = SdyGlBgHost.peekBaseHex();
        if (hex != null && !hex.isEmpty()) {
            SdyGlBgHost.setActive(true, hex);
        } else {
            SdyGlBgHost.markPendingOn();
        }
        SdyGlBgHost.stackInsideOverlay(holder);
    }

    @Override
    public void detach() {
        // 暂停雾，保留底色遮盖
        SdyGlBgHost.pauseFogKeepCover();
    }

    @Override
    public void setLand(boolean land) {
        // Orientation goes straight to the host.
        SdyGlBgHost.setLand(land);
    }

    @Override
    public void setCoverHex(String hex) {
        // Primes the base colour; a fog still waiting for one opens with it.
        SdyGlBgHost.primeBaseHex(hex);
    }
}
