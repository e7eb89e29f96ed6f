/*
 * Builds the random-mode player face on the session's attached overlay. apply either detaches the
 * random host and clears the cue when the session is not in random mode, or hides the regular
 * column and sibling chrome and then fills title, artist, cover, clock, seek bar and lyric cue.
 * After that it sizes the transport buttons and the vinyl disc from the host's measured width.
 * That sizing needs a laid-out host, so when the host still has zero width apply defers
 * paintWebSpec and pinVinyl to a one-shot layout listener. bindFace, pulseFace and paintCue read
 * the current session and the engine snapshot on each call, so they can be called repeatedly to
 * refresh the face.
 */
package com.drarolia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.opengl.GLSurfaceView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

final class SdyRandomChromePart implements SdyChromePart {
    /**
     * End margin of prev and start margin of next, in dp, so each sits this far from the play
     * button.
     */
    private static final int GAP_DP = 40;
    private static final float PROG_LIFT_DP = -14f;

    @Override
    public void apply(SdyNativePlayerSession session) {
        if (session == null || session.attachedOverlay() == null) {
            return;
        }
        View overlay = session.attachedOverlay();
        View host = overlay.findViewById(R.id.sdy_native_random_host);
        View column = overlay.findViewById(R.id.sdy_native_player_column);
        // Outside random mode the host is handed to the keep store and removed, and the cue is
        // cleared; the regular column is not touched here.
        if (!session.usesRandomChrome()) {
            SdyRandomHostMount.detachRandom(overlay);
            hideCue(overlay);
            return;
        }
        // In random mode without a host, a host-miss record with size 0x0 and GONE is logged and
        // nothing is painted.
        if (host == null) {
            SdyRandomHostKeep.miss(overlay, 0, 0, View.GONE);
            return;
        }
        if (column != null) {
            column.setVisibility(View.GONE);
        }
        // Sibling chrome is hidden and the host's bottom padding set to the nav inset before any
        // text or geometry is applied.
        goneOverlayChrome(overlay);
        padHostSab(host);
        SdyPageSafe.padTopMargin(overlay, R.id.sdy_native_random_close, SdyOverlayMetrics.cutTopPx);
        // Text, cover and the cue for the current playback time are filled first, because they do
        // not depend on the host width.
        bindFace();
        paintCue(MediaPlaybackService.engineSnapshot().currentTime);
        // paintWebSpec and pinVinyl size views from the host width and return early at 0, so an
        // unmeasured host waits for its first layout.
        if (!hostReady(host)) {
            host.addOnLayoutChangeListener(
                    new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(
                                View v,
                                int l,
                                int t,
                                int r,
                                int b,
                                int ol,
                                int ot,
                                int orr,
                                int ob
                        ) {
                            // Layout passes that still report zero width leave the listener
                            // attached for the next pass.
                            if (v.getWidth() <= 0) {
                                return;
                            }
                            // The listener is removed before painting so it runs once, even though
                            // the size changes below trigger another layout.
                            v.removeOnLayoutChangeListener(this);
                            // The mode is checked again on the current session because it may have
                            // left random mode between apply and the first layout.
                            if (!SdyNativePlayerSession.current().usesRandomChrome()) {
                                return;
                            }
                            paintWebSpec(overlay);
                            pinVinyl(overlay);
                        }
                    }
            );
            return;
        }
        paintWebSpec(overlay);
        pinVinyl(overlay);
    }

    /**
     * Title and artist come from the session's open values and fall back to the engine's display
     * values when those are null or empty. A null result is shown as empty text.
     */
    static void bindFace() {
        SdyNativePlayerSession session = SdyNativePlayerSession.current();
        View overlay = session.attachedOverlay();
        if (overlay == null || !session.usesRandomChrome()) {
            return;
        }
        String title = session.openTitle != null && !session.openTitle.isEmpty()
                ? session.openTitle
                : MediaPlaybackService.engineDisplayTitle();
        String artist = session.openArtist != null && !session.openArtist.isEmpty()
                ? session.openArtist
                : MediaPlaybackService.engineDisplayArtist();
        TextView titleView = overlay.findViewById(R.id.sdy_native_random_title);
        TextView artistView = overlay.findViewById(R.id.sdy_native_random_artist);
        if (titleView != null) {
            titleView.setText(title == null ? "" : title);
        }
        if (artistView != null) {
            artistView.setText(artist == null ? "" : artist);
        }
        // The clock, seek bar and vinyl state are refreshed together with the text.
        pulseFace();
        Bitmap art = MediaPlaybackService.enginePlayerCover();
        ImageView label = overlay.findViewById(R.id.sdy_native_random_label);
        if (label != null) {
            // A missing or recycled cover clears the label instead, so a recycled bitmap is never
            // handed to the view.
            if (art != null && !art.isRecycled()) {
                label.setImageBitmap(art);
            } else {
                label.setImageDrawable(null);
            }
        }
    }

    /**
     * Reads a single engine snapshot so time, duration, seek bar and vinyl spin all reflect the
     * same moment.
     */
    static void pulseFace() {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null || !SdyNativePlayerSession.current().usesRandomChrome()) {
            return;
        }
        SdyNativePlayerEngine.Snapshot snapshot = MediaPlaybackService.engineSnapshot();
        TextView cur = overlay.findViewById(R.id.sdy_native_random_time);
        TextView dur = overlay.findViewById(R.id.sdy_native_random_duration);
        SeekBar seek = overlay.findViewById(R.id.sdy_native_random_seek);
        // The current time is left alone while the user drags the seek bar.
        if (cur != null && !SdyNativePlayerSeek.seekDragging) {
            cur.setText(SdyNativePlayerClock.formatClock(snapshot.currentTime));
        }
        // Durations of 0.25 s or less, including an unknown 0, show "--:--"; for example 0.2 gives
        // "--:--", while 185 is formatted as a clock.
        if (dur != null) {
            dur.setText(
                snapshot.duration > 0.25 ? SdyNativePlayerClock.formatClock(snapshot.duration) : "--:--"
            );
        }
        SdySeekPaint.bindRandom(seek, snapshot);
        SdyRandomVinyl.sync(overlay, snapshot.playing);
    }

    /**
     * Picks the cue whose start..end range holds playbackSec, inclusive at both ends. The loop
     * does not stop at the first match, so the last matching cue wins: with cues 10–14 and 14–18,
     * time 14.0 shows the second.
     */
    static void paintCue(final double playbackSec) {
        View overlay = SdyNativePlayerSession.current().attachedOverlay();
        if (overlay == null) {
            return;
        }
        final TextView tv = overlay.findViewById(R.id.sdy_native_random_cue);
        if (tv == null) {
            return;
        }
        if (!SdyNativePlayerSession.current().usesRandomChrome()) {
            tv.setVisibility(View.GONE);
            return;
        }
        // With untimed lyrics or no cues, the cue view is emptied and hidden.
        if (!SdyLyricCues.lyricsTimed || SdyLyricCues.cues.isEmpty()) {
            tv.setText("");
            tv.setVisibility(View.GONE);
            return;
        }
        String text = "";
        for (int i = 0; i < SdyLyricCues.cues.size(); i++) {
            SdyLyricCues.Cue cue = SdyLyricCues.cues.get(i);
            if (playbackSec >= cue.start && playbackSec <= cue.end) {
                text = cue.text == null ? "" : cue.text.trim();
            }
        }
        tv.setText(text);
        // Line count is only known after layout, so gravity is set in a posted runnable:
        // multi-line cues are start-aligned and single lines are centered.
        tv.post(
                new Runnable() {
                    @Override
                    public void run() {
                        tv.setGravity(
                                tv.getLineCount() > 1 ? Gravity.CENTER_VERTICAL | Gravity.START : Gravity.CENTER
                        );
                    }
                }
        );
        // Visibility is set immediately from the chosen text, while gravity follows later in the
        // posted runnable.
        tv.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static void hideCue(View overlay) {
        TextView tv = overlay.findViewById(R.id.sdy_native_random_cue);
        if (tv != null) {
            tv.setText("");
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every direct child of the overlay except GL surfaces, the random host, the background
     * and the scrim. Nested views are left alone. The GL slot is hidden and its background dropped
     * only when the session uses the fog background; otherwise it stays as it is.
     */
    private static void goneOverlayChrome(View overlay) {
        if (!(overlay instanceof ViewGroup)) {
            return;
        }
        ViewGroup root = (ViewGroup) overlay;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child == null || child instanceof GLSurfaceView) {
                continue;
            }
            int id = child.getId();
            if (id == R.id.sdy_native_gl_slot) {
                if (SdyNativePlayerSession.current().usesFogBg()) {
                    child.setVisibility(View.GONE);
                    child.setBackground(null);
                }
                continue;
            }
            if (id == R.id.sdy_native_random_host || id == R.id.sdy_native_player_bg
            || id == R.id.sdy_native_player_scrim) {
                continue;
            }
            child.setVisibility(View.GONE);
        }
    }

    /**
     * The disc image is decoded from the asset only while the disc has no drawable, so later calls
     * do not decode it again. The disc image is set even when the host is not yet measured, but
     * sizing needs a host width.
     */
    private static void pinVinyl(View overlay) {
        View vinyl = overlay.findViewById(R.id.sdy_native_random_vinyl);
        ImageView disc = overlay.findViewById(R.id.sdy_native_random_disc);
        ImageView label = overlay.findViewById(R.id.sdy_native_random_label);
        if (vinyl == null || disc == null || label == null) {
            return;
        }
        File chang = SdyChazuoAsset.file(overlay.getContext(), "/images/changpian.png");
        if (chang != null && disc.getDrawable() == null) {
            disc.setImageBitmap(BitmapFactory.decodeFile(chang.getAbsolutePath()));
        }
        View host = overlay.findViewById(R.id.sdy_native_random_host);
        int hostW = hostReady(host) ? host.getWidth() : 0;
        if (hostW <= 0) {
            return;
        }
        // Disc size is 72% of the host width, capped at 280dp. For example, a 1080px host at
        // density 3 gives min(778, 840) = 778; the disc view becomes 739px (95%), the label 405px
        // (52%) and the vinyl container 778px tall.
        int discPx = Math.min(Math.round(hostW * 0.72f), dp(overlay, 280));
        int labelPx = Math.round(discPx * 0.52f);
        ViewGroup.LayoutParams discLp = disc.getLayoutParams();
        discLp.width = Math.round(discPx * 0.95f);
        discLp.height = Math.round(discPx * 0.95f);
        disc.setLayoutParams(discLp);
        // The label is resized and centered only when its parent is a FrameLayout.
        if (label.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams labelLp = (FrameLayout.LayoutParams) label.getLayoutParams();
            labelLp.width = labelPx;
            labelLp.height = labelPx;
            labelLp.gravity = Gravity.CENTER;
            label.setLayoutParams(labelLp);
        }
        // Both disc and label are clipped to ovals that follow their current size.
        clipOval(disc);
        clipOval(label);
        ViewGroup.LayoutParams vinylLp = vinyl.getLayoutParams();
        vinylLp.height = discPx;
        vinyl.setLayoutParams(vinylLp);
        // The ring is bound only after the disc's layout params carry the new width.
        SdyRandomRingBind.bind(vinyl);
    }

    /**
     * Sets white text in fixed sp sizes for all the random-mode labels, and gives prev and next
     * 40dp squares with the gap margin. When a play view and a measured host exist, it also sizes
     * the play button, gives it a ring and adjusts the transport row.
     */
    private static void paintWebSpec(View overlay) {
        ink(overlay, R.id.sdy_native_random_title, 0xffffffff, 22);
        TextView titleTv = overlay.findViewById(R.id.sdy_native_random_title);
        if (titleTv != null) {
            titleTv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        ink(overlay, R.id.sdy_native_random_artist, 0xffffffff, 14);
        ink(overlay, R.id.sdy_native_random_cue, 0xffffffff, 16);
        ink(overlay, R.id.sdy_native_random_time, 0xffffffff, 12);
        ink(overlay, R.id.sdy_native_random_duration, 0xffffffff, 12);
        // ink only changes TextViews, so the fav, prev, next and play entries are styled only when
        // those views are TextViews.
        ink(overlay, R.id.sdy_native_random_fav, 0xffffffff, 22);
        ink(overlay, R.id.sdy_native_random_prev, 0xffffffff, 16);
        ink(overlay, R.id.sdy_native_random_next, 0xffffffff, 16);
        ink(overlay, R.id.sdy_native_random_play, 0xffffffff, 18);

        View play = overlay.findViewById(R.id.sdy_native_random_play);
        View prev = overlay.findViewById(R.id.sdy_native_random_prev);
        View next = overlay.findViewById(R.id.sdy_native_random_next);
        int gapPx = dp(overlay, GAP_DP);
        // Size and margin are applied only when the button's parent is a LinearLayout.
        if (prev != null && prev.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) prev.getLayoutParams();
            lp.width = dp(overlay, 40);
            lp.height = dp(overlay, 40);
            lp.setMarginEnd(gapPx);
            prev.setLayoutParams(lp);
        }
        if (next != null && next.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) next.getLayoutParams();
            lp.width = dp(overlay, 40);
            lp.height = dp(overlay, 40);
            lp.setMarginStart(gapPx);
            next.setLayoutParams(lp);
        }
        // Without a play view or a measured host, the ring, icon repaint and transport padding
        // below are skipped.
        if (play == null) {
            return;
        }
        int hostW = hostReady(overlay.findViewById(R.id.sdy_native_random_host))
                ? overlay.findViewById(R.id.sdy_native_random_host).getWidth()
                : 0;
        if (hostW <= 0) {
            return;
        }
        // The play size is 28% of the host width, clamped to 72–96dp. For example, 1080px at
        // density 3 gives 302, which is clamped to 288; 600px at density 2 gives 168, which lies
        // inside the 144–192 range and is kept.
        int sizePx = Math.round(hostW * 0.28f);
        sizePx = Math.max(dp(overlay, 72), Math.min(sizePx, dp(overlay, 96)));
        ViewGroup.LayoutParams playLp = play.getLayoutParams();
        if (playLp != null) {
            playLp.width = sizePx;
            playLp.height = sizePx;
            play.setLayoutParams(playLp);
        }
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.TRANSPARENT);
        // Transparent oval with a 3.5dp white stroke, so only the ring shows around the icon.
        ring.setStroke(Math.round(3.5f * overlay.getResources().getDisplayMetrics().density), 0xffffffff);
        play.setBackground(ring);
        // Paint keys are reset before the cloud icons are painted again on the resized views.
        SdyCloudIcons.resetPaintKeys();
        SdyCloudIcons.paintCloudIcons();
        View transport = overlay.findViewById(R.id.sdy_native_random_transport);
        if (transport instanceof LinearLayout) {
            ((LinearLayout) transport).setGravity(Gravity.CENTER);
            // Only the bottom padding is forced to 16dp; the other sides keep their current
            // padding.
            transport.setPadding(
                transport.getPaddingLeft(),
                transport.getPaddingTop(),
                transport.getPaddingRight(),
                dp(overlay, 16)
            );
        }
    }

    /**
     * A null host or one not yet laid out (width 0) counts as not ready.
     */
    private static boolean hostReady(View host) {
        return host != null && host.getWidth() > 0;
    }

    /**
     * Sets the host's bottom padding to the nav-bar inset, keeping left, top and right as they
     * are.
     */
    private static void padHostSab(View host) {
        if (host == null) {
            return;
        }
        int nav = sabPx(host);
        host.setPadding(
            host.getPaddingLeft(),
            host.getPaddingTop(),
            host.getPaddingRight(),
            nav
        );
    }

    /**
     * Falls back to the view's own bottom padding when no nav inset is known (0 or less), so the
     * padding is not reset to zero.
     */
    private static int sabPx(View view) {
        int nav = SdyOverlayMetrics.navBottomPx;
        return nav > 0 ? nav : view.getPaddingBottom();
    }

    /**
     * Views that are missing or are not TextViews are ignored; the size is applied in sp.
     */
    private static void ink(View overlay, int id, int color, int sp) {
        View row = overlay.findViewById(id);
        if (!(row instanceof TextView)) {
            return;
        }
        TextView tv = (TextView) row;
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /**
     * Converts dp to rounded pixels with the overlay's display density; for example, 40dp at
     * density 2.75 gives 110.
     */
    private static int dp(View overlay, int v) {
        return Math.round(v * overlay.getResources().getDisplayMetrics().density);
    }

    /**
     * The oval is computed from the view's size each time the outline is queried, so it follows
     * later resizes. The minimum of 1 keeps the oval non-empty before layout.
     */
    private static void clipOval(View target) {
        if (target == null) {
            return;
        }
        target.setOutlineProvider(
                new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setOval(0, 0, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
                    }
                }
        );
        target.setClipToOutline(true);
    }
}
