/*
 * Exercises the follow-read plugin end to end: a Robolectric microphone that feeds a steady 16-bit
 * level, recording sessions split into one PCM part per cue, stitching of those parts into a WAV
 * uploaded as a multipart form, and a pending store that keeps a failed upload for retry or
 * discard. Tests start a page, grant RECORD_AUDIO and call begin for a work. They then alternate
 * pauseStart and pauseStop with a rising gen for each cue before calling save or uploadPending.
 * Byte counts follow from 16 kHz mono 16-bit audio, which is 32 bytes per millisecond, so 400 ms
 * is 12800 bytes. The last test checks the player's follow-read chrome and its exit action.
 */
package com.drarolia.app;

import static com.drarolia.app.Page.options;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import com.sun.net.httpserver.HttpServer;

import stubs.StandInServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Follow-read (DraroLiaFollowRead) through MainActivity and the bridge; the microphone is Robolectric's AudioRecord. */
@RunWith(RobolectricTestRunner.class)
public class FollowReadTest {
    /**
     * Prefix of every follow-read call; callers append the method name.
     */
    private static final String FR = "DraroLiaFollowRead.";
    /**
     * Kept in a field so tidy can reach the page that the test started.
     */
    private Page page;

    @After
    public void tidy() {
        // Removes the microphone source so one test's mic does not feed the next.
        ShadowAudioRecord.clearSource();
        // App statics outlive the test: follow-read off and the player page closed for the next one.
        if (page != null && SdyNativePlayerSession.current().isAttached()) {
            page.call("DraroLiaPlayerUi.setActionChrome", new JSONObject());
            page.call("DraroLiaPlayerUi.close", options("sheet", false));
        }
    }

    private JSONObject data(String call, JSONObject options) {
        // Returns the answer's data object; error below returns its error code instead.
        return Page.data(page.call(call, options));
    }

    private String error(String call, JSONObject options) {
        return Page.error(page.call(call, options));
    }

    /** A microphone that hears a steady level, at most `limit` bytes in all. */
    private static void mic(int amplitude, int limit) {
        // A one-element array lets the anonymous source keep a running total across reads.
        int[] given = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Clamps the read to what remains of the limit and clears the low bit so only
                // whole 16-bit samples are given; with a limit of 1000, reads stop after 1000
                // bytes and return 0 from then on.
                int n = Math.min(len, limit - given[0]) & ~1;
                for (int i = 0; i < n; i += 2) {
                    // Samples are little-endian: the low byte comes first, so 1000 is written as
                    // 0xE8 and then 0x03.
                    b[off + i] = (byte) amplitude;
                    b[off + i + 1] = (byte) (amplitude >> 8);
                }
                given[0] += n;
                return n;
            }
        });
    }

    /** Starts with the microphone allowed and a session for work 7. */
    private void session() throws Exception {
        page = Page.startAccepted();
        page.grant(Manifest.permission.RECORD_AUDIO);
        // begin must come after the grant and before any pauseStart, or pauseStart answers with an
        // error.
        data(FR + "begin", options("workId", 7));
    }

    /** One cue recorded (the microphone keeps up: the part fills) and stopped; answers pauseStop. */
    private JSONObject cue(int gen, int cueI, int ms) throws Exception {
        // The answer gives the part's directory, its file name and the number of bytes it is meant
        // to reach.
        JSONObject start = data(FR + "pauseStart", options("gen", gen, "cueI", cueI, "durationMs", ms));
        File part = new File(start.getString("dir"), start.getString("path"));
        // Waits up to 300 passes of 10 ms for the part to reach its target, so pauseStop does not
        // cut a part short.
        for (int i = 0; i < 300 && part.length() < start.getInt("targetBytes"); i++) page.pass(10);
        return data(FR + "pauseStop", options("gen", gen));
    }

    private static int freePort() throws Exception {
        // Binding port 0 picks a free port; the socket is closed on return, so nothing listens
        // there and uploads to it fail to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static JSONObject saveOpts(String url, String key) {
        // The fields fixed for every save are session sess-7, work 7, and 1000 ms split into cues
        // of 400 and 600 ms; only the URL and the clientKey vary.
        return options("url", url, "session", "sess-7", "workId", 7, "durationMs", 1000, "cueMs", "400,600",
                "kind", "follow", "clientKey", key);
    }

    @Test
    public void requestMicIsGrantedThroughTheMicAlias() throws Exception {
        page = Page.startAccepted();
        page.grant(Manifest.permission.RECORD_AUDIO);
        // Null options are accepted, and with the permission granted the answer reports granted.
        assertTrue(data(FR + "requestMic", null).getBoolean("granted"));
    }

    @Test
    public void aSessionRecordsEachCueToItsExactLength() throws Exception {
        mic(1000, Integer.MAX_VALUE);
        session();
        // 400 ms at 32 bytes per ms gives a target of 12800 bytes, and the microphone fills it
        // completely.
        JSONObject stop = cue(1, 0, 400);
        assertEquals(0, stop.getInt("cueI"));
        assertEquals("p-0000.pcm", stop.getString("path"));
        assertEquals(12800, stop.getInt("target"));
        assertEquals(12800, stop.getInt("written"));
        assertEquals(12800, stop.getLong("fileLen"));
        // The level is steady, so peak and RMS both equal the amplitude, 1000.
        assertEquals(1000, stop.getInt("peak"));
        assertEquals(1000, stop.getInt("rms"));
        // The next cue uses gen 2 and index 1; 600 ms gives 19200 bytes.
        assertEquals(19200, cue(2, 1, 600).getLong("fileLen"));
        JSONObject parts = data(FR + "hasParts", null);
        assertEquals(2, parts.getInt("n"));
        // Parts are named by cue index padded to four digits and are listed with their lengths.
        assertEquals("p-0000.pcm=12800,p-0001.pcm=19200", parts.getString("lens"));
        data(FR + "discard", null);
        // discard removes the session's parts.
        assertEquals(0, data(FR + "hasParts", null).getInt("n"));
    }

    @Test
    public void recordingRulesAndRejects() throws Exception {
        page = Page.startAccepted();
        // Without the microphone permission, pauseStart fails before the session is even checked.
        assertEquals("no-mic", error(FR + "pauseStart", options("gen", 1, "cueI", 0)));
        page.grant(Manifest.permission.RECORD_AUDIO);
        assertEquals("no-session", error(FR + "pauseStart", options("gen", 1, "cueI", 0)));
        // begin without a workId fails with the plugin's own message text.
        assertEquals("缺少作品", error(FR + "begin", null));
        data(FR + "begin", options("workId", 7));
        // Below 200 ms a cue is 200 ms; a short read is padded with silence up to the target.
        mic(1000, 1000);
        JSONObject start = data(FR + "pauseStart", options("gen", 1, "cueI", 0, "durationMs", 50));
        // The 200 ms floor gives a target of 200 × 32 = 6400 bytes.
        assertEquals(6400, start.getInt("targetBytes"));
        File part = new File(start.getString("dir"), "p-0000.pcm");
        // The mic stops at 1000 bytes, so waiting for that much is enough.
        for (int i = 0; i < 100 && part.length() < 1000; i++) page.pass(10);
        JSONObject stop = data(FR + "pauseStop", options("gen", 1));
        // written counts only what the microphone gave, while fileLen includes the silent padding
        // up to 6400.
        assertEquals(1000, stop.getInt("written"));
        assertEquals(6400, stop.getLong("fileLen"));
        // 1000 bytes are 500 samples at level 1000, so 500 samples are non-zero and the padding
        // adds only zeros.
        assertEquals(500, stop.getInt("nz"));
        // A pauseStart of a gen already stopped opens no part.
        JSONObject stale = data(FR + "pauseStart", options("gen", 1, "cueI", 1));
        // The stale call answers skipped instead of failing.
        assertEquals(1, stale.getInt("skipped"));
        assertEquals(1, data(FR + "hasParts", null).getInt("n"));
    }

    @Test
    public void saveStitchesAWavAndUploadsIt() throws Exception {
        StandInServer server = StandInServer.start();
        mic(1000, Integer.MAX_VALUE);
        session();
        cue(1, 0, 400);
        cue(2, 1, 600);
        JSONObject ok = data(FR + "save", saveOpts(server.base() + "/api/follow_upload.php", "k7"));
        StandInServer.Req req = server.last("/api/follow_upload.php");
        assertEquals(1, ok.getInt("ok"));
        assertEquals("follow", ok.getString("kind"));
        byte[] wav = req.parts().get("file");
        assertTrue(Arrays.equals(wav, java.nio.file.Files.readAllBytes(
                server.files().resolve("take-" + ok.getInt("take_id") + ".wav"))));
        assertEquals(ok.getInt("take_id") + 1, ok.getInt("compare_id"));
        assertEquals("sess-7", req.headers().getFirst("X-DraroLia-Session"));
        String[][] fields = {{"work_id", "7"}, {"cue_count", "2"}, {"duration_ms", "1000"}, {"cue_ms", "400,600"},
            {"kind", "follow"}};
        // Each multipart field is read as UTF-8 text, and the field name serves as the assertion
        // message.
        for (String[] f : fields) assertEquals(f[0], f[1], new String(req.parts().get(f[0]), StandardCharsets.UTF_8));
        // RIFF/WAVE, PCM 16 kHz mono 16-bit, then 12800 + 19200 bytes of the two cues.
        assertEquals(44 + 12800 + 19200, wav.length);
        // WAV header fields are little-endian.
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size is the file length minus 8: 36 header bytes plus 32000 data bytes.
        assertEquals(36 + 32000, h.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        // In order, these are the fmt chunk size 16, format 1 (PCM), 1 channel, 16000 Hz, a byte
        // rate of 32000 (16000 × 2), a block align of 2, 16 bits, and a data size of 32000.
        assertArrayEquals(new int[] {16, 1, 1, 16000, 32000, 2, 16, 32000},
                new int[] {h.getInt(16), h.getShort(20), h.getShort(22), h.getInt(24), h.getInt(28), h.getShort(32),
                    h.getShort(34), h.getInt(40)});
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        // The first sample after the 44-byte header is the microphone's level.
        assertEquals(1000, h.getShort(44));
        // Uploaded: the parts are gone.
        assertEquals(0, data(FR + "hasParts", null).getInt("n"));

        // An upload that ends after a new session has recorded leaves the new part alone.
        CountDownLatch hold = new CountDownLatch(1);
        // A second server on a free localhost port; its handler reads the upload and then blocks
        // on the latch, which holds the save open.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
            // -1 sends a response with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        slow.start();
        cue(3, 0, 400);
        // send returns a handle without waiting, and the answer is collected through that handle
        // later.
        String saving = page.send(FR + "save", saveOpts("http://localhost:" + slow.getAddress().getPort() + "/up", "k9"));
        // A new session for work 8 begins and records a cue while the first upload is still
        // blocked.
        data(FR + "begin", options("workId", 8));
        cue(4, 0, 600);
        hold.countDown();
        // Waits up to 300 passes of 10 ms for the held save to answer.
        for (int i = 0; i < 300 && Page.answers(saving).isEmpty(); i++) page.pass(10);
        slow.stop(0);
        assertEquals(1, Page.data(Page.answers(saving).get(0)).getInt("ok"));
        // Only the new session's 600 ms part, 19200 bytes, remains.
        assertEquals("p-0000.pcm=19200", data(FR + "hasParts", null).getString("lens"));
    }

    @Test
    public void stitchingPadsShortAndMissingParts() throws Exception {
        StandInServer server = StandInServer.start();
        mic(1000, Integer.MAX_VALUE);
        session();
        cue(1, 0, 400);
        // Cue index 2 is recorded and index 1 is skipped; 200 ms gives 6400 bytes.
        cue(2, 2, 200);
        // Cue 0 recorded 400 ms of 500, cue 1 is missing, cue 2 is whole: each comes out at its cueMs.
        JSONObject ok = data(FR + "save", options("url", server.base() + "/api/stitch.php", "workId", 7, "cueCount", 3,
                "cueMs", "500,300,x"));
        // Each slot reads index, source, bytes and ms. Cue 0's 12800 bytes are padded to 500 ms,
        // which is 16000. Cue 1 becomes 300 ms of silence, which is 9600. Cue 2's 6400 bytes sit
        // in a 400 ms slot of 12800 even though its cueMs entry "x" is not a number.
        assertEquals("0:file:12800:ms=500|1:pad:9600:ms=300|2:file:6400:ms=400", ok.getString("slots"));
        byte[] wav = server.last("/api/stitch.php").parts().get("file");
        // 16000 + 9600 + 12800 data bytes follow the 44-byte header.
        assertEquals(44 + 16000 + 9600 + 12800, wav.length);
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // These are the last recorded sample of cue 0 and then the first padding sample, at byte
        // 12800 of the data.
        assertEquals(1000, h.getShort(44 + 12798));
        assertEquals(0, h.getShort(44 + 12800));
        // These are the end of cue 1's silent slot and then cue 2's first recorded sample.
        assertEquals(0, h.getShort(44 + 16000 + 9598));
        assertEquals(1000, h.getShort(44 + 16000 + 9600));
        // The final sample is padding, since cue 2 filled only half its slot.
        assertEquals(0, h.getShort(wav.length - 2));
        // Without a workId and cue times, save fails with "bad-save".
        assertEquals("bad-save", error(FR + "save", options("url", server.base() + "/api/stitch.php")));
    }

    @Test
    public void aFailedUploadIsKeptForRetryOrDrop() throws Exception {
        StandInServer server = StandInServer.start();
        // A port with nothing listening, so the upload fails.
        String dead = "http://localhost:" + freePort() + "/api/follow_upload.php";
        mic(1000, Integer.MAX_VALUE);
        session();
        cue(1, 0, 400);
        cue(2, 1, 600);
        JSONObject kept = data(FR + "save", saveOpts(dead, "k/8"));
        // A failed upload answers ok 0 and reports one pending upload kept on disk.
        assertEquals(0, kept.getInt("ok"));
        assertEquals(1, kept.getInt("pending"));
        File wav = new File(kept.getString("wavPath"));
        // The slash in the clientKey "k/8" becomes an underscore in the file name.
        assertEquals("k_8.wav", wav.getName());
        assertEquals(44 + 32000, wav.length());
        // The metadata is kept beside the WAV under the same key.
        assertTrue(new File(wav.getParentFile(), "k_8.json").isFile());

        // A retry that fails again keeps it; one that reaches the server clears it.
        JSONObject retry = saveOpts(dead, "k/8").put("wavPath", kept.getString("wavPath")).put("cueCount", 2);
        // A retry against the dead URL is still pending, and the file stays.
        assertEquals(1, data(FR + "uploadPending", retry).getInt("pending"));
        assertTrue(wav.isFile());
        JSONObject up = data(FR + "uploadPending", retry.put("url", server.base() + "/api/retry.php"));
        assertEquals(1, up.getInt("ok"));
        // 44 + 32000 bytes: the same WAV that was kept.
        assertEquals(44 + 32000, server.last("/api/retry.php").parts().get("file").length);
        assertFalse(wav.isFile());
        // Once the entry is cleared, a further retry has nothing to send.
        assertEquals("no-pending", data(FR + "uploadPending", retry).getString("message"));
        // Discarding an unknown key is only called, and its answer is not checked.
        data(FR + "discardPending", options("clientKey", "unknown"));
    }

    @Test
    public void pendingStoreRules() throws Exception {
        StandInServer server = StandInServer.start();
        String dead = "http://localhost:" + freePort() + "/up";
        mic(1000, Integer.MAX_VALUE);
        session();
        cue(1, 0, 400);
        // Without a clientKey the answer names the key it was kept under, so a retry clears it.
        JSONObject kept = data(FR + "save", saveOpts(dead, ""));
        File wav = new File(kept.getString("wavPath"));
        // The generated key is the WAV's base name.
        assertEquals(kept.getString("clientKey") + ".wav", wav.getName());
        JSONObject retry = saveOpts(server.base() + "/api/keyless.php", kept.getString("clientKey"))
                .put("wavPath", kept.getString("wavPath"));
        assertEquals(1, data(FR + "uploadPending", retry).getInt("ok"));
        assertFalse(wav.isFile());
        assertEquals("no-pending", data(FR + "uploadPending", retry).getString("message"));

        // discardPending drops the WAV and its metadata.
        cue(2, 0, 400);
        // Saved to the dead URL again, so an entry under drop-me is kept.
        kept = data(FR + "save", saveOpts(dead, "drop-me"));
        wav = new File(kept.getString("wavPath"));
        assertTrue(wav.isFile());
        data(FR + "discardPending", options("clientKey", "drop-me"));
        assertFalse(wav.isFile());
        assertFalse(new File(wav.getParentFile(), "drop-me.json").isFile());
    }

    @Test
    public void followChromeShowsTheHintAndItsExitTurnsFollowReadOff() throws Exception {
        page = Page.startAccepted();
        // Opens the player without a sheet and with noSrtHint set, so that hint view shows as
        // well.
        data("DraroLiaPlayerUi.open", options("title", "T", "modeId", "color", "sheet", false, "noSrtHint", true));
        page.pass(100);
        // Registers a listener for the player's action events, whose answers are read after the
        // tap.
        String action = page.listen("DraroLiaPlayerUi", "action");
        // followCount 3 appears in the count view.
        data("DraroLiaPlayerUi.setActionChrome", options("followRead", true, "followRec", true, "followCount", 3));
        TextView hint = page.view("sdy_native_follow_read_hint");
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("请点击播放，开始跟读", hint.getText().toString());
        assertEquals(View.VISIBLE, page.view("sdy_native_no_srt_hint").getVisibility());
        TextView count = page.view("sdy_native_follow_count");
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("3", count.getText().toString());
        // Armed and paused switches the hint to the recording text, in red (0xFFE53935).
        data("DraroLiaPlayerUi.setActionChrome", options("followRead", true, "followArmed", true, "followPause", true));
        assertEquals("录制中", hint.getText().toString());
        assertEquals(0xFFE53935, hint.getCurrentTextColor());
        assertTrue(page.view("sdy_native_follow_exit").isShown());
        page.tap("sdy_native_follow_exit");
        // The exit tap reports kind followOff through the action listener.
        assertEquals("followOff", Page.answers(action).get(0).getJSONObject("data").getString("kind"));
    }
}
