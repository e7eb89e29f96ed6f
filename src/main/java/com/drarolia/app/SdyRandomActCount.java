package com.drarolia.app;

import android.view.View;
import android.widget.TextView;

import com.getcapacitor.JSObject;

/** 喜欢/收藏按钮：开关态图标与计数，主播放页与随机版型各一套。 */
final class SdyRandomActCount {

    /** Icon size before a side-button size has been measured, as in SdyCloudIcons. */
    private static final int SIDE_DP = 26;

    private static int likeN;
    private static int favN;

    private SdyRandomActCount() {}

    /** A missing or negative count is stored as 0, like the other setActionChrome counts. */
    static void num(String type, JSObject payload) {
        int n = Math.max(0, payload != null ? payload.optInt(type, 0) : 0);
        if ("likeN".equals(type)) likeN = n;
        else if ("favN".equals(type)) favN = n;
        paint();
    }

    /**
     * The main page's fav takes SdyCloudIcons.lastFavTint; the other icons keep their own colours
     * when on outside immersive chrome and are flattened to the chrome ink otherwise.
     */
    static void paint() {
        SdyNativePlayerSession s = SdyNativePlayerSession.current();
        if (s.overlay == null) return;
        boolean liked = SdyPlayerState.liked;
        boolean faved = SdyPlayerState.favorited;
        int likeRes = liked ? R.drawable.sdy_btn_like_on : R.drawable.sdy_btn_like;
        int favRes = faved ? R.drawable.sdy_btn_fav : R.drawable.sdy_btn_fav_off;
        Integer ink = SdyOverlayMetrics.chromeIconInk();
        boolean own = !s.usesImmersiveChrome();
        int sideDp = SdyPlayerChrome.lastJiaohuPx > 0
                ? Math.max(1, Math.round(SdyPlayerChrome.lastJiaohuPx
                        / s.overlay.getResources().getDisplayMetrics().density))
                : SIDE_DP;
        icon(R.id.sdy_native_player_like, likeRes, sideDp, liked && own ? null : ink,
                R.string.sdy_native_player_like);
        icon(R.id.sdy_native_player_fav, favRes, sideDp, SdyCloudIcons.lastFavTint,
                faved ? R.string.sdy_native_player_faved : R.string.sdy_native_player_fav);
        icon(R.id.sdy_native_random_like, likeRes, SIDE_DP, liked && own ? null : ink,
                R.string.sdy_native_player_like);
        icon(R.id.sdy_native_random_fav, favRes, SIDE_DP, faved && own ? null : ink,
                faved ? R.string.sdy_native_player_faved : R.string.sdy_native_player_fav);
        count(R.id.sdy_native_player_like_n, likeN);
        count(R.id.sdy_native_player_fav_n, favN);
        count(R.id.sdy_native_random_like_n, likeN);
        count(R.id.sdy_native_random_fav_n, favN);
    }

    private static void icon(int id, int res, int sizeDp, Integer tint, int label) {
        View v = SdyNativePlayerPage.pageView(id);
        if (!(v instanceof TextView)) return;
        SdyCloudIcons.setCloudTextIcon((TextView) v, res, sizeDp, false, tint);
        v.setContentDescription(v.getContext().getString(label));
    }

    /** Hidden at 0, as the comment badge is. */
    private static void count(int id, int n) {
        View v = SdyNativePlayerPage.pageView(id);
        if (!(v instanceof TextView)) return;
        ((TextView) v).setText(n > 0 ? String.valueOf(n) : "");
        v.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
    }
}
