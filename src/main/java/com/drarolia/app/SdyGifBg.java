/*
 * Shows the current player mode's background image as the bottom child of the stage view, keeping
 * at most one such view in the static attached field. attach resolves the mode's asset file,
 * falling back to the PNG with the same base name, removes any earlier background, and adds the
 * view buildChild makes. buildChild tries, in order, an ImageDecoder drawable on API 28 and up, a
 * Movie drawn by MovieView, and a plain ImageView, tagging each with TAG. detach removes the view
 * from whatever parent holds it, and setLand passes it to SdyDirectedBg.apply.
 */
package com.drarolia.app;

import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;

/** 把当前模式的 GIF（或同名 PNG）铺在舞台最底层，动图循环播放。 */
final class SdyGifBg implements SdyNativeBg {
    /**
     * The only instance; the constructor is private.
     */
    static final SdyGifBg I = new SdyGifBg();

    private static final Object TAG = "sdy-gif-bg";
    /**
     * The background view currently attached, or null; static, so shared by every stage.
     */
    private static View attached;

    private SdyGifBg() {}

    @Override
    public String bgId() {
        return "gif";
    }

    @Override
    public void attach(View stage, String coverHex) {
        if (!(stage instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) stage;
        SdyPlayerMode.Spec spec = SdyPlayerMode.current();
        String asset = spec != null ? spec.bgAsset : "";
        File gif = SdyChazuoAsset.file(stage.getContext(), asset);
        File png = null;
        if (asset != null && asset.endsWith(".gif")) {
            // For an asset such as x.gif the fallback is x.png, used when the GIF file is not
            // found.
            png = SdyChazuoAsset.file(stage.getContext(), asset.substring(0, asset.length() - 4) + ".png");
        }
        File file = gif != null ? gif : png;
        if (file == null) {
            detach();
            return;
        }
        // Only a found file ending in .gif is animated; the PNG fallback is always drawn still.
        boolean animated = gif != null && gif.getName().endsWith(".gif");
        // The previous background is removed before building, so two never stack.
        detach();
        View child = buildChild(group, file, animated);
        if (child == null) {
            return;
        }
        // Index 0 keeps the background beneath every other stage child.
        group.addView(child, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        attached = child;
        // 墨纸外观垫暖纸色，其余垫黑底。
        stage.setBackgroundColor(SdyNativePlayerSession.current().usesInkPaper() ? 0xFFF6F1E7 : 0xFF000000);
    }

    @Override
    public void detach() {
        if (attached == null) {
            return;
        }
        if (attached.getParent() instanceof ViewGroup) {
            ((ViewGroup) attached.getParent()).removeView(attached);
        }
        attached = null;
    }

    @Override
    public void setCoverHex(String coverHex) {
    }

    @Override
    public void setLand(boolean land) {
        SdyDirectedBg.apply(attached, attached, land, 0.5f);
    }

    private static View buildChild(ViewGroup group, File file, boolean animated) {
        if (file == null || !file.isFile()) {
            return null;
        }
        // On API 28 and up ImageDecoder can yield an AnimatedImageDrawable, set to repeat forever
        // and started; any decode error falls through to the Movie path.
        if (animated && Build.VERSION.SDK_INT >= 28) {
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file));
                ImageView iv = new ImageView(group.getContext());
                iv.setTag(TAG);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageDrawable(drawable);
                if (drawable instanceof AnimatedImageDrawable) {
                    AnimatedImageDrawable anim = (AnimatedImageDrawable) drawable;
                    anim.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                    anim.start();
                }
                return iv;
            } catch (Exception ignored) {
                // fall through
            }
        }
        // Below API 28, or when ImageDecoder failed, MovieView draws the GIF frame by frame; if
        // Movie cannot decode it, the file is shown as a still image.
        if (animated) {
            Movie movie = decodeMovie(file);
            if (movie != null) {
                return new MovieView(group, movie);
            }
        }
        ImageView iv = new ImageView(group.getContext());
        iv.setTag(TAG);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageURI(Uri.fromFile(file));
        return iv;
    }

    private static Movie decodeMovie(File file) {
        java.io.InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Returns null on any open or decode exception; the stream is closed either way.
            return Movie.decodeStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {}
        }
    }

    private static final class MovieView extends View {
        private final Movie movie;
        /**
         * Uptime of the first draw, 0 until then, so playback starts from the first frame shown
         * rather than from construction.
         */
        private long startAt;

        MovieView(ViewGroup parent, Movie movie) {
            super(parent.getContext());
            this.movie = movie;
            setTag(TAG);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (movie == null) {
                return;
            }
            int duration = movie.duration();
            if (duration <= 0) {
                // A zero or unknown duration is treated as one second, so the modulo below never
                // divides by zero.
                duration = 1000;
            }
            if (startAt == 0) {
                startAt = SystemClock.uptimeMillis();
            }
            // Elapsed time wraps at the duration to loop: 2500ms into a 1000ms GIF shows time 500.
            int rel = (int) ((SystemClock.uptimeMillis() - startAt) % duration);
            movie.setTime(rel);
            int w = movie.width();
            int h = movie.height();
            if (w > 0 && h > 0) {
                // Scales to cover the view and centers it, cropping the overflow: a 480x270 movie
                // in a 1080x1920 view scales by max(2.25, 7.11) = 7.11, about 3413 wide, shifted
                // left by about 1167.
                float scale = Math.max(getWidth() / (float) w, getHeight() / (float) h);
                float dx = (getWidth() - w * scale) * 0.5f;
                float dy = (getHeight() - h * scale) * 0.5f;
                canvas.save();
                canvas.translate(dx, dy);
                canvas.scale(scale, scale);
                movie.draw(canvas, 0, 0);
                canvas.restore();
            }
            // Requesting another draw after every frame keeps the animation running for as long as
            // the view is drawn.
            invalidate();
        }
    }
}
