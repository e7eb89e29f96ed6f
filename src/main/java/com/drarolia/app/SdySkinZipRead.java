/*
 * Serves one slice of a cached zip file per plugin call, base64-encoded, so the JavaScript side
 * can read the whole file by calling again at the returned offset plus n until eof is 1. start
 * checks the arguments on the calling thread and hands run to SdyBg.ioTag. run reads the slice and
 * builds the reply. done resolves the call on the UI thread when an activity exists.
 */
package com.drarolia.app;

import android.content.Context;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.RandomAccessFile;

/** Chunked native file reads. */
final class SdySkinZipRead {

    private SdySkinZipRead() {}

    static void start(Plugin plugin, PluginCall call) {
        final String id = call.getString("id", "");
        final Integer offsetArg = call.getInt("offset");
        final Integer maxArg = call.getInt("max");
        final int offset = offsetArg == null ? 0 : offsetArg;
        // Reads are capped at 262144 bytes: a max of 1000000 or no max both give 262144.
        final int max = maxArg != null ? Math.min(262144, maxArg) : 262144;
        Context context = plugin.getContext();
        // The id pattern allows only letters, digits, underscore and hyphen, so the built file
        // name cannot contain a path separator.
        if (id == null || !id.matches("^[a-zA-Z0-9_-]{1,64}$") || offset < 0 || max <= 0 || context == null) {
            call.reject("native-empty");
            return;
        }

        SdyBg.ioTag("sdy-skin-read", () -> run(plugin, call, context, id, offset, max));
    }

    private static void run(Plugin plugin, PluginCall call, Context context, String id, int offset, int max) {
        JSObject response = new JSObject();
        File file = new File(context.getCacheDir(), "sdy-skin-" + id + ".zip");
        try {
            // A missing or empty file, or an offset at or past the end, resolves as eof with no
            // bytes rather than rejecting.
            if (!file.isFile() || file.length() <= 0 || offset >= file.length()) {
                response.put("n", 0);
                response.put("eof", 1);
                response.put("b64", "");
                done(plugin, call, response);
                return;
            }
            // For a 300000-byte file at offset 262144 this gives 37856; the cast cannot overflow
            // because the value never exceeds max.
            int n = (int) Math.min(max, file.length() - offset);
            byte[] buf = new byte[n];
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                raf.seek(offset);
                // A single read may return fewer than n bytes, so eof and n come from got and the
                // caller resumes at offset plus got.
                int got = raf.read(buf, 0, n);
                if (got < 0) got = 0;
                response.put("n", got);
                response.put("eof", (offset + got >= file.length()) ? 1 : 0);
                response.put("b64", got > 0 ? Base64.encodeToString(buf, 0, got, Base64.NO_WRAP) : "");
            } finally {
                raf.close();
            }
        } catch (Exception err) {
            // Any I/O failure rejects with the same code as invalid arguments.
            call.reject("native-empty");
            return;
        }
        done(plugin, call, response);
    }

    private static void done(Plugin plugin, PluginCall call, JSObject response) {
        Runnable reply = () -> call.resolve(response);
        if (plugin.getActivity() != null) {
            plugin.getActivity().runOnUiThread(reply);
        } else {
            reply.run();
        }
    }
}
