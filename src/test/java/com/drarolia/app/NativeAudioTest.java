/*
 * Exercises the native playback service through the DraroLiaPlayback bridge. The page starts
 * MediaPlaybackService, prepares tracks served by StandInServer, then reads back state and engine
 * events. startPage registers listeners for enginePlaying and engineSkip, and await polls any
 * listener on the fake clock. Helpers build queue snapshots, reach the service's engine player and
 * media session, and inflate the foreground notification to press its buttons. The
 * sdy_player_engine preference in CapacitorStorage decides whether the native engine may run;
 * stopServices stops the service and removes that preference after each test.
 */
package com.drarolia.app;

import static com.drarolia.app.Page.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

import java.util.List;

/** The native audio jobs of DraroLiaPlayback, from MainActivity through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest {
    /**
     * Prefix that call puts before every method name.
     */
    private static final String P = "DraroLiaPlayback.";
    /**
     * One server per test instance: it serves the wav files and records requests, which
     * server.last and received read.
     */
    private final StandInServer server = StandInServer.start();
    private Page page;
    /**
     * Listener handles from page.listen; Page.answers returns what each has collected.
     */
    private String playing, skips;

    @Before
    public void startPage() {
        page = Page.startAccepted();
        // Clears the queue snapshot and lock-end direction kept in statics, so an earlier test's
        // leftovers do not leak in.
        SdyPlayQueue.setSnap("");
        SdyLockEnd.pendingDir = "";
        playing = page.listen("DraroLiaPlayback", "enginePlaying");
        skips = page.listen("DraroLiaPlayback", "engineSkip");
    }

    @After
    public void stopServices() {
        Page.stopServices();
        pref(null);
    }

    /** The native-engine switch as the page keeps it (null: unset). */
    private void pref(String value) {
        // commit writes synchronously, so the very next bridge call sees the value; null removes
        // the key.
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
        (value == null ? e.remove("sdy_player_engine") : e.putString("sdy_player_engine", value)).commit();
    }

    private String url(String name) {
        return server.base() + "/" + name;
    }

    private JSONObject call(String method, Object... kv) {
        // kv holds keys and values in turn, packed by Page.options.
        return page.call(P + method, options(kv));
    }

    private JSONObject data(String method, Object... kv) {
        return Page.data(call(method, kv));
    }

    private JSONObject state() throws Exception {
        return data("getState");
    }

    /** Waits (fake clock) for an event on that listener whose data has key = value. */
    private JSONObject await(String listener, String key, Object value) throws Exception {
        // Every round scans all collected events and compares value as text with optString, so 1
        // and true match "1" and "true"; after 200 rounds of 50 ms, about 10 s of fake time, it
        // fails listing what arrived.
        for (int i = 0; i < 200; i++) {
            List<JSONObject> got = Page.answers(listener);
            for (JSONObject e : got) {
                JSONObject d = e.getJSONObject("data");
                if (String.valueOf(value).equals(d.optString(key, null))) return d;
            }
            page.pass(50);
        }
        throw new AssertionError("no event with " + key + "=" + value + " on " + listener + ": " + Page.answers(listener));
    }

    private MediaPlaybackService svc() {
        // Null once the service has stopped, which the keep-alive and transport tests assert.
        return MediaPlaybackService.instance();
    }

    /** start, then track 1 (a4.wav, 4 s) prepared. */
    private void prepareA(boolean play) throws Exception {
        data("start");
        // The short pass lets the service start before prepare is sent.
        page.pass(100);
        data("prepare", "url", url("a4.wav"), "title", "A", "trackId", "1", "play", play);
        // With play it waits for the playing event; otherwise a fixed 500 ms lets the prepare
        // finish.
        if (play) await(playing, "playing", true);
        else page.pass(500);
    }

    private void queueAB(boolean live) throws Exception {
        // Two rows, A on a4.wav and B on b3.wav; the snapshot starts on index 0, track 1, with
        // loop 'list', and goes in as a JSON string.
        JSONArray q = new JSONArray()
                .put(options("id", "1", "title", "A", "playback_url", url("a4.wav")))
                .put(options("id", "2", "title", "B", "playback_url", url("b3.wav")));
        data("setQueueSnapshot", "json", options("queue", q, "index", 0, "trackId", "1", "loop", "list").toString());
        // live tells whether the page takes skips itself, which the skip test relies on.
        data("setQueueLive", "live", live);
    }

    private View notificationView() {
        // Inflates the big content view of the last foreground notification into a throwaway
        // FrameLayout, so its ids can be found and clicked.
        Notification n = shadowOf(svc()).getLastForegroundNotification();
        Context app = page.activity.getApplicationContext();
        return n.bigContentView.apply(app, new FrameLayout(app));
    }

    /** A press on a notification button, as SystemUI does it. */
    private void press(int id) throws Exception {
        // Every press inflates a fresh view; 100 ms lets the click reach the service.
        View v = notificationView().findViewById(id);
        v.performClick();
        page.pass(100);
    }

    @Test
    public void keepAliveRunsTheServiceInTheForeground() throws Exception {
        // With the preference unset, the bridge reports the native engine as not enabled.
        assertEquals(options("ok", true, "enabled", false).toString(), data("isAvailable").toString());
        // In-page audio: the native engine is off, so nothing but the keep-alive holds the service.
        pref("off");
        data("start");
        page.pass(100);
        MediaPlaybackService s = svc();
        assertNotNull(s);
        // 1001 is the foreground notification id, checked again in the notification test.
        assertEquals(1001, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, s.getForegroundServiceType());
        assertNotNull(page.activity.getSystemService(NotificationManager.class).getNotificationChannel("drarolia_playback_media"));
        data("stop");
        page.pass(100);
        assertNull(svc());
    }

    @Test
    public void engineTransportAndState() throws Exception {
        String ended = page.listen("DraroLiaPlayback", "engineEnded");
        prepareA(true);
        JSONObject st = state();
        assertTrue(st.toString(), st.getBoolean("ready") && st.getBoolean("playing"));
        // a4.wav lasts 4 s, as the reported duration shows.
        assertEquals(4.0, st.getDouble("duration"), 0.01);
        assertEquals("1", st.getString("trackId"));
        data("pause");
        await(playing, "playing", false);
        data("seek", "seconds", 2);
        page.pass(300);
        assertEquals(2.0, state().getDouble("currentTime"), 0.05);
        data("setGain", "gain", 1.5);
        page.pass(100);
        // A requested gain of 1.5 shows as a player volume of exactly 1, so nothing above 1
        // reaches the player.
        assertEquals(1f, svc().engine.getPlayer().getVolume(), 0f);
        JSONObject played = data("play");
        assertTrue(played.toString(), played.getBoolean("ready"));
        // Playback runs on from 2 s to the end, and the ended event with last=1 names track 1.
        JSONObject end = await(ended, "last", 1);
        assertEquals("1", end.getString("trackId"));
        // stopEngine empties the state; with the keep-alive off the service goes.
        data("stopEngine");
        page.pass(100);
        assertEquals("", state().getString("trackId"));
        assertFalse(state().getBoolean("ready"));
        data("stop");
        page.pass(100);
        assertNull(svc());
    }

    @Test
    public void errorsReachThePage() throws Exception {
        String errors = page.listen("DraroLiaPlayback", "engineError");
        data("start");
        // play waits for the engine; stopping it rejects with the engine's message.
        String play = page.send(P + "play", new JSONObject());
        page.pass(200);
        data("stopEngine");
        page.pass(200);
        JSONObject rejected = Page.answers(play).get(0);
        assertFalse(rejected.getBoolean("success"));
        assertEquals("已停止", rejected.getJSONObject("error").getString("message"));

        data("prepare", "url", url("missing.wav"), "title", "M", "trackId", "9", "play", true);
        // A 404 comes back with http 404, the track's id and URL, stale false and the Media3 error
        // code name.
        JSONObject e = await(errors, "http", 404);
        assertEquals("9", e.getString("trackId"));
        assertEquals(url("missing.wav"), e.getString("url"));
        assertFalse(e.getBoolean("stale"));
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", e.getString("errorCodeName"));
        assertEquals(1, e.getInt("prepareSeq"));
        // Of two prepares sent before the service runs either, the older one is dropped.
        SdyEnginePrepareNow.dispatch(page.activity, url("x4.wav"), "X", "", "5", "", "", false, true);
        SdyEnginePrepareNow.dispatch(page.activity, url("gone.wav"), "G", "", "6", "", "", false, true);
        JSONObject e2 = await(errors, "trackId", 6);
        // The dropped x4 prepare never reached the server, and gone.wav got sequence 2, one after
        // missing.wav.
        assertEquals(2, e2.getInt("prepareSeq"));
        assertNull(server.last("/x4.wav"));

        JSONObject bad = call("setQueueSnapshot", "json", "{");
        // An unparseable snapshot rejects with this message.
        assertEquals("bad queue snapshot", bad.getJSONObject("error").getString("message"));

        pref("off");
        JSONObject off = call("prepare", "url", url("a4.wav"), "trackId", "1");
        // With the preference off, prepare is refused, and the code sits in the error's data.
        assertEquals("play.pref-off", off.getJSONObject("error").getJSONObject("data").getString("code"));
    }

    @Test
    public void notificationShowsNowPlayingAndItsButtonsReachTheService() throws Exception {
        String fav = page.listen("DraroLiaPlayback", "engineFavorite");
        prepareA(false);
        queueAB(false);
        // A2 differs from the prepared title A, so the notification is shown to follow setChrome.
        data("setChrome", "title", "A2", "artist", "Someone");
        page.pass(200);
        View v = notificationView();
        assertEquals("A2", ((TextView) v.findViewById(R.id.sdy_notif_title)).getText().toString());
        assertEquals(1001, shadowOf(svc()).getLastForegroundNotificationId());

        press(R.id.sdy_notif_fav);
        assertEquals(1, Page.answers(fav).size());
        // Ten seek zones over the 4 s: the sixth seeks to 2.2 s.
        press(R.id.sdy_notif_seek_5);
        // 2.2 s is the centre of the sixth tenth: (5 + 0.5) × 4 s / 10.
        assertEquals(2.2, state().getDouble("currentTime"), 0.05);
        press(R.id.sdy_notif_play);
        await(playing, "playing", true);
        // The queue is not live, so next advances natively to track 2.
        press(R.id.sdy_notif_next);
        assertEquals("2", await(skips, "nativeAdvanced", 1).getString("trackId"));
        page.pass(300);
        assertEquals("2", state().getString("trackId"));
    }

    @Test
    public void mediaSessionDrivesTheEngineAndFollowsAWatchdogRebuild() throws Exception {
        prepareA(false);
        queueAB(false);
        Player session = svc().session.getPlayer();
        // The session's player sees the two-row snapshot as a two-window timeline.
        assertEquals(2, session.getCurrentTimeline().getWindowCount());
        session.play();
        await(playing, "playing", true);
        // seekTo takes milliseconds: 3000 is 3 s.
        session.seekTo(3000);
        page.pass(100);
        assertEquals(3.0, state().getDouble("currentTime"), 0.3);
        session.seekToNextMediaItem();
        assertEquals("2", await(skips, "nativeAdvanced", 1).getString("trackId"));

        // A file that is no audio leaves the player idle with play requested: after 3 s the
        // watchdog builds a new player, and the session must drive that one.
        data("prepare", "url", url("noise.apk"), "trackId", "9", "play", true);
        Player before = svc().engine.getPlayer();
        // 3500 ms runs past the 3 s watchdog; the player held above is then compared by identity.
        page.pass(3500);
        Player now = svc().engine.getPlayer();
        assertTrue(now != before);
        // The session wraps the engine's player in a ForwardingPlayer, which must now point at the
        // rebuilt one.
        assertSame(now, ((ForwardingPlayer) svc().session.getPlayer()).getWrappedPlayer());
    }

    @Test
    public void skipsGoToThePageFirstThenNative() throws Exception {
        prepareA(true);
        queueAB(true);
        // The page takes skips: an ack within 500 ms keeps the engine where it is.
        MediaPlaybackService.startAction(page.activity, MediaPlaybackService.ACTION_ENGINE_NEXT);
        page.pass(50);
        assertEquals(1, Page.answers(skips).size());
        data("ackSkip");
        // 600 ms runs past the 500 ms window, so the ack alone kept track 1.
        page.pass(600);
        assertEquals("1", state().getString("trackId"));
        // Without an ack the engine advances itself after 500 ms.
        MediaPlaybackService.startAction(page.activity, MediaPlaybackService.ACTION_ENGINE_NEXT);
        assertEquals("2", await(skips, "nativeAdvanced", 1).getString("trackId"));
        // When the page does not take skips, the engine advances at once; past the last row it wraps.
        data("setQueueLive", "live", false);
        // Not live, the engine advances right away, going from track 2 back to 1 because loop is
        // 'list'.
        MediaPlaybackService.startAction(page.activity, MediaPlaybackService.ACTION_ENGINE_NEXT);
        page.pass(100);
        assertEquals("1", state().getString("trackId"));
        // At the end of a track the list goes on by itself.
        data("seek", "seconds", 3.8);
        // 3.8 s into the 4 s track, one second of fake time reaches the end and the list moves on
        // to track 2.
        page.pass(1000);
        assertEquals("2", state().getString("trackId"));
    }

    @Test
    public void preQueueAndJump() throws Exception {
        prepareA(false);
        // prepareStandby loads C as the next track without playing it, and state reports it as
        // nextId.
        data("prepareStandby", "url", url("c5.wav"), "trackId", "3", "title", "C");
        page.pass(200);
        assertEquals("3", state().getString("nextId"));
        assertEquals(options("ok", true, "trackId", "3").toString(), data("seekToTrack", "trackId", "3", "play", true).toString());
        await(playing, "playing", true);
        assertEquals("3", state().getString("trackId"));
        // An unknown id answers ok false with an empty trackId and nothing else.
        assertEquals(options("ok", false, "trackId", "").toString(), data("seekToTrack", "trackId", "7").toString());
    }

    @Test
    public void standbyPlayerTakesOverAndHandsBack() throws Exception {
        prepareA(true);
        // warmOther loads B on a second player; native 1 reports that the native engine took it.
        JSONObject warm = data("warmOther", "url", url("b3.wav"), "trackId", "2", "title", "B", "artist", "X");
        assertEquals(1, warm.getInt("native"));
        assertTrue(warm.getBoolean("ok"));
        page.pass(300);
        // takeOther switches to the warm player: ready and sameId are 1 since it holds track 2.
        JSONObject take = data("takeOther", "trackId", "2");
        assertEquals(1, take.getInt("ready"));
        assertEquals(1, take.getInt("sameId"));
        page.pass(200);
        assertEquals("2", state().getString("trackId"));
        assertEquals("B", ((TextView) notificationView().findViewById(R.id.sdy_notif_title)).getText().toString());
        // restoreKept hands back to the kept track 1 and resumes it because play is true.
        data("restoreKept", "play", true);
        page.pass(300);
        JSONObject st = state();
        assertEquals("1", st.getString("trackId"));
        assertTrue(st.getBoolean("playing"));
    }
}
