/*
 * Gathers a snapshot of the cloud-fog background into one JSObject. Most keys are filled from
 * static getters on SdyGlBgHost (sizes, index, alpha, cover colour, preset) and SdyGlCloudRenderer
 * (shader, cloud count, luminance samples, frame timing), and the seek bar keys from
 * SdyOverlayMetrics. put keeps no state of its own and only writes into the caller's object, so it
 * can run on every probe. A few keys are fixed literals or derived here rather than read, and
 * colours become uppercase hex strings without a leading #.
 */
package com.drarolia.app;

import com.getcapacitor.JSObject;

/** 云雾背景层探针字段。 */
final class SdyPlayerProbeFog {

    /**
     * Private constructor, so the class cannot be instantiated from outside and is used only
     * through the static put.
     */
    private SdyPlayerProbeFog() {}

    /**
     * Writes the fog keys into ret in source order; ret must be non-null, and because JSObject.put
     * replaces an existing value, any key already in ret with one of these names is overwritten
     * with the reading taken here.
     */
    static void put(JSObject ret) {
        ret.put("fogLand", com.drarolia.app.SdyGlBgHost.land());
        ret.put("fogRot", com.drarolia.app.SdyGlBgHost.fogRot());
        ret.put("glOn", com.drarolia.app.SdyGlBgHost.isActive());
        ret.put("glStacked", com.drarolia.app.SdyGlBgHost.isStackedUnderOverlay());
        ret.put("glReady", com.drarolia.app.SdyGlBgHost.isSurfaceReady());
        ret.put("glShader", com.drarolia.app.SdyGlCloudRenderer.isShaderOk());
        ret.put("glClouds", com.drarolia.app.SdyGlCloudRenderer.liveCloudCount());
        ret.put("glW", com.drarolia.app.SdyGlBgHost.textureW());
        ret.put("glH", com.drarolia.app.SdyGlBgHost.textureH());
        ret.put("glParent", com.drarolia.app.SdyGlBgHost.parentKind());
        // fogShown and fogRun are flattened to 1 or 0, while glOn, glStacked and glReady above go
        // in exactly as their getters return them.
        ret.put("fogShown", com.drarolia.app.SdyGlBgHost.isFogDisplayed() ? 1 : 0);
        ret.put("fogRun", com.drarolia.app.SdyGlBgHost.isFogRunning() ? 1 : 0);
        ret.put("fogSpread", com.drarolia.app.SdyGlCloudRenderer.fogSpread());
        // 雾画面亮度采样
        ret.put("fogLumMin", com.drarolia.app.SdyGlCloudRenderer.fogLumMin());
        ret.put("fogLumMax", com.drarolia.app.SdyGlCloudRenderer.fogLumMax());
        ret.put("fogLumSampled", com.drarolia.app.SdyGlCloudRenderer.fogLumSampled());
        // 低/中/高层亮度 + 两端差
        ret.put("fogLumLow", com.drarolia.app.SdyGlCloudRenderer.fogLumLow());
        ret.put("fogLumMid", com.drarolia.app.SdyGlCloudRenderer.fogLumMid());
        ret.put("fogLumTop", com.drarolia.app.SdyGlCloudRenderer.fogLumTop());
        ret.put("fogLumSpan", com.drarolia.app.SdyGlCloudRenderer.fogLumSpan());
        ret.put("fogBaseLum", com.drarolia.app.SdyGlCloudRenderer.fogBaseLum());
        ret.put("fogPageLum", com.drarolia.app.SdyGlCloudRenderer.fogPageLum());
        ret.put("fogMistLum", com.drarolia.app.SdyGlCloudRenderer.fogMistLum());
        ret.put("fogVisW", com.drarolia.app.SdyGlBgHost.fogVisW());
        ret.put("fogVisH", com.drarolia.app.SdyGlBgHost.fogVisH());
        ret.put("fogBoxW", com.drarolia.app.SdyGlBgHost.fogBoxW());
        ret.put("fogBoxH", com.drarolia.app.SdyGlBgHost.fogBoxH());
        ret.put("fogIndex", com.drarolia.app.SdyGlBgHost.fogIndex());
        ret.put("fogAlpha", com.drarolia.app.SdyGlBgHost.fogAlphaPct());
        ret.put("fogCover", com.drarolia.app.SdyGlBgHost.coverKind());
        // 颜色统一输出为无 # 的十六进制
        ret.put("fogHex", String.format("%06X", com.drarolia.app.SdyGlCloudRenderer.liveBaseColorInt() & 0xFFFFFF));
        ret.put("seekFill", String.format("%06X", com.drarolia.app.SdyOverlayMetrics.seekBarFillInt() & 0xFFFFFF));
        // seekTrack is not masked and uses %08X, so alpha stays in front: 0x80FFFFFF becomes
        // "80FFFFFF", and a negative int still prints as its eight two's-complement digits.
        ret.put("seekTrack", String.format("%08X", com.drarolia.app.SdyOverlayMetrics.seekBarTrackInt()));
        ret.put("seekKind", com.drarolia.app.SdyOverlayMetrics.seekBarKind());
        // peekBaseHex must not return null, since startsWith is called on the result; a leading #
        // is cut so coverHex matches the other hex keys, e.g. "#1A2B3C" becomes "1A2B3C" and
        // "1A2B3C" is kept unchanged.
        String hex0 = com.drarolia.app.SdyGlBgHost.peekBaseHex();
        ret.put("coverHex", hex0.startsWith("#") ? hex0.substring(1) : hex0);
        ret.put("coverHexUrl", com.drarolia.app.SdyGlBgHost.peekBaseHexUrl());
        ret.put("coverUrlKey", com.drarolia.app.SdyGlBgHost.peekCoverUrlKey());
        // fogCloudN uses the same liveCloudCount getter as glClouds, so both keys report the cloud
        // count.
        ret.put("fogCloudN", com.drarolia.app.SdyGlCloudRenderer.liveCloudCount());
        ret.put("fogWebGone", com.drarolia.app.SdyGlBgHost.fogWebGone());
        ret.put("fogScale", com.drarolia.app.SdyGlBgHost.scalePct());
        ret.put("fogDetail", com.drarolia.app.SdyGlBgHost.detailLevel());
        ret.put("fogPreset", com.drarolia.app.SdyGlBgHost.preset());
        ret.put("fogBufW", com.drarolia.app.SdyGlCloudRenderer.fogBufW());
        ret.put("fogBufH", com.drarolia.app.SdyGlCloudRenderer.fogBufH());
        // fogShader, fogSpec and fogSteps are fixed literals written on every call, not read from
        // the renderer.
        ret.put("fogShader", "surge");
        ret.put("fogSpec", 1);
        ret.put("fogSteps", 0);
        // fogLayers is derived here from detailLevel: a level of 4 or more reports 3 layers,
        // anything lower (e.g. 3) reports 2.
        ret.put("fogLayers", com.drarolia.app.SdyGlBgHost.detailLevel() >= 4 ? 3 : 2);
        ret.put("fogMs", com.drarolia.app.SdyGlCloudRenderer.fogMs());
        ret.put("fogGap", com.drarolia.app.SdyGlCloudRenderer.fogGap());
        ret.put("fogGapRaw", com.drarolia.app.SdyGlCloudRenderer.fogGapRaw());
        ret.put("fogJankReady", com.drarolia.app.SdyGlCloudRenderer.fogJankReady());
        ret.put("fogJankN", com.drarolia.app.SdyGlCloudRenderer.fogJankN());
        ret.put("fogJankOver", com.drarolia.app.SdyGlCloudRenderer.fogJankOver());
        ret.put("fogJankMax", com.drarolia.app.SdyGlCloudRenderer.fogJankMax());
        ret.put("fogJankP95", com.drarolia.app.SdyGlCloudRenderer.fogJankP95());
        ret.put("fogGray", com.drarolia.app.SdyGlCloudRenderer.fogGray());
        ret.put("fogLift", com.drarolia.app.SdyGlCloudRenderer.fogLift());
    }
}
