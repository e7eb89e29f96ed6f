/*
 * Background module that fills a view with the cover color. attach parses a hex string, taking the
 * cover color or else the primed one. It leaves the view untouched when the color is a fallback
 * value; otherwise it paints the color fully opaque. In both cases it remembers the view.
 * setCoverHex repaints that view, and detach clears all state. All state is static and reached
 * through the single instance I.
 */
package com.drarolia.app;

import android.graphics.Color;
import android.view.View;

/**
 * {@code color} 背景模块 — 铺封面色。
 */
final class SdyColorBg implements SdyNativeBg {

	static final SdyColorBg I = new SdyColorBg();

	private static View bed;
	/** 最后一次 {@link #attach} 铺上的 ARGB；0 = 未铺（fallback）。 */
	private static int painted;
	/** 未传入封面色时使用的备用底色。 */
	private static String primed = "";

	private SdyColorBg() {}

	@Override public String bgId() { return "color"; }

	static int painted() { return painted; }

	static String paintedHex() {
		// Returns an empty string while nothing is painted; otherwise drops alpha, so 0xFF1A2B3C
		// gives "1A2B3C".
		if (painted == 0) return "";
		return String.format("%06X", painted & 0xFFFFFF);
	}

	/** 记录备用底色。 */
	static void prime(String hex) {
		primed = hex == null ? "" : hex.trim();
	}

	static String primedHex() { return primed; }

	@Override
	public void attach(View bed, String coverFillHex) {
		// A null or empty cover color falls back to the primed one.
		String raw = coverFillHex != null && !coverFillHex.isEmpty() ? coverFillHex : primed;
		int paint = parsePaint(raw);
		// A fallback color sets painted to 0 but keeps the view, so a later setCoverHex can still
		// paint it; the view's current background is not changed.
		if (isFallback(paint)) {
			painted = 0;
			SdyColorBg.bed = bed;
			return;
		}
		// Alpha is forced to FF, so "#801A2B3C" paints as 0xFF1A2B3C.
		painted = paint | 0xFF000000;
		SdyColorBg.bed = bed;
		bed.setBackgroundColor(painted);
	}

	@Override
	public void detach() {
		painted = 0;
		primed = "";
		bed = null;
	}

	@Override
	public void setLand(boolean land) {}

	/** 用新的封面色重铺已挂载的 bed。 */
	@Override
	public void setCoverHex(String coverFillHex) {
		if (bed != null) attach(bed, coverFillHex);
	}

	private static int parsePaint(String coverFillHex) {
		if (coverFillHex == null) return 0;
		String s = coverFillHex.trim();
		if (s.isEmpty()) return 0;
		// Adds the missing '#', so "1A2B3C" parses. Bad input gives 0, which counts as a fallback.
		if (s.charAt(0) != '#') s = "#" + s;
		try {
			return Color.parseColor(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/** 无色或默认主题色时不铺底。 */
	private static boolean isFallback(int argb) {
		// Compares RGB only and ignores alpha; pure black (RGB 0) is therefore never painted.
		int rgb = argb & 0xFFFFFF;
		return rgb == 0
			|| rgb == 12306340
			|| rgb == 7633766
			|| rgb == 8963856;
	}
}
