/*
 * Capacitor plugin named DraroLiaBoot that exposes boot decisions, the splash GIF, boot timing and
 * OTA zip extraction to the web layer. Entry payloads come from SdyBootEntry.resolve. Splash calls
 * run on the UI thread when an activity is present.
 */
package com.drarolia.app;

import android.app.Activity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DraroLiaBoot")
public class SdyBootPlugin extends Plugin {

    @PluginMethod
    public void openLivingRoom(PluginCall call) {
        // Switches the bridge first, then resolves with a new resolve, which re-reads the snapshot
        // cleared inside openLivingRoom and caches it again.
        SdyBootEntry.openLivingRoom(getBridge(), getContext());
        call.resolve(entryPayload());
    }

    @PluginMethod
    public void getEntry(PluginCall call) {
        // Uses the cached preferences snapshot, so the applied revision may lag behind the stored
        // one until openLivingRoom clears it.
        call.resolve(entryPayload());
    }

    @PluginMethod
    public void playSplashGif(PluginCall call) {
        final Activity activity = getActivity();
        // Without an activity the current state is returned and nothing plays; otherwise the call
        // resolves only when play invokes its callback.
        if (activity == null) {
            call.resolve(SdySplashGif.state());
            return;
        }
        activity.runOnUiThread(() ->
                SdySplashGif.play(activity, () -> call.resolve(SdySplashGif.state())));
    }

    @PluginMethod
    public void hideSplashGif(PluginCall call) {
        final Activity activity = getActivity();
        Runnable hide = () -> {
            SdySplashGif.hide();
            call.resolve(SdySplashGif.state());
        };
        if (activity != null) activity.runOnUiThread(hide);
        else hide.run();
    }

    @PluginMethod
    public void getSplashGif(PluginCall call) {
        call.resolve(SdySplashGif.state());
    }

    @PluginMethod
    public void getBootClock(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("elapsedMs", SdyBootClock.elapsedMs());
        ret.put("segs", SdyBootClock.segList());
        call.resolve(ret);
    }

    // Extraction runs on the shared IO executor; the result is delivered on the UI thread.
    @PluginMethod
    public void unzipOtaZip(PluginCall call) {
        final String zip = call.getString("zipPath", "");
        final String dest = call.getString("destDir", "");
        final String sha = call.getString("sha256", "");
        final Integer bytesArg = call.getInt("bytes");
        final long bytes = bytesArg == null ? 0L : bytesArg.longValue();
        if (zip == null || zip.isEmpty() || dest == null || dest.isEmpty()) {
            // A missing zipPath or destDir rejects with the message unzip without using the
            // executor.
            finishUnzipCall(call, null, "unzip");
            return;
        }
        SdyBg.io(() -> {
            try {
                final int n = SdyOtaUnzip.unzip(getContext(), zip, dest, sha, bytes);
                final JSObject ret = new JSObject();
                ret.put("n", n);
                finishUnzipCall(call, ret, null);
            } catch (Exception e) {
                final String msg = e.getMessage();
                // An exception with no message also rejects as unzip; otherwise its message is
                // passed through.
                finishUnzipCall(call, null, msg == null || msg.isEmpty() ? "unzip" : msg);
            }
        });
    }

    private void finishUnzipCall(PluginCall call, JSObject payload, String rejectMsg) {
        final Activity activity = getActivity();
        Runnable onUi = () -> {
            // rejectMsg takes precedence over payload, so each invocation settles the call once.
            if (rejectMsg != null) call.reject(rejectMsg);
            else call.resolve(payload);
        };
        if (activity != null) activity.runOnUiThread(onUi);
        else onUi.run();
    }

    private JSObject entryPayload() {
        SdyBootEntry.Choice c = SdyBootEntry.resolve(getContext());
        JSObject ret = new JSObject();
        ret.put("source", c.source);
        // revision is sent as a string, so the full long value reaches JavaScript without number
        // rounding.
        ret.put("revision", String.valueOf(c.revision));
        ret.put("localPath", c.localPath);
        ret.put("useOta", c.useOta);
        return ret;
    }
}
