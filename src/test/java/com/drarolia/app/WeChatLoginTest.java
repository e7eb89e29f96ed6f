package com.drarolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;
import stubs.WeChatStandIn;

import java.time.Duration;
import java.util.Map;

/** WeChat login and bind: startLogin, WeChat's answer to WXEntryActivity, the result handed to the page. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {
    /**
     * The start of each script that hands a result to the page; the JSON object follows it
     * directly.
     */
    private static final String HAND = "(function(){try{var r=";
    private final StandInServer server = StandInServer.start();

    @Before
    public void freshProcess() {
        // A new process: nothing pending from an earlier test in this JVM.
        SdyWxAuth.consumePendingResult();
        // Clears the login mode too, so that no test inherits bind or rebind.
        SdyWxAuth.consumeMode();
    }

    private static Page startWithWeChat() {
        return Page.startWithWeChat(Map.of("drarolia_privacy_accepted_v1", "1"));
    }

    /** The result the app hands to the page (one holding that text), waiting for it a bounded while. */
    private static JSONObject handed(Page page, String text) throws Exception {
        // 300 passes of 20 ms, about 6 s of fake clock, before giving up.
        for (int i = 0; i < 300; i++) {
            for (String s : PageWebView.seen) {
                // With text empty, contains matches any string, so the first handed result is
                // taken.
                if (s.startsWith(HAND) && s.contains(text)) return new JSONObject(s.substring(HAND.length(), s.indexOf(";if(r.session)")));
            }
            page.pass(20);
        }
        throw new AssertionError("no result handed to the page");
    }

    private static String state(Intent request) {
        return request.getStringExtra("_wxapi_sendauth_req_state");
    }

    @Test
    public void logInPostsWeChatsCodeWithTheServersStateAndCookie() throws Exception {
        Page page = startWithWeChat();
        assertTrue(page.call("SdyWxLogin.startLogin", new JSONObject().put("mode", "login")).getBoolean("success"));
        JSONObject r = handed(page, "");
        Intent request = WeChatStandIn.received().get(0);
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));
        StandInServer.Req post = server.last("/app/api/wx-login.php");
        String body = new String(post.body());
        // The posted form carries WeChat's code and ends with the very state sent in the auth
        // Intent, which the server matches against the states it issued to this session.
        assertTrue(body, body.startsWith("action=callback&code=wx") && body.endsWith("&state=" + state(request)));
        // The cookie must be the session the app kept from its state request.
        assertEquals("PHPSESSID=" + SdyWxAuth.getSessionId(), post.headers().getFirst("Cookie"));
        assertEquals("login", r.getString("mode"));
        assertTrue(r.getBoolean("ok"));
        assertFalse(r.getString("session").isEmpty());
        assertEquals("微信登录成功", r.getString("notice"));
        assertTrue(page.activity.isResumed());

        // The server refuses a state it did not issue.
        page.activity.runOnUiThread(() -> SdyWxAuth.sendAuth(page.activity, "forged"));
        r = handed(page, "error\":\"bad-state");
        assertFalse(r.getBoolean("ok"));
        assertEquals("微信登录失败，请稍后重试", r.getString("notice"));
    }

    @Test
    public void bindHandsTheCodeBackWithoutTheServer() throws Exception {
        Page page = startWithWeChat();
        // Counted first so that the check below sees exactly how many requests the bind made.
        int before = server.received().size();
        assertTrue(page.call("SdyWxLogin.startLogin", new JSONObject().put("mode", "bind")).getBoolean("success"));
        JSONObject r = handed(page, "");
        assertEquals("bind", r.getString("mode"));
        assertTrue(r.getString("code").startsWith("wx"));
        assertEquals("微信授权成功，正在绑定…", r.getString("notice"));
        assertEquals(before + 1, server.received().size()); // the state only
    }

    @Test
    public void theResultIsHandedOnceAndRetriedThirtyTimesWhileThePageIsNotReady() throws Exception {
        Page page = startWithWeChat();
        page.call("SdyWxLogin.startLogin", new JSONObject().put("mode", "rebind"));
        assertEquals("rebind", handed(page, "").getString("mode"));
        // 20 s of fake clock lets every retry run: 31 scripts are the first hand-off plus the
        // thirty retries the test name gives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(31, PageWebView.seen.stream().filter(s -> s.startsWith(HAND)).count());
        // Taken once: the next return to the front hands nothing.
        page.controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(31, PageWebView.seen.stream().filter(s -> s.startsWith(HAND)).count());
    }

    @Test
    public void aCancelGivesANoticeOnly() throws Exception {
        Page page = startWithWeChat();
        WeChatStandIn.cancelNext();
        page.call("SdyWxLogin.startLogin", new JSONObject().put("mode", "login"));
        JSONObject r = handed(page, "");
        // A cancel hands over only the notice mode and its text, with no ok flag or code.
        assertEquals("{\"mode\":\"notice\",\"notice\":\"已取消微信授权\"}", r.toString());
    }

    @Test
    public void rejectsWithoutAStateOrWithoutWeChat() throws Exception {
        Page page = Page.startAccepted();
        // Page.startAccepted installs no WeChat, so startLogin fails at once with
        // wx_not_installed.
        assertEquals("wx_not_installed", page.call("SdyWxLogin.startLogin", new JSONObject().put("mode", "login"))
                .getJSONObject("error").getString("message"));
        // With the server down the state request fails, so startLogin reports wx_state_failed and
        // no Intent reaches WeChat.
        server.stop();
        try {
            WeChatStandIn.install(page.controller);
            assertEquals("wx_state_failed", page.call("SdyWxLogin.startLogin", new JSONObject().put("mode", "login"))
                    .getJSONObject("error").getString("message"));
            assertTrue(WeChatStandIn.received().isEmpty());
        } finally {
            // Starts the shared server again, since stop() cleared it, so that later tests find it
            // running.
            StandInServer.start();
        }
    }
}
