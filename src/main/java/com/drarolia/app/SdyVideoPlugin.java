/*
 * Capacitor plugin that exposes the native video engine to the web layer. Every plugin method
 * posts its engine work to the engine's main() handler, so commands run in the order they arrive
 * and resolve from there. Entering video pauses the audio engine, makes the WebView's parent chain
 * transparent and shows the black host underneath. detach hides the host, releases the engine and
 * restores the home background. Engine updates are forwarded as progress events.
 */
package com.drarolia.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewParent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 原生视频插件：引擎操作都 post 到引擎主线程，视频画面在 WebView 下层的黑幕宿主里。
 */
@CapacitorPlugin(name = "DraroLiaVideo")
public class SdyVideoPlugin extends Plugin {
    /** 页面首页底色 */
    private static final int WEB_HOME_BG = 0xFFEEF2F7;

    /** 动画态=WebView 到 content 全链路透明（黑底和视频在下层），
     * 静止态=恢复首页底色 */
    private void paintWebChrome(boolean anim) {
        // Without a bridge or WebView there is nothing to paint.
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        int c = anim ? Color.TRANSPARENT : WEB_HOME_BG;
        android.view.View v = getBridge().getWebView();
        // Walks from the WebView up through its parents, painting each one, and stops after
        // android.R.id.content or at the root. A transparent chain lets the host below show
        // through.
        while (v != null) {
            v.setBackgroundColor(c);
            if (v.getId() == android.R.id.content) {
                break;
            }
            ViewParent p = v.getParent();
            v = (p instanceof android.view.View) ? (android.view.View) p : null;
        }
    }

    @Override
    public void load() {
        super.load();
        // Registers the sink on load; each engine update becomes a progress event with playing,
        // ended, positionMs and durationMs.
        SdyNativeVideoEngine.get(getContext()).setSink((playing, ended, posMs, durMs) -> {
            JSObject data = new JSObject();
            data.put("playing", playing);
            data.put("ended", ended);
            data.put("positionMs", posMs);
            data.put("durationMs", durMs);
            notifyListeners("progress", data);
        });
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        String url = call.getString("url", "");
        // The URL is checked on the calling thread, so a bad value rejects with "bad url" before
        // anything is queued.
        if (url == null || url.isEmpty() || !SdyNativeVideoEngine.urlAllowed(url)) {
            call.reject("bad url");
            return;
        }
        // The activity is captured here and used later inside the posted task.
        Activity a = getActivity();
        SdyNativeVideoEngine engine = SdyNativeVideoEngine.get(getContext());
        // 进视频先暂停听书，再透底、显示黑幕并开始准备
        engine.main().post(() -> {
            MediaPlaybackService.pauseAudioEngine();
            paintWebChrome(true);
            SdyVideoHost.ensure(a);
            SdyVideoHost.show(a);
            engine.prepare(getContext(), url, null);
            call.resolve();
        });
    }

    @PluginMethod
    public void preload(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || url.isEmpty() || !SdyNativeVideoEngine.urlAllowed(url)) {
            call.reject("bad url");
            return;
        }
        SdyNativeVideoEngine engine = SdyNativeVideoEngine.get(getContext());
        engine.main().post(() -> {
            engine.preload(getContext(), url);
            call.resolve();
        });
    }

    @PluginMethod
    public void takePreload(PluginCall call) {
        SdyNativeVideoEngine engine = SdyNativeVideoEngine.get(getContext());
        Activity a = getActivity();
        engine.main().post(() -> {
            // ready is false when no preloaded media was taken; the host is then left as it was.
            boolean ok = engine.takePreload();
            // 命中预加载：透底并显示黑幕
            if (ok) {
                paintWebChrome(true);
                SdyVideoHost.show(a);
            }
            JSObject out = new JSObject();
            out.put("ready", ok);
            call.resolve(out);
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        Activity a = getActivity();
        SdyNativeVideoEngine engine = SdyNativeVideoEngine.get(getContext());
        engine.main().post(() -> {
            // Like prepare, play pauses audio, makes the WebView transparent and shows the host
            // before starting, so resuming after a hide shows the picture again.
            MediaPlaybackService.pauseAudioEngine();
            paintWebChrome(true);
            SdyVideoHost.show(a);
            engine.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        SdyNativeVideoEngine engine = SdyNativeVideoEngine.get(getContext());
        engine.main().post(() -> {
            engine.pause();
            call.resolve();
        });
    }

    @PluginMethod
    public void seek(PluginCall call) {
        Integer ms = call.getInt("ms");
        // A missing ms seeks to 0.
        int target = ms == null ? 0 : ms;
        SdyNativeVideoEngine engine = SdyNativeVideoEngine.get(getContext());
        engine.main().post(() -> {
            engine.seek(target);
            call.resolve();
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        SdyNativeVideoEngine engine = SdyNativeVideoEngine.get(getContext());
        engine.main().post(() -> {
            JSObject out = new JSObject();
            out.put("playing", engine.isPlaying());
            out.put("ended", engine.isEnded());
            out.put("positionMs", engine.position());
            out.put("durationMs", engine.duration());
            call.resolve(out);
        });
    }

    @PluginMethod
    public void detach(PluginCall call) {
        Activity a = getActivity();
        if (a != null) {
            // The host is hidden on the UI thread, while pause, release and repainting wait in the
            // engine queue.
            a.runOnUiThread(() -> SdyVideoHost.hide(a));
        }
        SdyNativeVideoEngine engine = SdyNativeVideoEngine.get(getContext());
        engine.main().post(() -> {
            engine.pause();
            engine.release();
            paintWebChrome(false);
            call.resolve();
        });
    }

    @PluginMethod
    public void setLandscape(PluginCall call) {
        // Boolean.TRUE.equals turns a null option into false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        Activity a = getActivity();
        // 排在之前排队的引擎命令之后
        SdyNativeVideoEngine.get(getContext()).main().post(() -> {
            SdyVideoHost.setLandscape(a, on);
            call.resolve();
        });
    }
}
