/*
 * Handles a return intent with scheme "drarolia" and host "vip". It opens the living room in the
 * Capacitor bridge, then polls the WebView every 500 ms, up to 24 times, to find and click the VIP
 * profile button. If the bridge or the page never becomes ready, a crash-log entry records the
 * reason.
 */
package com.drarolia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

/**
 * 支付回跳 → pay.vip-return。
 */
final class SdyPayReturn {
    /**
     * Poll budget: 24 checks 500 ms apart, about 12 seconds.
     */
    private static final int TRIES = 24;

    private SdyPayReturn() {
    }

    static void open(Activity act, Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // Other schemes or hosts, a missing intent and non-bridge activities are all ignored
        // without logging.
        if (uri == null || !"drarolia".equals(uri.getScheme()) || !"vip".equals(uri.getHost())) {
            return;
        }
        if (!(act instanceof BridgeActivity)) {
            return;
        }
        Bridge bridge = ((BridgeActivity) act).getBridge();
        if (bridge == null || bridge.getWebView() == null) {
            miss(act, "no-bridge");
            return;
        }
        SdyBootEntry.openLivingRoom(bridge, act);
        tick(act, bridge.getWebView(), 0);
    }

    private static void tick(final Activity act, final WebView web, final int attempt) {
        web.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The script returns 'wait' until both the content-app global and the button
                // exist, then clicks the button and returns 'ok'.
                String js = "(function(){if(!window.SdyContentApp)return 'wait';"
                        + "var b=document.getElementById('btn-profile-vip');if(!b)return 'wait';b.click();return 'ok';})()";
                web.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // The result comes back as a JSON-encoded string, so the quoted "ok" is
                        // found with indexOf.
                        if (value != null && value.indexOf("ok") >= 0) {
                            return;
                        }
                        // Attempts count from 0, so the check at attempt 23 is the last one before
                        // "no-page" is logged.
                        if (attempt + 1 >= TRIES) {
                            miss(act, "no-page");
                            return;
                        }
                        tick(act, web, attempt + 1);
                    }
                });
            }
        }, 500L);
    }

    private static void miss(Activity act, String reason) {
        // Any failure while building or writing the entry is swallowed, so logging never breaks
        // the return flow.
        try {
            JSONObject p = new JSONObject();
            p.put("reason", reason);
            p.put("key", "vip");
            p.put("via", "java");
            p.put("back", "app");
            p.put("landed", "wait");
            SdyCrashLogStore.append(act, SdyCrashLogStore.fromPluginFields(act, "accept", "error",
                    "[accept] pay.vip-return", "", "", "", "", true, p.toString()));
        } catch (Throwable ignored) {
        }
    }
}
