/*
 * Draws a row of vertical bars, centered on the view's midline, that pulse with the current audio
 * level. Callers set maxAudioLevel and the public audioLevel field, then call updateLevels, which
 * turns the level into a new target height per bar and keeps the old ones. onDraw animates each
 * bar from old to new height and keeps redrawing until the animation time has passed.
 * onSizeChanged must run before drawing, since it allocates the bar arrays.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

public class RecordAudioLevelView extends View {
    private long riseDuration;
    private long fallDuration;
    private int barWidth;
    private Paint barPaint;
    private Interpolator riseInterpolator;
    private Interpolator fallInterpolator;
    private float[] levels;
    private float[] previousLevels;
    private int startIndex;
    private int endIndex;
    private int halfHeight;
    private int centerY;
    private int minBarLength;
    public int maxAudioLevel;
    public int audioLevel;
    private long lastUpdateTime;

    public RecordAudioLevelView(Context context) {
        this(context, null);
    }

    public RecordAudioLevelView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public RecordAudioLevelView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        // Bar thickness is 2 dp rounded to whole pixels; it is also the shortest half-length a bar
        // is drawn with.
        barWidth = (int) ((context.getResources().getDisplayMetrics().density * 2.0f) + 0.5f);
        minBarLength = barWidth;
        barPaint = new Paint();
        barPaint.setColor(-1);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setStrokeWidth((float) barWidth);
        audioLevel = 0;
        maxAudioLevel = 0;
        lastUpdateTime = 0;
        riseDuration = 80;
        fallDuration = 100;
        riseInterpolator = new OvershootInterpolator();
        fallInterpolator = new FastOutSlowInInterpolator();
    }

    public void setMaxAudioLevel(int i) {
        if (maxAudioLevel != i) {
            maxAudioLevel = i;
            invalidate();
        }
    }

    public void updateLevels() {
        if (levels != null) {
            int length = levels.length;
            float level = 0.0f;
            if (audioLevel > 0) {
                // Square root of the level's share of the maximum, capped at 1; e.g. 25 of 100
                // gives 0.5. Any positive level counts as full when the maximum is 0 or less.
                level = audioLevel > maxAudioLevel ? 1.0f : (float) Math.sqrt(((double) audioLevel) / ((double) maxAudioLevel));
            }
            int i = startIndex;
            int i2 = startIndex + 15;
            int i3 = endIndex - 15;
            int i4 = endIndex;
            // Bars before startIndex and from endIndex on stay 0. The first and last 15 bars
            // inside that span ramp in and out through smoothStep, and the rest take the full
            // level. Each bar loses a random 0 to 0.25 and is floored at 0, which makes the bars
            // jitter.
            for (int i5 = 0; i5 < length; i5++) {
                float f = 0.0f;
                if (i5 < i2) {
                    if (i <= i5) {
                        f = (float) Math.max(0.0d, ((double) ((float) (level * smoothStep(((double) (i5 - i)) / 15.0d)))) - (Math.random() * 0.25d));
                    }
                } else if (i3 > i5) {
                    f = (float) Math.max(0.0d, level - (Math.random() * 0.25d));
                } else if (i5 < i4) {
                    f = (float) Math.max(0.0d, ((double) ((float) (level * smoothStep(1.0d - (((double) (i5 - i3)) / 15.0d))))) - (Math.random() * 0.25d));
                }
                previousLevels[i5] = levels[i5];
                levels[i5] = f;
            }
            lastUpdateTime = System.currentTimeMillis();
            invalidate();
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        halfHeight = ((h - getPaddingTop()) - getPaddingBottom()) / 2;
        centerY = getPaddingTop() + halfHeight;
        // Each bar takes its own width plus an equal gap; e.g. 400 px wide with 4 px bars gives 50
        // bars. The left padding sets the empty margin at both ends.
        int i5 = (w / barWidth) / 2;
        levels = new float[i5];
        previousLevels = new float[i5];
        startIndex = (getPaddingLeft() / barWidth) / 2;
        endIndex = i5 - ((getPaddingLeft() / barWidth) / 2);
        updateLevels();
    }

    protected void onDraw(Canvas canvas) {
        float f2;
        float f3;
        super.onDraw(canvas);
        // f4 and f5 are the shares of riseDuration and fallDuration that have passed since the
        // last updateLevels.
        float elapsedMillis = (float) (System.currentTimeMillis() - lastUpdateTime);
        float f4 = elapsedMillis / ((float) riseDuration);
        float f5 = elapsedMillis / ((float) fallDuration);
        float f6 = ((float) barWidth) / 2.0f;
        int length = levels.length;
        for (int i = 0; i < length; i++) {
            float f7 = levels[i];
            float f8 = previousLevels[i];
            float f9 = f7 - f8;
            if (0.0f < f9) {
                f3 = f8 + (f9 * riseInterpolator.getInterpolation(f4));
            } else {
                f3 = f8 + (f9 * fallInterpolator.getInterpolation(f4));
            }
            // Half-length grows from minBarLength to halfHeight with the level and never drops
            // below minBarLength.
            float f10 = ((float) minBarLength) + ((float) (halfHeight - minBarLength) * f3);
            if (((float) minBarLength) > f10) {
                f2 = (float) minBarLength;
            } else {
                f2 = f10;
            }
            // Bar centers are two bar widths apart, starting half a bar in.
            float f11 = f6 + ((float) (barWidth * i * 2));
            canvas.drawLine(f11, ((float) centerY) - f2, f11, ((float) centerY) + f2, barPaint);
        }
        // Keeps requesting frames until both fractions reach 1.
        if (1.0f > f4 || 1.0f > f5) {
            invalidate();
        }
    }

    /**
     * Smoothstep curve 3d² − 2d³, easing from 0 to 1; e.g. 0.5 maps to 0.5 and 0.25 to about 0.16.
     */
    private static double smoothStep(double d) {
        return Math.pow(d, 2.0d) * (3.0d - (d * 2.0d));
    }
}
