package com.drarolia.app;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/** 播放页封面：封面图与随机版型的整屏封面底（bg + scrim）。 */
final class SdyCoverChrome {

    /** Key of a cover view showing the placeholder colour. */
    private static final Object PLACEHOLDER = new Object();
    /**
     * What the cover view and the background layer last showed: the bitmap, PLACEHOLDER, or null
     * when nothing is bound yet. A view is repainted only when its key changes.
     */
    private static Object coverKey;
    private static Object bgKey;

    private SdyCoverChrome() {}

    /** The engine's player cover, or the placeholder colour while there is none. */
    static void bindCover(ImageView cover) {
        if (cover == null) return;
        Bitmap art = MediaPlaybackService.enginePlayerCover();
        Object key = art != null ? art : PLACEHOLDER;
        if (key == coverKey) return;
        coverKey = key;
        if (art != null) {
            cover.setImageBitmap(art);
        } else {
            cover.setImageResource(R.color.sdy_native_player_cover_placeholder);
        }
    }

    /**
     * Random chrome keeps the background and scrim as its own layers, so there they show the
     * cover under a scrim. Every other chrome, and random chrome without a cover, hides both.
     */
    static void bindBgCover() {
        SdyNativePlayerSession s = SdyNativePlayerSession.current();
        if (s.overlay == null) return;
        View bg = s.pageView(R.id.sdy_native_player_bg);
        View scrim = s.pageView(R.id.sdy_native_player_scrim);
        Bitmap art = s.usesRandomChrome() ? MediaPlaybackService.enginePlayerCover() : null;
        int vis = art != null && bg instanceof ImageView ? View.VISIBLE : View.GONE;
        if (bg != null) bg.setVisibility(vis);
        if (scrim != null) scrim.setVisibility(vis);
        if (vis != View.VISIBLE || art == bgKey) return;
        bgKey = art;
        ((ImageView) bg).setImageBitmap(art);
    }

    static void clearCoverKey() {
        coverKey = null;
        bgKey = null;
    }
}
