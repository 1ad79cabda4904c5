/*
 * Paints a waveform byte array into a bitmap as vertical bars mirrored around the bitmap's centre
 * line, one bar per density-wide column. Bar colour comes from setColor, and the two padding
 * fields shrink the tallest bar.
 */
package com.raltaria.animator.videocreator.widget.audio.clip.waveform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A {@link Bitmap} renderer.
 */
public final class WaveformRenderer {
    public float density;
    public int paddingBottom;
    public int paddingTop;
    private Paint paint;

    public WaveformRenderer(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStyle(Paint.Style.FILL);
    }

    public final void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Renders waveform bitmap.
     */
    public final void drawWaveform(Bitmap bitmap, byte[] waveform, int size) {
        float density2;
        int width;
        float centerY;
        float columnHeight;
        Paint paint;
        density2 = this.density / 2.0f;
        width = bitmap.getWidth();
        centerY = Math.round(bitmap.getHeight() / 2.0f);
        columnHeight = Math.round((bitmap.getHeight() - this.paddingBottom - this.paddingTop) / 2.0f);
        paint = this.paint;
        Canvas c = new Canvas(bitmap);
        for (float x = 0; x < width; x += this.density) {
            // x steps by density, so at density 2 the bar at x = 4 reads byte 2.
            int columnIndex = Math.round(x / this.density);

            int columnValue = columnIndex < size ? waveform[columnIndex] & 0xFF : 0;

            float h = columnValue * columnHeight / 255.0f;
            if (density2 > h) {
                h = density2;
            }

            // Left edge rounded and right edge ceiled so bars at fractional densities such as 1.5
            // touch without gaps.
            c.drawRect(Math.round(x), centerY - h, (int) Math.ceil(x + this.density), centerY + h, paint);
        }
    }
}
