/*
 * Arranges the lyric scroller and list inside the player overlay for each lyric style. applyLayout
 * sets fill, scrollbar, list height, gravity and padding from the current style flags and ends by
 * calling stackLyricsOnFog, which either moves the scroller into a landscape host frame for
 * immersive chrome or restores the normal column. applyHostBox positions such a host, rotating it
 * for right-hand lyrics.
 */
package com.drarolia.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Lyric scroll/list padding + fog-host stacking. */
final class SdyLyricLayout {

    private SdyLyricLayout() {}

    /** Rotates the host by 90° into a width x height box when both flags are set; otherwise resets it to fill. */
    static void applyHostBox(View host, int height, int width, boolean lyricsOnRight, boolean onFog) {
        if (host == null) {
            return;
        }
        FrameLayout.LayoutParams lp = host.getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) host.getLayoutParams()
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        // A 90° rotation about the top-left corner swings the box to the left of its origin,
        // covering x from -height to 0; translating by height brings it back, so on screen it
        // spans height pixels across and width pixels down.
        if (lyricsOnRight && onFog) {
            lp.width = width;
            lp.height = height;
            lp.gravity = Gravity.TOP | Gravity.START;
            host.setLayoutParams(lp);
            host.setPivotX(0);
            host.setPivotY(0);
            host.setRotation(90f);
            host.setTranslationX(height);
            host.setTranslationY(0);
            return;
        }
        // Every transform is reset as well, so a host rotated earlier returns to an upright
        // full-size frame.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.TOP | Gravity.START;
        host.setLayoutParams(lp);
        host.setPivotX(0);
        host.setPivotY(0);
        host.setRotation(0f);
        host.setTranslationX(0);
        host.setTranslationY(0);
    }

    static void applyLayout() {
        if (SdyNativePlayerSession.current().lyricNone()) {
            return;
        }
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return;
        }
        ScrollView scroll = overlay.findViewById(R.id.sdy_native_player_lyrics_scroll);
        LinearLayout lyrics = overlay.findViewById(R.id.sdy_native_player_lyrics);
        if (scroll == null || lyrics == null) {
            return;
        }
        scroll.setVisibility(View.VISIBLE);
        boolean radioLyrics = SdyNativePlayerSession.current().immersiveOnlyActive();
        boolean fogLyrics = SdyNativePlayerSession.current().usesImmersiveChrome();
        boolean tallDisk = !fogLyrics && SdyPlayerState.lyricLong
                && (SdyNativePlayerSession.current().lyricClassic() || SdyNativePlayerSession.current().lyricZhuokai());
        // Fill-viewport and a full-height list are used for only-active lyrics outside immersive
        // chrome and for the long classic or zhuokai view; every other case lets the list wrap its
        // content and scroll.
        scroll.setFillViewport(radioLyrics && !fogLyrics || tallDisk);
        scroll.setClipChildren(true);
        scroll.setClipToPadding(true);
        scroll.setVerticalScrollBarEnabled(!radioLyrics);
        ViewGroup.LayoutParams lp = lyrics.getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // E.g. only-active with immersive chrome makes the first clause true and the list
            // wraps content; only-active without it gives MATCH_PARENT.
            lp.height = (!radioLyrics || fogLyrics) && !tallDisk
                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            lyrics.setLayoutParams(lp);
        }
        Context ctx = overlay.getContext();
        if (radioLyrics) {
            lyrics.setGravity(Gravity.CENTER);
            lyrics.setPadding(dp(ctx, 16), 0, dp(ctx, 16), 0);
        } else if (SdyNativePlayerSession.current().lyricClassic() || SdyNativePlayerSession.current().lyricZhuokai()) {
            lyrics.setGravity(Gravity.CENTER_HORIZONTAL);
            if (SdyPlayerState.lyricLong) {
                // The long view pads the bottom by 20% of the overlay height, 400px on a 2000px
                // overlay, or 80dp before the overlay is measured, and never less than 20dp.
                int padBot = overlay.getHeight() > 0
                        ? Math.round(overlay.getHeight() * 0.2f) : dp(ctx, 80);
                lyrics.setPadding(dp(ctx, 1), dp(ctx, 5), dp(ctx, 1), Math.max(dp(ctx, 20), padBot));
            } else if (SdyNativePlayerSession.current().lyricZhuokai()) {
                lyrics.setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 24));
            } else {
                // Side padding is 2% of the overlay width, 22px at 1080px (21.6 rounded), or 8dp
                // before measurement.
                int padLR = overlay.getWidth() > 0
                        ? Math.round(overlay.getWidth() * 0.02f) : dp(ctx, 8);
                lyrics.setPadding(padLR, dp(ctx, 20), padLR, dp(ctx, 20));
            }
        } else {
            lyrics.setGravity(Gravity.CENTER_HORIZONTAL);
            lyrics.setPadding(dp(ctx, 28), dp(ctx, 8), dp(ctx, 28), dp(ctx, 8));
        }
        stackLyricsOnFog(fogLyrics);
    }

    /** Moves the lyrics scroller into the land host when true; otherwise restores the column layout. */
    static void stackLyricsOnFog(boolean onFogHost) {
        // Works only when the overlay root is a FrameLayout, since the host and column get
        // FrameLayout params on it.
        if (!(SdyNativePlayerSession.current().overlay instanceof FrameLayout)) {
            return;
        }
        FrameLayout root = (FrameLayout) SdyNativePlayerSession.current().overlay;
        ScrollView scroll = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyrics_scroll);
        ViewGroup column = SdyNativePlayerPage.pageView(R.id.sdy_native_player_column);
        View glSlot = SdyNativePlayerPage.pageView(R.id.sdy_native_gl_slot);
        LinearLayout lyrics = SdyNativePlayerPage.pageView(R.id.sdy_native_player_lyrics);
        if (scroll == null || column == null) {
            return;
        }
        if (onFogHost) {
            // If the session reports the lyrics already on the land host, only the host box is
            // reapplied and the scroller is not adopted again.
            if (SdyNativePlayerSession.current().lyricsOnLandHost()) {
                SdyPageLayout.applyLandHostBox();
                return;
            }
            // The GL slot is hidden and its background cleared while the lyrics use the host.
            if (glSlot != null) {
                glSlot.setVisibility(View.GONE);
                glSlot.setBackground(null);
            }
            FrameLayout host = SdyPageLayout.ensureLandHost(root);
            SdyPageLayout.restoreColumnChrome();
            // Inside the host the scroller wraps its content and is centred, with fill-viewport
            // and backgrounds cleared so the layers behind remain visible.
            FrameLayout.LayoutParams hostLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            SdyPageLayout.adoptInto(host, scroll, hostLp);
            scroll.setFillViewport(false);
            scroll.setBackground(null);
            if (lyrics != null) {
                ViewGroup.LayoutParams lp = lyrics.getLayoutParams();
                if (lp != null) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lyrics.setLayoutParams(lp);
                }
                lyrics.setBackground(null);
            }
            FrameLayout.LayoutParams colLp = column.getLayoutParams()
                    instanceof FrameLayout.LayoutParams
                    ? (FrameLayout.LayoutParams) column.getLayoutParams()
                    : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            colLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            colLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The column shrinks to its content and sits at the bottom of the root.
            colLp.gravity = Gravity.BOTTOM;
            column.setLayoutParams(colLp);
            column.setBackground(null);
            SdyPageLayout.applyLandHostBox();
        } else {
            // Reverses the host path: column chrome restored, GL slot shown, host dropped, column
            // returned to full size from the top, then the cloud column laid out again.
            SdyPageLayout.restoreColumnChrome();
            if (glSlot != null) {
                glSlot.setVisibility(View.VISIBLE);
            }
            SdyPageLayout.dropLandHost();
            FrameLayout.LayoutParams colLp = column.getLayoutParams()
                    instanceof FrameLayout.LayoutParams
                    ? (FrameLayout.LayoutParams) column.getLayoutParams()
                    : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            colLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            colLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            colLp.gravity = Gravity.TOP;
            column.setLayoutParams(colLp);
            SdyPageLayout.layoutCloudColumn();
        }
    }

    private static int dp(Context ctx, int v) {
        return SdyNativePlayerSession.current().dp(ctx, v);
    }
}
