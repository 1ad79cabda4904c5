/*
 * Draws a pen stroke by stamping filled circles at fixed distance steps along the smoothed path.
 * The circle radius moves from the previous call's radius toward one derived from the touch's
 * offsetX, which the base brush stores in state.rotation. state.width serves as the distance
 * already covered along the path, so each call stamps only the new part and resumes where the last
 * one stopped. Thin strokes start wider and narrow over a taper distance.
 */
package com.raltaria.animator.videocreator.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathMeasure;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.draw.StrokeState;

public final class PenBrush extends AbstractBrush {

    private final Paint paint;
    /**
     * Radius reached at the end of the previous call; beginStroke seeds it for each new stroke.
     */
    private float lastRadius;

    private final float[] position;
    private final PathMeasure pathMeasure;

    // Minimum stroke size to allow drawing "dot"
    private final float minSize = 0.1f;

    /**
     * An offsetX of 59.4 or more gives the smallest pressure factor, 0.01.
     */
    private final float pressureMax = 60.0f;

    public PenBrush(Context context, CanvasRenderer surface) {
        super(context, surface);

        position = new float[2];
        pathMeasure = new PathMeasure();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);

        setOpacity(1.0f);
        setColor(Color.BLACK);
        setStrokeSize(1.5f);
    }

    @Override
    protected final void applyAlpha(int alpha) {
    }

    @Override
    protected final void applyColor(int color) {
        // Alpha is forced to 0xFF and applyAlpha does nothing, so opacity has no effect on this
        // brush.
        paint.setColor(Color.argb(
                0xFF,
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        ));
    }

    @Override
    protected final void applyBlur(float blurLevel) {

    }

    @Override
    protected final void applyStrokeWidth(float strokeSize) {
        paint.setStrokeWidth(strokeSize);
    }

    /**
     * Seeds lastRadius with the nominal half width before the base method calls drawStroke, so the
     * first interpolation starts from it.
     */
    @Override
    public final void beginStroke(Canvas canvas, StrokeState state) {

        // Start from half of the scaled size
        lastRadius = scaledSize / 2.0f;

        // Proceed with base functionality
        super.beginStroke(canvas, state);
    }

    @Override
    public final void drawStroke(Canvas canvas, StrokeState state) {

        final Paint paint = this.paint;
        final float[] position = this.position;

        final PathMeasure pathMeasure = this.pathMeasure;
        pathMeasure.setPath(state.path, false);
        final float pathLength = pathMeasure.getLength();

        // Stamps are spaced a tenth of the width apart, kept between 1 and 10 px: width 5 gives 1,
        // width 40 gives 4.
        final float stepSize = Math.min(Math.max(0.1f * paint.getStrokeWidth(), 1f), 10f);

        // Maximum pressure value to include in calculations
        final float pressureMax = this.pressureMax;
        // Current pressure to use during calculations
        final float pressure = 1f - Math.min(state.rotation / pressureMax, 0.99f);

        final float scaledSize = this.scaledSize;

        // The smallest radius is a fraction of the half width: strokeSize in mm, capped at 10,
        // divided by 10 and floored at 0.2, with an absolute floor of 0.1. strokeSize 1.5 with
        // scaledSize 10 gives 0.2 * 5 = 1.
        final float minRadius = Math.max(0.1f, Math.max(Math.min(strokeSize, 10f) / 10f, 0.2f) * (scaledSize / 2f));
        // Pressure scales the half width: offsetX 30 gives a factor of 0.5, so 5 * 0.5 = 2.5. The
        // result is capped at 1.2 times the half width and floored at minRadius.
        float radius = Math.max(Math.min((scaledSize / 2f) * pressure, 1.2f * (scaledSize / 2f)), minRadius);

        // strokeSize 1.5 gives a taper length of 1.5 * 80 = 120.
        final float taperLength = Math.min(strokeSize, 10f) * 800f / 10f;

        // Thin strokes start wider and taper down over the first part of the path
        if( strokeSize < 4f && state.width <= taperLength * stepSize ) {
            // The expression is evaluated as (width / taperLength) * stepSize. At width 0 the
            // radius is the full half width; at width 60 with taper 120 and step 1 it is half of
            // that. It never drops below the pressure radius.
            radius = Math.max((1f - state.width / taperLength * stepSize) * paint.getStrokeWidth() / 2f, radius);
        }

        float stepSizePx = 0.0f;

        // Zero length means only the down point exists: one dot is drawn at the centre and width
        // still advances.
        if( pathLength == 0.0f ) {
            canvas.drawCircle(state.center.x, state.center.y, radius, paint);
            state.width += stepSize;

        } else if( state.width < pathLength ) {

            if( state.width + stepSize > pathLength) {
                // Less than one step remains, so the radius stays constant.
                stepSizePx = 0f;
            } else {
                // Spreads the radius change over the stamps left: going from 5 to 3 over 10 px
                // with step 1 gives -0.2 per stamp.
                stepSizePx = (radius - lastRadius) / ((pathLength - state.width) / stepSize);
            }

            float previousRadius = this.lastRadius;

            // The loop leaves width past the last stamp, so the next call starts after it instead
            // of repeating it.
            while(state.width <= pathLength) {

                pathMeasure.getPosTan(state.width, position, null);

                canvas.drawCircle(position[0], position[1], previousRadius, paint);

                previousRadius += stepSizePx;
                state.width += stepSize;
            }
        }

        lastRadius = radius;
    }
    
    @Override
    public final int getType() {
        return 5;
    }
}
