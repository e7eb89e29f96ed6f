/*
 * Decides whether the cockpit chrome shows and lays it out: the actions row, progress row,
 * transport row and cloud buttons. applyCockpit sets each view's visibility from wantsCockpit,
 * then rebuilds the interaction row with applyJiaohuRow, and runs applyShortChromeMetrics only
 * when the cockpit is on. The metrics pass stores its computed sizes in the static last* fields,
 * and applyJiaohuRow reads them back, using fixed dp values while they are still 0.
 * applyShortChromeMetrics calls applyJiaohuRow again after storing the sizes, so the row gets the
 * new sizes in the same pass.
 */
package com.drarolia.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SdyCockpitChromePart implements SdyChromePart {

	/** 短档传输行按钮尺寸（px）；0 = 未应用 short 档。 */
	static int lastBtnPx;
	/**
	 * Loop and play button sizes from fitShortTransport, stored beside lastBtnPx.
	 */
	static int lastLoopPx;
	static int lastPlayPx;
	/** 交互行按钮尺寸与间距（px）。 */
	static int lastJiaohuPx;
	static int lastJiaohuGap;

	/**
	 * Array order is the left-to-right order of the interaction row; ids with no view on the page
	 * are skipped.
	 */
	static final int[] JIAOHU_IDS = new int[]{
		R.id.sdy_native_jiaohu_mode,
		R.id.sdy_native_player_translation,
		R.id.sdy_native_player_pinyin,
		R.id.sdy_native_player_like_wrap,
		R.id.sdy_native_player_fav_wrap,
		R.id.sdy_native_player_comment_wrap,
		R.id.sdy_native_player_share,
		R.id.sdy_native_player_download
	};

	@Override public void apply(SdyNativePlayerSession s) { applyCockpit(s); }

	/**
	 * Random chrome or a locked session never gets cockpit. Vinyl with classic or zhuokai lyrics
	 * depends only on the lyric not being long. Minimal mode needs only the "short" layout. Every
	 * other case needs immersive chrome with the "short" layout.
	 */
	static boolean wantsCockpit(SdyNativePlayerSession s) {
		if (s == null) return false;
		if (s.usesRandomChrome()) return false;
		if (s.isMinimalMode()) {
			return "short".equals(SdyOverlayMetrics.chromeLayout()) && !s.isLocked();
		}
		// 黑胶 + 经典/桌开歌词：非长歌词时走 cockpit
		if (s.usesVinyl() && (s.lyricClassic() || s.lyricZhuokai())) {
			return !SdyPlayerState.lyricLong && !s.isLocked();
		}
		return SdyCockpitChromePart.chromeShort(s) && !s.isLocked();
	}

	/** 沉浸 chrome 且布局为短档 */
	private static boolean chromeShort(SdyNativePlayerSession s) {
		return s.usesImmersiveChrome() && "short".equals(SdyOverlayMetrics.chromeLayout());
	}

	static void applyCockpit(SdyNativePlayerSession s) {
		if (s == null || s.attachedOverlay() == null) return;
		if (s.usesRandomChrome()) return;
		boolean cockpit = wantsCockpit(s);
		// The lyric prev/next chips need both the cockpit and timed lyrics.
		boolean chipOn = cockpit && SdyPlayerLyrics.lyricsAreTimed();

		SdyOverlayMetrics.setVis(R.id.sdy_native_player_actions, cockpit ? View.VISIBLE : View.GONE);
		SdyOverlayMetrics.setVis(R.id.sdy_native_player_progress_row, cockpit ? View.VISIBLE : View.GONE);
		SdyOverlayMetrics.setVis(R.id.sdy_native_player_transport, cockpit ? View.VISIBLE : View.GONE);
		SdyFollowReadChrome.applyFollowReadHint();
		// Download is always hidden here, so applyJiaohuRow treats it as not visible and parks it.
		SdyOverlayMetrics.setVis(R.id.sdy_native_player_download, View.GONE);
		SdyOverlayMetrics.setVis(R.id.sdy_native_jiaohu_mode, cockpit ? View.VISIBLE : View.GONE);
		SdyOverlayMetrics.setVis(R.id.sdy_native_transport_queue, cockpit ? View.VISIBLE : View.GONE);
		// While follow-read is on, the sleep button stays hidden even with the cockpit shown.
		if (SdyPlayerState.followReadOn) {
			SdyOverlayMetrics.setVis(R.id.sdy_native_cloud_sleep, View.GONE);
		} else {
			SdyOverlayMetrics.setVis(R.id.sdy_native_cloud_sleep, cockpit ? View.VISIBLE : View.GONE);
		}
		SdyOverlayMetrics.setVis(R.id.sdy_native_cloud_close, cockpit ? View.VISIBLE : View.GONE);
		SdyOverlayMetrics.setVis(R.id.sdy_native_cloud_search, cockpit ? View.VISIBLE : View.GONE);
		SdyOverlayMetrics.setVis(R.id.sdy_native_player_lyric_prev, chipOn ? View.VISIBLE : View.GONE);
		SdyOverlayMetrics.setVis(R.id.sdy_native_player_lyric_next, chipOn ? View.VISIBLE : View.GONE);

		// Runs even when the cockpit is off; it then returns at once because it checks
		// wantsCockpit itself.
		applyJiaohuRow(s);
		// Sizing runs only for the cockpit; otherwise the last* fields keep their earlier values.
		if (cockpit) applyShortChromeMetrics(s);
	}

	/**
	 * 交互行：把 JIAOHU_IDS 中可见的按钮按固定顺序搬进 actions 行，
	 * 统一为 targetW 见方、无 weight，居中排列，相邻按钮间隔 gapPx。
	 */
	static void applyJiaohuRow(SdyNativePlayerSession s) {
		if (s == null) return;
		View overlay = s.attachedOverlay();
		if (overlay == null || !wantsCockpit(s)) return;
		ViewGroup actions = SdyNativePlayerPage.pageView(R.id.sdy_native_player_actions);
		if (actions == null) return;
		actions.setClipChildren(false);
		actions.setClipToPadding(false);
		Context ctx = overlay.getContext();
		// Before any metrics pass, the defaults are 6dp and 30dp. At density 2 that is a 12px gap
		// and 60px buttons.
		int gapPx = SdyCockpitChromePart.lastJiaohuGap > 0 ? SdyCockpitChromePart.lastJiaohuGap : dp(ctx, 6);
		int targetW = SdyCockpitChromePart.lastJiaohuPx > 0 ? SdyCockpitChromePart.lastJiaohuPx : dp(ctx, 30);

		// Spacer removal walks backward so that removeViewAt does not shift children not yet
		// checked.
		if (actions instanceof LinearLayout) {
			LinearLayout actionsLL = (LinearLayout) actions;
			// 去掉 tag 为 "sdy-spread" 的占位 spacer
			for (int i = actionsLL.getChildCount() - 1; i >= 0; i--) {
				View c = actionsLL.getChildAt(i);
				if (c != null && "sdy-spread".equals(c.getTag())) actionsLL.removeViewAt(i);
			}
			actionsLL.setGravity(Gravity.CENTER);
		}

		// Looked up now and parked only after the loop.
		View pyStray = SdyNativePlayerPage.pageView(R.id.sdy_native_py_bar);
		// 下一个可见按钮的目标 index
		int slot = 0;
		for (int i = 0; i < JIAOHU_IDS.length; i++) {
			View btn = SdyNativePlayerPage.pageView(JIAOHU_IDS[i]);
			if (btn == null) continue;
			// 不可见的按钮不排进行里
			if (btn.getVisibility() != View.VISIBLE) {
				SdyPageLayout.parkGoneChrome(btn);
				continue;
			}
			boolean isComment = btn.getId() == R.id.sdy_native_player_comment_wrap;

			// Each button gets fresh square params with no weight and zero margins; the gaps are
			// added in the last loop.
			LinearLayout.LayoutParams lpBase = new LinearLayout.LayoutParams(targetW, targetW);
			lpBase.weight = 0f;
			lpBase.setMarginStart(0);
			lpBase.setMarginEnd(0);
			lpBase.topMargin = 0;
			lpBase.bottomMargin = 0;
			SdyPageLayout.adoptInto(actions, btn, lpBase);
			// 顺序不对时 removeView + addView 搬到目标位置
			int curIdx = actions.indexOfChild(btn);
			if (curIdx != slot && curIdx >= 0) {
				actions.removeView(btn);
				// Math.min keeps the index in range when slot runs past the child count. Example:
				// slot 3 with 2 children inserts at index 2.
				actions.addView(btn, Math.min(slot, actions.getChildCount()), lpBase);
			}
			// slot counts only visible buttons. With translation hidden, pinyin takes index 1 and
			// the rest move up.
			slot++;

			// 按钮尺寸完全由 LayoutParams 决定
			btn.setMinimumWidth(0);
			btn.setMinimumHeight(0);
			btn.setPadding(0, 0, 0, 0);

			if (btn instanceof ImageButton) {
				btn.setMinimumWidth(0);
				((ImageButton) btn).setScaleType(ImageView.ScaleType.FIT_CENTER);
			}

			if (isComment && btn instanceof ViewGroup) {
				// 评论外壳关 clipping，角标贴右上角
				ViewGroup cmWrap = (ViewGroup) btn;
				cmWrap.setClipChildren(false);
				cmWrap.setClipToPadding(false);
				View img = SdyNativePlayerPage.pageView(R.id.sdy_native_player_comment);
				if (img != null) {
					// The inner comment icon gets the same square size and is centred in its
					// wrapper.
					FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(targetW, targetW, Gravity.CENTER);
					img.setLayoutParams(ilp);
					img.setMinimumWidth(0);
					img.setMinimumHeight(0);
					img.setPadding(0, 0, 0, 0);
					if (img instanceof TextView) {
						TextView tv = (TextView) img;
						tv.setMinWidth(0);
						tv.setMinHeight(0);
						tv.setIncludeFontPadding(false);
					}
				}
				View cnt = SdyNativePlayerPage.pageView(R.id.sdy_native_player_comment_count);
				if (cnt != null) {
					// The count badge wraps its width, is 16dp tall, and sits at the top end
					// corner with no margins.
					FrameLayout.LayoutParams cntLp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 16), Gravity.END | Gravity.TOP);
					cntLp.topMargin = 0;
					cntLp.setMarginEnd(0);
					cnt.setLayoutParams(cntLp);
				}
			}

			if (btn instanceof TextView) {
				TextView tv = (TextView) btn;
				tv.setMinWidth(0);
				tv.setMinHeight(0);
				tv.setIncludeFontPadding(false);
			}
		}

		SdyPageLayout.parkGoneChrome(pyStray);
		// 其余不可见的非 spread child 一并 park
		for (int vi = actions.getChildCount() - 1; vi >= 0; vi--) {
			View cc = actions.getChildAt(vi);
			if (cc == null) continue;
			if (cc.getVisibility() != View.VISIBLE && !"sdy-spread".equals(cc.getTag())) {
				SdyPageLayout.parkGoneChrome(cc);
			}
		}

		// 相邻可见按钮之间用前一个按钮的 marginEnd 留出 gapPx
		View le = null;
		// The gap goes on the previous visible button's end margin, and the last one keeps 0, so
		// the centred row has no trailing space. Three visible buttons span 3*targetW + 2*gapPx.
		for (int i = 0; i < actions.getChildCount(); i++) {
			View ch = actions.getChildAt(i);
			if (ch == null || ch.getId() == R.id.sdy_native_py_bar) continue;
			if ("sdy-spread".equals(ch.getTag())) continue;
			if (!(ch.getLayoutParams() instanceof LinearLayout.LayoutParams)) continue;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ch.getLayoutParams();
			lp.weight = 0f;
			// Hidden children get no end margin and never become the previous button, so they add
			// no gap.
			if (ch.getVisibility() != View.VISIBLE) {
				lp.setMarginEnd(0);
				ch.setLayoutParams(lp);
				continue;
			}
			if (le != null && le.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams lle = (LinearLayout.LayoutParams) le.getLayoutParams();
				lle.setMarginEnd(gapPx);
				le.setLayoutParams(lle);
			}
			lp.setMarginEnd(0);
			ch.setLayoutParams(lp);
			le = ch;
		}
	}

	/**
	 * 短档 cockpit 尺寸：按浮窗宽高 clamp 出交互行、进度行与传输行的按钮尺寸、间距和留白。
	 */
	static void applyShortChromeMetrics(SdyNativePlayerSession s) {
		if (s == null) return;
		View v = s.attachedOverlay();
		if (v == null) return;
		Context ctx = v.getContext();
		// 浮窗尚未 layout 时退到父 view，再退到屏幕尺寸
		int hh = v.getHeight();
		if (hh <= 0 && v.getParent() instanceof View) hh = ((View) v.getParent()).getHeight();
		if (hh <= 0) hh = ctx.getResources().getDisplayMetrics().heightPixels;
		int vw = v.getWidth();
		if (vw <= 0 && v.getParent() instanceof View) vw = ((View) v.getParent()).getWidth();
		if (vw <= 0) vw = ctx.getResources().getDisplayMetrics().widthPixels;

		// Sizes follow the overlay height through cssClampPx; only padX uses the width.
		int jiaohuPx = SdyOverlayMetrics.cssClampPx(ctx, hh, 22f, 4f, 30f);
		int gapPx = SdyOverlayMetrics.cssClampPx(ctx, hh, 6f, 1.2f, 10f);
		int hBarPx = dp(ctx, 36);
		int padX = SdyOverlayMetrics.cssClampPx(ctx, vw, 16f, 6f, 30f);                // 浮窗左右留白按宽 clamp
		int padY = SdyOverlayMetrics.cssClampPx(ctx, hh, 2f, 0.4f, 4f);
		int btnApplyPx = SdyOverlayMetrics.cssClampPx(ctx, hh, 36f, 6.5f, 50f);
		int loopApplyPx = SdyOverlayMetrics.cssClampPx(ctx, hh, 32f, 5f, 40f);
		int playApplyPx = SdyOverlayMetrics.cssClampPx(ctx, hh, 64f, 10.5f, 86f);
		// The row is never shorter than the play button.
		int rowPx = Math.max(SdyOverlayMetrics.cssClampPx(ctx, hh, 56f, 9f, 72f), playApplyPx);

		// The final transport sizes come from fitShortTransport for this width and padding, in
		// place of the requested ones.
		int[] fit = SdyOverlayMetrics.fitShortTransport(vw, padX, btnApplyPx, loopApplyPx, playApplyPx);
		int btnPx = fit[0];
		int loopPx = fit[1];
		int playPx = fit[2];
		// Stored so applyJiaohuRow, in this pass and in later ones, sizes with the latest values.
		lastBtnPx = btnPx;
		lastLoopPx = loopPx;
		lastPlayPx = playPx;
		lastJiaohuPx = jiaohuPx;
		lastJiaohuGap = gapPx;

		View actions = v.findViewById(R.id.sdy_native_player_actions);
		if (actions != null) {
			actions.setPadding(0, 0, 0, 0);
			ViewGroup.LayoutParams alp = actions.getLayoutParams();
			if (alp instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) alp;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.topMargin = 0;
				// The interaction gap is reused as the space below the actions row.
				lp.bottomMargin = gapPx;
				actions.setLayoutParams(lp);
			}
			actions.setClickable(true);
			// Runs again now that lastJiaohuPx and lastJiaohuGap hold this pass's values.
			applyJiaohuRow(s);
		}

		SdyProgressRow.applyShort(v, padX);

		View transport = v.findViewById(R.id.sdy_native_player_transport);
		if (transport != null) {
			// Bottom padding of hBarPx plus a height of rowPx + hBarPx leaves rowPx for the
			// buttons. At density 3, hBarPx is 108px.
			transport.setPadding(padX, padY, padX, hBarPx);
			ViewGroup.LayoutParams tlp = transport.getLayoutParams();
			if (tlp instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tlp;
				lp.height = rowPx + hBarPx;
				lp.topMargin = 0;
				lp.bottomMargin = 0;
				transport.setLayoutParams(lp);
			}
			transport.setClickable(true);
			if (transport instanceof LinearLayout) {
				((LinearLayout) transport).setGravity(Gravity.CENTER_VERTICAL);
			}
			// Sizes the buttons first, then spreads them across the row.
			SdyPageLayout.sizeChromeRow(transport, btnPx, loopPx, playPx);
			SdyPageLayout.spreadChromeRow(transport);
			SdyCloudIcons.paintCloudIcons();
		}
		// Runs even when the transport view is missing.
		SdyLoopSleepChrome.pinCloudSleep();
	}

	private static int dp(Context ctx, int v) {
		// Rounds to the nearest pixel: 6dp at density 2.625 gives 15.75, which becomes 16.
		return Math.round(v * ctx.getResources().getDisplayMetrics().density);
	}
}
