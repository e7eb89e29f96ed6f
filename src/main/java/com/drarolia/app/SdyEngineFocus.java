/*
 * Configures an ExoPlayer builder for media playback of speech content, lets the player manage
 * audio focus, and pauses when output becomes noisy, such as when headphones are unplugged.
 */
package com.drarolia.app;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

final class SdyEngineFocus {

    private SdyEngineFocus() {
    }

    static ExoPlayer.Builder apply(Context context, ExoPlayer.Builder builder) {
        if (builder == null) {
            return builder;
        }
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build();
        // The true argument hands audio focus requests and losses to the player.
        return builder.setAudioAttributes(attrs, true)
                .setHandleAudioBecomingNoisy(true);
    }

}
