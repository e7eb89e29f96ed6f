/*
 * Capacitor host activity that builds its own bridge. onCreate registers the custom plugins before
 * super.onCreate, because the bridge built in load adds initialPlugins. load records boot timing
 * segments, installs the crash store and sets a server path only after privacy consent. It then
 * routes the launch intent through onNewIntent. Resume and pause forward lifecycle to the GL
 * background and the playback service, and resume also hands any pending WeChat auth result to the
 * page.
 */
package com.drarolia.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.Logger;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Touched first, so the boot clock starts before plugin registration and the splash
        // screen.
        SdyBootClock.touch();
        registerPlugin(PlaybackKeepAlivePlugin.class);
        registerPlugin(SdyVideoPlugin.class);
        registerPlugin(PlayerUiPlugin.class);
        registerPlugin(StatusBarPlugin.class);
        registerPlugin(CrashLogPlugin.class);
        registerPlugin(GlBgPlugin.class);
        registerPlugin(SdyFollowReadPlugin.class);
        registerPlugin(SdyBootPlugin.class);
        registerPlugin(SdySkinZipPlugin.class);
        registerPlugin(SdyWxLoginPlugin.class);
        // The AndroidX splash API must be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * 自建 bridge：加载默认 CapConfig，已同意隐私时改用 SdyBootEntry 给出的服务路径。
     */
    @Override
    protected void load() {
        SdyBootClock.markSeg("install");
        SdyCrashLogStore.install(this);
        Logger.debug("Starting BridgeActivity");
        SdyBootClock.markSeg("capconfig");
        CapConfig config = CapConfig.loadDefault(this);
        SdyBootClock.markSeg("bootpick");
        // Without consent no server path is set, so the bridge serves what the default config
        // gives.
        if (SdyBootEntry.privacyAccepted(this)) {
            // 仅在已同意隐私时指定服务路径
            bridgeBuilder.setServerPath(SdyBootEntry.livingRoomServerPath(this));
        }
        this.bridge = bridgeBuilder.addPlugins(this.initialPlugins).setConfig(config).create();
        this.keepRunning = true;
        SdyExoWarm.warm(getApplicationContext());
        SdyBootClock.markSeg("bridge");
        // Sends the launch intent through the same path as later intents, so cold-start pay
        // returns reach SdyPayReturn too.
        onNewIntent(getIntent());
    }

    /** 新 intent 交给 SdyPayReturn 处理支付回跳。 */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent);
        SdyPayReturn.open(this, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 回前台时再触发一次绘制
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            // Asks for a redraw on the next animation frame; any failure here is swallowed so
            // resume continues.
            if (wv != null) wv.postInvalidateOnAnimation();
        } catch (Throwable ignored) {}
        SdyGlWarm.arm(this);
        SdyGlBgHost.onResume();
        MediaPlaybackService.onUiForeground();
        // 读取待处理的微信授权结果并交给 WebView
        String wx = SdyWxAuth.consumePendingResult();
        if (wx != null && !wx.isEmpty()) applyWxResultToWebView(wx);
    }

    /** 把本机微信授权结果（{session,ticket}）交给 WebView，转手 SdyWxBind.onNativeResult 完成登录。 */
    private void applyWxResultToWebView(String resultJson) {
        Bridge b = getBridge();
        if (b == null) return;
        final WebView wv = b.getWebView();
        if (wv == null) return;
        // 写入 localStorage 并回调 SdyWxBind；页面未就绪则每 400ms 重试
        final String js = "(function(){try{var r=" + resultJson + ";if(r.session)try{localStorage.setItem('drarolia_native_php_sess_v1',String(r.session))}catch(e){};if(r.ticket)try{localStorage.setItem('sdy_wx_bind_ticket',String(r.ticket))}catch(e){};if(window.SdyWxBind&&typeof window.SdyWxBind.onNativeResult==='function'){window.SdyWxBind.onNativeResult(r);return 'ok';}}catch(e){}return 'wait';})()";
        // One-element arrays act as mutable holders that the anonymous classes can capture;
        // tickRef lets the runnable reschedule itself.
        final int[] tries = {0};
        final Runnable[] tickRef = new Runnable[1];
        tickRef[0] = new Runnable() { @Override public void run() {
            wv.evaluateJavascript(js, new ValueCallback<String>() {
                @Override public void onReceiveValue(String value) {
                    // evaluateJavascript hands back a JSON-encoded string such as "\"ok\"", which
                    // is why indexOf is used and not equals.
                    if (value != null && value.indexOf("ok") >= 0) return;
                    // Trace: tries is 0 after the first miss, and the check stops once it reaches
                    // 30, so at most 31 evaluations run, 400 ms apart.
                    if (tries[0]++ >= 30) return; // ~12s 上限
                    wv.postDelayed(tickRef[0], 400);
                }
            });
        } };
        wv.postDelayed(tickRef[0], 400);
    }

    @Override
    public void onPause() {
        // 切后台：通知 GL 背景暂停
        SdyGlBgHost.onPause();
        super.onPause();
    }
}
