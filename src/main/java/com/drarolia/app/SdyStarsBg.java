/*
 * Draws an animated starry-sky background into an overlay ViewGroup: an optional center-cropped
 * image at the bottom, with a StarLayer view above it. Both views live in static fields, so a
 * later attach to the same root only resumes the existing layer. StarLayer runs itself on the main
 * thread with a runnable re-posted every 32 ms. Each tick advances the stars' twinkle, eases the
 * nebula alpha toward its target, spawns and moves meteors, then invalidates. A shower turned on
 * through toggleShower is switched off by a posted runnable after SHOWER_MS, and the static
 * getters report figures for the current layer.
 */
package com.drarolia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * 星空粒子背景：ImageView 底图 + StarLayer（View），可开启限时流星雨。
 */
final class SdyStarsBg implements SdyNativeBg {
	/**
	 * Length of a shower; intensity() ramps up and down over the same 60 seconds.
	 */
	private static final long SHOWER_MS = 60_000L;
	/**
	 * Cap on live meteors: bursts are trimmed to the free slots, and single spawns are skipped
	 * when the cap is reached.
	 */
	private static final int MAX_METEORS = 20;
	private static final Object IMG_TAG = "sdy-stars-img";
	private static final Object LAYER_TAG = "sdy-stars-layer";

	static final SdyStarsBg I = new SdyStarsBg();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static final Random RND = new Random();

	private static View image;
	private static StarLayer layer;
	/**
	 * Decoded background cached together with its path in bgBmpPath, so attaching again with the
	 * same file skips decoding.
	 */
	private static Bitmap bgBmp;
	private static boolean showerOn;
	/**
	 * 1 when the last attach reused the layer, 0 when it built a new one; read through reuse().
	 */
	private static int reuse;
	private static String bgBmpPath = "";
	/**
	 * Kept as one instance so removeCallbacks can cancel a pending auto-off.
	 */
	private static final Runnable showerOff = () -> setShower(false, true);

	@Override public String bgId() { return "stars"; }

	private SdyStarsBg() {}

	@Override
	public void attach(View overlay, String key) {
		if (!(overlay instanceof ViewGroup)) return;
		ViewGroup root = (ViewGroup) overlay;
		// The same root already holds the layer, so its stars are kept and only ticking restarts.
		if (layer != null && layer.getParent() == root) {
			reuse = 1;
			overlay.setBackgroundColor(Color.BLACK);
			layer.resume();
			return;
		}
		reuse = 0;
		// Removes any earlier image and layer from their parents and cancels a pending shower-off
		// before new views are built.
		detach();
		SdyPlayerMode.Spec spec = SdyPlayerMode.current();
		String asset = spec != null ? spec.bgAsset : "";
		File bg = SdyChazuoAsset.file(overlay.getContext(), asset);
		if (bg != null && bg.isFile()) {
			ImageView iv = new ImageView(root.getContext());
			iv.setTag(IMG_TAG);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			paintBg(iv, bg);
			root.addView(iv, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			image = iv;
		}
		overlay.setBackgroundColor(Color.BLACK);
		StarLayer sl = new StarLayer(root.getContext());
		sl.setTag(LAYER_TAG);
		sl.setClickable(false);
		sl.setFocusable(false);
		// The layer goes directly above the image, or at index 0 when there is no image, so the
		// overlay's other children stay on top.
		int at = image != null ? 1 : 0;
		root.addView(sl, at, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layer = sl;
		sl.resume();
		if (showerOn) layer.setShower(true);
	}

	@Override
	public void detach() {
		// Stops the tick before the view is removed, so no runnable keeps the detached layer
		// animating.
		pause();
		showerOn = false;
		MAIN.removeCallbacks(showerOff);
		if (layer != null) {
			if (layer.getParent() instanceof ViewGroup)
				((ViewGroup) layer.getParent()).removeView(layer);
			layer = null;
		}
		if (image != null) {
			if (image.getParent() instanceof ViewGroup)
				((ViewGroup) image.getParent()).removeView(image);
			image = null;
		}
	}

	@Override
	public void setLand(boolean land) {
		SdyDirectedBg.apply(image, image, land, 0.5f);
	}

	@Override
	public void setCoverHex(String hex) {
	}

	static void pause() {
		if (layer != null) layer.pause();
	}

	static boolean toggleShower() {
		setShower(!showerOn, true);
		return showerOn;
	}

	static boolean effectOn() {
		return showerOn && layer != null && layer.getParent() != null;
	}

	static int starN() { return layer == null ? 0 : layer.starN; }

	static int reuse() { return reuse; }

	static int meteorOn() { return effectOn() ? 1 : 0; }

	static int meteorN() { return layer == null ? 0 : layer.meteorN(); }

	/**
	 * Nebula alpha as a percentage, e.g. 0.5 gives 50.
	 */
	static int nebulaA() { return layer == null ? 0 : Math.round(layer.nebulaA * 100f); }

	/**
	 * Shower intensity as a percentage: 30 at the start, 100 on the plateau.
	 */
	static int showerInt() { return layer == null ? 0 : Math.round(layer.intensity() * 100f); }

	private static void setShower(boolean on, boolean sync) {
		showerOn = on;
		// Cancelling before re-posting means a repeated turn-on restarts the 60 s window instead
		// of stacking off-switches.
		MAIN.removeCallbacks(showerOff);
		if (layer != null) layer.setShower(on);
		if (on) MAIN.postDelayed(showerOff, SHOWER_MS);
		if (sync) SdyAmbientAudio.syncFxFromSpec();
	}

	private static void paintBg(ImageView iv, File bg) {
		String path = bg.getAbsolutePath();
		// The cache is used only if it is not recycled and the absolute path matches.
		if (bgBmp != null && !bgBmp.isRecycled() && path.equals(bgBmpPath)) {
			iv.setImageBitmap(bgBmp);
			return;
		}
		Bitmap bmp = BitmapFactory.decodeFile(path);
		// If decoding fails, the image is loaded through its file URI and the cache stays as it
		// was.
		if (bmp == null) {
			iv.setImageURI(Uri.fromFile(bg));
			return;
		}
		if (bgBmp != null && bgBmp != bmp && !bgBmp.isRecycled()) bgBmp.recycle();
		bgBmp = bmp;
		bgBmpPath = path;
		iv.setImageBitmap(bmp);
	}

	static final class Star {
		/**
		 * age is in seconds, r is the base radius in px, lo and hi bound the opacity, peak is the
		 * largest scale, and base is a per-star brightness factor.
		 */
		float x, y, period, age, r, peak, lo, hi, base;
		int kind;
	}

	static final class Meteor {
		/**
		 * x and y are the head position, vx and vy are in px per second, dur is the lifetime in
		 * seconds, and len is the tail length in px.
		 */
		float x, y, vx, vy, dur, age, len, thick, ang;
		int edge;
	}

	static final class Nebula {
		float x, y, rx, aspect, a;
	}

	static final class StarLayer extends View {
		private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint meteorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint nebulaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final ArrayList<Star> stars = new ArrayList<>();
		private final ArrayList<Meteor> meteors = new ArrayList<>();
		private final ArrayList<Nebula> nebulas = new ArrayList<>();
		private final Runnable tick = this::onTick;

		private long lastMs;
		private boolean running;
		private boolean shower;
		private long showerStartMs;
		private long nextMeteorAt;
		private int lastW, lastH;
		int starN;
		/**
		 * Current nebula alpha from 0 to 1, eased toward nebulaTarget at 0.5 per second.
		 */
		float nebulaA;
		private float nebulaTarget;

		StarLayer(Context ctx) {
			super(ctx);
			setWillNotDraw(false);
			starPaint.setColor(Color.WHITE);
			glowPaint.setColor(Color.WHITE);
			meteorPaint.setStrokeCap(Paint.Cap.BUTT);
			nebulaPaint.setStyle(Paint.Style.FILL);
		}

		void resume() {
			if (running) return;
			running = true;
			lastMs = SystemClock.uptimeMillis();
			// Only the first resume picks a meteor time 10–20 s ahead; later resumes keep the
			// existing time.
			if (nextMeteorAt == 0L) {
				float sec = 10f + RND.nextFloat() * 10f;
				nextMeteorAt = lastMs + Math.round(sec * 1000f);
			}
			MAIN.post(tick);
		}

		void pause() {
			running = false;
			MAIN.removeCallbacks(tick);
			// Pausing drops live meteors and snaps the nebula to zero, so a resumed layer starts
			// with a clear sky.
			meteors.clear();
			nebulaA = 0f;
			nebulaTarget = 0f;
		}

		void setShower(boolean on) {
			shower = on;
			if (on) {
				showerStartMs = SystemClock.uptimeMillis();
				seedNebula();
				nebulaTarget = 1f;
				// The opening burst uses 0.3, which matches intensity() for the first 5 seconds.
				spawnShowerBurst(0.3f);
				scheduleNextMeteor();
			} else {
				nebulaTarget = 0f;
				// Rescheduling swaps the short shower gap for a quiet 10–20 s gap.
				scheduleNextMeteor();
			}
			invalidate();
		}

		int meteorN() { return meteors.size(); }

		float intensity() {
			if (!shower) return 0f;
			// Piecewise ramp: 0.3 until 5 s, rising linearly to 1 at 10 s, holding until 50 s,
			// falling to 0.3 at 60 s. For example, t=7.5 gives 0.3+0.5*0.7=0.65.
			float t = (SystemClock.uptimeMillis() - showerStartMs) / 1000f;
			if (t < 5f) return 0.3f;
			if (t < 10f) return 0.3f + ((t - 5f) / 5f) * 0.7f;
			if (t < 50f) return 1f;
			if (t < 60f) return 1f - ((t - 50f) / 10f) * 0.7f;
			return 0.3f;
		}

		private void onTick() {
			if (!running) return;
			long now = SystemClock.uptimeMillis();
			// dt is capped at 50 ms so that a stalled frame does not make everything jump.
			float dt = Math.min(0.05f, (now - lastMs) / 1000f);
			lastMs = now;
			for (int i = 0; i < stars.size(); i++) stars.get(i).age += dt;
			if (nebulaA < nebulaTarget) {
				nebulaA = Math.min(nebulaTarget, nebulaA + dt / 2f);
			} else if (nebulaA > nebulaTarget) {
				nebulaA = Math.max(nebulaTarget, nebulaA - dt / 2f);
				// Once the nebula has faded out, its blobs are dropped; setShower reseeds them
				// next time.
				if (nebulaA <= 0.01f) {
					nebulas.clear();
					nebulaA = 0f;
				}
			}
			if (now >= nextMeteorAt) {
				if (shower) spawnShowerBurst(intensity());
				else if (meteors.size() < MAX_METEORS) spawnMeteor();
				scheduleNextMeteor();
			}
			// The loop runs backwards so that remove(i) does not skip the following meteor.
			for (int i = meteors.size() - 1; i >= 0; i--) {
				Meteor m = meteors.get(i);
				m.age += dt;
				m.x += m.vx * dt;
				m.y += m.vy * dt;
				if (m.age >= m.dur) meteors.remove(i);
			}
			invalidate();
			MAIN.postDelayed(tick, 32L);
		}

		private void scheduleNextMeteor() {
			long base = SystemClock.uptimeMillis();
			if (shower) {
				float v = intensity();
				// Gap range in seconds: v=1 gives 0.25–0.5, and v=0.3 gives 0.6–1.025.
				float min = ((1f - v) * 1f + 0.5f) / 2f;
				float max = ((1f - v) * 1.5f + 1f) / 2f;
				float gap = min + RND.nextFloat() * (max - min);
				nextMeteorAt = base + Math.round(gap * 1000f);
			} else {
				float sec = 10f + RND.nextFloat() * 10f;
				nextMeteorAt = base + Math.round(sec * 1000f);
			}
		}

		private void spawnShowerBurst(float v) {
			// v=0.3 gives 3–5 meteors and v=1 gives 6–10, then the count is cut to the free slots,
			// so a full list spawns none.
			int min = Math.max(2, (int) Math.floor((1f + v * 2f) * 2f));
			int max = Math.max(4, (int) Math.floor((2f + v * 3f) * 2f));
			int n = min + RND.nextInt(Math.max(1, max - min + 1));
			n = Math.min(n, MAX_METEORS - meteors.size());
			for (int i = 0; i < n; i++) spawnMeteor();
		}

		private void spawnMeteor() {
			// Clamped to 1 so that spawning before layout still yields finite positions.
			int w = Math.max(1, getWidth());
			int h = Math.max(1, getHeight());
			float d = getResources().getDisplayMetrics().density;
			Meteor m = new Meteor();
			// Edge 0 starts just above the top, edge 1 just left of the screen, and edge 2 inside
			// the top-left quarter.
			m.edge = RND.nextInt(3);
			if (m.edge == 0) {
				m.x = RND.nextFloat() * w;
				m.y = -h * 0.05f;
			} else if (m.edge == 1) {
				m.x = -w * 0.05f;
				m.y = RND.nextFloat() * h;
			} else {
				m.x = RND.nextFloat() * w * 0.5f;
				m.y = RND.nextFloat() * h * 0.5f;
			}
			// Over its lifetime a meteor travels 1.5–2 widths right and 1.5–2 heights down, so it
			// crosses the view diagonally.
			float speed = w * (1.5f + RND.nextFloat() * 0.5f);
			float slope = h * (1.5f + RND.nextFloat() * 0.5f);
			m.dur = 2.5f + RND.nextFloat() * 1f;
			m.vx = speed / m.dur;
			m.vy = slope / m.dur;
			m.len = 120f * d;
			m.thick = 2f * d;
			m.age = 0f;
			m.ang = (float) Math.toDegrees(Math.atan2(slope, speed));
			meteors.add(m);
		}

		private void seedStars(int w, int h) {
			stars.clear();
			if (w < 8 || h < 8) {
				starN = 0;
				return;
			}
			// Small stars cover the whole area, mid stars the top 30% and large stars the 65–80%
			// band. A 1080x1920 view gives 1244 small, 746 mid and 373 large.
			int nSmall = (int) Math.floor(((double) w * h) * 0.0006);
			int nMid = (int) Math.floor(0.3 * (w * h) * 0.0012);
			int nLarge = (int) Math.floor((w * h) * 0.15 * 0.0012);
			for (int i = 0; i < nSmall; i++) {
				stars.add(makeStar(RND.nextFloat() * w, RND.nextFloat() * h));
			}
			for (int i = 0; i < nMid; i++) {
				stars.add(makeStar(RND.nextFloat() * w, RND.nextFloat() * h * 0.30f));
			}
			for (int i = 0; i < nLarge; i++) {
				stars.add(makeStar(RND.nextFloat() * w, h * (0.65f + RND.nextFloat() * 0.15f)));
			}
			starN = stars.size();
		}

		private Star makeStar(float x, float y) {
			Star s = new Star();
			s.x = x;
			s.y = y;
			float roll = RND.nextFloat();
			float d = getResources().getDisplayMetrics().density;
			// Shares are 50%, 30%, 15% and 5% for kinds 0 to 3, with radii from 0.25 to 1 dp;
			// slower kinds twinkle over longer periods.
			if (roll < 0.50f) {
				s.kind = 0;
				s.r = d * 0.25f;
				s.period = 1f;
				s.lo = 0.2f;
				s.hi = 0.8f;
				s.peak = 1.3f;
			} else if (roll < 0.80f) {
				s.kind = 1;
				s.r = d * 0.5f;
				s.period = 1.5f;
				s.lo = 0.2f;
				s.hi = 0.8f;
				s.peak = 1.3f;
			} else if (roll < 0.95f) {
				s.kind = 2;
				s.r = d * 0.75f;
				s.period = 2f;
				s.lo = 0.3f;
				s.hi = 1f;
				s.peak = 1.2f;
			} else {
				s.kind = 3;
				s.r = d * 1f;
				s.period = 3f;
				s.lo = 0.4f;
				s.hi = 0.9f;
				s.peak = 1.15f;
			}
			// A random starting phase keeps the stars from twinkling in step.
			s.age = RND.nextFloat() * s.period;
			s.base = 0.60f + RND.nextFloat() * 0.4f;
			return s;
		}

		private void seedNebula() {
			nebulas.clear();
			int w = Math.max(1, getWidth());
			int h = Math.max(1, getHeight());
			// One blob per 1e6/3.5 px² plus five; 1080x1920 gives floor(12.26)=12.
			int n = (int) Math.floor(((double) w * h / 1_000_000.0) * 3.5 + 5);
			for (int i = 0; i < n; i++) {
				Nebula b = new Nebula();
				// Centres range from -12% to 108% of the size, so blobs can bleed past the top and
				// left edges.
				b.x = (RND.nextFloat() - 0.1f) * w * 1.2f;
				b.y = (RND.nextFloat() - 0.1f) * h * 1.2f;
				float base = Math.min(w, h) * 0.35f;
				b.rx = base * 0.6f + RND.nextFloat() * base * 0.4f;
				b.aspect = 0.6f + RND.nextFloat() * 0.8f;
				b.a = 0.3f + RND.nextFloat() * 0.4f;
				nebulas.add(b);
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int ow, int oh) {
			super.onSizeChanged(w, h, ow, oh);
			// Stars are reseeded only on a real size change, and the nebula only while a shower or
			// a visible fade needs it.
			if (w != lastW || h != lastH) {
				lastW = w;
				lastH = h;
				seedStars(w, h);
				if (shower || nebulaTarget > 0f || nebulaA > 0f) seedNebula();
			}
		}

		@Override
		protected void onDraw(Canvas c) {
			// The nebula is painted first so that stars and meteors draw over it.
			if (nebulaA > 0.01f) {
				for (int i = 0; i < nebulas.size(); i++) drawNebula(c, nebulas.get(i));
			}
			for (int i = 0; i < stars.size(); i++) drawStar(c, stars.get(i));
			for (int i = 0; i < meteors.size(); i++) drawMeteor(c, meteors.get(i));
		}

		private void drawNebula(Canvas c, Nebula b) {
			float a = b.a * nebulaA;
			if (a <= 0.01f) return;
			int c1 = Color.argb(Math.round(a * 255f), 30, 58, 95);
			int c2 = Color.argb(Math.round(a * 0.5f * 255f), 30, 58, 95);
			c.save();
			c.translate(b.x, b.y);
			// Scaling y by aspect turns the circle of radius rx into an ellipse.
			c.scale(1f, b.aspect);
			// The gradient is solid to 30% of the radius, at half alpha by 50% and transparent
			// from 70%.
			nebulaPaint.setShader(new RadialGradient(0, 0, b.rx,
				new int[] { c1, c1, c2, 0 },
				new float[] { 0f, 0.3f, 0.5f, 0.7f },
				Shader.TileMode.CLAMP));
			c.drawCircle(0, 0, b.rx, nebulaPaint);
			nebulaPaint.setShader(null);
			c.restore();
		}

		private void drawStar(Canvas c, Star s) {
			// p is the fraction of the period, and tw goes 0→1→0 along a cosine; p=0.5 gives the
			// full hi opacity and the peak radius.
			float p = s.period > 0f ? (s.age % s.period) / s.period : 0f;
			float tw = 0.5f - (float) Math.cos(p * Math.PI * 2) * 0.5f;
			float op = s.base * (s.lo + (s.hi - s.lo) * tw);
			float sc = 1f + (s.peak - 1f) * tw;
			float r = s.r * sc;
			// Alpha is clamped to 20–255; the glow gets a third of it, at least 12, at 2.2 times
			// the radius.
			int a = Math.max(20, Math.min(255, Math.round(op * 255f)));
			glowPaint.setAlpha(Math.max(12, a / 3));
			c.drawCircle(s.x, s.y, r * 2.2f, glowPaint);
			starPaint.setAlpha(a);
			c.drawCircle(s.x, s.y, r, starPaint);
		}

		private void drawMeteor(Canvas c, Meteor m) {
			float len = (float) Math.sqrt(m.vx * m.vx + m.vy * m.vy);
			if (len < 1f) return;
			float ux = m.vx / len;
			float uy = m.vy / len;
			float t = m.dur <= 0f ? 1f : m.age / m.dur;
			// Fades in over the first 10% of life, stays full until 90%, then fades out; t=0.95
			// gives 0.5.
			float op = t < 0.1f ? t / 0.1f : t < 0.9f ? 1f : (1f - t) / 0.1f;
			if (op <= 0.01f) return;
			// The tail end lies len px back along the direction of travel, and the gradient runs
			// from the bright head to a transparent tail.
			float tx = m.x - ux * m.len;
			float ty = m.y - uy * m.len;
			int h = Color.argb(Math.round(op * 0.9f * 255f), 255, 255, 255);
			int mid = Color.argb(Math.round(op * 0.4f * 255f), 255, 255, 255);
			int tail = Color.argb(0, 255, 255, 255);
			meteorPaint.setStrokeWidth(m.thick);
			meteorPaint.setShader(new LinearGradient(m.x, m.y, tx, ty,
				new int[] { h, mid, tail },
				new float[] { 0f, 0.5f, 1f },
				Shader.TileMode.CLAMP));
			c.drawLine(m.x, m.y, tx, ty, meteorPaint);
			meteorPaint.setShader(null);
		}
	}
}
