/*
 * Maps the current mode spec's bg id to one of the background entities in ALL, keeps that entity
 * attached to the session overlay and detaches the rest. apply detaches the others first, then
 * attaches the chosen one with a base colour hex. It also sets the landscape flag for modes that
 * use it and syncs ambient audio with the spec. An unknown bg id falls back to the none background
 * and writes a crash-log entry.
 */
package com.drarolia.app;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

/**
 * 背景 registry：模式→实体选择。js=native-compose.bg。
 */
final class SdyPlayerBg {
    /**
     * of returns the first entry whose bgId equals the spec's bg.
     */
    static final SdyNativeBg[] ALL = new SdyNativeBg[]{
            SdyNoneBg.I,
            SdyFogBg.I,
            SdyGifBg.I,
            SdyFireBg.I,
            SdyStarsBg.I,
            SdyWaveBg.I,
            SdyColorBg.I,
            SdyImageBg.I,
    };

    private SdyPlayerBg() {
    }

    static SdyNativeBg of(SdyPlayerMode.Spec spec) {
        if (spec == null) {
            return SdyNoneBg.I;
        }
        String bg = spec.bg == null ? "" : spec.bg;
        for (int i = 0; i < ALL.length; i++) {
            if (bg.equals(ALL[i].bgId())) {
                return ALL[i];
            }
        }
        // An empty or "none" id falls back silently, while any other unmatched id is logged as
        // "bg-miss".
        if (!bg.isEmpty() && !"none".equals(bg)) {
            persistFail("bg-miss", bg, 0);
        }
        return SdyNoneBg.I;
    }

    static SdyNativeBg current() {
        return of(SdyPlayerMode.current());
    }

    static void setLand(boolean land) {
        current().setLand(land);
    }

    static void apply() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        SdyPlayerMode.Spec spec = SdyPlayerMode.current();
        SdyNativeBg hit = of(spec);
        // Every entity other than the chosen one is detached even when there is no overlay, and n
        // counts them for the log.
        int n = detachOthers(hit);
        // Without an attached overlay the chosen entity is detached too and ambient audio stops.
        if (overlay == null) {
            hit.detach();
            SdyAmbientAudio.stop();
            return;
        }
        if (spec == null) {
            persistFail("no-spec", "none", n);
        }
        String hex = attachHex(spec);
        // The none background is followed by the cream page fill.
        if (hit == SdyNoneBg.I) {
            hit.attach(overlay, hex);
            SdyPageVisual.paintCreamPage();
        } else {
            hit.attach(overlay, hex);
            if (attachLand(spec)) {
                hit.setLand(SdyNativePlayerSession.current().isFakeLandscape());
            }
        }
        SdyAmbientAudio.applyFromSpec(overlay.getContext());
        SdyAmbientAudio.syncFxFromSpec();
    }

    private static int detachOthers(SdyNativeBg hit) {
        int n = 0;
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i] != hit) {
                ALL[i].detach();
                n++;
            }
        }
        return n;
    }

    private static String attachHex(SdyPlayerMode.Spec spec) {
        if (spec == null) {
            return null;
        }
        // Fog and PCM modes start from the GL host's base colour and colour mode from SdyColorBg's
        // primed hex. Every other mode gets null.
        if (spec.usesFog() || spec.usesPcm()) {
            return SdyGlBgHost.peekBaseHex();
        }
        if (spec.usesColor()) {
            return SdyColorBg.primedHex();
        }
        return null;
    }

    private static boolean attachLand(SdyPlayerMode.Spec spec) {
        return spec != null && (spec.usesGif() || spec.usesGl() || spec.usesStars() || spec.usesPcm());
    }

    private static void persistFail(String reason, String bg, int detachedN) {
        final View overlay = SdyNativePlayerSession.current().attachedOverlay();
        // Only an attached, visible overlay leads to a log entry, so failures on a hidden page are
        // not recorded.
        if (overlay == null || overlay.getVisibility() != View.VISIBLE) {
            return;
        }
        Context ctx = overlay.getContext();
        if (ctx == null) {
            return;
        }
        try {
            JSONObject p = new JSONObject();
            p.put("reason", reason == null || reason.isEmpty() ? "fail" : reason);
            p.put("bg", bg == null ? "" : bg);
            p.put("attached", 0);
            p.put("detachedN", detachedN);
            SdyCrashLogStore.append(ctx, SdyCrashLogStore.fromPluginFields(ctx, "accept", "error",
                    "[accept] native-compose.bg", "", "", "", "", true, p.toString()));
        } catch (Throwable ignored) {
        }
    }
}
