/*
 * Positions the floating action buttons of the cloud (landscape) and long-lyrics layouts, turns
 * their icons, and collapses any that are not visible. apply() pins by mode first, then spins the
 * icons, then parks the non-visible FABs. Placement gives each FAB new square FrameLayout params
 * sized in dp, and may move the view into the land host. Icons are turned by wrapping the drawable
 * in a RotateDrawable, and the wrapper is removed again at 0 degrees.
 */
package com.drarolia.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

/** 云功能 / 长句屏 FAB 钉点。 */
final class SdyPlayerFabs {

    private SdyPlayerFabs() {
    }

    /**
     * 钉位、旋转图标，并收起当前未显示的 FAB；已 GONE 的项不拉起。
     */
    static void apply(View attached, boolean land, boolean long_, boolean locked, boolean lockAutoHidden) {
        if (attached == null) return;
        // Pinning happens before parking, so every FAB gets its position even if it is about to be
        // parked.
        pin(attached, land, long_, cutTopPx(attached));

        // parkGone acts only on views that are not visible, so none of these calls hides a FAB
        // that is on screen.
        if (locked && lockAutoHidden) {
            parkGone(attached, R.id.sdy_native_cloud_lock);
            parkGone(attached, R.id.sdy_native_long_lock);
        }
        applySpin(attached, land);
        parkGone(attached, R.id.sdy_native_cloud_lock);
        parkGone(attached, R.id.sdy_native_cloud_orient);
        parkGone(attached, R.id.sdy_native_cloud_play);
        parkGone(attached, R.id.sdy_native_long_lock);
        parkGone(attached, R.id.sdy_native_long_orient);
        parkGone(attached, R.id.sdy_native_long_play);
    }

    /** 长句屏：钉 long 格 FAB（orient / lock / play）。 */
    static void pinLongPlay(View attached) {
        if (attached == null) return;
        pinLong(attached);
    }

    /**
     * Land takes precedence over long. When neither is set, nothing is moved.
     */
    static void pin(View attached, boolean land, boolean long_, int cutPx) {
        if (attached == null) return;
        if (land) pinLand(attached, cutPx);
        else if (long_) pinLong(attached);
    }

    /** 读取 cloud_orient 图标当前的旋转角度。 */
    static int landFabRot(View attached) {
        // Returns 0 when the view is missing, is not an ImageView, or its drawable is not a
        // RotateDrawable. After applySpin with land set, it reads 90.
        if (attached == null) return 0;
        View rot = attached.findViewById(R.id.sdy_native_cloud_orient);
        if (!(rot instanceof ImageView)) return 0;
        android.graphics.drawable.Drawable d = ((ImageView) rot).getDrawable();
        if (d instanceof RotateDrawable) {
            return Math.round(((RotateDrawable) d).getFromDegrees());
        }
        return 0;
    }

    /** 顶部裁切高度，横屏 FAB 顶边距叠加在其上。 */
    private static int cutTopPx(View attached) {
        // The attached view is not consulted. The value comes from the overlay metrics.
        return SdyOverlayMetrics.chromeCutT();
    }

    /** 横屏：orient / lock 落到 land host（无则 attached），play 留在 attached。 */
    private static void pinLand(View attached, int cutPx) {
        // At density 2: orient is 88px square at start 20 and top 20+cut, lock is at top 120+cut,
        // and play is 112px square at start 16, bottom 16.
        Context ctx = attached.getContext();
        View host = SdyNativePlayerSession.current().landHost != null
                ? SdyNativePlayerSession.current().landHost : attached;
        place(attached, host, R.id.sdy_native_cloud_orient, Gravity.START | Gravity.TOP,
                44, dp(ctx, 10), dp(ctx, 10) + cutPx, 0, 0);
        place(attached, host, R.id.sdy_native_cloud_lock, Gravity.START | Gravity.TOP,
                44, dp(ctx, 10), dp(ctx, 60) + cutPx, 0, 0);
        place(attached, attached, R.id.sdy_native_cloud_play, Gravity.START | Gravity.BOTTOM,
                56, dp(ctx, 8), 0, dp(ctx, 8), 0);
    }

    /** 长句歌词屏：orient / lock 靠左下，play 靠右下。 */
    private static void pinLong(View attached) {
        // Every long FAB stays under attached. Orient sits at 10dp from the start edge and lock at
        // 60dp, both 10dp off the bottom, and play sits at the bottom end with 8dp margins.
        Context ctx = attached.getContext();
        place(attached, R.id.sdy_native_long_orient, Gravity.START | Gravity.BOTTOM,
                44, dp(ctx, 10), 0, dp(ctx, 10), 0);
        place(attached, R.id.sdy_native_long_lock, Gravity.START | Gravity.BOTTOM,
                44, dp(ctx, 60), 0, dp(ctx, 10), 0);
        place(attached, R.id.sdy_native_long_play, Gravity.END | Gravity.BOTTOM,
                56, 0, 0, dp(ctx, 8), dp(ctx, 8));
    }

    private static void place(View attached, int id, int gravity, int diameterDp,
                              int leftPx, int topPx, int bottomPx, int rightPx) {
        place(attached, attached, id, gravity, diameterDp, leftPx, topPx, bottomPx, rightPx);
    }

    /**
     * Builds new square params on each call and resets scale and minimum size, so earlier sizing
     * cannot leak into the new diameter.
     */
    private static void place(View attached, View host, int id, int gravity, int diameterDp,
                              int leftPx, int topPx, int bottomPx, int rightPx) {
        View v = attached.findViewById(id);
        if (v == null) return;
        Context ctx = attached.getContext();
        int sz = dp(ctx, diameterDp);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sz, sz, gravity);
        lp.setMarginStart(leftPx);
        lp.topMargin = topPx;
        lp.bottomMargin = bottomPx;
        // The end margin is set only when positive. Zero leaves the default end margin.
        if (rightPx > 0) lp.setMarginEnd(rightPx);
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.setMinimumWidth(0);
        v.setMinimumHeight(0);
        if (v instanceof ImageButton) {
            ((ImageButton) v).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Padding is 8dp for diameters of 44dp and up, otherwise 10dp. Every caller here
            // passes 44 or 56.
            int pad = dp(ctx, diameterDp >= 44 ? 8 : 10);
            v.setPadding(pad, pad, pad, pad);
        }
        // If the host is not a ViewGroup, neither the params nor a reparent are applied.
        if (host instanceof ViewGroup) adoptInto((ViewGroup) host, v, lp);
    }

    private static void adoptInto(ViewGroup host, View v, ViewGroup.LayoutParams lp) {
        if (host == null || v == null) return;
        // When the view is already a child of the host, only its params are updated, avoiding a
        // remove and re-add.
        if (v.getParent() == host) {
            if (lp != null) v.setLayoutParams(lp);
            return;
        }
        // Detaching first is required, because ViewGroup.addView throws if the view still has a
        // parent.
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        host.addView(v, lp);
    }

    /**
     * setRotation 不旋 drawable，故用 RotateDrawable：横屏 cloud 格转 90，long 格归 0。
     * level 设为 10000，按 from/to 角度绘制。
     */
    static void applySpin(View attached, boolean land) {
        // cloud_audio is turned along with the cloud FABs, though no method in this class pins it.
        spinIcon(attached, R.id.sdy_native_cloud_orient, land ? 90f : 0f);
        spinIcon(attached, R.id.sdy_native_cloud_lock, land ? 90f : 0f);
        spinIcon(attached, R.id.sdy_native_cloud_play, land ? 90f : 0f);
        spinIcon(attached, R.id.sdy_native_cloud_audio, land ? 90f : 0f);
        spinIcon(attached, R.id.sdy_native_long_orient, 0f);
        spinIcon(attached, R.id.sdy_native_long_lock, 0f);
        spinIcon(attached, R.id.sdy_native_long_play, 0f);
    }

    private static void spinIcon(View attached, int id, float deg) {
        View v = attached.findViewById(id);
        if (v == null) return;
        // Resets the view rotation so only the drawable's rotation takes effect.
        v.setRotation(0f);
        if (!(v instanceof ImageView)) return;
        ImageView iv = (ImageView) v;
        Drawable d = iv.getDrawable();
        if (d == null) return;
        // At 0 degrees an existing wrapper is swapped back for its inner drawable. A plain
        // drawable is left as it is.
        if (deg == 0f) {
            if (d instanceof RotateDrawable && ((RotateDrawable) d).getDrawable() != null) {
                iv.setImageDrawable(((RotateDrawable) d).getDrawable());
            }
            return;
        }
        // An existing wrapper is reused, with only its angles changed, so repeated passes do not
        // nest wrappers.
        if (d instanceof RotateDrawable) {
            RotateDrawable rd = (RotateDrawable) d;
            rd.setFromDegrees(deg);
            rd.setToDegrees(deg);
            rd.setLevel(10000);
            return;
        }
        RotateDrawable rd = new RotateDrawable();
        // mutate() keeps changes made through this wrapper from reaching other users of the same
        // drawable state.
        rd.setDrawable(d.mutate());
        rd.setFromDegrees(deg);
        rd.setToDegrees(deg);
        rd.setPivotXRelative(true);
        rd.setPivotYRelative(true);
        rd.setPivotX(0.5f);
        rd.setPivotY(0.5f);
        // From and to are equal, so the drawn angle is fixed. The maximum level 10000 selects the
        // to angle.
        rd.setLevel(10000);
        iv.setImageDrawable(rd);
    }

    private static void parkGone(View attached, int id) {
        View v = attached == null ? null : attached.findViewById(id);
        // 只收起非可见项，不拉起。
        if (v == null || v.getVisibility() == View.VISIBLE) return;
        SdyPageLayout.parkGoneChrome(v);
    }

    static void setVis(View attached, int id, int vis) {
        // Id 0 is skipped. setVisibility is called only when the value actually changes.
        if (attached == null || id == 0) return;
        View v = attached.findViewById(id);
        if (v != null && v.getVisibility() != vis) v.setVisibility(vis);
    }

    private static int dp(Context ctx, int dp) {
        // Rounds to the nearest pixel. For example, 44dp at density 2.75 gives 121px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
