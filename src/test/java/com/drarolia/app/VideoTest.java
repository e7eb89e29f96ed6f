package com.drarolia.app;

import static com.drarolia.app.Page.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** Native video (DraroLiaVideo) over a 2 s MP4 the stand-in serves; ExoPlayer loads it, nothing decodes it. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * A localhost video-proxy URL for the clip, set again before each test.
     */
    private String url;

    @Before
    public void clip() throws Exception {
        // start returns the one server of this JVM, so the clip copied here is what the app's
        // later requests read.
        StandInServer server = StandInServer.start();
        try (InputStream in = VideoTest.class.getResourceAsStream("/clip.mp4")) {
            // REPLACE_EXISTING because the served folder outlives a single test, so the copy is
            // made again each time.
            Files.copy(in, server.files().resolve("clip.mp4"), StandardCopyOption.REPLACE_EXISTING);
        }
        url = server.base() + "/api/video_proxy.php?f=clip.mp4";
    }

    /**
     * The data object of getState, read by the tests for durationMs, positionMs, playing and
     * ended.
     */
    private static JSONObject state(Page page) throws Exception {
        return page.call("DraroLiaVideo.getState").getJSONObject("data");
    }

    /** The black host with its SurfaceView at index 0 of the content view. */
    private static View host(Page page) {
        ViewGroup content = page.activity.findViewById(android.R.id.content);
        // Null when the first child is not a group whose own first child is a SurfaceView; a
        // caller's getVisibility on that null then throws rather than passing.
        View first = content.getChildAt(0);
        return first instanceof ViewGroup && ((ViewGroup) first).getChildAt(0) instanceof SurfaceView ? first : null;
    }

    /** The WebView's background, after checking the content view got the same colour. */
    private static int webBg(Page page) {
        int web = shadowOf(page.activity.getBridge().getWebView()).getBackgroundColor();
        View content = page.activity.findViewById(android.R.id.content);
        // The content view must carry a ColorDrawable background; any other drawable makes this
        // cast throw.
        assertEquals(web, ((ColorDrawable) content.getBackground()).getColor());
        return web;
    }

    @Test
    public void playsPausesSeeksAndReportsProgress() throws Exception {
        Page page = Page.startAccepted();
        // Registers for progress events; Page.answers(progress) later gives the events received so
        // far, and the tests read the newest as the last element.
        String progress = page.listen("DraroLiaVideo", "progress");
        assertTrue(page.call("DraroLiaVideo.prepare", options("url", url)).getBoolean("success"));
        View host = host(page);
        assertEquals(View.VISIBLE, host.getVisibility());
        // While the video shows, the WebView background is 0 (fully transparent), so the
        // SurfaceView in the host below it can show through.
        assertEquals(0, webBg(page));
        // Waits up to 100 passes of 20 ms (2 s of fake clock) for a nonzero duration, that is, for
        // the player to have read the clip.
        for (int i = 0; i < 100 && state(page).getLong("durationMs") == 0; i++) page.pass(20);
        // start() hands back the server begun in clip(), so its request log holds the player's
        // fetch with the headers the app set.
        StandInServer.Req req = StandInServer.start().last("/api/video_proxy.php");
        assertEquals("https://site.example/", req.headers().getFirst("Referer"));
        assertEquals("PlayerApp", req.headers().getFirst("User-Agent"));
        assertFalse(state(page).getBoolean("playing"));

        page.call("DraroLiaVideo.play");
        page.pass(1000);
        List<JSONObject> ev = Page.answers(progress);
        JSONObject last = ev.get(ev.size() - 1).getJSONObject("data");
        // At least two events over one second of play, and the newest still says playing.
        assertTrue(ev.size() >= 2 && last.getBoolean("playing"));
        assertTrue(last.getLong("positionMs") > ev.get(0).getJSONObject("data").getLong("positionMs"));
        // 2000 ms is the clip's full length.
        assertEquals(2000, last.getLong("durationMs"));

        page.call("DraroLiaVideo.seek", options("ms", 500));
        page.call("DraroLiaVideo.pause");
        JSONObject s = state(page);
        assertFalse(s.getBoolean("playing"));
        // The seek lands at 500 ms and pause follows at once, so the position is at least 500 and
        // below 1000.
        assertTrue(s.getLong("positionMs") >= 500 && s.getLong("positionMs") < 1000);
        ev = Page.answers(progress);
        assertFalse(ev.get(ev.size() - 1).getJSONObject("data").getBoolean("playing"));

        // Played to the end: the last event says so.
        page.call("DraroLiaVideo.seek", options("ms", 1700));
        // From 1700 ms only 300 ms remain, well inside the loop's limit of 100 passes of 50 ms.
        page.call("DraroLiaVideo.play");
        for (int i = 0; i < 100 && !state(page).getBoolean("ended"); i++) page.pass(50);
        ev = Page.answers(progress);
        JSONObject end = ev.get(ev.size() - 1).getJSONObject("data");
        assertTrue(end.getBoolean("ended") && !end.getBoolean("playing"));
        // Ended at the very end, so the position equals the 2000 ms duration.
        assertEquals(2000, end.getLong("positionMs"));

        // An https URL on a host the rules do not allow makes prepare answer with the error
        // message "bad url".
        assertEquals("bad url", page.call("DraroLiaVideo.prepare", options("url", "https://x.example/v.mp4"))
                .getJSONObject("error").getString("message"));
    }

    @Test
    public void preloadsAMutedStandbyAndTakesIt() throws Exception {
        Page page = Page.startAccepted();
        // Detach first so no player is attached; takePreload then reports ready as false.
        page.call("DraroLiaVideo.detach");
        assertFalse(page.call("DraroLiaVideo.takePreload").getJSONObject("data").getBoolean("ready"));
        assertTrue(page.call("DraroLiaVideo.preload", options("url", url)).getBoolean("success"));
        page.pass(500);
        // After 500 ms the muted standby has loaded; taking it makes it the shown player, so the
        // host is visible and getState reports its 2000 ms.
        assertTrue(page.call("DraroLiaVideo.takePreload").getJSONObject("data").getBoolean("ready"));
        assertEquals(View.VISIBLE, host(page).getVisibility());
        assertEquals(0, webBg(page));
        assertEquals(2000, state(page).getLong("durationMs"));
        // Plain http to a non-local host is refused, as urlRules also checks.
        assertEquals("bad url", page.call("DraroLiaVideo.preload", options("url", "http://site.example/api/video_proxy.php"))
                .getJSONObject("error").getString("message"));
    }

    @Test
    public void detachHidesReleasesAndRestores() throws Exception {
        Page page = Page.startAccepted();
        page.call("DraroLiaVideo.prepare", options("url", url));
        page.call("DraroLiaVideo.setLandscape", options("on", true));
        page.pass(300);
        // Detach after landscape was asked for must hide the host, give the WebView its opaque
        // 0xFFEEF2F7 back, drop the orientation request and reset the reported times to zero.
        page.call("DraroLiaVideo.detach");
        assertEquals(View.GONE, host(page).getVisibility());
        assertEquals(0xFFEEF2F7, webBg(page));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());
        JSONObject s = state(page);
        assertEquals(0, s.getLong("durationMs"));
        assertEquals(0, s.getLong("positionMs"));
    }

    @Test
    public void setLandscapeTurnsTheScreen() throws Exception {
        Page page = Page.startAccepted();
        page.call("DraroLiaVideo.setLandscape", options("on", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.activity.getRequestedOrientation());
        page.call("DraroLiaVideo.setLandscape", options("on", false));
        // Turning landscape off asks for portrait, unlike detach, which leaves the orientation
        // unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
    }

    @Test
    public void urlRules() {
        assertTrue(SdyNativeVideoEngine.urlAllowed("https://site.example/api/video_proxy.php?f=a.mp4"));
        assertTrue(SdyNativeVideoEngine.urlAllowed("https://WWW.Mirror.example/x/api/video_proxy.php"));
        assertTrue(SdyNativeVideoEngine.urlAllowed("http://127.0.0.1:8080/api/video_proxy.php?f=a.mp4"));
        assertTrue(SdyNativeVideoEngine.urlAllowed("http://localhost/api/video_proxy.php"));
        assertFalse(SdyNativeVideoEngine.urlAllowed("http://site.example/api/video_proxy.php"));
        assertFalse(SdyNativeVideoEngine.urlAllowed("https://evil.example/api/video_proxy.php"));
        // The proxy path counts only in the path itself, not inside the query string.
        assertFalse(SdyNativeVideoEngine.urlAllowed("https://site.example/api/video.php?p=/api/video_proxy.php"));
        assertFalse(SdyNativeVideoEngine.urlAllowed("ftp://localhost/api/video_proxy.php"));
        assertFalse(SdyNativeVideoEngine.urlAllowed("/api/video_proxy.php"));
        assertFalse(SdyNativeVideoEngine.urlAllowed(""));
        assertFalse(SdyNativeVideoEngine.urlAllowed(null));
    }
}
