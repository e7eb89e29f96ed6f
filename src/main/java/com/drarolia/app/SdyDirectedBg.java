/*
 * Lays out a player root either full-size and upright, or turned 90 degrees to fill an overlay
 * box, and paints a cover image so that a chosen vertical focus point stays in view. apply reads
 * the box from the current player session, turns the root through applyTurn, then posts paintCover
 * for the cover. Each of these records what it applied in static fields, which rot, boxW, boxH and
 * focusPct read back. The fields hold only the latest call's values, shared by all callers.
 */
package com.drarolia.app;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class SdyDirectedBg {
    /**
     * Focus is a fraction of the spare height: 0 keeps the image's top edge, 1 keeps its bottom,
     * and this midpoint centres it. paintCover also always uses it to centre the image
     * horizontally.
     */
    static final float FOCUS_MID = 0.5f;

    private static int lastRot;
    private static int lastW;
    private static int lastH;
    private static int lastFocus;

    private SdyDirectedBg() {
    }

    /**
     * Uses one view as both root and cover; paintCover then does nothing unless that view is an
     * ImageView.
     */
    static void apply(View view, boolean directed) {
        apply(view, view, directed, FOCUS_MID);
    }

    static void apply(View playerRoot, View coverImage, boolean directed, float focus) {
        // box[0] is passed in as the box height and box[1] as the box width.
        int[] box = SdyNativePlayerSession.current().overlayBox();
        applyTurn(playerRoot, directed, box[0], box[1]);
        // Stored as a whole percentage: focus 0.3 gives 30, and an undirected call always records
        // 50.
        lastFocus = Math.round((directed ? focus : FOCUS_MID) * 100f);
        if (coverImage != null) {
            // Painting is posted rather than run inline, so paintCover reads the cover's width and
            // height later on the UI thread instead of during this call.
            coverImage.post(() -> paintCover(coverImage, directed ? focus : FOCUS_MID, directed));
        }
    }

    private static void applyTurn(View view, boolean directed, int boxH, int boxW) {
        if (view == null) return;
        ViewGroup.LayoutParams lpRaw = view.getLayoutParams();
        FrameLayout.LayoutParams lp = (lpRaw instanceof FrameLayout.LayoutParams)
                ? (FrameLayout.LayoutParams) lpRaw
                : new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        // A box of 8 pixels or less on either side is treated as unusable, so the view fills its
        // parent upright, the same as an undirected call.
        if (!directed || boxW <= 8 || boxH <= 8) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.gravity = Gravity.TOP | Gravity.START;
            view.setLayoutParams(lp);
            view.setPivotX(0f);
            view.setPivotY(0f);
            view.setRotation(0f);
            view.setTranslationX(0f);
            view.setTranslationY(0f);
            lastRot = 0;
            lastW = boxH;
            lastH = boxW;
            return;
        }
        // Rotating 90 degrees clockwise about the top-left pivot swings the boxW by boxH view into
        // the area left of its origin, so translating by boxH brings it back on screen. For boxW
        // 1920 and boxH 1080, the view is laid out 1920 wide and 1080 tall, then shown 1080 wide
        // and 1920 tall.
        lp.width = boxW;
        lp.height = boxH;
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.gravity = Gravity.TOP | Gravity.START;
        view.setLayoutParams(lp);
        view.setPivotX(0f);
        view.setPivotY(0f);
        view.setRotation(90f);
        view.setTranslationX(boxH);
        view.setTranslationY(0f);
        lastRot = 90;
        lastW = boxW;
        lastH = boxH;
    }

    static void paintCover(View coverImage, float focus, boolean directed) {
        if (!(coverImage instanceof ImageView)) {
            return;
        }
        ImageView iv = (ImageView) coverImage;
        // Undirected painting hands scaling back to CENTER_CROP and drops any matrix left from a
        // directed pass.
        if (!directed) {
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageMatrix(null);
            return;
        }
        Drawable d = iv.getDrawable();
        int vw = iv.getWidth();
        int vh = iv.getHeight();
        int bw = d != null ? d.getIntrinsicWidth() : 0;
        int bh = d != null ? d.getIntrinsicHeight() : 0;
        // Returns until the view has been laid out and has a drawable with an intrinsic size,
        // leaving the previous scale type and matrix in place.
        if (vw < 8 || vh < 8 || bw < 1 || bh < 1) {
            return;
        }
        float sourceW = bw;
        float sourceH = bh;
        // Scales by the larger ratio so the image covers both axes. For a 1000 by 500 view and a
        // 1000 by 1000 image, the scale is 1 and the drawn height is 1000. Focus 0.3 then gives ty
        // = 500*0.3 - 1000*0.3 = -150, hiding 150 pixels above and 350 below.
        float scale = Math.max(vw / sourceW, vh / sourceH);
        float drawW = sourceW * scale;
        float drawH = sourceH * scale;
        float free = vw - drawW;
        float tx = free * FOCUS_MID;
        float ty = vh * focus - drawH * focus;
        // The clamps stop an image edge from moving inside the view. For the 500-tall view above,
        // focus 1.5 would give -750, which is clamped to -500.
        if (drawW > vw) {
            tx = Math.max(free, Math.min(0f, tx));
        }
        if (drawH > vh) {
            ty = Math.max(vh - drawH, Math.min(0f, ty));
        }
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(tx, ty);
        iv.setScaleType(ImageView.ScaleType.MATRIX);
        iv.setImageMatrix(m);
    }

    /**
     * Rotation last applied by applyTurn: 0 or 90.
     */
    static int rot() {
        return lastRot;
    }

    static int boxW() {
        return lastW;
    }

    static int boxH() {
        return lastH;
    }

    static int focusPct() {
        return lastFocus;
    }
}
