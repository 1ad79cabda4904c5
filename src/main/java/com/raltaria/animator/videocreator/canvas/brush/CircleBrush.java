/*
 * Draws strokes as rows of filled circles stamped along each segment's path, sized from pressure.
 * beginStroke seeds baseRadius from the first pressure. Each drawStroke call ramps the circles
 * linearly from baseRadius to the new segment's radius, then stores that radius back. drawDot
 * tapers from baseRadius toward the tail. state.width serves as the distance already drawn along
 * state.path, so successive calls resume where the last one stopped.
 */
package com.raltaria.animator.videocreator.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.draw.StrokeState;

public final class CircleBrush extends AbstractBrush {
    private final Paint paint;
    private final float[] point = new float[2];
    private final PathMeasure pathMeasure = new PathMeasure();
    private float baseRadius;

    public CircleBrush(Context context, CanvasRenderer renderer) {
        super(context, renderer);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        // SRC mode replaces destination pixels instead of blending, so overlapping circles of one
        // stroke don't build up darker alpha where they overlap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.paint = paint;
        // set initial defaults
        setOpacity(1.00f);
        setColor(Color.BLACK);
        setStrokeSize(0.7f);
    }

    @Override
    protected final void applyAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    protected final void applyBlur(float radius) {
        // ignore
    }

    @Override
    protected final void applyColor(int color) {
        // Alpha comes from the opacity field, clamped to 0..255, rather than from the color
        // argument's own alpha; opacity 0.5 gives (int) 127.5 = 127.
        paint.setColor(Color.argb(
                (int)Math.min(Math.max(0, 255 * opacity), 255),
                Color.red(color),
                Color.green(color),
                Color.blue(color)));
    }

    @Override
    protected final void applyStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    /**
     * Returns pressure times the maximum radius, clamped into a band. Brushes under 2 px radius
     * ignore pressure entirely. Above strokeSize 5 the band is 0.9 to 1.1 times maxRadius;
     * otherwise it runs from minDynamicRadius to 1.5 times maxRadius. Example: scaledSize 20,
     * strokeSize 3 and pressure 0.3 give 3, raised to the floor 5. With swapDynamic and baseRadius
     * 10 the floor becomes 8, so the radius can fall at most 20 percent per segment.
     */
    private float computeRadius(float pressure, boolean swapDynamic) {
        final float maxRadius = scaledSize / 2;
        if (maxRadius < 2) {
            return maxRadius;
        }
        final float minRadius = Math.max(0.1f, 0.5f * maxRadius);
        final float minDynamicRadius = ! swapDynamic ? minRadius :
                Math.max(minRadius, 0.8f * baseRadius);
        final float maxDynamicRadius = maxRadius * 1.5f;

        return Math.max(
                Math.min(pressure * maxRadius,
                        (strokeSize > 5f) ?
                            maxRadius * 1.1f :
                            maxDynamicRadius),
                (strokeSize > 5f) ?
                        maxRadius * 0.9f :
                        minDynamicRadius);
    }

    @Override
    public final void beginStroke(Canvas canvas, StrokeState state) {
        // No previous radius exists yet, so the floor tied to baseRadius is left out.
        baseRadius = computeRadius(state.height, false);
        super.beginStroke(canvas, state);
    }

    @Override
    public final void drawDot(Canvas canvas, StrokeState state) {
        Paint paint = this.paint;
        float[] point = this.point;
        PathMeasure pathMeasure = this.pathMeasure;
        pathMeasure.setPath(state.path, false);
        final float pathLength = pathMeasure.getLength();

        if (state.width < pathLength) {
            // Spacing between circles is a tenth of the stroke width, kept within 1..10 px; width
            // 30 gives 3 and width 5 gives 1.
            final float increment = Math.min(Math.max(0.1f * paint.getStrokeWidth(), 1), 10);

            final float radius1 = baseRadius;
            final float radius2 = 0.9f * baseRadius;
            final float radius3 = 0.4f * baseRadius;

            // Nonzero thanks to the guard above; rf below runs from 0 at the current position
            // toward 1 at the path end.
            final float radiusDelta = pathLength - state.width;

            while (state.width < pathLength) {
                pathMeasure.getPosTan(state.width, point, null);
                // Quadratic interpolation from radius1 through radius2 to radius3
                // along the remaining part of the path.
                final float rf = 1f - ((pathLength - state.width) / radiusDelta);

                final float x = point[0];
                final float y = point[1];

                // Quadratic Bezier weights; with baseRadius 10 and rf 0.5 the three terms are 2.5
                // + 4.5 + 1 = 8.5.
                final double r1 = radius1 * Math.pow(1 - rf, 2);
                final float r2 = 2 * (1 - rf) * rf * radius2;
                final float r3 = rf * rf * radius3;

                canvas.drawCircle(x, y, (float) (r1 + r2 + r3), paint);

                state.width += increment;
            }
        }
    }

    @Override
    public final void drawStroke(Canvas canvas, StrokeState state) {
        Paint paint = this.paint;
        float[] point = this.point;
        PathMeasure pathMeasure = this.pathMeasure;

        pathMeasure.setPath(state.path, false);
        final float pathLength = pathMeasure.getLength();

        final float increment = Math.min(Math.max(0.1f * paint.getStrokeWidth(), 1), 10);
        final float radius = computeRadius(state.height, true);

        // A zero-length path is a tap: one circle at the stroke center, and width advances by one
        // spacing so a later segment starts past it.
        if (0f == pathLength) {
            canvas.drawCircle(state.center.x, state.center.y, radius, paint);

            state.width += increment;
        } else if (state.width < pathLength) {
            // Spreads the change from baseRadius to radius evenly over the remaining steps. Base
            // 8, radius 10, 20 px left and spacing 2 give 10 steps of 0.2. When only one step
            // fits, the delta is 0.
            final float radiusDelta =
                    state.width + increment > pathLength ?
                            0f :
                            (radius - baseRadius) / ((pathLength - state.width) / increment);
            float r = baseRadius;

            // Using <= also stamps a circle at the exact path end when the spacing lands on it.
            while (state.width <= pathLength) {
                pathMeasure.getPosTan(state.width, point, null);
                canvas.drawCircle(point[0], point[1], r, paint);

                r += radiusDelta;
                state.width += increment;
            }
        }

        // Carried into the next segment and into drawDot as their starting size.
        baseRadius = radius;
    }

    @Override
    public final int getType() {
        // Brush kind identifier; StampBrush returns 2.
        return 1;
    }
}
