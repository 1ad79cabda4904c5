package com.raltaria.animator.videocreator.widget.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF file in a loop, scaled to fit and centred in the view.
 */
public class GifView extends View {
    /**
     * The integer result is 33 ms, about 30 redraws a second.
     */
    private static final int FRAME_DELAY = 1000 / 30;

    public final Handler handler = new Handler();
    /**
     * The current frame rendered at the view's size; null makes the next redraw create it anew,
     * e.g. after a size change.
     */
    public Bitmap frame;
    public final Runnable redrawRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    private Movie movie;
    private long startTime;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts playing the GIF at path from its first frame; a file that can't be decoded shows
     * nothing.
     */
    public void setGifPath(String path) {
        movie = path == null ? null : Movie.decodeFile(path);
        // A start time of 0 makes the next draw restart the loop at time 0.
        startTime = 0;
        frame = null;
        handler.removeCallbacks(redrawRunnable);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop while detached. It starts again on the next draw.
        handler.removeCallbacks(redrawRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Movie movie = this.movie;
        final int width = getWidth();
        final int height = getHeight();
        if (movie == null || width <= 0 || height <= 0 || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }

        final long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        final int duration = movie.duration();
        // Loops the playback. With a duration of 1000, an elapsed 2500 ms shows time 500.
        movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);

        // The bitmap is reused between draws and remade only when the view size changes.
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // Cleared each time, so transparent parts of a frame don't show the frame before.
        frame.eraseColor(0);
        final Canvas frameCanvas = new Canvas(frame);
        // Fits the whole GIF and centers it. A 300x200 view and a 100x100 GIF give scale 2 with
        // offsets 50 and 0.
        final float scale = Math.min((float) width / movie.width(), (float) height / movie.height());
        frameCanvas.translate((width - movie.width() * scale) / 2f, (height - movie.height() * scale) / 2f);
        frameCanvas.scale(scale, scale);
        movie.draw(frameCanvas, 0, 0);
        canvas.drawBitmap(frame, 0, 0, null);

        // A single-frame GIF needs no further redraws.
        if (duration > 0) {
            // Removed before posting, so at most one redraw is ever pending.
            handler.removeCallbacks(redrawRunnable);
            handler.postDelayed(redrawRunnable, FRAME_DELAY);
        }
    }
}
