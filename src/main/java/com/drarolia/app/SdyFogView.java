package com.drarolia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * "薄雾" 背景.
 *
 * 实现策略 (Canvas + Bitmap, 不用 GL):
 *   每帧把噪声云渲染到 ~(W/4 x H/4) 的 ARGB Bitmap, 由 View 拉伸到全屏.
 *
 * 世界尺寸/速度常量均为基线值, 运行时 × scaleF (= worldH / BASE_H).
 */
final class SdyFogView extends View {
  private static final int SCALE = 4;               // Bitmap 降采样倍数
  private static final int FRAME_MS = 33;           // ~30fps
  private static final float NOISE_SCALE = 0.008f;  // 噪声采样缩放 (世界单位 → 噪声坐标)
  private static final float NOISE_STRENGTH = 2.0f; // noise*NOISE_STRENGTH+0.5
  private static final float DENSITY = 1.0f;        // alpha = 1-exp(-dens*DENSITY)
  private static final float CAM_Z = 800f;          // 相机 z, 与 FOV_DEG 共同决定世界可视高
  private static final float FADE_IN = 2000f;       // 入场淡入 (ms)
  private static final float FADE_OUT = 2000f;      // 寿命末段 / 到顶淡出 (ms)
  private static final float BASE_H = 1000f;        // 基准世界高: scaleF = worldH / BASE_H

  // 相邻云块最小水平间距 (占可视宽)
  private static final float MIN_X_RATIO = 0.15f;

  // 尺寸 (世界半径, ×scaleF)
  private static final float SIZE_MIN_BASE = 440f; // 云块下限 ×scaleF
  private static final float SIZE_MAX_BASE = 550f; // 云块上限 ×scaleF

  // 速度基线 (×scaleF)
  private static final float RISE_SPEED_BASE = 5f;  // 上升速度 ×scaleF
  private static final float SPEED_COEF_BASE = 15f; // 流动系数 ×scaleF

  // 生成带 (占世界高比例, 自顶部量起)
  private static final float SPAWN_BOTTOM = 0.6f;   // 出生带 (距顶 60%)
  private static final float SPAWN_TOP = 0.15f;     // 顶部水平线 (距顶 15%, 到顶淡出参照)
  private static final float SPAWN_OFFSET_BASE = 30f;  // 出生 y 随机范围 ×scaleF

  // 形态 / 生命周期
  private static final int SPAWN_MS = 500;          // 生成间隔
  private static final int MAX_CLOUDS = 10;         // 活动云块上限
  private static final float LIFE_MS = 60000f;      // 单块云块寿命 60s

  private static final float FOV_DEG = 75f;         // 垂直视野角

  private final Handler frames = new Handler(Looper.getMainLooper());
  private final Paint blit = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Runnable tick;
  private boolean running;

  // 动态云块池 (主线程动画 tick 维护, 不持久化)
  private static final class Cloud {
    float x, y;         // 出生时世界位置
    float size;         // 半径 (世界单位)
    long spawnMs;       // 生成时间 (ms)
    float topFadeAt = -1f; // 到顶淡出起始 age (ms, -1 未触顶)
  }
  private final Cloud[] clouds = new Cloud[MAX_CLOUDS];
  private int cloudN;
  private int bw = 1, bh = 1;
  private int[] pix;        // 每像素 ARGB
  private float[] dens;     // 每像素密度 (各云块取最大值)
  private Bitmap buf;
  private boolean drawn;

  // 渲染状态读取
  private boolean displayed;         // 本 View 收到过 onDraw 下笔
  private int lumMin, lumMax;        // 末帧 bitmap 亮度范围

  // 时钟: 用 startMs 把 wall-clock 归一到 0 起
  private long startMs = System.currentTimeMillis();

  // 上次生成时间 (cloudN<MAX && now-lastSpawn>=SPAWN_MS → spawnOne)
  private long lastSpawnMs;

  // 基色: 由 setBaseRgb() 外部注入
  private volatile float baseR = 0.455f, baseG = 0.482f, baseB = 0.4f;

  private float aspect = 1f;
  private float worldH = 1227.72f, scaleF = 1.22772f; // 世界可视高, 及其相对 BASE_H 的倍数

  SdyFogView(Context context) {
    super(context);
    setWillNotDraw(false);
    paintViewBg();
    tick = this::step;
  }

  void setBaseRgb(float r, float g, float b) {
    baseR = Math.max(0f, Math.min(1f, r));
    baseG = Math.max(0f, Math.min(1f, g));
    baseB = Math.max(0f, Math.min(1f, b));
    paintViewBg();
  }

  int baseColorInt() {
    int r = clamp8(baseR), g = clamp8(baseG), b = clamp8(baseB);
    return Color.rgb(r, g, b);
  }

  // luma = (0.3*r + 0.59*g + 0.11*b), 0..255
  int baseLum() {
    int r = clamp8(baseR), g = clamp8(baseG), b = clamp8(baseB);
    // Integer luma with the same 30/59/11 weights used in fill; the default base (116,123,102)
    // gives 118.
    return (r * 30 + g * 59 + b * 11) / 100;
  }

  // View 自身背景固定为黑, 不随基色变化
  private void paintViewBg() {
    setBackgroundColor(0xFF000000);
  }

  void setRunning(boolean on) {
    running = on;
    // Removing before posting keeps a single tick chain alive even when setRunning(true) is called
    // twice.
    frames.removeCallbacks(tick);
    if (on) {
      startMs = System.currentTimeMillis();
      lastSpawnMs = 0; cloudN = 0;
      // Before layout, spawnOne uses the default aspect of 1 for the x range.
      spawnOne(startMs);       // 入场即有 1 块
      frames.post(tick);
    }
  }

  boolean hasDrawn() { return drawn; }       // bitmap 渲染过 ≥1 次
  boolean hasDisplayed() { return displayed; }  // View 下笔过至少 1 次
  boolean isTicking() { return running; }
  int lumMin() { return lumMin; }   // 末帧 bitmap 像素亮度最小值
  int lumMax() { return lumMax; }   // 末帧 bitmap 像素亮度最大值
  int lumSpread() { return lumMax - lumMin; }  // 亮度散度, 全黑 ≈ 0
  int liveClouds() { return cloudN; }          // 当前活动云块数

  @Override
  protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    alloc(w, h);
    if (running) {
      frames.removeCallbacks(tick);
      frames.post(tick);
    }
  }

  @Override
  protected void onDraw(Canvas c) {
    if (buf == null || buf.isRecycled()) return;
    c.drawBitmap(buf, null, c.getClipBounds(), blit); // 拉伸, FILTER_BITMAP_FLAG 双线性
    displayed = true;
  }

  private void step() {
    if (!running) return;
    if (getWidth() <= 0 || getHeight() <= 0) {
      // View 未 layout: 稍后重试
      frames.postDelayed(tick, FRAME_MS);
      return;
    }
    // When the size is unchanged this only recomputes aspect, worldH and scaleF; it reallocates
    // nothing.
    alloc(getWidth(), getHeight());
    fill();                    // 渲染进 buf
    drawn = true;
    invalidate();
    // Checked again so that no frame is re-posted once running has been cleared.
    if (running) frames.postDelayed(tick, FRAME_MS);
  }

  // 按缩小后尺寸分配 buf; (bw,bh) 一变便重建
  private void alloc(int w, int h) {
    int bwNew = Math.max(1, w / SCALE);
    int bhNew = Math.max(1, h / SCALE);
    aspect = Math.max(0.01f, w / (float) Math.max(1, h));
    // 世界可视高 = 2 * CAM_Z * tan(FOV/2)
    worldH = (float) (Math.tan(Math.toRadians(FOV_DEG * 0.5)) * 2 * CAM_Z);
    scaleF = worldH / BASE_H;
    if (buf != null && bw == bwNew && bh == bhNew && !buf.isRecycled()) return;
    bw = bwNew; bh = bhNew;
    buf = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
    pix = new int[bw * bh];
    dens = new float[bw * bh];
  }

  private float screenTop() {
    return worldH * 0.5f; // 世界总高一半
  }

  private float spawnBottomY() {
    return screenTop() - worldH * SPAWN_BOTTOM; // 出生带
  }
  private float spawnTopY() {
    return screenTop() - worldH * SPAWN_TOP; // 顶部水平线
  }
  private float riseSpeed() {
    return scaleF * RISE_SPEED_BASE;
  }
  private float speedCoef() {
    return scaleF * SPEED_COEF_BASE;
  }
  // 出生 x 的半宽范围 (可视半宽的 90%)
  private float halfViewW() {
    return worldH * 0.5f * aspect * 0.9f;
  }

  // 出生 1 块云块: x 在 [-halfW, +halfW] 随机, y 在出生带上方 SPAWN_OFFSET 内随机.
  private void spawnOne(long nowMs) {
    if (cloudN >= MAX_CLOUDS) return;
    float halfW = halfViewW();
    // For aspect 0.5, halfW ≈ 276 and minDx = max(147, 83) = 147 world units.
    float minDx = Math.max(120f * scaleF, halfW * 2 * MIN_X_RATIO);
    Cloud ck = new Cloud();
    ck.x = (float) (Math.random() - 0.5) * 2 * halfW;
    ck.y = spawnBottomY() + (float) Math.random() * (SPAWN_OFFSET_BASE * scaleF);
    ck.size = ((float) Math.random() * (SIZE_MAX_BASE - SIZE_MIN_BASE) + SIZE_MIN_BASE) * scaleF;
    ck.spawnMs = nowMs;
    ck.topFadeAt = -1f;
    // 随机重掷 (上限 8 次) 使 x 与所有活块间距 ≥ minDx
    for (int retry = 0; retry < 8; retry++) {
      boolean clash = false;
      for (int j = 0; j < cloudN; j++) {
        if (Math.abs(clouds[j].x - ck.x) < minDx) { ck.x = (float) (Math.random() - 0.5) * 2 * halfW; clash = true; break; }
      }
      if (!clash) break;
    }
    clouds[cloudN++] = ck;
    lastSpawnMs = nowMs;
  }

  // 一帧: 维护云块池 → 累积密度场 → 着色到 buf
  private void fill() {
    long nowMs = System.currentTimeMillis();
    float worldT = (nowMs - startMs) / 1000f; // 0 起时钟 (s)
    if (cloudN < MAX_CLOUDS && (nowMs - lastSpawnMs) >= SPAWN_MS) spawnOne(nowMs);
    float flowVal = riseSpeed() * speedCoef();   // 上升速度 (世界单位/s)
    // 2f*flowVal*0.5f equals flowVal, so the line sits one second of rise below spawnTopY: flowVal
    // = 75*scaleF² ≈ 113, spawnTopY ≈ 429.7, so the line is at ≈ 316.6.
    float fadeLineY = spawnTopY() - 2f * flowVal * 0.5f;  // 越过此线开始到顶淡出
    int liveN = 0;
    for (int i = 0; i < cloudN; i++) {
      Cloud ck = clouds[i];
      float age = (float) (nowMs - ck.spawnMs);
      float udy = ck.y + age / 1000f * flowVal;  // 当前世界 y
      // This is set before the expiry checks and never cleared, so the top fade starts from the
      // first frame a cloud crosses the line.
      if (ck.topFadeAt < 0f && udy >= fadeLineY) ck.topFadeAt = age;
      if (age >= LIFE_MS) continue;  // 寿命到期
      // fade2 already reaches 0 after FADE_OUT (2000 ms), so stamp draws nothing for the last 500
      // ms before removal.
      if (ck.topFadeAt >= 0f && age - ck.topFadeAt >= 2500f) continue;  // 到顶淡出已完成
      // In-place compaction keeps spawn order; slots past liveN keep stale references but are
      // never read, because cloudN bounds every loop.
      clouds[liveN++] = ck;
    }
    cloudN = liveN;
    int n = bw * bh;
    for (int i = 0; i < n; i++) dens[i] = 0f;
    for (int i = 0; i < cloudN; i++) stamp(clouds[i], nowMs, worldT, flowVal);
    int lMin = 255, lMax = 0;
    for (int P = 0; P < n; P++) {
      // alpha stays below 1; zero density gives a black pixel.
      float alpha = 1f - (float) Math.exp(-dens[P] * DENSITY);
      // alpha is never negative, so this is always 0.4*alpha; below 0.01 (alpha < 0.025) the pixel
      // is pure black.
      float up = Math.max(0.4f * alpha, 0.15f * alpha);
      float r, gP, b;
      if (up >= 0.01f) {
        // Each channel ends as base*0.7*alpha*0.4*alpha = 0.28*base*alpha²; base 0.455 at alpha 1
        // gives 0.1274, which clamp8 turns into 32.
        r = baseR * 0.8f * alpha * 0.5f + baseR * 0.6f * alpha * 0.5f;
        gP = baseG * 0.8f * alpha * 0.5f + baseG * 0.6f * alpha * 0.5f;
        b = baseB * 0.8f * alpha * 0.5f + baseB * 0.6f * alpha * 0.5f;
        r *= up;
        gP *= up;
        b *= up;
      } else r = gP = b = 0f;
      int ir = clamp8(r), ig = clamp8(gP), ib = clamp8(b);
      int l = (ir * 30 + ig * 59 + ib * 11) / 100; if (l < lMin) lMin = l; if (l > lMax) lMax = l;
      pix[P] = 0xFF000000 | (ir << 16) | (ig << 8) | ib;
    }
    lumMin = lMin; lumMax = lMax;
    buf.setPixels(pix, 0, bw, 0, 0, bw, bh);
  }

  // 印 1 块云块到密度场: 圆形衰减 × 淡入淡出 × fbm 噪声, 与已有密度取最大
  private void stamp(Cloud c, long nowMs, float worldT, float flowVal) {
    float age = (float) (nowMs - c.spawnMs);
    float udy = c.y + age / 1000f * flowVal;   // 当前世界 y
    float fade = 1f;
    if (age < FADE_IN) fade = age / FADE_IN;
    else if (age > LIFE_MS - FADE_OUT) fade = 1f - (age - (LIFE_MS - FADE_OUT)) / FADE_OUT;
    if (fade < 0f) fade = 0f;
    // 到顶淡出
    float fade2 = 1f;
    if (c.topFadeAt >= 0f) {
      fade2 = 1f - (age - c.topFadeAt) / FADE_OUT;
      if (fade2 < 0f) fade2 = 0f;
    }
    fade = Math.min(fade, fade2);
    if (fade <= 0f) return;

    float size = c.size;
    float viewW = worldH * aspect;
    // 云块中心与半径映射到 uv
    float xcenter = c.x / viewW + 0.5f;
    float hw = size / viewW, hh = size / worldH;
    int minX = Math.max(0, (int) ((xcenter - hw) * bw));
    int maxX = Math.min(bw - 1, (int) ((xcenter + hw) * bw));
    // World y points up and bitmap rows point down, so v is flipped.
    float ycenter = 1f - (udy / worldH + 0.5f);   // 世界 y 向上, bitmap v 向下
    int minY = Math.max(0, (int) ((ycenter - hh) * bh));
    int maxY = Math.min(bh - 1, (int) ((ycenter + hh) * bh));

    for (int yP = minY; yP <= maxY; yP++) {
      float worldY = (1f - (yP + 0.5f) / bh - 0.5f) * worldH;
      for (int xP = minX; xP <= maxX; xP++) {
        float dx = (((xP + 0.5f) / bw) - 0.5f) * worldH * aspect - c.x;
        float dy = worldY - udy;
        // Full coverage within 0.3*size of the centre, falling smoothly to zero at size.
        float cl = 1f - smoothstep(0.3f * size, size, (float) Math.sqrt(dx * dx + dy * dy));
        if (cl <= 0f) continue;
        float u = fbm(dx * NOISE_SCALE + 0.100f * worldT, dy * NOISE_SCALE + 0.150f * worldT);
        // fbm lies in [0, 0.9375), so d peaks near 0.3*2.375 ≈ 0.71 and alpha near 0.51.
        float d = cl * fade * (u * NOISE_STRENGTH + 0.5f) * 0.5f * 0.6f;
        int idx = yP * bw + xP;
        // Overlapping clouds take the maximum rather than the sum, so overlaps do not get denser.
        if (d > dens[idx]) dens[idx] = d;
      }
    }
  }

  // 着色器风格的伪随机值噪声
  private static float random(float x, float y) {
    // Sine hash returning a value in [0,1) for each lattice point.
    float h = (float) Math.sin(x * 12.9898f + y * 78.233f) * 43758.5453f;
    return h - (float) Math.floor(h);
  }
  private static float noise(float s, float t) {
    float i0 = (float) Math.floor(s), j0 = (float) Math.floor(t);
    float fx = s - i0, fy = t - j0;
    float r00 = random(i0, j0), r10 = random(i0 + 1f, j0);
    float r01 = random(i0, j0 + 1f), r11 = random(i0 + 1f, j0 + 1f);
    float ux = fx * fx * (3f - fx * 2f), uy = fy * fy * (3f - fy * 2f);
    // Bilinear blend of the four corners with smoothstep weights.
    return r00 + (r10 - r00) * ux + (r01 - r00) * uy * (1f - ux) + (r11 - r10) * ux * uy;
  }
  // 4 层分形噪声
  private static float fbm(float x, float y) {
    float v = 0f, a = 0.5f;
    // Four octaves, each at double the frequency and half the amplitude; the amplitudes add up to
    // 0.9375.
    for (int k = 0; k < 4; k++) { v += a * noise(x, y); x *= 2f; y *= 2f; a *= 0.5f; }
    return v;
  }

  // 0..1 → 0..255 (四舍五入并截断)
  private static int clamp8(float v) {
    int i = (int) (v * 255f + 0.5f);
    if (i < 0) return 0;
    if (i > 255) return 255;
    return i;
  }

  private static float smoothstep(float e0, float e1, float x) {
    float t = (x - e0) / (e1 - e0);
    if (t < 0f) t = 0f;
    else if (t > 1f) t = 1f;
    return t * t * (3f - t * 2f);
  }
}
