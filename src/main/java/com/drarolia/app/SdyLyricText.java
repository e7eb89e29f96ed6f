/*
 * Text and debug helpers for the lyrics page. The method of returns the first non-empty trimmed
 * TextView text found in a depth-first walk of a view tree. paintBoxN writes cue samples into a
 * JSObject and returns how many children the lyrics box has.
 */
package com.drarolia.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.JSObject;

final class SdyLyricText {

    private SdyLyricText() {}

    /**
     * Returns an empty string when nothing is found. A TextView whose text is null or only
     * whitespace is skipped, because its trimmed text is empty.
     */
    static String of(View v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            return t != null ? t.toString().trim() : "";
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String s = of(g.getChildAt(i));
                if (!s.isEmpty()) {
                    return s;
                }
            }
        }
        return "";
    }

    static int paintBoxN(JSObject out) {
        out.put("cue0", SdyLyricCues.cue0Sample());
        out.put("parsedN", SdyLyricCues.cues.size());
        return boxChildren();
    }

    static int boxChildren() {
        LinearLayout box = SdyNativePlayerSession.current().pageView(R.id.sdy_native_player_lyrics);
        // Gives 0 when the session has no lyrics box view.
        return box != null ? box.getChildCount() : 0;
    }
}
