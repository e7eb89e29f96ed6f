/*
 * Holds the WeChat login state shared in the process and talks to the login server. fetchState
 * requests a state value over HTTP and keeps the PHPSESSID cookie from the reply. sendAuth
 * registers with the WeChat SDK and sends an authorization request carrying that state. Mode,
 * pending result and bind ticket are stored by one part of the app and read by another; the
 * consume methods return the value and clear it.
 */
package com.drarolia.app;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 微信登录：从服务端拉 state、拾取 session cookie，并拉起微信授权。
 */
public final class SdyWxAuth {
    public static final String TAG = "SdyWxAuth";
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String API_BASE = "https://app.example/base";

    // 进程内共享的 cookie、state、绑定票据与待处理结果
    private static volatile String sessionId = "";
    private static volatile String lastState = "";
    private static volatile String bindTicket = "";
    private static volatile String pendingMode = "";
    private static volatile String pendingResult = "";

    private SdyWxAuth() {}

    public static String lastState() { return lastState; }
    public static String getSessionId() { return sessionId; }
    public static String getBindTicket() { return bindTicket; }
    public static void stashBindTicket(String t) { bindTicket = t == null ? "" : t; }
    public static void setMode(String m) { pendingMode = m == null ? "" : m; }
    /**
     * Returns the stored mode and resets it to empty, so a second call yields "".
     */
    public static String consumeMode() { String m = pendingMode; pendingMode = ""; return m; }
    public static void setPendingResult(String r) { pendingResult = r == null ? "" : r; }
    public static String consumePendingResult() { String r = pendingResult; pendingResult = ""; return r; }

    /** 从 Set-Cookie 中拾取 PHPSESSID */
    public static void absorbSessionCookie(String setCookie) {
        if (setCookie == null) return;
        // Takes the first PHPSESSID pair and drops the 10 characters of the name and "=". For
        // example, "PHPSESSID=abc; path=/" gives abc.
        String[] parts = setCookie.split(";");
        for (String p : parts) {
            String t = p.trim();
            if (t.startsWith("PHPSESSID=")) {
                sessionId = t.substring(10);
                break;
            }
        }
    }

    /** 同步拉 state；顺手存 session cookie */
    public static String fetchState(Context ctx) {
        // A blocking call with a 10s connect timeout and a 15s read timeout.
        try {
            URL url = new URL(API_BASE + "/api/wx-login.php?action=state");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            StringBuilder sb = new StringBuilder();
            // For non-200 replies the body is read from the error stream, so the cookie is still
            // taken, but null is returned.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    code == 200 ? conn.getInputStream() : conn.getErrorStream(), StandardCharsets.UTF_8))) {
                String l;
                while ((l = r.readLine()) != null) sb.append(l);
            }
            String sc = conn.getHeaderField("Set-Cookie");
            if (sc != null) absorbSessionCookie(sc);
            if (code != 200) return null;
            // A 200 reply without state yields "", which startLogin treats as failure.
            return new JSONObject(sb.toString()).optString("state", "");
        } catch (Exception e) {
            // Any I/O or JSON error is logged and reported as null.
            Log.i(TAG, "fetchState failed: " + e.getMessage());
            return null;
        }
    }

    /** 拉起微信授权 */
    public static boolean sendAuth(Context ctx, String state) {
        IWXAPI api = WXAPIFactory.createWXAPI(ctx.getApplicationContext(), APP_ID, true);
        if (api == null) return false;
        api.registerApp(APP_ID);
        // Returns false when WeChat is not installed, before lastState changes.
        if (!api.isWXAppInstalled()) return false;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // lastState keeps the state actually sent, with null stored as "".
        lastState = state == null ? "" : state;
        req.state = lastState;
        return api.sendReq(req);
    }
}
