/*
 * Shows the study cloud only while the overlay is showing and unlocked, random chrome is off,
 * study is allowed, the layout is short and lyrics are not long. Once shown it is pinned;
 * otherwise it is parked as gone chrome.
 */
package com.drarolia.app;

import android.view.View;

/**
 * 学习云按钮的显隐与固定。
 */
final class SdyStudyChromePart implements SdyChromePart {

	@Override
	public void apply(SdyNativePlayerSession session) {
		if (session == null) return;
		View ov = session.attachedOverlay();
		if (ov == null) return;
		boolean show = session.isShowing()
			&& !session.isLocked()
			&& !session.usesRandomChrome()
			&& SdyPlayerState.studyAllowed
			&& "short".equals(SdyOverlayMetrics.chromeLayout())
			&& !SdyPlayerState.lyricLong;
		View cloud = ov.findViewById(R.id.sdy_native_cloud_study);
		SdyOverlayMetrics.setVis(R.id.sdy_native_cloud_study, show ? View.VISIBLE : View.GONE);
		if (show) {
			pin(session);
		} else {
			SdyPageLayout.parkGoneChrome(cloud);
		}
	}

	static void pin(SdyNativePlayerSession session) {
		SdyStudyQueuePin.pin(session);
	}

	/** 以当前会话固定学习云。 */
	static void pinCloudStudy() {
		pin(SdyNativePlayerSession.current());
	}
}
