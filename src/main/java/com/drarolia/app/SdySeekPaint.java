/*
 * Styles the player page's seek bars and keeps their position and buffer in step with engine
 * snapshots. one applies the track and thumb drawables, padding and tints from SdyOverlayMetrics
 * and optionally restyles the time labels; bindPlay, bindPulse and bindRandom map
 * currentTime/duration onto a 0–1000 progress scale and then call buf for the buffered secondary
 * progress. Every binder leaves progress alone while SdyNativePlayerSeek reports a drag.
 */
package com.drarolia.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

final class SdySeekPaint {

    private SdySeekPaint() {
    }

    /**
     * Looks the bar up by id through SdyNativePlayerPage; withTimes also recolours the
     * current-time and duration labels at 13sp.
     */
    static void one(Context c, int seekId, boolean withTimes) {
        SeekBar sb = SdyNativePlayerPage.pageView(seekId);
        if (sb == null || c == null) {
            return;
        }
        Drawable track = ContextCompat.getDrawable(c, R.drawable.sdy_seek_track);
        Drawable th = ContextCompat.getDrawable(c, R.drawable.sdy_seek_thumb);
        if (track != null) {
            // mutate gives this bar its own drawable state, so tinting it does not alter other
            // users of the same resource.
            sb.setProgressDrawable(track.mutate());
        }
        if (th != null) {
            Drawable thM = th.mutate();
            int sz = SdyNativePlayerSession.current().dp(c, 12);
            // The thumb gets explicit 12dp bounds before it is attached.
            thM.setBounds(0, 0, sz, sz);
            sb.setThumb(thM);
        }
        sb.setSplitTrack(false);
        int hp = SdyNativePlayerSession.current().dp(c, 6);
        int vp = SdyNativePlayerSession.current().dp(c, 4);
        sb.setPadding(hp, vp, hp, vp);
        // Thumb and filled track share one fill colour; the unfilled track and the buffered part
        // are tinted separately.
        ColorStateList tintFill = ColorStateList.valueOf(SdyOverlayMetrics.seekBarFillInt());
        sb.setThumbTintList(tintFill);
        sb.setProgressTintList(tintFill);
        sb.setProgressBackgroundTintList(ColorStateList.valueOf(SdyOverlayMetrics.seekBarTrackInt()));
        sb.setSecondaryProgressTintList(ColorStateList.valueOf(bufferInt()));
        if (!withTimes) {
            return;
        }
        View ct = SdyNativePlayerPage.pageView(R.id.sdy_native_player_time);
        View cd = SdyNativePlayerPage.pageView(R.id.sdy_native_player_duration);
        int txt = SdyOverlayMetrics.seekBarTimeInt();
        if (ct instanceof TextView) {
            TextView tv = (TextView) ct;
            tv.setTextColor(txt);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        }
        if (cd instanceof TextView) {
            TextView tv = (TextView) cd;
            tv.setTextColor(txt);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        }
    }

    /** 轨道色加 64 alpha（上限 224），表示已缓冲。 */
    static int bufferInt() {
        int fg = SdyOverlayMetrics.seekBarTrackInt();
        int alpha = Math.min(224, ((fg >>> 24) & 0xFF) + 64);
        return (alpha << 24) | (fg & 0x00FFFFFF);
    }

    /**
     * Enabled only when the duration exceeds 0.25 and the player is neither locked nor in
     * follow-read mode; with no usable duration the bar is reset to 0.
     */
    static void bindPlay(SeekBar bar, SdyNativePlayerEngine.Snapshot snap) {
        if (bar == null || snap == null) {
            return;
        }
        boolean hasDur = snap.duration > 0.25;
        bar.setEnabled(hasDur && !SdyPlayerState.locked && !SdyPlayerState.followReadOn);
        // Skipped while the user drags, so the thumb is not pulled back under their finger.
        if (!SdyNativePlayerSeek.seekDragging) {
            if (hasDur) {
                // Example: currentTime 30 of duration 120 gives round(0.25 * 1000) = 250, clamped
                // to 0–1000.
                bar.setProgress(
                        Math.max(
                                0,
                                Math.min(
                                        1000,
                                        (int) Math.round((snap.currentTime / snap.duration) * 1000d))));
            } else {
                bar.setProgress(0);
            }
        }
        buf(bar, snap);
    }

    /**
     * Position-only refresh: it never changes the enabled state and, without a usable duration,
     * keeps the last progress instead of zeroing it.
     */
    static void bindPulse(SeekBar bar, SdyNativePlayerEngine.Snapshot snap) {
        if (bar == null || snap == null) {
            return;
        }
        boolean hasDur = snap.duration > 0.25;
        if (!SdyNativePlayerSeek.seekDragging && hasDur) {
            bar.setProgress(
                    Math.max(
                            0,
                            Math.min(
                                    1000,
                                    (int) Math.round((snap.currentTime / snap.duration) * 1000d))));
        }
        buf(bar, snap);
    }

    /**
     * Same as bindPlay except that follow-read mode does not disable the bar.
     */
    static void bindRandom(SeekBar bar, SdyNativePlayerEngine.Snapshot snap) {
        if (bar == null || snap == null) {
            return;
        }
        boolean hasDur = snap.duration > 0.25;
        bar.setEnabled(hasDur && !SdyPlayerState.locked);
        if (!SdyNativePlayerSeek.seekDragging) {
            if (hasDur) {
                bar.setProgress(
                        Math.max(
                                0,
                                Math.min(
                                        1000,
                                        (int) Math.round((snap.currentTime / snap.duration) * 1000d))));
            } else {
                bar.setProgress(0);
            }
        }
        buf(bar, snap);
    }

    static void buf(SeekBar bar, SdyNativePlayerEngine.Snapshot snap) {
        if (bar == null || snap == null) {
            return;
        }
        // The negated comparison also catches a NaN duration, which would otherwise reach the
        // division below.
        if (!(snap.duration > 0.25)) {
            bar.setSecondaryProgress(0);
            return;
        }
        // Buffered time is clamped to 0..duration first: 90 buffered of 120 gives 750.
        int sec =
                (int) Math.round((Math.max(0, Math.min(snap.buffered, snap.duration)) / snap.duration) * 1000d);
        bar.setSecondaryProgress(Math.max(0, Math.min(1000, sec)));
    }
}
