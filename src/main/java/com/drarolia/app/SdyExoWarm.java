/*
 * Builds and at once releases one ExoPlayer in work queued through SdyBg.io, ignoring any failure.
 * A null context does nothing.
 */
package com.drarolia.app;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

/** 后台预热 ExoPlayer（建后即释放） */
final class SdyExoWarm {
    private SdyExoWarm() {}

    static void warm(final Context ctxApp) {
        if (ctxApp == null) return;
        SdyBg.io(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A failure here never reaches the caller.
                            new ExoPlayer.Builder(ctxApp).build().release();
                        } catch (Throwable ignore) {
                            /* 静默 */
                        }
                    }
                });
    }
}
