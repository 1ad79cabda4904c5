/*
 * Draws strokes by stamping a scaled, tinted pencil-texture bitmap along each segment's path, with
 * small random jitter. Radius follows pressure (state.height), and step spacing follows both
 * pressure and state.rotation. Both are rate-limited against the previous segment through
 * lastRadius and lastStep, which beginStroke resets before drawing the first segment. state.width
 * is the distance already stamped along state.path, so each call resumes where the previous one
 * stopped.
 */
package com.raltaria.animator.videocreator.canvas.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.draw.StrokeState;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.Random;

public final class StampBrush extends AbstractBrush {
    private final Paint paint;
    private final Matrix matrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final PathMeasure pathMeasure = new PathMeasure();
    private final Random random = new Random();
    private Bitmap stampBitmap;
    private float lastRadius;
    private float lastStep;

    public StampBrush(Context context, CanvasRenderer renderer) {
        super(context, renderer);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        this.paint = paint;
        stampBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.pencil_stamp).extractAlpha();
        // set initial defaults
        setOpacity(1.00f);
        setColor(Color.BLACK);
        setStrokeSize(0.6f);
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
        // Takes the base class's alpha field, not the color argument's own alpha.
        paint.setColor(Color.argb(
                alpha,
                Color.red(color),
                Color.green(color),
                Color.blue(color)));
    }

    @Override
    protected final void applyStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    @Override
    public final void beginStroke(Canvas canvas, StrokeState state) {
        // Seeds radius smoothing with the first pressure; lastStep 0 turns off step smoothing for
        // this first segment.
        lastRadius = scaledSize / 2 * state.height;
        lastStep = 0;
        drawStroke(canvas, state);
    }

    @Override
    public final void drawStroke(Canvas canvas, StrokeState state) {
        final Bitmap stampBitmap = this.stampBitmap;
        final Paint paint = this.paint;
        final Random random = this.random;
        final Matrix matrix = this.matrix;
        final float[] matrixValues = this.matrixValues;
        final PathMeasure pathMeasure = this.pathMeasure;

        pathMeasure.setPath(state.path, false);
        final float pathLength = pathMeasure.getLength();

        final float fullRadius = scaledSize / 2;
        // Pressure radius kept between max(0.1, fullRadius / 10) and scaledSize; fullRadius 10 and
        // height 0.2 give 2.
        float radius = Math.max(Math.min(state.height * fullRadius, scaledSize),
                Math.max(0.1f, fullRadius / 10));
        if (0 < lastRadius) {
            // Limits the change to 0.5 px per segment: with a last radius of 3, a new radius of 2
            // becomes 2.5.
            radius = Math.max(Math.min(radius, lastRadius + 0.5f), lastRadius - 0.5f);
        }
        lastRadius = radius;
        radius = Math.max(radius, 0.1f);

        final float tiltFactor = state.height;
        final float rotation = state.rotation;

        // The cap keeps the log argument below within (0, 1], so that term is never negative. At
        // rotation 40 it is log10(0), negative infinity, and the min below then picks 4r/5; height
        // 0 does the same through the first term.
        final float cappedRotation = Math.max(Math.min(rotation, 40f), 0.001f);

        // Spacing grows as pressure drops below 1 and as rotation nears 40; the two terms are
        // averaged, then held between min(r/5, 2.5) and 4r/5. Example: r 5, height 1 and rotation
        // near 0 give about 0, raised to 1.
        float step = Math.max(Math.min(4 * radius / 5,
        ((float) (-2 * radius * Math.log10(tiltFactor)) + (float) (-1 * (4 * radius / 5) * Math.log10((40 - cappedRotation) / 40))) / 2),
                Math.min(radius / 5, 2.5f));

        if (0 < lastStep) {
            // Step may change by at most a third per segment; the value kept for the next segment
            // is taken before the 10 px cap.
            step = Math.max(Math.min(step, lastStep + lastStep / 3), lastStep - lastStep / 3);
        }
        lastStep = step;

        step = Math.min(step, 10);

        final float diameter = 2 * radius;
        // Scale that maps the bitmap's width onto the stamp diameter.
        final float factor = diameter / stampBitmap.getWidth();

        if (0 == pathLength) {
            matrix.setScale(factor, factor);
            // Shifting by radius centers the stamp on the tap point.
            matrix.postTranslate(state.center.x - radius, state.center.y - radius);

            canvas.drawBitmap(stampBitmap, matrix, paint);

            state.width += step;
        } else {
            while (state.width < pathLength) {
                // The position-only matrix is a translation to the point at this distance with
                // identity scale, which is why the scale entries can be overwritten below.
                pathMeasure.getMatrix(state.width, matrix, PathMeasure.POSITION_MATRIX_FLAG);

                matrix.getValues(matrixValues);
                // Random jitter proportional to the stamp size
                float displaceX = 0f, displaceY = 0f;
                // Jitter of 0 to 9 percent of the diameter, only for stamps at least 1 px wide; it
                // is subtracted, so stamps shift up and left only.
                if (1 <= diameter) {
                    displaceX = random.nextInt(10) * diameter / 100;
                    displaceY = random.nextInt(10) * diameter / 100;
                }
                matrixValues[Matrix.MTRANS_X] -= radius + displaceX;
                matrixValues[Matrix.MTRANS_Y] -= radius + displaceY;
                // Scale the stamp to the brush diameter
                matrixValues[Matrix.MSCALE_X] = factor;
                matrixValues[Matrix.MSCALE_Y] = factor;
                matrix.setValues(matrixValues);
                canvas.drawBitmap(stampBitmap, matrix, paint);

                state.width += step;
            }
        }
    }

    @Override
    public final int getType() {
        // Brush kind identifier; CircleBrush returns 1.
        return 2;
    }
}
