/*
 * Works out from the current player session's flags whether lyric text gets an outline and in
 * which color, makes the outlining text view, and counts the views in a tree that are drawing an
 * outline right now.
 */
package com.drarolia.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Decides when lyric text gets an outline stroke and in which color. */
final class SdyLyricStroke {
    /**
     * Opaque black stroke. It is used unless the session is in ink-paper, classic or zhuokai lyric
     * mode, which all get opaque white.
     */
    static final int COLOR = 0xFF000000;

    static int color() {
        return SdyNativePlayerSession.current().usesInkPaper()
                || SdyNativePlayerSession.current().lyricClassic()
                || SdyNativePlayerSession.current().lyricZhuokai() ? 0xFFFFFFFF : COLOR;
    }

    private SdyLyricStroke() {}

    static boolean wanted() {
        return SdyNativePlayerSession.current().usesImmersiveChrome()
                || SdyNativePlayerSession.current().lyricClassic()
                || SdyNativePlayerSession.current().lyricZhuokai();
    }

    static TextView create(Context c) {
        return new SdyLyricStrokeText(c);
    }

    /**
     * Walks the tree depth first. Only an outlining SdyLyricStrokeText counts 1, and any other
     * non-group view counts 0. For example, a group holding two outlined lines and one plain
     * TextView gives 2.
     */
    static int countOn(View v) {
        if (v instanceof SdyLyricStrokeText && ((SdyLyricStrokeText) v).strokeOn()) {
            return 1;
        }
        if (!(v instanceof ViewGroup)) {
            return 0;
        }
        ViewGroup g = (ViewGroup) v;
        int n = 0;
        for (int i = 0; i < g.getChildCount(); i++) {
            n += countOn(g.getChildAt(i));
        }
        return n;
    }

}
