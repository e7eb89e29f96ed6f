/*
 * Runs the parts that make up the reading-screen chrome. apply runs all five parts in ALL order,
 * cockpit first, and only when the session has an attached overlay. Each applyX helper runs one
 * part by itself. persistPartFail writes one diagnostic entry to the crash log for the current
 * session, and only while that overlay is visible and random chrome is off.
 */
package com.drarolia.app;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

/**
 * 读屏 chrome 零件注册表。每次 {@link #apply} 按固定顺序全量跑一轮。
 */
final class SdyChromeParts {

	static final SdyChromePart COCKPIT = new SdyCockpitChromePart();
	static final SdyChromePart FABS = new SdyFabChromePart();
	static final SdyChromePart STUDY = new SdyStudyChromePart();
	static final SdyChromePart MY_READ = new SdyMyReadChromePart();
	static final SdyChromePart RANDOM = new SdyRandomChromePart();

	/**
	 * apply walks this array, so its order is the run order.
	 */
	static final SdyChromePart[] ALL = new SdyChromePart[]{
		COCKPIT, FABS, STUDY, MY_READ, RANDOM
	};

	private SdyChromeParts() {}

	/** 零件固定顺序跑一遍（内部不判重）。 */
	static void apply(SdyNativePlayerSession s) {
		// Without an attached overlay no part runs.
		if (s == null || s.attachedOverlay() == null) return;
		for (int i = 0; i < ALL.length; i++) ALL[i].apply(s);
	}

	/**
	 * Unlike apply, these helpers do no null or overlay check of their own before calling the
	 * part.
	 */
	static void applyCockpit(SdyNativePlayerSession s) { COCKPIT.apply(s); }

	static void applyFabs(SdyNativePlayerSession s) { FABS.apply(s); }

	static void applyStudy(SdyNativePlayerSession s) { STUDY.apply(s); }

	static void applyMyRead(SdyNativePlayerSession s) { MY_READ.apply(s); }

	static void applyRandom(SdyNativePlayerSession s) { RANDOM.apply(s); }

	/** 复杂零件失败诊断：写入崩溃日志。 */
	static void persistPartFail(String part, String layout, int vis, String msg) {
		// Reads the current session, not one passed in.
		View overlay = SdyNativePlayerSession.current().attachedOverlay();
		if (overlay == null || overlay.getVisibility() != View.VISIBLE) return;
		if (SdyNativePlayerSession.current().usesRandomChrome()) return;
		Context ctx = overlay.getContext();
		if (ctx == null) return;
		try {
			JSONObject extra = new JSONObject();
			// A null or empty message is logged as "fail", and null part or layout values as "".
			extra.put("reason", msg == null || msg.isEmpty() ? "fail" : msg);
			extra.put("part", part == null ? "" : part).put("layout", layout == null ? "" : layout).put("vis", vis);
			// Any exception from building the JSON or writing the log is swallowed, so a
			// diagnostic never throws into the caller.
			SdyCrashLogStore.append(ctx, SdyCrashLogStore.fromPluginFields(
				ctx, "accept", "error", "[accept] native-compose.part",
				"", "", "", "", true, extra.toString()));
		} catch (Throwable ignore) {
		}
	}
}
