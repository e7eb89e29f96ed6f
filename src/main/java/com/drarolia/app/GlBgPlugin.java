/*
 * Forwards JS requests to SdyGlBgHost, which runs an OpenGL background layer behind the WebView.
 * Every host call is posted to the main looper through one shared Handler, so calls run on the UI
 * thread in the order they were posted. attach binds the host to the current activity and WebView;
 * it runs after load and again before each setActive, so a toggle still works if the first attach
 * had no WebView yet. revealWeb and concealWeb are meant to bracket a sheet shown over the
 * background.
 */
package com.drarolia.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 唱片 OpenGL 背景层 → {@link SdyGlBgHost}。
 */
@CapacitorPlugin(name = "DraroLiaGlBg")
public class GlBgPlugin extends Plugin {

    /**
     * Static, so every instance posts to the same main-thread queue.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        super.load();
        MAIN.post(this::attach);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void setActive(PluginCall call) {
        // With no "on" argument the result is false, so a bare setActive turns the background off.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // kind is only echoed back in the result and is never passed to the host.
        final String kind = call.getString("kind", "cloud");
        final String base = call.getString("base", "");
        MAIN.post(() -> {
            // attach comes first so the host is bound before it is toggled.
            attach();
            SdyGlBgHost.setActive(on, base);
            // 开启时重新应用播放器背景
            if (on) SdyPlayerBg.apply();
            JSObject ret = new JSObject();
            // Reports the host's actual state after the call, which can differ from the requested
            // value.
            ret.put("on", SdyGlBgHost.isActive());
            ret.put("kind", kind);
            ret.put("view", "gl");
            ret.put("stacked", SdyGlBgHost.isStackedUnderOverlay());
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void revealWeb(PluginCall call) {
        MAIN.post(() -> {
            SdyGlBgHost.revealWebForSheet();
            call.resolve();
        });
    }

    @PluginMethod
    public void concealWeb(PluginCall call) {
        MAIN.post(() -> {
            SdyGlBgHost.concealWebAfterSheet();
            call.resolve();
        });
    }

    private void attach() {
        AppCompatActivity act = getActivity();
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        // If either is missing nothing is bound, yet setActive still calls the host.
        if (act != null && wv != null) {
            SdyGlBgHost.ensure(act, wv);
        }
    }
}
