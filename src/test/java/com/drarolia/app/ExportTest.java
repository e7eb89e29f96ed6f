package com.drarolia.app;

import static com.drarolia.app.Page.error;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.StandInServer;
import stubs.WeChatStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Player page exports: a link or a PDF to WeChat, a PDF to Downloads, a track's audio. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * A minimal PDF body; the tests only compare bytes, so every export must pass it through
     * unchanged.
     */
    private static final byte[] PDF = "%PDF-1.1\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * NO_WRAP keeps the Base64 on one line, with no line breaks inside the payload.
     */
    private static final String PDF64 = Base64.encodeToString(PDF, Base64.NO_WRAP);

    private static Page startWithWeChat() {
        return Page.startWithWeChat(Map.of("drarolia_privacy_accepted_v1", "1"));
    }

    private static JSONObject call(Page page, String method, Object... kv) {
        // Prefixes the player plugin's name and turns alternating keys and values into the options
        // object; for example, call(page, "savePdf", "name", "a") sends DraroLiaPlayerUi.savePdf
        // with {name: "a"}.
        return page.call("DraroLiaPlayerUi." + method, Page.options(kv));
    }

    /** What is written to the entries inserted into that collection (Robolectric numbers them from 1). */
    private static ByteArrayOutputStream entries(Page page, Uri collection) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ShadowContentResolver r = shadowOf(page.activity.getContentResolver());
        // Every id from 1 to 9 is bound to the same stream, so whichever row number the resolver
        // hands out to one of the first nine inserts, the bytes collect in one place.
        for (int id = 1; id < 10; id++) r.registerOutputStream(Uri.parse(collection + "/" + id), out);
        return out;
    }

    /** The latest intent WeChat received, waiting for it a bounded while. */
    private static Intent lastShare(Page page, int count) {
        // Polls at most 100 times with 20 ms passes and stops early once enough intents have
        // arrived.
        for (int i = 0; i < 100 && WeChatStandIn.received().size() < count; i++) page.pass(20);
        List<Intent> got = WeChatStandIn.received();
        // Asserting the exact count also catches an extra, unexpected share.
        assertEquals(count, got.size());
        return got.get(count - 1);
    }

    private static byte[] read(Page page, Uri uri) throws Exception {
        // The resolver serves the content URIs the app handed out; try-with-resources closes the
        // stream even when the read throws.
        try (InputStream in = page.activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void shareALinkToWeChat() throws Exception {
        Page page = startWithWeChat();
        // The URL is sent with spaces around it, and the shared text must come out trimmed.
        assertTrue(call(page, "shareToWeChat", "url", " https://x.example/p ").getJSONObject("data").getBoolean("ok"));
        Intent sent = lastShare(page, 1);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("https://x.example/p", sent.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("no-url", error(call(page, "shareToWeChat", "url", "  ")));
        WeChatStandIn.remove();
        assertEquals("no-wechat", error(call(page, "shareToWeChat", "url", "https://x.example/p")));
        // The PDF share reports the same missing-app error as the link share.
        assertEquals("no-wechat", error(call(page, "sharePdfToWeChat", "name", "a", "base64", PDF64)));
    }

    @Test
    public void saveAPdfToDownloads() throws Exception {
        Page page = Page.startAccepted();
        ByteArrayOutputStream entry = entries(page, MediaStore.Downloads.EXTERNAL_CONTENT_URI);
        JSONObject data = call(page, "savePdf", "name", "a/b.pdf", "base64", PDF64).getJSONObject("data");
        // The slash in "a/b.pdf" is dropped rather than turned into a folder, so the file is
        // ab.pdf under Download.
        assertEquals("Download/ab.pdf", data.getString("path"));
        assertArrayEquals(PDF, entry.toByteArray());
        // The first insert statement is the Downloads row that this save created.
        ContentValues cv = shadowOf(page.activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("ab.pdf", cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", cv.getAsString(MediaStore.MediaColumns.MIME_TYPE));

        assertEquals("no-bytes", error(call(page, "savePdf", "base64", "")));
        // Both an empty payload and text that does not decode as Base64 give "no-bytes".
        assertEquals("no-bytes", error(call(page, "savePdf", "base64", "*not base64*")));
    }

    @Test
    public void shareAPdfToWeChatFromTheFileProvider() throws Exception {
        Page page = startWithWeChat();
        assertTrue(call(page, "sharePdfToWeChat", "name", "c", "base64", PDF64).getJSONObject("data").getBoolean("ok"));
        Intent sent = lastShare(page, 1);
        assertEquals("application/pdf", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The name "c" gains ".pdf", and the file is served from the app's file provider under its
        // cache path.
        assertEquals("content://com.drarolia.app.fileprovider/cache/c.pdf", stream.toString());
        // The URI is also put in ClipData and read permission is granted, so the receiving app can
        // open the stream.
        assertEquals(stream, sent.getClipData().getItemAt(0).getUri());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(PDF, read(page, stream));
    }

    @Test
    public void exportATracksAudio() throws Exception {
        StandInServer server = StandInServer.start();
        // The exported bytes are compared with this file, so the export must hand them on byte for
        // byte.
        byte[] wav = Files.readAllBytes(server.wav("export-a.wav", 0.25));
        Page page = startWithWeChat();
        ByteArrayOutputStream entry = entries(page, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        JSONObject data = call(page, "exportAudio", "url", server.base() + "/export-a.wav", "name", "a.wav", "mode", "save",
                "headers", new JSONObject().put("X-Test", "1").put("Content-Type", "x/y")).getJSONObject("data");
        // ".mp3" is appended even though the given name already ends in ".wav".
        assertEquals("Music/DraroLia/a.wav.mp3", data.getString("path"));
        assertArrayEquals(wav, entry.toByteArray());
        StandInServer.Req got = server.last("/export-a.wav");
        assertEquals("1", got.headers().getFirst("X-Test"));
        // The custom header is forwarded, but Content-Type is not.
        assertEquals(null, got.headers().getFirst("Content-Type"));
        ShadowContentResolver r = shadowOf(page.activity.getContentResolver());
        ContentValues cv = r.getInsertStatements().get(0).getContentValues();
        assertEquals("Music/DraroLia", cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The row is inserted with IS_PENDING 1 and later updated to 0, so it stays hidden while
        // its bytes are written.
        assertEquals(1, (int) cv.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(0, (int) r.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        // With mode "wechat" and an empty name, the audio is shared instead of saved.
        assertTrue(call(page, "exportAudio", "url", server.base() + "/export-a.wav", "name", "", "mode", "wechat")
                .getJSONObject("data").getBoolean("ok"));
        Intent sent = lastShare(page, 1);
        assertEquals("audio/mpeg", sent.getType());
        assertArrayEquals(wav, read(page, sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

        // A 404 from the server comes back as "http-404" even though no name or mode is given.
        assertEquals("http-404", error(call(page, "exportAudio", "url", server.base() + "/no-such.wav")));
        assertEquals("no-url", error(call(page, "exportAudio", "url", " ")));
    }

    @Test
    public void exportNamesAreCleaned() {
        // Surrounding spaces, slashes and question marks are removed.
        assertEquals("ab.pdf", PlayerUiExport.safePdfName(" a/b? "));
        // The case of an existing .PDF suffix is kept.
        assertEquals("Report.PDF", PlayerUiExport.safePdfName("Report.PDF"));
        // When nothing usable is left, or the name is null, a fixed default name is used.
        assertEquals("诵读云.pdf", PlayerUiExport.safePdfName("<>|"));
        assertEquals("诵读云.pdf", PlayerUiExport.safePdfName(null));
        // Audio names drop ':' and backslashes and get ".mp3"; a name left empty falls back to
        // "drarolia.mp3".
        assertEquals("x.mp3", PlayerUiExport.safeAudioName("x:"));
        assertEquals("drarolia.mp3", PlayerUiExport.safeAudioName(" \\ "));
    }
}
