/*
 * Checks the GL fog background through its host's static state and the view tree, since
 * Robolectric has no GPU: where the fog view is parented, whether it runs, and which cover colour
 * it holds. Tests open the player in mode cloud and feed a colour through bindCover or
 * DraroLiaGlBg.setActive. They then read the result back with getChromeState kind fog. Colour
 * hints pass through the cover-hex parser and the stock-green check, which the last test calls
 * directly. SdyGlBgHost's state outlives a test, so the after hook closes the player and restores
 * mode color.
 */
package com.drarolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GL fog (DraroLiaGlBg); no GPU here, so the view tree, the host's state and the fog probe are read. */
@RunWith(RobolectricTestRunner.class)
public class GlBgTest {
    private Page page;

    @After
    public void backToTheDefaultPage() throws Exception {
        // There is nothing to undo when a test never started a page.
        if (page == null) return;
        page.call("DraroLiaPlayerUi.close", new JSONObject().put("sheet", false));
        // 800 ms gives the close time to finish before the visual is reset.
        page.pass(800);
        page.call("DraroLiaPlayerUi.setVisual", new JSONObject().put("id", "color"));
    }

    private JSONObject fog() throws Exception {
        // kind "fog" asks for the fog's state, whose data holds fields such as glOn, fogIndex,
        // glStacked and coverHex.
        return page.call("DraroLiaPlayerUi.getChromeState", new JSONObject().put("kind", "fog")).getJSONObject("data");
    }

    private JSONObject setActive(JSONObject opts) throws Exception {
        return page.call("DraroLiaGlBg.setActive", opts).getJSONObject("data");
    }

    /** The player page open in mode cloud (bg fog) with no cover colour. */
    private View openCloud() throws Exception {
        page.call("DraroLiaPlayerUi.open", new JSONObject().put("title", "T").put("modeId", "cloud").put("sheet", false));
        // 500 ms lets the opening finish so the overlay is attached.
        page.pass(500);
        return SdyNativePlayerSession.current().attachedOverlay();
    }

    @Test
    public void fogWaitsForAColourThenShowsTintedAndGoesOff() throws Exception {
        page = Page.startAccepted();
        assertTrue(page.call("DraroLiaGlBg.isAvailable").getJSONObject("data").getBoolean("ok"));
        View overlay = openCloud();
        JSONObject f = fog();
        // Once the player opens, the fog view sits under the overlay at index 0, behind its
        // content.
        assertSame(overlay, SdyGlBgHost.fog.getParent());
        assertEquals(0, f.getInt("fogIndex"));
        assertTrue(f.getBoolean("glStacked"));
        // There is no cover colour yet, so the fog is stacked but not running.
        assertFalse(f.getBoolean("glOn"));
        assertEquals("", f.getString("coverHex"));

        // A colour hint that arrives while the fog waits opens it.
        page.call("DraroLiaPlayerUi.bindCover", new JSONObject().put("coverHex", "#aa5500"));
        page.pass(50);
        f = fog();
        assertTrue(f.getBoolean("glOn"));
        // fogRun is 1, and the colour is reported without its '#'.
        assertEquals(1, f.getInt("fogRun"));
        assertEquals("aa5500", f.getString("coverHex"));

        JSONObject on = setActive(new JSONObject().put("on", true).put("base", "#3366cc"));
        // The answer is compared as exact JSON text, so its keys and their order must stay as
        // shown.
        assertEquals("{\"on\":true,\"kind\":\"cloud\",\"view\":\"gl\",\"stacked\":true}", on.toString());
        assertEquals(View.VISIBLE, SdyGlBgHost.fog.getVisibility());
        assertEquals("3366cc", fog().getString("coverHex"));
        // The raw colour is the parsed RGB with full alpha.
        assertEquals(SdyGlCoverHex.parseRgb("#3366cc") | 0xFF000000, SdyGlBgHost.rawCoverColorInt());

        // No colour (base "" wipes it), then a stock green: the fog waits.
        assertFalse(setActive(new JSONObject().put("on", true)).getBoolean("on"));
        assertFalse(setActive(new JSONObject().put("on", true).put("base", "#bbc7a4")).getBoolean("on"));
        // A stock green also counts as no colour; the request stays recorded in pendingOn.
        assertTrue(SdyGlBgHost.pendingOn);
        assertEquals("", fog().getString("coverHex"));

        // Off with the player gone: the fog leaves the tree, the web view shows.
        page.call("DraroLiaPlayerUi.close", new JSONObject().put("sheet", false));
        // 800 ms lets the close finish before the fog is switched off.
        page.pass(800);
        JSONObject off = setActive(new JSONObject().put("on", false));
        assertFalse(off.getBoolean("on") || off.getBoolean("stacked"));
        assertEquals(View.GONE, SdyGlBgHost.fog.getVisibility());
        assertNull(SdyGlBgHost.fog.getParent());
        // With the fog gone, the bridge's web view must be visible again.
        assertEquals(View.VISIBLE, page.activity.getBridge().getWebView().getVisibility());
        assertEquals("none", fog().getString("glParent"));
    }

    @Test
    public void revealAndConcealTheWeb() throws Exception {
        page = Page.startAccepted();
        WebView web = page.activity.getBridge().getWebView();
        // The web view is made white and hidden, so revealWeb has both to undo.
        web.setBackgroundColor(Color.WHITE);
        web.setVisibility(View.INVISIBLE);
        page.call("DraroLiaGlBg.revealWeb");
        // The shadow records the colour that was set, since a view has no getter for it.
        assertEquals(Color.TRANSPARENT, shadowOf(web).getBackgroundColor());
        assertEquals(View.VISIBLE, web.getVisibility());
        web.setVisibility(View.GONE);
        // concealWeb on a GONE web view still leaves it visible.
        page.call("DraroLiaGlBg.concealWeb");
        assertEquals(View.VISIBLE, web.getVisibility());

        // While the player shows, concealWeb re-applies its background: the stopped fog runs again.
        openCloud();
        page.call("DraroLiaPlayerUi.bindCover", new JSONObject().put("coverHex", "#aa5500"));
        page.pass(50);
        // Stops the fog but keeps its colour, so concealWeb has something to restart.
        SdyGlBgHost.pauseFogKeepCover();
        assertFalse(fog().getBoolean("glOn"));
        page.call("DraroLiaGlBg.concealWeb");
        assertTrue(fog().getBoolean("glOn"));
    }

    @Test
    public void resumeWarmsAndParksTheFogAndResumesTheHost() throws Exception {
        page = Page.startAccepted();
        ViewGroup decor = (ViewGroup) page.activity.getWindow().getDecorView();
        SdyGlFogSurface fog = SdyGlBgHost.fog;
        // At startup the fog sits in the decor view at index 0, behind everything, with a layout
        // width of 2.
        assertSame(decor, fog.getParent());
        assertEquals(0, decor.indexOfChild(fog));
        assertEquals(2, fog.getLayoutParams().width);
        assertEquals(View.VISIBLE, fog.getVisibility());
        page.pass(800);
        // After 800 ms the warmed fog is parked out of sight.
        assertEquals(View.GONE, fog.getVisibility());

        View overlay = openCloud();
        page.call("DraroLiaPlayerUi.bindCover", new JSONObject().put("coverHex", "#aa5500"));
        page.pass(50);
        WebView web = page.activity.getBridge().getWebView();
        web.setBackgroundColor(Color.WHITE);
        ViewGroup parent = (ViewGroup) overlay.getParent();
        // Brings the parent's first child to the front, so resume must put the overlay back on
        // top.
        parent.getChildAt(0).bringToFront();
        page.controller.pause();
        // pause then resume must restore all three things: a transparent web view, the overlay as
        // the last child, and the fog running.
        page.controller.resume();
        assertEquals(Color.TRANSPARENT, shadowOf(web).getBackgroundColor());
        assertSame(overlay, parent.getChildAt(parent.getChildCount() - 1));
        assertTrue(fog().getBoolean("glOn"));
    }

    @Test
    public void colourRules() {
        // These all count as stock green: values with or without '#', in either case, with
        // surrounding spaces or an alpha prefix, and null.
        for (String stock : new String[] {"#bbc7a4", "747B66", " #88c710 ", "#FF747b66", null}) {
            assertTrue(stock, SdyGlCoverHex.isStockGreen(stock));
        }
        assertFalse(SdyGlCoverHex.isStockGreen("#3366cc"));
        assertEquals(0x3366cc, SdyGlCoverHex.parseRgb(" #3366cc"));
        // Three digits expand to six, so "abc" becomes aabbcc, and eight digits drop the leading
        // alpha byte.
        assertEquals(0xaabbcc, SdyGlCoverHex.parseRgb("abc"));
        assertEquals(0x112233, SdyGlCoverHex.parseRgb("#80112233"));
        for (String bad : new String[] {"#12345", "#gggggg", "", null}) {
            // A wrong length, non-hex digits, an empty string and null all fall back to 0x747b66.
            assertEquals(0x747b66, SdyGlCoverHex.parseRgb(bad));
        }
        // A hint is stored with its '#'; black and a stock green count as no colour.
        SdyGlBgHost.bindCoverColor("/img/default_ava.png", " 3366cc ");
        assertEquals("#3366cc", SdyGlBgHost.peekBaseHex());
        assertEquals(0xFF3366CC, SdyGlBgHost.rawCoverColorInt());
        SdyGlBgHost.bindCoverColor("/img/default_ava.png", "#000000");
        // Black gives a raw colour of 0.
        assertEquals(0, SdyGlBgHost.rawCoverColorInt());
        SdyGlBgHost.bindCoverColor("/img/default_ava.png", "#bbc7a4");
        // After the stock green is bound, the stored base still reads "#000000".
        assertEquals("#000000", SdyGlBgHost.peekBaseHex());
        SdyGlBgHost.bindCoverColor("/img/default_ava2.png", "");
        // A different cover path with an empty hint clears the base.
        assertEquals("", SdyGlBgHost.peekBaseHex());
        // With no colour bound, the page colour is 0xFF1A1A1A.
        assertEquals(0xFF1A1A1A, SdyGlBgHost.pageColorInt());
    }
}
