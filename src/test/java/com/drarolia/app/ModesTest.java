/*
 * Drives the player page through its DraroLiaPlayerUi bridge under Robolectric and checks the
 * native overlay views built for each visual mode. Each test opens a page, sends bridge calls
 * whose options are relaxed JSON strings, and advances the fake main looper with page.pass. It
 * then reads getChromeState snapshots, or walks the overlay's children and checks their tags,
 * colours and visibility. Mode specs, registered with setModes or with setVisual's spec, decide
 * the background kind. coverHex and bindCover decide painting and fog tint, while the active mode
 * switches effects, ambient sound, the vinyl card and the random host. The page and player session
 * are app-wide, so closePage tears them down after every test.
 */
package com.drarolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player page's modes and backgrounds, cover colour, effects, ambient sound, vinyl and the random page. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    /**
     * The page the current test opened; closePage reads it, so any test that starts a page must
     * store it here.
     */
    private Page page;

    /**
     * Runs after every test, passed or failed: the close call is made only while the session still
     * has an overlay attached, and services are stopped either way.
     */
    @After
    public void closePage() {
        // App statics outlive the test: leave the page closed for the next one.
        if (page != null && SdyNativePlayerSession.current().isAttached()) {
            page.call("DraroLiaPlayerUi.close", o("{sheet:false}"));
        }
        Page.stopServices();
    }

    /**
     * org.json accepts unquoted keys and single quotes, so the tests can write options tersely; a
     * parse failure is rethrown with the broken text as its message.
     */
    private static JSONObject o(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    /**
     * Calls one bridge method and unwraps its answer with Page.data; the options string goes
     * through o first.
     */
    private static JSONObject data(Page page, String call, String options) throws Exception {
        return Page.data(page.call(call, o(options)));
    }

    /** The page opened in a mode, as the living room opens it. */
    private Page opened(String modeId) throws Exception {
        // Assigning the field lets closePage find this page; the 300 ms pass lets the open finish
        // before callers inspect views.
        page = Page.startAccepted();
        data(page, "DraroLiaPlayerUi.open", "{title:'T',artist:'A',sheet:false,modeId:'" + modeId + "'}");
        page.pass(300);
        return page;
    }

    /**
     * Fetched from the current session on every call, so helpers always see the overlay attached
     * at that moment.
     */
    private static ViewGroup overlay() {
        return (ViewGroup) SdyNativePlayerSession.current().attachedOverlay();
    }

    private static int background(View v) {
        // Only a plain ColorDrawable gives a colour; any other background, or none, reads as 0,
        // which none of the asserted opaque colours equals.
        return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
    }

    /** The background views attached to the overlay, bottom first: fog, or the tag each Canvas/Texture background sets. */
    private static String marker(View c) {
        // The fog view is found by identity with SdyGlBgHost.fog; every other child counts only if
        // its tag is one of the six sdy- names, so unrelated tagged views give null.
        if (c == SdyGlBgHost.fog) return "fog";
        Object t = c.getTag();
        return t instanceof String && ((String) t).matches("sdy-(image-bg|gif-bg|fire-plate|stars-img|stars-layer|wave-ink)") ? (String) t : null;
    }

    /**
     * Keeps child order, so the list reads bottom up; starfield, for example, gives sdy-stars-img
     * then sdy-stars-layer.
     */
    private static List<String> bgViews(ViewGroup ov) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ov.getChildCount(); i++) {
            if (marker(ov.getChildAt(i)) != null) out.add(marker(ov.getChildAt(i)));
        }
        return out;
    }

    private static String crashRows(Page page) throws Exception {
        // The first test calls this once only to discard rows logged so far, so its later read
        // holds just the row for the bad spec.
        return data(page, "DraroLiaCrashLog.drainPending", "{}").getString("raw");
    }

    @Test
    public void modeSpecsRegisterAndAreAppliedAtOnce() throws Exception {
        // The server holds the scenic picture whose pixel colour is checked below.
        StandInServer server = StandInServer.start();
        server.image("scenic-x1.png", 0xC81E28);
        page = Page.startAccepted();
        // modes is a real JSON array here; the next test passes a mode list as a string in
        // modesJson instead.
        data(page, "DraroLiaPlayerUi.setModes", "{modes:[{id:'m-ink',chrome:'immersive',bg:'pcm',extras:{paperInk:true}}],activeId:'m-ink'}");
        // open carries no modeId, so the active mode is the activeId handed to setModes.
        data(page, "DraroLiaPlayerUi.open", "{title:'T',artist:'A',sheet:false}");
        page.pass(300);
        JSONObject st = data(page, "DraroLiaPlayerUi.getChromeState", "{kind:'layout'}");
        assertEquals("m-ink", st.getString("modeId"));
        assertEquals("pcm", st.getString("bgKind"));
        // The spec's paperInk extra is reported as the number 1.
        assertEquals(1, st.getInt("paperInk"));

        crashRows(page);
        // specJson carries the spec as a string; setVisual both registers x1 and switches to it,
        // as the modeId read further down shows.
        data(page, "DraroLiaPlayerUi.setVisual", "{id:'x1',scenicUrl:'" + server.base() + "/scenic-x1.png',"
                + "specJson:'{\"id\":\"x1\",\"chrome\":\"shell\",\"bg\":\"image\"}'}");
        ImageView bed = null;
        // The picture arrives over HTTP, so this polls up to 300 times, 20 ms of fake time apart;
        // a view with the right tag but no drawable yet does not count.
        for (int i = 0; i < 300 && bed == null; i++) {
            View v = overlay().getChildAt(0);
            if ("sdy-image-bg".equals(v.getTag()) && ((ImageView) v).getDrawable() != null) bed = (ImageView) v;
            else page.pass(20);
        }
        assertNotNull("the scenic picture at the overlay's bottom", bed);
        // The server was given 0xC81E28, and the decoded bitmap reads it back with full alpha as
        // 0xFFC81E28.
        assertEquals(0xFFC81E28, ((BitmapDrawable) bed.getDrawable()).getBitmap().getPixel(4, 4));
        assertEquals("x1", data(page, "DraroLiaPlayerUi.getChromeState", "{kind:'layout'}").getString("modeId"));

        // 'nope' is no known background kind; this time the spec goes in as an object.
        data(page, "DraroLiaPlayerUi.setVisual", "{id:'x2',spec:{id:'x2',chrome:'shell',bg:'nope'}}");
        JSONArray rows = new JSONArray(crashRows(page));
        // Exactly one row, since the earlier drain cleared everything else.
        assertEquals(1, rows.length());
        assertEquals("[accept] native-skin.spec", rows.getJSONObject(0).getString("message"));
        assertTrue(rows.getJSONObject(0).getString("extra").contains("bg=nope"));
        // The unknown id falls to the colour mode.
        assertEquals("color", data(page, "DraroLiaPlayerUi.getChromeState", "{kind:'layout'}").getString("bgKind"));
    }

    @Test
    public void eachBackgroundIsAloneAtTheOverlaysBottom() throws Exception {
        opened("color");
        // Registers two test modes without switching, as activeId stays color: t-fire uses gl with
        // a bgAsset, and t-ink uses pcm.
        data(page, "DraroLiaPlayerUi.setModes", "{modesJson:'[{\"id\":\"t-fire\",\"chrome\":\"immersive\",\"bg\":\"gl\","
                + "\"extras\":{\"bgAsset\":\"/images/996.jpg\"}},{\"id\":\"t-ink\",\"chrome\":\"immersive\",\"bg\":\"pcm\"}]',activeId:'color'}");
        // Counts /background/ requests made so far, so the check after the loop sees only those
        // the cases made.
        long scenic = StandInServer.start().received().stream().filter(r -> r.path().startsWith("/background/")).count();
        // Each row holds a mode id, the expected bgKind, and the expected bottom-up marker list
        // joined with commas; minimal and color add no background view.
        String[][] cases = {
            {"minimal", "none", ""}, {"cloud", "fog", "fog"}, {"color", "color", ""}, {"image", "image", "sdy-image-bg"},
            {"wave", "gif", "sdy-gif-bg"}, {"t-fire", "gl", "sdy-fire-plate"}, {"starfield", "stars", "sdy-stars-img,sdy-stars-layer"},
            {"t-ink", "pcm", "sdy-wave-ink"},
        };
        for (String[] c : cases) {
            data(page, "DraroLiaPlayerUi.setVisual", "{id:'" + c[0] + "',coverHex:'#3366cc'}");
            page.pass(100);
            assertEquals(c[0], c[1], data(page, "DraroLiaPlayerUi.getChromeState", "{kind:'layout'}").getString("bgKind"));
            List<String> got = bgViews(overlay());
            assertEquals(c[0], c[2], String.join(",", got));
            // The lowest background view must be child 0 of the overlay, so nothing may sit
            // beneath it.
            if (!got.isEmpty()) assertEquals(c[0], got.get(0), marker(overlay().getChildAt(0)));
        }
        // The image mode with nothing primed fetched a random background from the scenic host.
        assertTrue(StandInServer.start().received().stream().filter(r -> r.path().startsWith("/background/")).count() > scenic);
        data(page, "DraroLiaPlayerUi.setVisual", "{id:'minimal'}");
        // minimal paints the overlay itself, checked as an exact ARGB value.
        assertEquals(0xFFF6F1E7, background(overlay()));
    }

    @Test
    public void coverColourPaintsTheColourPageAndTintsFogAndSeek() throws Exception {
        opened("color");
        // open's own colour option paints at once (a reopen: the first open in a new Activity tears down the last one's page).
        data(page, "DraroLiaPlayerUi.close", "{sheet:false}");
        data(page, "DraroLiaPlayerUi.open", "{title:'T',artist:'A',sheet:false,modeId:'color',coverHex:'#2255aa'}");
        // Painted with no pass in between: #2255aa becomes the opaque 0xFF2255AA.
        assertEquals(0xFF2255AA, background(overlay()));
        data(page, "DraroLiaPlayerUi.setVisual", "{id:'color',coverHex:'#3366cc'}");
        assertEquals(0xFF3366CC, background(overlay()));
        // paintedHex is upper case and has no '#'.
        assertEquals("3366CC", data(page, "DraroLiaPlayerUi.getChromeState", "{kind:'layout'}").getString("paintedHex"));
        // The stock green and black are "no colour": nothing is painted over.
        data(page, "DraroLiaPlayerUi.bindCover", "{coverHex:'#bbc7a4'}");
        data(page, "DraroLiaPlayerUi.bindCover", "{coverHex:'#000000'}");
        // The last real colour stays on screen while paintedHex is cleared.
        assertEquals(0xFF3366CC, background(overlay()));
        assertEquals("", data(page, "DraroLiaPlayerUi.getChromeState", "{kind:'layout'}").getString("paintedHex"));

        StandInServer server = StandInServer.start();
        server.image("cover-green.png", 0x148C5A);
        // No colour known: the fog waits for one, and opens when a hint comes.
        data(page, "DraroLiaPlayerUi.bindCover", "{}");
        data(page, "DraroLiaPlayerUi.setVisual", "{id:'cloud'}");
        // An empty bindCover has dropped the known colour, so cloud starts with GL off.
        assertFalse(data(page, "DraroLiaPlayerUi.getChromeState", "{kind:'fog'}").getBoolean("glOn"));
        data(page, "DraroLiaPlayerUi.bindCover", "{coverHex:'#3366cc'}");
        page.pass(50);
        assertTrue(data(page, "DraroLiaPlayerUi.getChromeState", "{kind:'fog'}").getBoolean("glOn"));
        // A cover URL rather than a hex: the colour has to be fetched, so the loop polls until
        // coverHex is filled.
        data(page, "DraroLiaPlayerUi.bindCover", "{coverUrl:'" + server.base() + "/cover-green.png'}");
        JSONObject fog = null;
        // Up to 300 passes of 20 ms; if no hex arrives, the asserts below show the empty value.
        for (int i = 0; i < 300; i++) {
            fog = data(page, "DraroLiaPlayerUi.getChromeState", "{kind:'fog'}");
            if (!fog.getString("coverHex").isEmpty()) break;
            page.pass(20);
        }
        assertEquals("148C5A", fog.getString("coverHex"));
        // The seek bar fill takes the same colour as the fog.
        assertEquals("148C5A", fog.getString("seekFill"));
        assertTrue(fog.getBoolean("glOn"));
        assertEquals("overlay", fog.getString("glParent"));
        // The colour was fetched through cover-proxy.php with hex=1 in the query.
        assertTrue(server.last("cover-proxy.php").query().contains("hex=1"));
    }

    @Test
    public void meteorShowerRunsSixtySecondsInStarModes() throws Exception {
        opened("starfield");
        // Registered before the tap so that the effect action is collected.
        String actions = page.listen("DraroLiaPlayerUi", "action");
        // In starfield, an empty toggle starts meteor-shower and answers with exactly on and id.
        assertEquals(o("{on:true,id:'meteor-shower'}").toString(), data(page, "DraroLiaPlayerUi.toggleEffect", "{}").toString());
        JSONObject eff = data(page, "DraroLiaPlayerUi.getEffect", "{}");
        assertTrue(eff.getBoolean("on") && eff.getBoolean("has"));
        assertEquals("meteor-shower", eff.getString("id"));
        View fx = page.activity.findViewById(R.id.sdy_native_cloud_effect);
        assertEquals(View.VISIBLE, fx.getVisibility());
        // Full alpha while the shower runs; once it ends, the button dims to 0.55.
        assertEquals(1f, fx.getAlpha(), 0.01f);
        page.tap("sdy_native_cloud_effect");
        assertEquals("effect", Page.answers(actions).get(0).getJSONObject("data").getString("kind"));

        // 61 s of fake time passes the sixty-second run, so the effect turns itself off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(data(page, "DraroLiaPlayerUi.getEffect", "{}").getBoolean("on"));
        page.pass(50);
        assertEquals(0.55f, fx.getAlpha(), 0.01f);
        // The page may set the buttons itself: no effect here, so the button goes.
        data(page, "DraroLiaPlayerUi.setFxChrome", "{hasEffect:false,hasAudio:true,audioOn:true}");
        // hasEffect false hides the effect button, while hasAudio keeps the sound button shown.
        assertEquals(View.GONE, fx.getVisibility());
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.sdy_native_cloud_audio).getVisibility());
        // Outside star modes there is no shower to report.
        data(page, "DraroLiaPlayerUi.setVisual", "{id:'cloud'}");
        data(page, "DraroLiaPlayerUi.toggleEffect", "{}");
        assertFalse(data(page, "DraroLiaPlayerUi.getEffect", "{}").getBoolean("on"));
    }

    @Test
    public void ambientSoundLoopsTheSpecAssetUntilStopOrClose() throws Exception {
        page = Page.startAccepted();
        // t-rain plays its asset, t-lost names an asset that yields no-asset, and t-mute has an
        // asset but no hasAudio flag.
        data(page, "DraroLiaPlayerUi.setModes", "{modes:[{id:'t-rain',chrome:'immersive',bg:'none',extras:{hasAudio:true,audioAsset:'/sound/xiaye.mp3'}},"
                + "{id:'t-lost',chrome:'immersive',bg:'none',extras:{hasAudio:true,audioAsset:'/sound/nothere.mp3'}},"
                + "{id:'t-mute',chrome:'immersive',bg:'none',extras:{audioAsset:'/sound/xiaye.mp3'}}],activeId:'t-rain'}");
        data(page, "DraroLiaPlayerUi.open", "{title:'T',artist:'A',sheet:false,modeId:'t-rain'}");
        page.pass(300);
        JSONObject on = data(page, "DraroLiaPlayerUi.toggleAmbient", "{}");
        assertTrue(on.getBoolean("on"));
        assertEquals("/sound/xiaye.mp3", on.getString("asset"));
        assertEquals("", on.getString("error"));
        assertTrue(data(page, "DraroLiaPlayerUi.getAmbient", "{}").getBoolean("has"));
        // stopAmbient answers with on:false and nothing else.
        assertEquals(o("{on:false}").toString(), data(page, "DraroLiaPlayerUi.stopAmbient", "{}").toString());
        assertEquals("", data(page, "DraroLiaPlayerUi.getAmbient", "{}").getString("asset"));

        data(page, "DraroLiaPlayerUi.setVisual", "{id:'t-lost'}");
        JSONObject lost = data(page, "DraroLiaPlayerUi.toggleAmbient", "{}");
        assertEquals("no-asset", lost.getString("error"));
        // On that error the asset stays empty.
        assertEquals("", lost.getString("asset"));
        // A mode without sound plays nothing and reports no error.
        data(page, "DraroLiaPlayerUi.setVisual", "{id:'t-mute'}");
        JSONObject mute = data(page, "DraroLiaPlayerUi.getAmbient", "{}");
        assertFalse(mute.getBoolean("has"));
        assertEquals("", mute.getString("asset") + mute.getString("error"));

        data(page, "DraroLiaPlayerUi.setVisual", "{id:'t-rain'}");
        // Back in t-rain, getAmbient names the mode's asset again before any toggle.
        assertEquals("/sound/xiaye.mp3", data(page, "DraroLiaPlayerUi.getAmbient", "{}").getString("asset"));
        // Closing the page turns sound off and clears the asset, as checked after the pass.
        data(page, "DraroLiaPlayerUi.close", "{sheet:false}");
        page.pass(300);
        JSONObject closed = data(page, "DraroLiaPlayerUi.getAmbient", "{}");
        assertFalse(closed.getBoolean("on"));
        assertEquals("", closed.getString("asset"));
    }

    @Test
    public void vinylCardFollowsTheArtistAndTheRandomPageMounts() throws Exception {
        opened("color");
        View artist = page.activity.findViewById(R.id.sdy_native_player_artist);
        ViewGroup column = (ViewGroup) artist.getParent();
        // The vinyl card is the artist view's next sibling in the same column.
        ViewGroup card = (ViewGroup) column.getChildAt(column.indexOfChild(artist) + 1);
        assertEquals("sdy-vinyl", card.getTag());
        ViewGroup wrap = (ViewGroup) card.getChildAt(0);
        // Inside the card's first child, child 2 holds the artwork and child 3 the needle, whose
        // child 1 is an image.
        ViewGroup art = (ViewGroup) wrap.getChildAt(2);
        assertNotNull(((ImageView) art.getChildAt(0)).getDrawable());
        View needle = wrap.getChildAt(3);
        assertNotNull(((ImageView) ((ViewGroup) needle).getChildAt(1)).getDrawable());
        needle.performClick();
        // Tapping the needle starts the service with ENGINE_TOGGLE; a null action stands for no
        // start, so a failure message stays readable.
        Intent toggle = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("com.drarolia.app.ENGINE_TOGGLE", toggle == null ? null : toggle.getAction());

        String actions = page.listen("DraroLiaPlayerUi", "action");
        // Random mode mounts its host on the overlay, detaches or hides the vinyl card, hides the
        // player column, and fills disc, ring and title.
        data(page, "DraroLiaPlayerUi.setVisual", "{id:'random'}");
        View host = page.activity.findViewById(R.id.sdy_native_random_host);
        assertNotNull(host);
        assertEquals(overlay(), host.getParent());
        assertEquals(View.VISIBLE, host.getVisibility());
        assertTrue(card.getParent() == null || card.getVisibility() == View.GONE);
        assertEquals(View.GONE, page.activity.findViewById(R.id.sdy_native_player_column).getVisibility());
        assertNotNull(((ImageView) page.activity.findViewById(R.id.sdy_native_random_disc)).getDrawable());
        assertNotNull(page.activity.findViewById(R.id.sdy_native_random_ring).getBackground());
        assertEquals("T", ((TextView) page.activity.findViewById(R.id.sdy_native_random_title)).getText().toString());

        // The counts show as plain text, and pickLabel goes on the pick button as given.
        data(page, "DraroLiaPlayerUi.setActionChrome", "{liked:true,likeN:12,favN:3,pickLabel:'自选'}");
        assertEquals("自选", ((TextView) page.activity.findViewById(R.id.sdy_native_random_pick)).getText().toString());
        assertEquals("12", ((TextView) page.activity.findViewById(R.id.sdy_native_random_like_n)).getText().toString());
        assertEquals("3", ((TextView) page.activity.findViewById(R.id.sdy_native_random_fav_n)).getText().toString());
        page.tap("sdy_native_random_like");
        // Answers arrive in order: like first, then randomPick.
        assertEquals("like", Page.answers(actions).get(0).getJSONObject("data").getString("kind"));
        page.tap("sdy_native_random_pick");
        assertEquals("randomPick", Page.answers(actions).get(1).getJSONObject("data").getString("kind"));
        // Leaving the random mode takes its host off the overlay again; the page comes back as it was.
        data(page, "DraroLiaPlayerUi.setVisual", "{id:'color'}");
        assertEquals(null, host.getParent());
        assertEquals(View.VISIBLE, card.getVisibility());
        data(page, "DraroLiaPlayerUi.setVisual", "{id:'random'}");
        // The random page's close button closes the whole player, as isOpen shows after 400 ms.
        page.tap("sdy_native_random_close");
        page.pass(400);
        assertFalse(data(page, "DraroLiaPlayerUi.isOpen", "{}").getBoolean("open"));
    }
}
