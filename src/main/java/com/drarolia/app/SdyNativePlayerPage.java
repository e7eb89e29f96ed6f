/*
 * Static entry points for the player page; each one looks up SdyNativePlayerSession.current() at
 * call time and forwards to it, so callers always reach whichever session is current at that
 * moment. Nothing is cached here, and no checks are added.
 */
package com.drarolia.app;

import android.app.Activity;
import android.view.View;

/** 播放页入口，转发给当前会话。 */
final class SdyNativePlayerPage {

    private SdyNativePlayerPage() {}

    static void show(
            Activity act,
            String title,
            String artist,
            String cues,
            boolean timed,
            boolean pinyinOn,
            boolean transOn,
            boolean hasPinyin,
            boolean hasTrans) {
        SdyNativePlayerSession.current().show(act, title, artist, cues, timed, pinyinOn, transOn, hasPinyin, hasTrans);
    }

    static void updateTrack(
            String title,
            String artist,
            String cues,
            boolean timed,
            boolean pinyinOn,
            boolean transOn,
            boolean hasPinyin,
            boolean hasTrans) {
        SdyNativePlayerSession.current().updateTrack(title, artist, cues, timed, pinyinOn, transOn, hasPinyin, hasTrans);
    }

    static void onEngineChanged() {
        SdyNativePlayerSession.current().onEngineChanged();
    }

    /**
     * Returns null while no overlay exists; the cast to T is unchecked, so the caller must ask for
     * the right view type.
     */
    static <T extends View> T pageView(int id) {
        return SdyNativePlayerSession.current().pageView(id);
    }

    static void hide(boolean notify) {
        SdyNativePlayerSession.current().hide(notify);
    }

}
