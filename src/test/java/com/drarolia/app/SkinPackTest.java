package com.drarolia.app;

import static com.drarolia.app.Page.error;
import static com.drarolia.app.Page.options;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Skin packs downloaded, read in chunks, stored, and their assets and fonts in use. */
@RunWith(RobolectricTestRunner.class)
public class SkinPackTest {
    /**
     * Started once for the class. Tests add files to it by name before downloading them.
     */
    private static final StandInServer SERVER = StandInServer.start();

    /** A zip of about 300 KB served by the stand-in as name. */
    private static byte[] packZip(String name) throws Exception {
        // A fixed seed gives the same 300,000 bytes on every run. Random bytes barely compress, so
        // the zip stays near 300 KB.
        byte[] noise = new byte[300_000];
        new Random(6).nextBytes(noise);
        // The zip holds a theme.json and the noise file. Its bytes are read back so tests can
        // compare them with what was downloaded.
        return Files.readAllBytes(SERVER.zip(name, Map.of("theme.json", "{}".getBytes(), "chazuo-assets/x.bin", noise)));
    }

    private static JSONObject save(Page page, String id, String path, byte[] bytes) throws Exception {
        // Bytes travel as one base64 line with no wrapping.
        return page.call("DraroLiaPlayerUi.saveSkinFile", options("id", id, "path", path, "base64", Base64.encodeToString(bytes, Base64.NO_WRAP)));
    }

    @Test
    public void downloadsAPackIntoTheCacheWithProgress() throws Exception {
        byte[] zip = packZip("skin-ink1.zip");
        Page page = Page.startAccepted();
        String progress = page.listen("SdySkinZip", "progress");
        // http is the server's status code, and len is the number of bytes saved.
        JSONObject r = page.call("SdySkinZip.download", options("url", SERVER.base() + "/skin-ink1.zip", "id", "ink1")).getJSONObject("data");
        assertEquals(200, r.getInt("http"));
        assertEquals(zip.length, r.getInt("len"));
        // The cache file is named sdy-skin-<id>.zip.
        assertEquals(new File(page.activity.getCacheDir(), "sdy-skin-ink1.zip").getPath(), r.getString("path"));
        assertArrayEquals(zip, Files.readAllBytes(new File(r.getString("path")).toPath()));
        // Waits 50 ms so queued progress events arrive.
        page.pass(50);
        List<JSONObject> events = Page.answers(progress);
        long loaded = 0;
        // Each event must name the pack, report the full total, and move forward by at least 64
        // KiB.
        for (JSONObject event : events) {
            JSONObject e = event.getJSONObject("data");
            assertEquals("ink1", e.getString("id"));
            assertEquals(zip.length, e.getInt("total"));
            assertTrue(e.getLong("loaded") - loaded >= 65536); // at most one event per 64 KiB
            loaded = e.getLong("loaded");
        }
        // The last event lands within the final 64 KiB and never past the end.
        assertTrue(loaded <= zip.length && loaded > zip.length - 65536);
    }

    @Test
    public void readsADownloadedPackBackInChunks() throws Exception {
        byte[] zip = packZip("skin-ink2.zip");
        Page page = Page.startAccepted();
        page.call("SdySkinZip.download", options("url", SERVER.base() + "/skin-ink2.zip", "id", "ink2"));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        int chunks = 0;
        JSONObject c;
        do {
            // offset is the number of bytes taken so far, and max asks for up to 100,000 bytes per
            // read.
            c = page.call("SdySkinZip.readChunk", options("id", "ink2", "offset", got.size(), "max", 100_000)).getJSONObject("data");
            byte[] b = Base64.decode(c.getString("b64"), Base64.DEFAULT);
            assertEquals(b.length, c.getInt("n"));
            got.write(b);
            chunks++;
        } while (c.getInt("eof") == 0);
        // Four reads of at most 100,000 bytes reach eof for this zip, and the joined bytes equal
        // it exactly.
        assertEquals(4, chunks);
        assertArrayEquals(zip, got.toByteArray());
    }

    @Test
    public void storesAPackFileOnDisk() throws Exception {
        Page page = Page.startAccepted();
        JSONObject engine = page.call("DraroLiaPlayerUi.skinEngine").getJSONObject("data");
        // skinEngine reports the store's ENGINE constant and that disk storage is on.
        assertEquals(SdySkinStore.ENGINE, engine.getInt("engine"));
        assertTrue(engine.getBoolean("disk"));
        byte[] theme = "{\"id\":\"ink1\"}".getBytes();
        JSONObject r = save(page, "ink1", "theme.json", theme).getJSONObject("data");
        assertTrue(r.getBoolean("ok"));
        // Files go to drarolia-skins/<id>/<path> under the files dir, and the answer echoes that
        // path.
        File f = new File(page.activity.getFilesDir(), "drarolia-skins/ink1/theme.json");
        assertEquals(f.getPath(), r.getString("path"));
        assertArrayEquals(theme, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void theCurrentPacksDiscShowsOnTheVinylCard() throws Exception {
        Page page = Page.startAccepted();
        byte[] red = Files.readAllBytes(SERVER.image("skin-disc.png", 0xFF0000));
        // Saved in the pack's store at the disc image's path.
        save(page, "ink1", "chazuo-assets/images/changpian.png", red);
        // Opens the player with no cues and the plain colour mode first.
        page.call("DraroLiaPlayerUi.open", options("title", "T", "cuesJson", "[]", "modeId", "color", "sheet", false));
        assertEquals("256x256", discSize(page)); // the bundled disc
        JSONObject ink = options("id", "ink1", "chrome", "shell", "bg", "color", "vinyl", true);
        // A mode with vinyl on and the pack's id, made active, swaps the disc for the pack's
        // image.
        page.call("DraroLiaPlayerUi.setModes", options("modes", new JSONArray().put(ink), "activeId", "ink1"));
        assertEquals("96x160", discSize(page)); // the pack's
        // Closes the player so its views don't carry over.
        page.call("DraroLiaPlayerUi.close", options("sheet", false));
    }

    /** The size of the vinyl card's disc image (Robolectric decodes sizes, not pixels). */
    private static String discSize(Page page) {
        // The vinyl card is found by its view tag in the window's tree.
        View card = page.activity.getWindow().getDecorView().findViewWithTag("sdy-vinyl");
        ImageView disc = firstImage(card);
        Bitmap b = ((BitmapDrawable) disc.getDrawable()).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }

    private static ImageView firstImage(View v) {
        // Depth-first search: a view is checked before its children, and the first ImageView
        // holding a drawable is returned, or null if there is none.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) return (ImageView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = firstImage(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void downloadRefusesBadIdsAndUrlsAndGivesNoPathWithoutA2xxBody() throws Exception {
        Page page = Page.startAccepted();
        String url = SERVER.base() + "/skin-ink1.zip";
        // An id with ../, a 65-char id and a file: URL are all refused as "no-pack".
        assertEquals("no-pack", error(page.call("SdySkinZip.download", options("url", url, "id", "../x"))));
        assertEquals("no-pack", error(page.call("SdySkinZip.download", options("url", url, "id", "x".repeat(65)))));
        assertEquals("no-pack", error(page.call("SdySkinZip.download", options("url", "file:///skin-ink1.zip", "id", "ink1"))));
        // A 404 still answers with data: the status, a length of 0, and no path.
        JSONObject r = page.call("SdySkinZip.download", options("url", SERVER.base() + "/skin-none.zip", "id", "ink3")).getJSONObject("data");
        assertEquals(404, r.getInt("http"));
        assertEquals(0, r.getInt("len"));
        assertFalse(r.has("path"));
    }

    @Test
    public void readChunkEndsPastTheEndAndCapsItsSize() throws Exception {
        packZip("skin-ink4.zip");
        Page page = Page.startAccepted();
        // The answer when there is nothing to read: zero bytes, eof set, empty base64. It is
        // compared as JSON text, so key order must match too.
        JSONObject empty = options("n", 0, "eof", 1, "b64", "");
        // An id with no downloaded pack gives that empty answer.
        assertEquals(empty.toString(), page.call("SdySkinZip.readChunk", options("id", "none", "offset", 0)).getJSONObject("data").toString());
        page.call("SdySkinZip.download", options("url", SERVER.base() + "/skin-ink4.zip", "id", "ink4"));
        // An offset of 400,000, past the end of the roughly 300 KB zip, gives it too.
        assertEquals(empty.toString(), page.call("SdySkinZip.readChunk", options("id", "ink4", "offset", 400_000)).getJSONObject("data").toString());
        // No offset is sent. A max of 1,000,000 is cut to 262,144 bytes (256 KiB), and eof stays 0
        // because more remains.
        JSONObject big = page.call("SdySkinZip.readChunk", options("id", "ink4", "max", 1_000_000)).getJSONObject("data");
        assertEquals(262_144, big.getInt("n"));
        assertEquals(0, big.getInt("eof"));
        // A negative offset or an id with ../ is an error, not the empty answer.
        assertEquals("native-empty", error(page.call("SdySkinZip.readChunk", options("id", "ink4", "offset", -1))));
        assertEquals("native-empty", error(page.call("SdySkinZip.readChunk", options("id", "../ink4"))));
    }

    @Test
    public void saveSkinFileWritesOnlyStoreIdsReservedSlotsAndAllowedPaths() throws Exception {
        Page page = Page.startAccepted();
        byte[] b = {1, 2, 3};
        // Refused: the ids color and dakai, an upper-case id, ../ in an id or path, an absolute
        // path, a nested thumb, a .woff font, anything under chazuo-assets/drarolia-ota, an
        // unlisted name, and the reserved slots given a file that isn't theirs.
        String[][] refused = {{"color", "theme.json"}, {"dakai", "theme.json"}, {"Ink1", "theme.json"}, {"../x", "theme.json"},
                {"ink1", "../../x"}, {"ink1", "/theme.json"}, {"ink1", "thumbs/a/b.png"}, {"ink1", "fonts/a.woff"},
                {"ink1", "chazuo-assets/drarolia-ota/a"}, {"ink1", "notes.txt"}, {"_catalog", "theme.json"}, {"_fonts", "catalog.json"}};
        for (String[] r : refused) assertEquals(r[0] + "/" + r[1], "skin-write", error(save(page, r[0], r[1], b)));
        // An empty body is refused even at an allowed path.
        assertEquals("skin-write", error(save(page, "ink1", "theme.json", new byte[0])));
        // Allowed: the catalog and a one-level thumb in _catalog, a font under fonts in _fonts,
        // and a nested chazuo-assets file in a pack.
        for (String[] ok : new String[][] {{"_catalog", "catalog.json"}, {"_catalog", "thumbs/ink1.png"}, {"_fonts", "fonts/a.otf"},
                {"ink1", "chazuo-assets/sound/a/b.mp3"}}) {
            assertTrue(ok[0] + "/" + ok[1], save(page, ok[0], ok[1], b).getJSONObject("data").getBoolean("ok"));
        }
        save(page, "ink1", "theme.json", b);
        // Saving again replaces the bytes and leaves no .part file behind.
        save(page, "ink1", "theme.json", new byte[] {9});
        File dir = new File(page.activity.getFilesDir(), "drarolia-skins/ink1");
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(new File(dir, "theme.json").toPath()));
        assertFalse(new File(dir, "theme.json.part").exists());
    }

    @Test
    public void chazuoAssetsComeFromThePackThenTheOtaCopyThenTheBundledOnes() throws Exception {
        Page page = Page.startAccepted();
        Context ctx = page.activity;
        // A pack mode for ink1 is made active, so its assets are the first place looked.
        JSONObject ink = options("id", "ink1", "chrome", "immersive", "bg", "stars");
        page.call("DraroLiaPlayerUi.setModes", options("modes", new JSONArray().put(ink), "activeId", "ink1"));
        byte[] bundled;
        try (InputStream in = ctx.getAssets().open("public/app/drarolia/chazuo-assets/sound/xiaye.mp3")) {
            bundled = in.readAllBytes();
        }
        // With neither a pack file nor an OTA copy, the bundled asset is copied into the cache dir
        // and that copy is returned.
        File f = SdyChazuoAsset.file(ctx, "/sound/xiaye.mp3");
        assertEquals(ctx.getCacheDir(), f.getParentFile());
        assertArrayEquals(bundled, Files.readAllBytes(f.toPath()));
        // Once an OTA copy exists, it is returned in place.
        page.file(f.toPath(), "drarolia-ota/current/chazuo-assets/sound/xiaye.mp3");
        assertEquals(new File(ctx.getFilesDir(), "drarolia-ota/current/chazuo-assets/sound/xiaye.mp3"), SdyChazuoAsset.file(ctx, "/sound/xiaye.mp3"));
        // A pack file beats the OTA copy. A leading slash and a chazuo-assets/ prefix name the
        // same file.
        save(page, "ink1", "chazuo-assets/sound/xiaye.mp3", new byte[] {7});
        File pack = new File(ctx.getFilesDir(), "drarolia-skins/ink1/chazuo-assets/sound/xiaye.mp3");
        assertEquals(pack, SdyChazuoAsset.file(ctx, "/sound/xiaye.mp3"));
        assertEquals(pack, SdyChazuoAsset.file(ctx, "chazuo-assets/sound/xiaye.mp3"));
        // A missing image gives null, and so does the same file name under /video.
        assertNull(SdyChazuoAsset.file(ctx, "/images/none.png"));
        assertNull(SdyChazuoAsset.file(ctx, "/video/xiaye.mp3"));
        // Switching the visual to starfield stops the pack from being used, so lookups fall back
        // to the OTA copy.
        page.call("DraroLiaPlayerUi.setVisual", options("id", "starfield"));
        assertEquals(new File(ctx.getFilesDir(), "drarolia-ota/current/chazuo-assets/sound/xiaye.mp3"), SdyChazuoAsset.file(ctx, "/sound/xiaye.mp3"));
    }

    @Test
    public void fontsStoredUnderFontsAreWhatTheFontReadersRead() throws Exception {
        Page page = Page.startAccepted();
        // There is no dakai font until one is saved under _fonts.
        assertEquals("no-dakai", error(page.call("DraroLiaStatusBar.readBundledFont", options("name", "dakai"))));
        byte[] font = {0, 1, 0, 0, 42};
        save(page, "_fonts", "fonts/dakai.ttf", font);
        JSONObject r = page.call("DraroLiaStatusBar.readBundledFont", options("name", "dakai")).getJSONObject("data");
        assertEquals("disk", r.getString("via"));
        assertArrayEquals(font, Base64.decode(r.getString("b64"), Base64.DEFAULT));
        // The XuandongKaishu font, saved the same way, lands at the path SdyXuandongFont.diskFile
        // returns.
        String xd = save(page, "_fonts", "fonts/XuandongKaishu.otf", font).getJSONObject("data").getString("path");
        assertEquals(SdyXuandongFont.diskFile(page.activity).getPath(), xd);
    }
}
