/*
 * Checks SdyPlayerMode's spec parsing, where a blank id or an unknown chrome, bg or lyric gives
 * null and missing fields get defaults. Also checks the cover-hex rules and how SdyColorBg treats
 * values that count as no colour. Specs are written as lenient JSON with single quotes.
 */
package com.drarolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the player modes rest on: spec parsing and rejection, the cover-hex parse, the "no colour" fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class ModeRulesTest {
    private static SdyPlayerMode.Spec spec(String json) throws Exception {
        // Returns null for any spec that fails the checks.
        return SdyPlayerMode.fromJson(new JSONObject(json));
    }

    @Test
    public void specsAreCheckedAndFilledWithDefaults() throws Exception {
        assertNull(SdyPlayerMode.fromJson(null));
        // A blank id, or an unknown chrome, bg or lyric value, rejects the whole spec.
        assertNull(spec("{id:' ',chrome:'shell',bg:'color'}"));
        assertNull(spec("{id:'r1',chrome:'glass',bg:'color'}"));
        assertNull(spec("{id:'r1',chrome:'shell',bg:'nope'}"));
        assertNull(spec("{id:'r1',chrome:'shell',bg:'color',lyric:'karaoke'}"));
        // A rejected spec is not stored: putJson returns false, and looking up its id gives the
        // color mode.
        assertFalse(SdyPlayerMode.putJson(new JSONObject("{id:'r-bad',chrome:'shell',bg:'nope'}")));
        assertEquals("color", SdyPlayerMode.of("r-bad").id);

        // Ids and chrome values are trimmed.
        SdyPlayerMode.Spec s = spec("{id:' r2 ',chrome:' random ',bg:'fog'}");
        assertEquals("r2", s.id);
        assertEquals("none", s.lyric);
        assertFalse(s.vinyl);
        assertFalse(s.paperInk);
        assertTrue(s.nativeUi);
        assertEquals(SdyPlayerMode.SEEK_COVER, s.seekFill);
        // Some chrome and bg pairs change the defaults: cream with image selects the zhuokai
        // lyric, and immersive with gif sets paperInk.
        assertEquals("zhuokai", spec("{id:'image',chrome:'cream',bg:'image'}").lyric);
        assertTrue(spec("{id:'wave',chrome:'immersive',bg:'gif'}").paperInk);
        assertTrue(spec("{id:'r3',chrome:'shell',bg:'stars',vinyl:true}").vinyl);

        SdyPlayerMode.Spec x = spec("{id:'r4',chrome:'cream',bg:'gl',extras:{hasAudio:true,audioAsset:'/sound/a.mp3',"
                + "bgAsset:'/images/b.jpg',seekFill:'cover',seekTrack:'#8A8074',seekText:'80112233'}}");
        // Extras with hasAudio leave hasEffect false.
        assertTrue(x.hasAudio && !x.hasEffect);
        assertEquals("/sound/a.mp3", x.audioAsset);
        assertEquals("/images/b.jpg", x.bgAsset);
        assertEquals(0, x.seekFill);
        // A six-digit seek colour gets full alpha, while an eight-digit one keeps its own alpha,
        // unlike parseRgb.
        assertEquals(0xFF8A8074, x.seekTrack);
        assertEquals(0x80112233, x.seekText);
        // Seek extras that don't parse fall back to the cream defaults.
        SdyPlayerMode.Spec bad = spec("{id:'r5',chrome:'cream',bg:'gl',extras:{seekFill:'zz',seekTrack:'12345'}}");
        assertEquals(SdyPlayerMode.SEEK_FILL_CREAM, bad.seekFill);
        assertEquals(SdyPlayerMode.SEEK_TRACK_CREAM, bad.seekTrack);
    }

    @Test
    public void coverHexParseAndStockGreens() {
        assertTrue(SdyGlCoverHex.isStockGreen(null));
        assertTrue(SdyGlCoverHex.isStockGreen("#BBC7A4"));
        assertTrue(SdyGlCoverHex.isStockGreen("FF747b66"));
        assertTrue(SdyGlCoverHex.isStockGreen(" #88c710 "));
        assertFalse(SdyGlCoverHex.isStockGreen("#3366cc"));
        assertEquals(0xAABBCC, SdyGlCoverHex.parseRgb("#abc"));
        assertEquals(0x112233, SdyGlCoverHex.parseRgb("#FF112233"));
        // A five-digit string falls back to 0x747B66.
        assertEquals(0x747B66, SdyGlCoverHex.parseRgb("12345"));
        assertEquals(0x747B66, SdyGlCoverHex.parseRgb("zzzzzz"));
        assertEquals(0x747B66, SdyGlCoverHex.parseRgb(null));
    }

    @Test
    public void colourPageLeavesBlackAndStockUnpainted() {
        View bed = new View(RuntimeEnvironment.getApplication());
        // A dark background that must survive every "no colour" attach.
        bed.setBackgroundColor(0xFF101010);
        try {
            // Black, stock greens in several spellings and an unparseable value all leave nothing
            // painted.
            for (String none : new String[] {"#000000", "#bbc7a4", "747B66", "#FF88C710", "zz"}) {
                SdyColorBg.I.attach(bed, none);
                assertEquals(none, "", SdyColorBg.paintedHex());
                assertEquals(none, 0xFF101010, ((ColorDrawable) bed.getBackground()).getColor());
            }
            SdyColorBg.I.attach(bed, "80112233");
            // An eight-digit value is painted opaque, with its alpha byte dropped.
            assertEquals(0xFF112233, ((ColorDrawable) bed.getBackground()).getColor());
            // Once a colour is primed, setting an empty cover hex paints the primed colour.
            SdyColorBg.prime("#445566");
            SdyColorBg.I.setCoverHex("");
            assertEquals("445566", SdyColorBg.paintedHex());
        } finally {
            // detach runs even if an assertion fails, so the shared painter's state does not carry
            // into other tests.
            SdyColorBg.I.detach();
        }
        // Detaching also clears the primed colour.
        assertEquals("", SdyColorBg.primedHex());
    }
}
