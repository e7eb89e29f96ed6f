/*
 * Static helpers that run audio standby player work on the Android main thread and answer
 * Capacitor calls from there. onMain runs a task immediately when already on the main looper and
 * posts it otherwise, so warmCall and restoreCall may resolve their call after they return.
 * onMainBool instead blocks the caller until a result arrives or two seconds pass.
 */
package com.drarolia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class SdyAudioStandbyMain {

    private SdyAudioStandbyMain() {
    }

    static void onMain(Runnable fn) {
        if (fn == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fn.run();
        } else {
            new Handler(Looper.getMainLooper()).post(fn);
        }
    }

    /**
     * After the 2-second wait, returns whatever result[0] holds, which is still false if the
     * posted task has not run yet; an exception from fn also yields false.
     */
    static boolean onMainBool(Callable<Boolean> fn) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return fn.call();
            } catch (Exception e) {
                return false;
            }
        }
        final boolean[] result = new boolean[]{false};
        final CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                result[0] = fn.call();
            } catch (Exception e) {
                result[0] = false;
            }
            latch.countDown();
        });
        try {
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    /**
     * Returns fallback at once, without waiting for mainRun to run.
     */
    static boolean hopClaim(boolean fallback, Runnable mainRun) {
        onMain(mainRun);
        return fallback;
    }

    static void warmCall(Context context, PluginCall call) {
        final String url = call != null ? call.getString("url", "") : "";
        final JSObject payload = new JSObject();
        payload.put("native", 1);
        // A missing context or an empty url resolves immediately with ok=false and reason
        // empty-url.
        if (context == null || url == null || url.isEmpty()) {
            payload.put("ok", false);
            payload.put("reason", "empty-url");
            if (call != null) call.resolve(payload);
            return;
        }
        onMain(() -> {
            try {
                SdyAudioStandby.warm(
                        context,
                        url,
                        call != null ? call.getString("trackId", "") : "",
                        call != null ? call.getString("title", "") : "",
                        call != null ? call.getString("artist", "") : "");
                // ok reports only whether SdyAudioStandby.standby is non-null after warm; any
                // Throwable gives reason warm-fail instead.
                payload.put("ok", SdyAudioStandby.standby != null);
            } catch (Throwable t) {
                payload.put("ok", false);
                payload.put("reason", "warm-fail");
            }
            if (call != null) call.resolve(payload);
        });
    }

    static void restoreCall(PluginCall call) {
        // play defaults to true when there is no call or no play key.
        final boolean play = call == null || call.getBoolean("play", true);
        onMain(() -> {
            final JSObject payload = new JSObject();
            payload.put("ok", SdyAudioStandby.restore(play));
            payload.put("native", 1);
            if (call != null) call.resolve(payload);
        });
    }
}
