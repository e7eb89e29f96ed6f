package com.drarolia.app;

import static com.drarolia.app.Page.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;

/** The native player page (DraroLiaPlayerUi) through MainActivity and the bridge: one test a job. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPageTest {
    /** Three timed cues with pinyin and translation; the second runs from 1 s to 100 s. */
    private static final String CUES = "[{\"start\":0,\"end\":1,\"text\":\"一二\",\"py\":\"yi er\",\"yi\":\"one two\"},"
            + "{\"start\":1,\"end\":100,\"text\":\"三四\",\"py\":\"san si\",\"yi\":\"three four\"},"
            + "{\"start\":100,\"end\":200,\"text\":\"五六\",\"py\":\"wu liu\",\"yi\":\"five six\"}]";

    /**
     * JUnit makes a new instance for each test, so this stays null until the test starts the app,
     * and closePage then skips the close.
     */
    private Page page;

    /**
     * Runs after each test, whether it passed or failed.
     */
    @After
    public void closePage() {
        // App statics outlive the test: leave the page closed and unlocked for the next one.
        if (page != null && SdyNativePlayerSession.current().isAttached()) {
            // Reads the session's attachment directly, so no plugin round trip is needed to
            // decide; the close goes through the bridge the way the page's own close does.
            page.call("DraroLiaPlayerUi.close", options("sheet", false));
        }
        // Page.start only forgets the entries of its service map, so the running services are
        // destroyed here instead.
        Page.stopServices();
    }

    /** The event payloads a listener got so far. */
    private static List<JSONObject> events(String listener) {
        // Page.answers filters the evaluated scripts by callbackId, in arrival order; each
        // answer's data field is one event payload.
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : Page.answers(listener)) out.add(a.optJSONObject("data"));
        return out;
    }

    /**
     * Reduces the action listener's payloads to their kind strings, so a test can compare a whole
     * sequence of taps with one list equality.
     */
    private static List<String> kinds(String actionListener) {
        List<String> out = new ArrayList<>();
        for (JSONObject d : events(actionListener)) out.add(d.optString("kind"));
        return out;
    }

    /**
     * Fails the test with the answer text when the call is rejected; otherwise yields the call's
     * data, or an empty object when it has none.
     */
    private JSONObject data(String call, JSONObject options) {
        return Page.data(page.call(call, options));
    }

    /** Starts the app and opens the page with the three cues, without the slide. */
    private Page openPage(String modeId, String layout) throws Exception {
        // Starts with the privacy-accepted preference already stored.
        page = Page.startAccepted();
        // Both flags survive from earlier tests in the same process; without this reset a lock or
        // a long lyric view from one test would carry into this test's opening layout.
        SdyPlayerState.locked = false;
        SdyPlayerState.lyricLong = false;
        data("DraroLiaPlayerUi.open", options("title", "T", "artist", "A", "cuesJson", CUES, "timed", true,
                "pinyin", true, "translation", true, "hasPinyin", true, "hasTrans", true, "modeId", modeId,
                "chromeLayout", layout, "sheet", false));
        // A 100 ms pass lets the main looper build the page's views before callers look them up.
        page.pass(100);
        return page;
    }

    /** Colour mode, short layout: the cockpit with the actions row and the transport. */
    private Page openPage() throws Exception {
        return openPage("color", "short");
    }

    /** Subscribes; a call answered after it shows that the plugin thread has taken it in. */
    private String listen(String event) {
        return page.listen("DraroLiaPlayerUi", event);
    }

    /** A tap as a user makes it: only on a view that is on screen. */
    private void tap(String idName) {
        // Fails early with the id when the view is hidden; page.tap alone would click it anyway,
        // which the lock test relies on to prove that hidden buttons are ignored.
        assertTrue(idName + " not shown", page.view(idName).isShown());
        page.tap(idName);
    }

    /** Prepares and plays a stand-in WAV on the engine, then waits until its clock passes `sec`. */
    private void playPast(double sec, String cover) throws Exception {
        StandInServer server = StandInServer.start();
        // Serves a generated WAV under that name for the engine to fetch.
        server.wav("page11.wav", 8);
        // With play true the engine starts playing once prepared; the coverUrl, empty or not,
        // travels with the track.
        data("DraroLiaPlayback.prepare", options("url", server.base() + "/page11.wav", "title", "T",
                "coverUrl", cover, "play", true));
        // The i == 0 case forces at least one 50 ms pass, so with sec 0 the loop runs once and
        // returns; otherwise it stops when the engine clock reaches sec (playPast(1.2) waits until
        // currentTime is 1.2 or more), or after 300 passes, 15 s of looper time, without failing.
        for (int i = 0; i < 300 && (i == 0 || MediaPlaybackService.engineSnapshot().currentTime < sec); i++) {
            page.pass(50);
        }
    }

    @Test
    public void openUpdateCloseAndBack() throws Exception {
        page = Page.startAccepted();
        // Listeners go in before the open, so the opened event cannot be missed.
        String opened = listen("opened");
        String closed = listen("closed");
        String sheetOut = listen("sheetOut");
        JSONObject t = data("DraroLiaPlayerUi.open", options("title", "T", "artist", "A", "cuesJson", CUES,
                "timed", true, "modeId", "color"));
        // cueN counts the parsed cues: three in CUES.
        assertEquals(3, t.getInt("cueN"));
        // The opened event arrives after this pass, not with the open call's answer.
        page.pass(400);
        assertEquals(1, events(opened).size());
        assertTrue(data("DraroLiaPlayerUi.isOpen", null).getBoolean("open"));
        assertEquals("T", ((TextView) page.view("sdy_native_player_title")).getText().toString());

        // An empty cue array clears the lyrics while the title follows the update.
        data("DraroLiaPlayerUi.updateTrack", options("title", "U", "artist", "B", "cuesJson", "[]"));
        assertEquals("U", ((TextView) page.view("sdy_native_player_title")).getText().toString());
        assertEquals(0, data("DraroLiaPlayerUi.getLyricsState", null).getInt("count"));

        // With sheet true, sheetOut comes with the call, but closed only after the 400 ms pass.
        data("DraroLiaPlayerUi.close", options("sheet", true));
        assertEquals(1, events(sheetOut).size());
        page.pass(400);
        assertEquals(1, events(closed).size());
        assertFalse(data("DraroLiaPlayerUi.isOpen", null).getBoolean("open"));

        // Back closes the page; while locked it toggles the lock instead.
        data("DraroLiaPlayerUi.open", options("title", "T", "modeId", "cloud", "chromeLayout", "long", "sheet", false));
        // The long layout's lock button sets SdyPlayerState.locked.
        tap("sdy_native_long_lock");
        // While locked the first back only unlocks and the page stays open; the second back closes
        // it, giving the second closed event.
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        page.pass(50);
        assertFalse(SdyPlayerState.locked);
        assertTrue(data("DraroLiaPlayerUi.isOpen", null).getBoolean("open"));
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        page.pass(400);
        assertFalse(data("DraroLiaPlayerUi.isOpen", null).getBoolean("open"));
        assertEquals(2, events(closed).size());
    }

    @Test
    public void stateReportsLyricsQueueAndChromeKinds() throws Exception {
        openPage();
        JSONObject ly = data("DraroLiaPlayerUi.getLyricsState", null);
        assertEquals(3, ly.getInt("count"));
        // drawn equal to count means all three cue rows exist as views.
        assertEquals(3, ly.getInt("drawn"));
        assertEquals("一二", ly.getString("firstText"));
        assertTrue(ly.getBoolean("pinyinShown") && ly.getBoolean("transShown"));
        JSONObject q = data("DraroLiaPlayerUi.getQueueState", null);
        assertTrue(q.getBoolean("showing") && q.getBoolean("attached"));

        // Each kind reports the common fields plus its own; the checks below pin which keys belong
        // to layout, fog and lyrics.
        JSONObject layout = data("DraroLiaPlayerUi.getChromeState", options("kind", "layout"));
        JSONObject fog = data("DraroLiaPlayerUi.getChromeState", options("kind", "fog"));
        JSONObject lyrics = data("DraroLiaPlayerUi.getChromeState", options("kind", "lyrics"));
        for (JSONObject c : new JSONObject[] {layout, fog, lyrics}) {
            assertEquals("color", c.getString("modeId"));
            assertFalse(c.has("stateErr"));
        }
        assertEquals("overlay", layout.getString("pyParent"));
        assertTrue(layout.has("commentBadgeText") && !layout.has("fogShader") && !layout.has("lyricsCount"));
        assertTrue(fog.has("fogShader") && !fog.has("lyricsCount"));
        assertEquals(3, lyrics.getInt("lyricsCount"));
        assertEquals(3, lyrics.getInt("javaCueN"));
        assertFalse(lyrics.has("commentBadgeText"));
    }

    @Test
    public void queueMirrorFollowsSetQueue() throws Exception {
        openPage();
        // queueIndex 1 marks the second item, "b", which SdyPlayerState.queue also holds at index
        // 1.
        data("DraroLiaPlayerUi.setQueue", options("queueJson",
                "[{\"id\":\"1\",\"title\":\"a\"},{\"id\":\"2\",\"title\":\"b\"},{\"id\":\"3\",\"title\":\"c\"}]", "queueIndex", 1));
        JSONObject q = data("DraroLiaPlayerUi.getQueueState", null);
        assertEquals(3, q.getInt("count"));
        assertEquals(1, q.getInt("index"));
        assertEquals("b", SdyPlayerState.queue.get(1).title);
        // The media session shows the same queue.
        playPast(0, "");
        androidx.media3.common.Player session = MediaPlaybackService.instance().session.getPlayer();
        // One window per queue item, with titles in queue order: window 2 is "c".
        assertEquals(3, session.getCurrentTimeline().getWindowCount());
        assertEquals("c", String.valueOf(session.getCurrentTimeline()
                .getWindow(2, new androidx.media3.common.Timeline.Window()).mediaItem.mediaMetadata.title));
        // A missing index means none.
        data("DraroLiaPlayerUi.setQueue", options("queueJson", "[{\"id\":\"9\",\"title\":\"z\"}]"));
        q = data("DraroLiaPlayerUi.getQueueState", null);
        assertEquals(1, q.getInt("count"));
        assertEquals(-1, q.getInt("index"));
        assertEquals(1, session.getCurrentTimeline().getWindowCount());
        // Stops the engine so its service does not keep playing into the next test.
        data("DraroLiaPlayback.stopEngine", null);
    }

    @Test
    public void chromeControls() throws Exception {
        openPage();
        String orient = listen("orient");
        String loop = listen("loopCycle");

        data("DraroLiaPlayerUi.setChromeLayout", options("layout", "long"));
        assertEquals("long", data("DraroLiaPlayerUi.getChromeState", options("kind", "layout")).getString("chromeLayout"));
        // An unknown layout name such as "wide" falls back to short.
        data("DraroLiaPlayerUi.setChromeLayout", options("layout", "wide"));
        assertEquals("short", data("DraroLiaPlayerUi.getChromeState", options("kind", "layout")).getString("chromeLayout"));

        // Suspension is read after a 100 ms pass, not from the call's answer.
        data("DraroLiaPlayerUi.setSuspended", options("on", true));
        page.pass(100);
        assertTrue(data("DraroLiaPlayerUi.getChromeState", null).getBoolean("suspended"));
        data("DraroLiaPlayerUi.setSuspended", options("on", false));
        page.pass(100);
        assertFalse(data("DraroLiaPlayerUi.getChromeState", null).getBoolean("suspended"));

        // Mode single selects the one-track loop icon; the label is only text.
        data("DraroLiaPlayerUi.setLoop", options("label", "单曲", "mode", "single"));
        TextView loopBtn = page.view("sdy_native_player_loop");
        assertEquals(R.drawable.sdy_btn_loop_one, shadowOf(loopBtn.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
        // The test expects shuffle to leave the icon set by single unchanged.
        data("DraroLiaPlayerUi.setLoop", options("mode", "shuffle"));
        assertEquals(R.drawable.sdy_btn_loop_one, shadowOf(loopBtn.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
        // Tapping the loop button reports one loopCycle to the page.
        tap("sdy_native_player_loop");
        assertEquals(1, events(loop).size());

        // active true shows as sleepOn 1 beside the label.
        data("DraroLiaPlayerUi.setSleep", options("label", "10:00", "active", true));
        JSONObject c = data("DraroLiaPlayerUi.getChromeState", options("kind", "layout"));
        assertEquals("10:00", c.getString("sleepLabel"));
        assertEquals(1, c.getInt("sleepOn"));

        // 120 comments show as "99+", likeN 7 as "7", and a zero favN hides the favourite count.
        data("DraroLiaPlayerUi.setActionChrome", options("commentCount", 120, "liked", true, "likeN", 7, "favN", 0));
        TextView badge = page.view("sdy_native_player_comment_count");
        assertEquals("99+", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        TextView likeN = page.view("sdy_native_player_like_n");
        assertEquals("7", likeN.getText().toString());
        assertEquals(View.GONE, ((View) page.view("sdy_native_player_fav_n")).getVisibility());
        // Only commentCount is given, and the badge text follows it.
        data("DraroLiaPlayerUi.setActionChrome", options("commentCount", 5));
        assertEquals("5", badge.getText().toString());

        // The orient buttons of the cloud page's long layout turn it to fake landscape and back.
        data("DraroLiaPlayerUi.open", options("title", "T", "modeId", "cloud", "chromeLayout", "long", "sheet", false));
        // The first tap turns the long layout to land and emits orient with rotated true; the
        // cloud page's own orient button turns it back to long with rotated false.
        tap("sdy_native_long_orient");
        assertEquals("land", data("DraroLiaPlayerUi.getChromeState", null).getString("chromeLayout"));
        tap("sdy_native_cloud_orient");
        List<JSONObject> o = events(orient);
        assertEquals(2, o.size());
        assertTrue(o.get(0).getBoolean("rotated"));
        assertFalse(o.get(1).getBoolean("rotated"));
        assertEquals("long", data("DraroLiaPlayerUi.getChromeState", null).getString("chromeLayout"));
    }

    @Test
    public void lockGatesButtonsAndAutoHides() throws Exception {
        openPage("cloud", "long");
        String lock = listen("lock");
        String lockChrome = listen("lockChrome");
        String action = listen("action");
        tap("sdy_native_long_lock");
        assertTrue(events(lock).get(0).getBoolean("locked"));
        // Locking hides the long layout's play button.
        assertFalse(page.view("sdy_native_long_play").isShown());
        // Locked, the click table ignores the page buttons but play, the lyric toggles and close.
        String chrome = listen("lyricChrome");
        String orient = listen("orient");
        for (String id : new String[] {"sdy_native_cloud_search", "sdy_native_player_share", "sdy_native_cloud_queue",
                "sdy_native_long_orient", "sdy_native_player_play", "sdy_native_player_pinyin"}) {
            // page.tap rather than tap: some of these views are hidden under the lock, yet the
            // click still reaches the click table.
            page.tap(id);
        }
        // Of the six taps only play becomes an action; the pinyin toggle emits one lyricChrome,
        // and the orient tap nothing.
        assertEquals(List.of("play"), kinds(action));
        assertEquals(1, events(chrome).size());
        assertEquals(0, events(orient).size());

        // 3.1 s with no input lets the locked chrome hide itself: the first lockChrome event has
        // shown 0 and autoHidden 1.
        page.pass(3100);
        assertEquals(0, events(lockChrome).get(0).getInt("shown"));
        assertEquals(1, events(lockChrome).get(0).getInt("autoHidden"));
        // A tap on the page root brings the chrome back, so the second event has shown 1.
        page.view("sdy_native_player_root").performClick();
        page.pass(50);
        assertEquals(1, events(lockChrome).get(1).getInt("shown"));

        // The lock button is on screen again, so the checked tap can unlock.
        assertTrue(page.view("sdy_native_long_lock").isShown());
        tap("sdy_native_long_lock");
        assertFalse(events(lock).get(1).getBoolean("locked"));
        tap("sdy_native_long_play");
        // Unlocked, search is accepted through page.tap too, giving play, play, search in all.
        page.tap("sdy_native_cloud_search");
        assertEquals(List.of("play", "play", "search"), kinds(action));
    }

    @Test
    public void lyricsFollowTheEngineAndToggle() throws Exception {
        openPage();
        String chrome = listen("lyricChrome");
        String toggle = listen("lyricViewToggle");
        String action = listen("action");
        // One child view per cue.
        assertEquals(3, ((android.view.ViewGroup) page.view("sdy_native_player_lyrics")).getChildCount());

        // 1.2 s lies inside the second cue (1 to 100 s), so the active index is 1.
        playPast(1.2, "");
        JSONObject ly = data("DraroLiaPlayerUi.getLyricsState", null);
        assertEquals(1, ly.getInt("activeIndex"));
        assertEquals("三四", ly.getString("activeText"));

        // Pinyin goes off while translation stays on, both in the same lyricChrome event.
        tap("sdy_native_player_pinyin");
        JSONObject e = events(chrome).get(0);
        assertFalse(e.getBoolean("pinyin"));
        assertTrue(e.getBoolean("translation"));
        assertFalse(data("DraroLiaPlayerUi.getLyricsState", null).getBoolean("pinyinShown"));
        tap("sdy_native_player_translation");
        assertFalse(events(chrome).get(1).getBoolean("translation"));

        // Lyric prev and next go to the page as actions.
        tap("sdy_native_player_lyric_prev");
        tap("sdy_native_player_lyric_next");
        assertEquals(List.of("lyricPrev", "lyricNext"), kinds(action));

        // Colour mode draws classic lyrics: a tap flips the long view and tells the page.
        tap("sdy_native_player_lyrics_scroll");
        // The tap on the lyric area emits one lyricViewToggle and sets lyricLong to 1; openPage
        // resets that static for later tests.
        assertEquals(1, events(toggle).size());
        assertEquals(1, data("DraroLiaPlayerUi.getChromeState", null).getInt("lyricLong"));
        // The engine stops before the minimal page opens.
        data("DraroLiaPlayback.stopEngine", null);

        // Minimal mode's plain lyrics put a whole pinyin line above the text; pinyin off hides it.
        data("DraroLiaPlayerUi.open", options("cuesJson", CUES, "timed", true, "pinyin", true, "hasPinyin", true,
                "modeId", "minimal", "sheet", false));
        // A pass so the minimal page's views are built before the lookup.
        page.pass(100);
        // The "py-line" tag finds the whole pinyin line above the text.
        View pyLine = ((View) page.view("sdy_native_player_lyrics")).findViewWithTag("py-line");
        assertTrue(pyLine.isShown());
        // Toggling pinyin off hides that line.
        tap("sdy_native_player_pinyin");
        assertFalse(pyLine.isShown());
    }

    @Test
    public void activeCueIsTheLastContainingOrInOnlyActiveStylesTheLastStarted() throws Exception {
        page = Page.startAccepted();
        String cues = "[{\"start\":2,\"end\":10,\"text\":\"a\"},{\"start\":5,\"end\":20,\"text\":\"b\"},"
                + "{\"start\":30,\"end\":40,\"text\":\"c\"}]";
        // Colour mode: classic lyrics mark only a containing cue.
        data("DraroLiaPlayerUi.open", options("title", "T", "cuesJson", cues, "timed", true, "modeId", "color", "sheet", false));
        // Pairs are {time, expected index}. With a 2–10, b 5–20 and c 30–40, at 7 both a and b
        // contain the time and the later one, b (1), wins; 20 is b's end and still counts; 25 and
        // 1 lie in no cue and give -1.
        int[][] classic = {{7, 1}, {20, 1}, {25, -1}, {1, -1}, {35, 2}};
        for (int[] c : classic) {
            // highlight gets the time directly, with no engine running, so the index depends on
            // the cues alone.
            SdyPlayerLyrics.highlight(c[0]);
            assertEquals("t=" + c[0], c[1], data("DraroLiaPlayerUi.getLyricsState", null).getInt("activeIndex"));
        }
        // Cloud mode: immersive lyrics always show a line.
        data("DraroLiaPlayerUi.open", options("title", "T", "cuesJson", cues, "timed", true, "modeId", "cloud", "sheet", false));
        // Immersive: 25 gives b, the last one started; 1, before any start, gives the first cue;
        // 45, past the end, keeps c.
        int[][] immersive = {{25, 1}, {1, 0}, {35, 2}, {45, 2}};
        for (int[] c : immersive) {
            SdyPlayerLyrics.highlight(c[0]);
            assertEquals("t=" + c[0], c[1], data("DraroLiaPlayerUi.getLyricsState", null).getInt("activeIndex"));
        }
    }

    @Test
    public void pageButtonsTellThePageAndPrevNextGoToTheEngine() throws Exception {
        openPage();
        String action = listen("action");
        // study and myRead true put those two buttons on screen, which the checked tap requires.
        data("DraroLiaPlayerUi.setActionChrome", options("study", true, "myRead", true));
        String[][] taps = {{"sdy_native_cloud_study", "study"}, {"sdy_native_cloud_my_read", "myRead"},{"sdy_native_cloud_search", "search"}, {"sdy_native_player_fav", "favorite"},
                {"sdy_native_player_like", "like"}, {"sdy_native_cloud_sleep", "sleep"},
                {"sdy_native_transport_queue", "queue"}, {"sdy_native_jiaohu_mode", "mode"},
                {"sdy_native_player_share", "share"}, {"sdy_native_player_comment", "comments"},
                {"sdy_native_player_play", "play"}};
        // Each tap's expected kind is added in tap order, and the action listener must get the
        // same sequence.
        List<String> want = new ArrayList<>();
        for (String[] t : taps) {
            tap(t[0]);
            want.add(t[1]);
        }
        assertEquals(want, kinds(action));

        // Prev/next reach the running engine service, which hands a skip to the live JS queue.
        data("DraroLiaPlayback.start", new JSONObject());
        // Lets the engine service come up through Page.runServices before the live-queue switch.
        page.pass(50);
        // With the live queue on, the player's prev and next reach the engine, which hands each
        // skip to the page as engineSkip.
        data("DraroLiaPlayback.setQueueLive", options("live", true));
        String skip = page.listen("DraroLiaPlayback", "engineSkip");
        tap("sdy_native_player_next");
        tap("sdy_native_player_prev");
        // After followRead is set, the third tap is expected to add no page skip: two remain, next
        // then prev.
        data("DraroLiaPlayerUi.setActionChrome", options("followRead", true));
        tap("sdy_native_player_next");
        List<JSONObject> got = events(skip);
        // A skip the page does not ack is advanced natively later: only the page's own skips count here.
        got.removeIf(e -> e.has("nativeAdvanced"));
        // The failure message lists every remaining payload.
        assertEquals(got.toString(), 2, got.size());
        assertEquals("next", got.get(0).getString("dir"));
        assertEquals("prev", got.get(1).getString("dir"));
        // Live queue off again, so the setting does not carry into later calls.
        data("DraroLiaPlayback.setQueueLive", options("live", false));

        // The minimal page has its play button and its close button too.
        data("DraroLiaPlayerUi.open", options("title", "M", "modeId", "minimal", "sheet", false));
        tap("sdy_native_player_play");
        // The play tap is the newest action kind.
        assertEquals("play", kinds(action).get(kinds(action).size() - 1));
        // The minimal page's close button closes the page.
        tap("sdy_native_cloud_close");
        assertFalse(data("DraroLiaPlayerUi.isOpen", null).getBoolean("open"));
    }

    @Test
    public void coverShowsTheEngineCover() throws Exception {
        // The random page keeps the cover layer (bg + scrim) under its host.
        openPage("random", "short");
        StandInServer server = StandInServer.start();
        // Two solid images of one colour each; read back, a pixel carries full alpha, so 0x3366CC
        // becomes 0xFF3366CC.
        server.image("cover11.png", 0x3366CC);
        server.image("cover11b.png", 0xCC3333);
        // A short wait on the clock, then centre polls while the cover loads on another thread.
        playPast(0.1, server.base() + "/cover11.png");
        assertEquals(0xFF3366CC, centre(page.view("sdy_native_player_bg"), 0xFF3366CC));
        assertEquals(0xFF3366CC, centre(page.view("sdy_native_player_cover"), 0xFF3366CC));
        // The random page keeps the cover layer's bg and scrim shown under its host.
        assertTrue(page.view("sdy_native_player_bg").isShown() && page.view("sdy_native_player_scrim").isShown());
        // A new track repaints both.
        playPast(0.1, server.base() + "/cover11b.png");
        // The second track repaints both views in its own colour.
        assertEquals(0xFFCC3333, centre(page.view("sdy_native_player_bg"), 0xFFCC3333));
        assertEquals(0xFFCC3333, centre(page.view("sdy_native_player_cover"), 0xFFCC3333));
        data("DraroLiaPlayback.stopEngine", null);
    }

    /** The centre pixel of an image view, once it is the expected one (the cover loads on a thread). */
    private int centre(ImageView v, int want) {
        // Stays 0 until the view holds a BitmapDrawable.
        int got = 0;
        // Up to 100 rounds of 50 ms, about 5 s of looper time; returns the last value read, so the
        // caller's assertEquals shows the wrong colour, or 0 when no bitmap came.
        for (int i = 0; i < 100 && got != want; i++) {
            if (v.getDrawable() instanceof BitmapDrawable d) {
                // Centre pixel: width / 2 and height / 2, for example 32 and 32 in a 64 by 64
                // bitmap.
                got = d.getBitmap().getPixel(d.getBitmap().getWidth() / 2, d.getBitmap().getHeight() / 2);
            }
            if (got != want) page.pass(50);
        }
        return got;
    }

    @Test
    public void toastShowsShortMessagesOnly() throws Exception {
        // The toast takes the player page's context: the page has been opened once.
        openPage();
        data("DraroLiaPlayerUi.toast", options("message", "hi"));
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        // The toast count is taken before the empty message.
        int shown = ShadowToast.shownToastCount();
        data("DraroLiaPlayerUi.toast", options("message", ""));
        // An empty message shows no toast, so the count is unchanged.
        assertEquals(shown, ShadowToast.shownToastCount());
        // A positive duration cuts the toast short.
        data("DraroLiaPlayerUi.toast", options("message", "bye", "duration", 300));
        // Right after the call the toast is not yet cancelled.
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        // 400 ms runs past the 300 ms duration, so the toast is cancelled.
        page.pass(400);
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }
}
