/*
 * Sprays a stroke of faint filled circles along the smoothed path. Circle size comes from
 * state.height (the touch's offsetY), and alpha follows state.rotation (the touch's offsetX) but
 * may move only a bounded amount per call. Like the pen, it walks state.width along the path so
 * each call stamps only the new part. The last alpha and radius are carried between calls, and
 * beginStroke resets both when a stroke starts.
 */
package com.raltaria.animator.videocreator.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathMeasure;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.draw.StrokeState;

public final class SprayBrush extends AbstractBrush {

    // Computed alpha
    private float strokeAlpha;

    // Paint used to draw stroke
    private final Paint paint;

    // Radius of previous stroke state
    private float previousRadius;

    /**
     * Scratch buffer that receives positions along the path.
     */
    private final float[] position;
    private final PathMeasure pathMeasure;

    public SprayBrush(Context context, CanvasRenderer surface) {
        super(context, surface);

        position = new float[2];
        pathMeasure = new PathMeasure();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);

        // Opacity 0.12 gives (int) 30.6 = 30 as the starting alpha for each stroke.
        setOpacity(0.12f);
        setColor(Color.BLACK);
        setStrokeSize(4.5f);
    }

    @Override
    protected final void applyAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    protected final void applyColor(int color) {
        // The color carries the current alpha, though drawStroke replaces the alpha on every call.
        paint.setColor(
                Color.argb(
                        alpha,
                        Color.red(color),
                        Color.green(color),
                        Color.blue(color)
                )
        );
    }

    @Override
    protected final void applyBlur(float blurLevel) {

    }

    @Override
    protected final void applyStrokeWidth(float strokeSize) {
        paint.setStrokeWidth(strokeSize);
    }

    @Override
    public final void beginStroke(Canvas canvas, StrokeState state) {

        strokeAlpha = alpha;
        // The first radius is not limited by an earlier one, since previousRadius may still hold
        // the last stroke's value.
        previousRadius = computeRadius(state.height, false);

        drawStroke(canvas, state);
    }

    @Override
    public final void drawStroke(Canvas canvas, StrokeState state) {

        final float[] position = this.position;
        final Paint paint = this.paint;
        
        final PathMeasure pathMeasure = this.pathMeasure;
        pathMeasure.setPath(state.path, false);
        final float pathLength = pathMeasure.getLength();

        // Stamps are spaced 0.083 of the width apart, held between 1 and 3 px: width 24 gives
        // about 1.99.
        final float stepSize = Math.min(Math.max(0.083f * paint.getStrokeWidth(), 1f), 3f);

        // Computed before previousRadius is updated, so the smoothing floor uses the last call's
        // radius.
        final float radius = computeRadius(state.height, true);

        float pressurePrecent = state.rotation / 40;
        pressurePrecent = Math.min(pressurePrecent, 1f);
        // The floor keeps log10 finite when offsetX is 0; offsetX 4 gives 0.1.
        pressurePrecent = Math.max(pressurePrecent, 0.001f);

        // Alpha may change by at most 8 per step and stays within [20, 120]
        final int maxAlpha = (int) Math.min(120f, strokeAlpha + 8f);
        final int minAlpha = (int) Math.max(20f, strokeAlpha - 8f);
        // A low offsetX means a high target alpha: 0.1 gives -1 * -120 = 120, while 1 gives 0.
        // Starting from 30, offsetX 40 targets 0 and ends at the floor of 22.
        int alpha = Math.max(Math.min((int) (Math.log10(pressurePrecent) * -120.0), maxAlpha), minAlpha);
        
        // Carried into the next call as the centre of the allowed change.
        strokeAlpha = alpha;
        paint.setAlpha(alpha);

        float stepSizePx = 0.0f;

        if( pathLength == 0.0f ) {
            canvas.drawCircle(state.center.x, state.center.y, radius, paint);
            state.width += stepSize;

        } else if( state.width < pathLength ) {

            if( state.width + stepSize > pathLength) {
                stepSizePx = 0f;
            } else {
                stepSizePx = (radius - previousRadius) / ((pathLength - state.width) / stepSize);
            }

            // This local copy steps along the stamps, while the field keeps the start value until
            // the end of the call.
            float previousRadius = this.previousRadius;

            while(state.width <= pathLength) {

                pathMeasure.getPosTan(state.width, position, null);

                canvas.drawCircle(position[0], position[1], previousRadius, paint);

                previousRadius += stepSizePx;
                state.width += stepSize;
            }
        }

        previousRadius = radius;
    }

    private float computeRadius(float pressure, boolean smoothEdges) {

        float radius = scaledSize / 2f;

        // Skip clamping if radius is too small
        if (radius < 2f) {
            // Radii under 2 px skip pressure entirely and use the plain half width.
            return radius;
        }

        float minRadius = radius * 0.8f;
        float maxRadius = radius * 1.2f;

        // Limit shrinking relative to the previous radius when drawing stroke
        if (smoothEdges) {
            // With smoothing, the radius cannot drop below 80% of the last one: radius 10 and
            // previous 15 give a floor of 12, which equals the 12 cap.
            minRadius = Math.max(radius * 0.8f, previousRadius * 0.8f);
        }

        // Clamp radius
        radius = Math.min(pressure * radius, maxRadius);
        // For example, half width 10 with pressure 0.5 gives 5, which is raised to the floor of 8.
        radius = Math.max(radius, minRadius);
        return radius;
    }

    @Override
    public final int getType() {
        return 3;
    }
}
