/*
 * Turns touches into handle drags for overlay tools. onTouch hit-tests on ACTION_DOWN. For the
 * rest of that gesture it either feeds per-event movement deltas into moveHandle for the chosen
 * handle, or, when no handle was hit, hands every event to dragFreely. Subclasses supply the
 * geometry through the four abstract hooks and draw their handles with the shared paint and
 * resource-sized dimensions.
 */
package com.raltaria.animator.videocreator.canvas.handles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public abstract class DragHandleTool extends Tool {
    /**
     * Returns the index of the handle under (x, y), or -1 for none; the index is passed back
     * unchanged to moveHandle.
     */
    protected abstract int hitTest(float x, float y);
    public abstract void reset();
    protected abstract void moveHandle(int which, float xChange, float yChange);
    protected abstract void dragFreely(TouchInput touch);

    protected Context context;
    final Paint paint;

    final float hotspotRadius;
    final float handleRadius;
    final float outerStrokeWidth;
    final float rulerWidth;
    final float lockHotspotRadius;
    final int hitSize = 100;
    int strokeColor;
    int accentColor;
    float offsetFactor;
    boolean keepRatio;
    /**
     * Where the current gesture began; also read by subclasses.
     */
    final PointF downPoint;
    private final PointF lastPoint;
    /**
     * Set on each ACTION_DOWN and kept for the whole gesture; -1 routes all later events of the
     * gesture to dragFreely.
     */
    private int activeHandle;

    DragHandleTool(Context context, CanvasRenderer editor, Listener listener) {
        super(editor, listener);
        this.context = context;
        Resources resources = this.context.getResources();
        handleRadius = resources.getDimension(R.dimen.ruler_move_point_radius);
        hotspotRadius =
                resources.getDimension(R.dimen.ruler_move_point_hotspot_radius);
        lockHotspotRadius =
                resources.getDimension(R.dimen.ruler_draw_lock_hotspot_width) / 2f;
        rulerWidth = resources.getDimension(R.dimen.ruler_width);
        outerStrokeWidth = resources.getDimension(R.dimen.ruler_outer_stroke_width);
        accentColor = context.getResources().getColor(R.color.common_accent_color);
        // -1 as an ARGB int is opaque white.
        strokeColor = -1;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        downPoint = new PointF();
        lastPoint = new PointF();
    }

    final void drawHandle(Canvas canvas, PointF point) {
        Paint paint = this.paint;
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        // Doubled because a stroke is centered on the edge; the fill drawn next covers the inner
        // half, leaving a ring of outerStrokeWidth outside.
        paint.setStrokeWidth(outerStrokeWidth * 2f);

        canvas.drawCircle(point.x, point.y, handleRadius, paint);
        canvas.drawCircle(point.x, point.y, handleRadius, paint);

        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawCircle(point.x, point.y, handleRadius, paint);
        canvas.drawCircle(point.x, point.y, handleRadius, paint);
    }

    final void drawRectHandle(Canvas canvas, PointF point, boolean drawLock) {
        Paint paint = this.paint;
        // The lock variant is a 2r square; otherwise the rectangle is twice as wide as it is tall.
        final float left = point.x - (drawLock ? handleRadius : 2 * handleRadius);
        final float top =  point.y - handleRadius;
        final float right = point.x + (drawLock ? handleRadius : 2 * handleRadius);
        final float bottom = point.y + handleRadius;

        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outerStrokeWidth * 2f);

        canvas.drawRect(left, top, right, bottom, paint);

        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(left, top, right, bottom, paint);
    }

    public final boolean onTouch(TouchInput touch) {
        final MotionEvent event = touch.event;
        final int action = event.getActionMasked();
        final float x = event.getX();
        final float y = event.getY();

        if (MotionEvent.ACTION_DOWN == action) {
            downPoint.set(x, y);
            lastPoint.set(x, y);

            activeHandle = hitTest(x, y);

            if (-1 == activeHandle) {
                dragFreely(touch);
            } else {
                // On a handle hit, the listener is reset and the renderer's filter is suspended
                // until ACTION_UP or ACTION_CANCEL resumes it.
                listener.onReset();
                editor.suspendFilter();
            }
        } else if (-1 == activeHandle) { // drag freely
            dragFreely(touch);
        } else if (MotionEvent.ACTION_MOVE == action) {
            // Deltas are relative to the previous event, so moveHandle applies the movement
            // incrementally.
            final float xChange = x - lastPoint.x;
            final float yChange = y - lastPoint.y;
            lastPoint.set(x, y);
            moveHandle(activeHandle, xChange, yChange);
        } else if (MotionEvent.ACTION_UP == action) {
            // lastPoint isn't updated because the gesture ends here; the next ACTION_DOWN sets it
            // again.
            final float xChange = x - lastPoint.x;
            final float yChange = y - lastPoint.y;
            editor.resumeFilter();
            moveHandle(activeHandle, xChange, yChange);
        } else if (MotionEvent.ACTION_CANCEL == action) {
            // Moves the handle by the offset from its last position back to the down point,
            // returning it to where the gesture began.
            final float xChange = downPoint.x - lastPoint.x;
            final float yChange = downPoint.y - lastPoint.y;
            editor.resumeFilter();
            moveHandle(activeHandle, xChange, yChange);
        }

        // Every event is consumed.
        return true;
    }

    /**
     * Truncates toward zero at two decimals: 12.349 gives 12.34 and -12.349 gives -12.34.
     */
    protected static float roundToHundredths(float angle) {
        return ((int)(angle * 100f)) / 100f;
    }
}
