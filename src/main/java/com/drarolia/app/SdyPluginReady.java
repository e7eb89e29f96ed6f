package com.drarolia.app;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;

/** DraroLiaPlayback 的就绪等待与引擎状态回包。 */
final class SdyPluginReady {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Starts the engine work and reports readiness to the callback it is handed. */
    interface Starter {
        void start(SdyNativePlayerEngine.ReadyCb cb);
    }

    private SdyPluginReady() {}

    /**
     * Settles the call once: resolves with the engine state when ready, or rejects with code
     * play.not-ready and the engine's message.
     */
    static void await(PluginCall call, Starter starter) {
        final AtomicBoolean settled = new AtomicBoolean();
        starter.start(new SdyNativePlayerEngine.ReadyCb() {
            @Override
            public void onReady() {
                if (settled.compareAndSet(false, true)) putState(call);
            }

            @Override
            public void onError(String message) {
                if (settled.compareAndSet(false, true)) {
                    SdyBridgeCode.reject(call, "play.not-ready", message);
                }
            }
        });
    }

    /** The engine is read on the main thread, where its snapshot is filled. */
    static void putState(PluginCall call) {
        MAIN.post(() -> {
            SdyNativePlayerEngine.Snapshot s = MediaPlaybackService.engineSnapshot();
            JSObject o = new JSObject();
            o.put("ready", s.ready);
            o.put("playing", s.playing);
            o.put("isPlaying", s.isPlaying);
            o.put("ended", s.ended);
            o.put("buffering", s.buffering);
            o.put("playWhenReady", s.playWhenReady);
            o.put("currentTime", s.currentTime);
            o.put("duration", s.duration);
            o.put("buffered", s.buffered);
            o.put("url", s.url);
            o.put("trackId", s.trackId);
            o.put("nextId", s.nextId);
            o.put("itemN", s.itemN);
            call.resolve(o);
        });
    }
}
