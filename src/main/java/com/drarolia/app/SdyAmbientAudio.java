/*
 * Starts and stops a looping background sound on the main thread, driven by the current
 * player-mode spec and an in-process user switch. The plugin entry points run on the UI thread.
 * The toggle path flips the switch and re-runs applyFromSpec, and the stop path tears playback
 * down. Both then push button state through syncFxFromSpec and resolve the call. applyFromSpec
 * picks stop, reuse or start, and start always calls stop first, so the static field holds at most
 * one ExoPlayer. loadedAsset and lastError are shared state copied into plugin replies for
 * diagnosis.
 */
package com.drarolia.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;

/**
 * 背景设计声音的原生播放：按当前 spec + 用户开关起停循环播放。
 *
 * 三个入口：
 *  - applyFromSpec(ctx)：按当前 spec + 开关增删声
 *  - pluginToggle：切开关 + 增删声
 *  - pluginStop：清开关 + 立刻停声
 */
final class SdyAmbientAudio {
    private SdyAmbientAudio() {}

    /**
     * Main-looper handler, used when the plugin has no Activity and always by syncFxFromSpec, so
     * UI updates run as a later task on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static ExoPlayer player;
    /**
     * Asset key of the loaded loop, empty when nothing was started or start failed; applyFromSpec
     * compares it to decide whether a playing loop can be kept.
     */
    private static String loadedAsset = "";
    /**
     * 用户开关（默认关），仅存于进程内。
     */
    private static boolean userOn = false;
    /**
     * 最近一次失败原因（诊断用）。空=无失败/正常停播。
     * 取值：no-ctx / no-asset / start-fail。
     */
    private static String lastError = "";

    static boolean isOn() {
        return userOn;
    }

    /**
     * 复位用户开关（默认关）。
     */
    static void resetUserOn() {
        userOn = false;
    }

    static String lastError() {
        return lastError == null ? "" : lastError;
    }

    static String loadedAsset() {
        return loadedAsset == null ? "" : loadedAsset;
    }

    /**
     * 🎵：切开关 + 立刻应用 + 回 {on, asset, error}。
     */
    static void pluginToggle(PlayerUiPlugin plugin, PluginCall call) {
        // Flip, apply and reply run in one Runnable so every player change happens on the main
        // thread, which applyFromSpec requires.
        Runnable r = () -> {
            boolean on = toggle(plugin.getContext());
            syncFxFromSpec();
            JSObject out = new JSObject();
            out.put("on", on);
            out.put("asset", loadedAsset());
            out.put("error", lastError());
            call.resolve(out);
        };
        Activity a = plugin.getActivity();
        // runOnUiThread runs the task at once when already on the UI thread; otherwise both
        // branches queue it on the main looper.
        if (a != null) a.runOnUiThread(r); else MAIN.post(r);
    }

    /**
     * ⏹：停声 + 清 🎵 开关 + 回 {on:false}。
     */
    static void pluginStop(PlayerUiPlugin plugin, PluginCall call) {
        Runnable r = () -> {
            // Stop before clearing the switch; syncFxFromSpec then reads userOn as false, and the
            // reply reports on:false even if nothing was playing.
            stop();
            resetUserOn();
            syncFxFromSpec();
            JSObject out = new JSObject();
            out.put("on", false);
            call.resolve(out);
        };
        Activity a = plugin.getActivity();
        if (a != null) a.runOnUiThread(r); else MAIN.post(r);
    }

    /**
     * 切 🎵 开关：取反 + 立刻应用 → 返回新态。
     */
    static boolean toggle(Context ctx) {
        userOn = !userOn;
        applyFromSpec(ctx);
        return userOn;
    }

    static void stop() {
        // Cleared even when no player exists, so every stop leaves the "no failure, nothing
        // loaded" state.
        lastError = "";
        loadedAsset = "";
        if (player == null) return;
        // A RuntimeException from an already-released player is swallowed, and the field is still
        // nulled afterwards.
        try {
            player.stop();
            player.release();
        } catch (RuntimeException ignored) {
            /* 已释放 */
        }
        player = null;
    }

    /**
     * 按当前 spec + 开关增删声。有声背景 + 开→起播/复用循环；关或无声→停。主线程调。
     */
    static void applyFromSpec(Context ctx) {
        SdyPlayerMode.Spec s = SdyPlayerMode.current();
        // A spec without a usable audio asset stops playback whatever the switch says; stop leaves
        // lastError empty.
        if (s == null || !s.hasAudio || s.audioAsset == null || s.audioAsset.isEmpty()) {
            stop();
            return;
        }
        if (!userOn) {
            stop();
            lastError = "";
            return;
        }
        // A missing context records no-ctx but leaves any running loop alone.
        if (ctx == null) {
            lastError = "no-ctx";
            return;
        }
        // A null file means the asset could not be resolved; lastError is set after stop because
        // stop clears it.
        File f = SdyChazuoAsset.file(ctx, s.audioAsset);
        if (f == null) {
            stop();
            lastError = "no-asset"; // 解析不到声文件
            return;
        }
        // The same asset already playing is kept as is; the same asset paused or stalled falls
        // through to start and is rebuilt.
        if (player != null && s.audioAsset.equals(loadedAsset) && player.isPlaying()) {
            lastError = "";
            return;
        }
        start(ctx, s.audioAsset, f);
    }

    private static void start(Context ctx, String asset, File file) {
        // stop releases the old player and clears state; loadedAsset is set before building so the
        // catch can reset it.
        stop();
        loadedAsset = asset;
        lastError = "";
        try {
            player = new ExoPlayer.Builder(ctx.getApplicationContext()).build();
            // Passing false for handleAudioFocus means this player neither requests nor reacts to
            // audio focus.
            player.setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(C.USAGE_GAME)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SONIFICATION)
                    .build(),
                false
            );
            // Fixed half volume; REPEAT_MODE_ONE replays the single item without end.
            player.setVolume(0.5f);
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
            MediaItem item = MediaItem.fromUri(Uri.fromFile(file));
            player.setMediaItem(item);
            player.prepare();
            player.play();
        } catch (RuntimeException ignored) {
            lastError = "start-fail"; // ExoPlayer 起播失败
            player = null;
            loadedAsset = "";
        }
    }

    /** 把当前 🎵/特效按钮态同步到界面。 */
    static void syncFxFromSpec() {
        // Runs as a posted task, so it reads the spec and userOn at run time. The last argument
        // lights the audio button only when the switch is on and the spec has audio.
        MAIN.post(() -> {
            SdyPlayerMode.Spec s = SdyPlayerMode.current();
            boolean hasAudio = s != null && s.hasAudio;
            SdyActionChrome.setFxChrome(s != null && s.hasEffect, hasAudio, SdyStarsBg.effectOn(), userOn && hasAudio);
        });
    }
}
