/*
 * Draws a time ruler: major tick lines labelled with a timecode, with quarter and sixteenth
 * subdivisions between them, shifted by a scroll offset in milliseconds and cut off at the maximum
 * duration. setMillisPerPixel picks the major tick spacing (tickStep) from the zoom level, and
 * onDraw turns that spacing back into pixels, so a positive scale must be set before anything
 * appears. The setters for color, scroll and scale invalidate the view; setMaxDuration does not
 * and takes effect on the next redraw.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.raltaria.animator.videocreator.util.TimeFormat;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public class AudioRulerView extends View {

    /**
     * Pixel bounds that setMillisPerPixel tries to keep one major tick interval within.
     */
    private final float minIntervalWidth;
    private final float maxIntervalWidth;
    private long maxDuration = Long.MAX_VALUE;
    /**
     * Positive N means N seconds per major tick, negative -N means one second split into N major
     * intervals, and 1 means one second per tick.
     */
    private float tickStep = 1;
    private float millisPerPixel;
    private float tickTextPadding;
    private float scrollPosition;
    private Paint paint;
    private float density;

    public AudioRulerView(Context context) {
        this(context, null);
    }

    public AudioRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioRulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = context.getResources();
        density = res.getDisplayMetrics().density * 1.0f;
        tickTextPadding = res.getDimension(R.dimen.audio_ticker_tick_text_padding);
        minIntervalWidth = res.getDimension(R.dimen.audio_ruler_min_interval_width);
        maxIntervalWidth = res.getDimension(R.dimen.audio_ruler_max_interval_width);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(res.getDimension(R.dimen.audio_ticker_tick_width));
        paint.setTextSize(res.getDimension(R.dimen.audio_ticker_tick_text_size));
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setMaxDuration(long ms) {
        maxDuration = ms;
    }

    public void setScrollPosition(float ms) {
        if (scrollPosition != ms) {
            scrollPosition = ms;
            invalidate();
        }
    }

    public void setMillisPerPixel(float mspp) {
        if (millisPerPixel != mspp) {
            millisPerPixel = mspp;

            float pxps = 1000 / millisPerPixel; //pixel-per-second
            // Example: a minIntervalWidth of 50 px at 20 px per second gives 2.5, truncated to 2
            // seconds per tick.
            tickStep = (int) Math.max(1, minIntervalWidth / pxps);
            if (tickStep == 1 && pxps > maxIntervalWidth) {
                // When one second is wider than maxIntervalWidth the step turns negative to split
                // the second; 400 px per second with a maximum of 100 gives -4, a quarter second
                // per tick.
                tickStep = (int) Math.min(1, -(pxps / maxIntervalWidth));
            }

            // Any step other than 1 is made even
            if (tickStep != 1 && Math.abs(tickStep) % 2 > 0) {
                // Decrementing rounds odd positive steps down (3 to 2) and odd negative steps away
                // from zero (-3 to -4, -1 to -2), so negative steps only get finer.
                tickStep -= 1;
            }

            invalidate();
        }
    }

    public float getMillisPerPixel() {
        return millisPerPixel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A zero or negative scale means setMillisPerPixel has not supplied a usable value yet, so
        // nothing is drawn.
        if (millisPerPixel <= 0) {
            return;
        }

        final int W = getWidth();
        final int H = getHeight();
        final float intervalWidth = 1000 / millisPerPixel;
        // Pixels between major ticks: 400 px per second with tickStep -4 gives 100 px (250 ms),
        // and with tickStep 2 it gives 800 px.
        final float pxps = (tickStep > 0 ? intervalWidth * tickStep : (tickStep < 0 ? -intervalWidth / tickStep : intervalWidth)); //pixel-per-second

        final float smallLineWidth = pxps / 4;
        final float tinyLineWidth = smallLineWidth / 4;
        final float s = scrollPosition / millisPerPixel; //scroll in pixels
        // The modulus is a whole multiple of pxps, so startX plus the scroll offset is a multiple
        // of the tick spacing and ticks stay on round times while scrolling.
        final float startX = -s % ((int) Math.max(1, W / pxps) * pxps);
        // The extra half pixel keeps a tick that falls exactly on maxDuration from being lost to
        // float rounding.
        final float endX = (maxDuration / millisPerPixel) - s + 0.5f;

        final float tinyTickTopY = H * 5 / 6;
        final float smallTickTopY = H * 2 / 3;
        final float tickBottomY = H - density;

        // Running one interval past the right edge draws the sub-ticks of the last, partly visible
        // interval.
        for (float x = startX; x < (W + pxps) && x <= endX; x += pxps) {
            long milis = (long) Math.round(this.scrollPosition + millisPerPixel * x);
            String timeString = TimeFormat.formatTimecode(milis);
            canvas.drawLine(x, density, x, tickBottomY, paint);
            canvas.drawText(timeString, x + tickTextPadding, paint.getTextSize(), paint);

            for (float sx = x + smallLineWidth; sx < (x + pxps) && sx <= endX; sx += smallLineWidth) {
                // Each pass draws sixteenth ticks from just after the previous quarter mark to
                // just before the next one; the quarter line drawn after it covers the tiny line
                // at its own position.
                for (float tx = sx - smallLineWidth + tinyLineWidth; tx < (sx + smallLineWidth) && tx <= endX; tx += tinyLineWidth) {
                    canvas.drawLine(tx, tinyTickTopY, tx, tickBottomY, paint);
                }
                canvas.drawLine(sx, smallTickTopY, sx, tickBottomY, paint);
            }
        }
    }
}
