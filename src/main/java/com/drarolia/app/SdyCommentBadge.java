/*
 * Shows the comment count badge on the native player's comment button from
 * SdyPlayerState.commentCount. At zero or below it hides and clears the badge; otherwise it shows
 * the count, capped at "99+".
 */
package com.drarolia.app;

import android.view.View;
import android.widget.TextView;

/**
 * 原生播放页评论按钮角标 — 挂在 {@link R.id#sdy_native_player_comment_count}，
 * 由 {@link SdyPlayerState#commentCount} 驱动显隐。
 */
final class SdyCommentBadge {

	private SdyCommentBadge() {}

	static void bindCommentBadge() {
		SdyNativePlayerSession s = SdyNativePlayerSession.current();
		// Uses the current session and does nothing while it has no overlay.
		if (s.overlay == null) return;
		TextView cnt = SdyNativePlayerPage.pageView(R.id.sdy_native_player_comment_count);
		if (cnt == null) return;
		if (SdyPlayerState.commentCount <= 0) {
			cnt.setVisibility(View.GONE);
			cnt.setText("");
			return;
		}
		// Example: 5 shows "5" and 100 shows "99+".
		String label = SdyPlayerState.commentCount > 99 ? "99+" : String.valueOf(SdyPlayerState.commentCount);
		cnt.setText(label);
		cnt.setVisibility(View.VISIBLE);
	}

}
