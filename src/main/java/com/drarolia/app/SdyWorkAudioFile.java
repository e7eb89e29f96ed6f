/*
 * Finds a cached audio file for a numeric work id in drarolia-audio under the app's files
 * directory. It returns the file as a file URI, or null.
 */
package com.drarolia.app;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * 按作品 id 查找已缓存的 work-<id>.* 音频文件。
 */
final class SdyWorkAudioFile {
    private SdyWorkAudioFile() {}

    static Uri uri(Context context, String wid) {
        if (context == null) {
            return null;
        }
        String id = wid == null ? "" : wid.trim();
        if (id.isEmpty() || !id.matches("[0-9]+")) {
            return null;
        }
        File dir = new File(context.getApplicationContext().getFilesDir(), "drarolia-audio");
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        // The trailing dot lets work-42.m4a match id 42 but not work-420.mp3. The first non-empty
        // match in listFiles order wins.
        String prefix = "work-" + id + ".";
        for (File file : files) {
            if (file != null
                    && file.isFile()
                    && file.length() > 0L
                    && file.getName().startsWith(prefix)) {
                return Uri.fromFile(file);
            }
        }
        return null;
    }
}
