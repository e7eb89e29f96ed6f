/*
 * Receives the WeChat SDK's callback and turns it into a pending result for the app. onCreate and
 * onNewIntent pass the intent to the SDK, which calls onResp. A failed or empty authorization
 * becomes a notice only. Otherwise callback reads the mode from SdyWxAuth: bind and rebind return
 * the code at once, while login posts it to the server on a background thread and maps the reply
 * to JSON. deliver consumes SdyWxAuth's pending result, adds a user-facing notice, stores it again
 * and returns to MainActivity.
 */
package com.drarolia.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drarolia.app.MainActivity;
import com.drarolia.app.SdyWxAuth;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 微信开放平台回调入口（包名必须是 com.drarolia.app.wxapi）。
 *
 *   登录      : POST wx-login.php action=callback&code=&state=  （带上已有的 PHPSESSID Cookie）→
 *               已绑定=登录态 / 未绑定=ticket，需绑定手机号
 *   绑定/换绑 : 不调接口，直接把拿到的 code 作为待取结果交回
 *   授权结果经 SdyWxAuth.setPendingResult 交回，再拉起 MainActivity。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "SdyWxAuth";
    /**
     * Created in onCreate and reused by onNewIntent, so onNewIntent relies on onCreate having run
     * first.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // If the SDK throws while handling the intent, the activity closes without storing any
        // result.
        try { api.handleIntent(getIntent(), this); } catch (Exception e) { finish(); }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newer intent.
        setIntent(intent);
        try { api.handleIntent(intent, this); } catch (Exception e) { finish(); }
    }

    /**
     * Requests coming from WeChat are ignored; only responses are acted on.
     */
    @Override public void onReq(BaseReq req) {}

    @Override
    public void onResp(BaseResp resp) {
        // Responses other than authorization go back to the app without touching the pending
        // result.
        if (!(resp instanceof SendAuth.Resp)) { backToApp(); return; }
        SendAuth.Resp r = (SendAuth.Resp) resp;
        // A non-OK error code, or an OK response with a null or empty code, counts as not
        // authorized.
        if (r.errCode != BaseResp.ErrCode.ERR_OK || r.code == null || r.code.isEmpty()) {
            deliver(authCancelText(r.errCode));
            return;
        }
        callback(r.code, r.state);
    }

    /** 登录：把 code 发到服务端完成登录/绑定判定（后台线程）；绑定/换绑：直接交回 code。结果写入 SdyWxAuth 待取结果。 */
    private void callback(final String code, final String state) {
        // The mode is consumed here, once per response; null or any value other than bind or
        // rebind takes the login path.
        final String mode = SdyWxAuth.consumeMode();
        if ("bind".equals(mode) || "rebind".equals(mode)) {
            // 绑定/换绑：不调接口，直接把 code 交给页面处理
            try {
                JSONObject obj = new JSONObject();
                obj.put("mode", mode);
                obj.put("code", code == null ? "" : code);
                // If building the JSON throws, nothing is stored, but deliver still shows the
                // notice.
                SdyWxAuth.setPendingResult(obj.toString());
            } catch (Exception ignore) {}
            deliver("微信授权成功，正在" + ("rebind".equals(mode) ? "换绑" : "绑定") + "…");
            return;
        }
        // Network I/O runs off the main thread; the outcome is posted back through the main
        // Looper.
        new Thread(new Runnable() {
            @Override public void run() {
                // pending stays empty on a non-200 status or an exception, so only a notice
                // reaches the app.
                String pending = "";
                String notice;
                try {
                    URL u = new URL("https://backend.example/app/api/wx-login.php");
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    String sess = SdyWxAuth.getSessionId();
                    // Sending the existing session cookie lets the server tie this login to the
                    // app's current session.
                    if (!sess.isEmpty()) conn.setRequestProperty("Cookie", "PHPSESSID=" + sess);
                    String body = "action=callback&code=" + URLEncoder.encode(code, "UTF-8")
                            + "&state=" + URLEncoder.encode(state == null ? "" : state, "UTF-8");
                    conn.setDoOutput(true);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    // From here on, inside run, code means the HTTP status rather than the
                    // authorization code.
                    int code = conn.getResponseCode();
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(
                            code == 200 ? conn.getInputStream() : conn.getErrorStream(),
                            StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = br.readLine()) != null) sb.append(line);
                    }
                    String setCookie = conn.getHeaderField("Set-Cookie");
                    if (setCookie != null) SdyWxAuth.absorbSessionCookie(setCookie);

                    boolean loginOk = false, needBind = false;
                    // The session id is read again after absorbing any Set-Cookie, so a newly
                    // issued session is picked up.
                    String ticket = "", nativeSession = SdyWxAuth.getSessionId(), err = "";
                    if (code != 200) {
                        notice = "服务暂时不可用，请稍后重试";
                    } else {
                        JSONObject resp = new JSONObject(sb.toString());
                        // Either success true or ok 1 counts as logged in. For example, {"ok":1}
                        // takes the login branch, and {"need_bind":1,"ticket":"t"} stores ticket t
                        // with needBind true.
                        loginOk = resp.optBoolean("success", false) || resp.optInt("ok", 0) == 1;
                        needBind = resp.optInt("need_bind", 0) == 1;
                        if (loginOk) {
                            // A native_session field in the reply, if present, replaces the
                            // cookie-derived session.
                            nativeSession = resp.optString("native_session", nativeSession);
                            pending = buildResult("login", true, false, "", nativeSession, "");
                            notice = "微信登录成功";
                        } else if (needBind) {
                            ticket = resp.optString("ticket", "");
                            pending = buildResult("login", false, true, ticket, nativeSession, "");
                            notice = "微信授权成功，请绑定手机号";
                        } else {
                            err = resp.optString("error", "fail");
                            pending = buildResult("login", false, false, "", "", err);
                            notice = "微信登录失败，请稍后重试";
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "callback failed: " + e.getMessage());
                    notice = "网络连接异常，请稍后重试";
                }
                // Only a non-empty result is stored, and deliver then merges the notice into it.
                if (!pending.isEmpty()) SdyWxAuth.setPendingResult(pending);
                final String finalNotice = notice;
                // deliver starts an activity and finishes this one, so it is posted to the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() { deliver(finalNotice); }
                });
            }
        }).start();
    }

    /**
     * Null strings become empty fields. If serialization throws, a fixed minimal login JSON
     * carrying a serialize error is returned instead.
     */
    private String buildResult(String mode, boolean ok, boolean needBind,
                               String ticket, String session, String error) {
        try {
            JSONObject o = new JSONObject();
            o.put("mode", mode);
            o.put("ok", ok);
            o.put("needBind", needBind);
            o.put("ticket", ticket == null ? "" : ticket);
            o.put("session", session == null ? "" : session);
            o.put("error", error == null ? "" : error);
            return o.toString();
        } catch (Exception e) {
            return "{\"mode\":\"login\",\"error\":\"serialize\"}";
        }
    }

    /** 微信授权未拿到 code 的各种原因 → 给用户看的提示文字。 */
    private String authCancelText(int errCode) {
        // User cancel and auth denied share one message; any unlisted code falls to the default
        // text.
        switch (errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                return "已取消微信授权";
            case BaseResp.ErrCode.ERR_SENT_FAILED:       return "微信授权发送失败，请重试";
            case BaseResp.ErrCode.ERR_UNSUPPORT:         return "当前微信版本不支持，请升级微信";
            default:                                     return "微信授权未完成，请重试";
        }
    }

    /** 把授权结果合并进待取结果并唤起主页面。 */
    private void deliver(String notice) {
        // The stored result is consumed and rewritten. For example, {"mode":"bind","code":"x"}
        // keeps its mode and gains a notice field. An empty or unparsable value becomes
        // {"mode":"notice","notice":...}.
        String pending = SdyWxAuth.consumePendingResult();
        JSONObject obj;
        try {
            obj = (pending == null || pending.isEmpty()) ? new JSONObject() : new JSONObject(pending);
        } catch (Exception e) { obj = new JSONObject(); }
        try {
            if (!obj.has("mode")) obj.put("mode", "notice");
            obj.put("notice", notice == null ? "" : notice);
            SdyWxAuth.setPendingResult(obj.toString());
        } catch (Exception ignore) {}
        backToApp();
    }

    private void backToApp() {
        try {
            Intent launch = new Intent(this, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity in the task to
            // the front and clears activities above it, instead of stacking a new copy.
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launch);
        } catch (Exception ignore) {}
        // The activity finishes even if starting MainActivity threw.
        finish();
    }
}
