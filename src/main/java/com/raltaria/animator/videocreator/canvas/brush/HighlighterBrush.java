/*
 * Draws translucent highlighter strokes on the preview canvas. Each move clears the clipped area
 * and redraws the whole path with a square-capped stroke, and a tap without movement leaves a
 * filled square.
 */
package com.raltaria.animator.videocreator.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.draw.StrokeState;

public final class HighlighterBrush extends AbstractBrush {

    private Paint strokePaint;
    private Paint fillPaint;

    private final RectF rect;
    private final PathMeasure pathMeasure;

    public HighlighterBrush(Context context, CanvasRenderer surface) {
        super(context, surface);

        rect = new RectF();
        pathMeasure = new PathMeasure();

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // Square caps give the stroke flat, squared ends.
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);

        // This paint has no width set; it only fills the tap square.
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        setOpacity(0.5f);
        setColor(Color.YELLOW);
        setStrokeSize(5);
    }

    @Override
    protected final void applyAlpha(int alpha) {
        strokePaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
    }

    @Override
    protected final void applyColor(int color) {
        // Uses the alpha already computed by setOpacity. The constructor's 0.5 gives (int) 127.5 =
        // 127; later opacity changes reach the paints through applyAlpha.
        int colorWithAlpha = Color.argb(
                alpha,
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );

        strokePaint.setColor(colorWithAlpha);
        fillPaint.setColor(colorWithAlpha);
    }

    @Override
    protected final void applyBlur(float blurLevel) {

    }

    @Override
    protected final void applyStrokeWidth(float strokeSize) {
        strokePaint.setStrokeWidth(strokeSize);
    }

    @Override
    public final void drawDot(Canvas canvas, StrokeState state) {
        final PathMeasure pathMeasure = this.pathMeasure;
        pathMeasure.setPath(state.path, false);

        // Only a tap draws here. When the path has length, nothing is added on release.
        if (pathMeasure.getLength() == 0) {
            final float halfSize = scaledSize / 2.0f;

            // A square of side scaledSize centred on the down point; with scaledSize 20 it spans
            // centre ± 10.
            rect.set(
                    state.center.x - halfSize, // Left
                    state.center.y - halfSize, // Top
                    state.center.x + halfSize, // Right
                    state.center.y + halfSize  // Bottom
            );

            canvas.drawRect(rect, fillPaint);
        }
    }

    @Override
    public final void drawStroke(Canvas canvas, StrokeState state) {
        // The base brush clips the canvas to the dirty rectangle before calling, so only that area
        // is cleared. Redrawing the full path there keeps overlapping passes of the translucent
        // stroke from darkening.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawPath(state.path, strokePaint);
    }

    @Override
    public final int getType() {
        return 4;
    }
}
