/*
 * Keeps an ellipse guide on the canvas with three handles: top, right and center. Dragging top or
 * right reshapes and rotates the ellipse while turning the other handle to stay perpendicular;
 * dragging the center moves everything. Each change is made under the renderer's drawLock and
 * reported to the listener. Touches that miss the handles go to dragFreely, which rewrites the
 * event's location onto the ellipse outline. Geometry is kept in surface pixels and rescaled when
 * the surface size changes.
 */
package com.raltaria.animator.videocreator.canvas.handles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasViewport;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;

public final class RulerTool extends DragHandleTool {
    /**
     * Unrotated bounds, rotated by angle about center when drawn; the width spans the top-handle
     * axis and the height spans the right-handle axis.
     */
    private final RectF ellipse = new RectF();
    private final PointF topHandle = new PointF();
    private final PointF rightHandle = new PointF();
    private final PointF center = new PointF();
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Degrees: the direction of the top handle from center as atan2 measures it.
     */
    private float angle;
    private float majorRadius;
    private float minorRadius;
    /**
     * Radii for one dragFreely gesture, snapshotted on ACTION_DOWN so that scaling within that
     * gesture leaves the drawn ellipse unchanged.
     */
    private float savedMajorRadius;
    private float savedMinorRadius;

    public RulerTool(Context context, CanvasRenderer editor, Listener listener) {
        super(context, editor, listener);

        final CanvasViewport.CanvasSize surfaceSize = editor.canvasState.surfaceSize;

        // With no surface yet the fields stay zero, and onDocumentChanged builds the geometry
        // later.
        if (! surfaceSize.isEmpty()) {
            resetGeometry(surfaceSize.width, surfaceSize.height);
        }
    }

    private void resetGeometry(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;

        final int x = width / 2;
        final int y = height / 2;
        final RectF ellipse = this.ellipse;
        // A circle whose diameter is half the canvas height, centered. For 1080×1920 this gives
        // center (540, 960), bounds from (60, 480) to (1020, 1440), handles at (540, 480) and
        // (1020, 960), and both radii 480.
        ellipse.set(0f, 0f, y, y);
        center.set(x, y);
        ellipse.offset(center.x - ellipse.width() / 2f, center.y - ellipse.height() / 2f);
        topHandle.set(center.x, ellipse.top);
        rightHandle.set(ellipse.right, center.y);
        majorRadius = rightHandle.x - center.x;
        minorRadius = center.y - topHandle.y;
        angle = 0f;
    }

    @Override
    public final void onDocumentChanged(CanvasViewport viewport) {
        final CanvasViewport.CanvasSize surfaceSize = viewport.surfaceSize;

        // Zero width or height means there is no geometry yet; the check also keeps the ratios
        // below from dividing by zero.
        if (0 != canvasWidth && 0 != canvasHeight) {
            // The center keeps its relative position and the handles keep their pixel offsets from
            // it; a center x of 540 in a width of 1080 moves to 360 when the width becomes 720.
            final float xRatio = center.x / canvasWidth;
            final float yRatio = center.y / canvasHeight;
            canvasWidth = surfaceSize.width;
            canvasHeight = surfaceSize.height;
            final float x = xRatio * canvasWidth;
            final float y = yRatio * canvasHeight;

            final float tx = topHandle.x - center.x;
            final float ty = topHandle.y - center.y;
            topHandle.x = tx + x;
            topHandle.y = ty + y;

            final float rx = rightHandle.x - center.x;
            final float ry = rightHandle.y - center.y;
            rightHandle.x = rx + x;
            rightHandle.y = ry + y;

            center.x = x;
            center.y = y;
            ellipse.offsetTo(0f, 0f);
            // After offsetTo(0, 0), centerX is half the width, so this centers the bounds on the
            // new center.
            ellipse.offsetTo(center.x - ellipse.centerX(), center.y - ellipse.centerY());
        } else {
            resetGeometry(surfaceSize.width, surfaceSize.height);
        }
    }

    @Override
    public final void reset() {
        resetGeometry(canvasWidth, canvasHeight);
    }

    @Override
    protected final int hitTest(float x, float y) {
        // Checked in this order, so where hotspots overlap the top handle wins, then right, then
        // center.
        if (isInside(topHandle, x, y)) {
            return 0;
        } else if (isInside(rightHandle, x, y)) {
            return 1;
        } else if (isInside(center, x, y)) {
            return 2;
        } else {
            return -1;
        }
    }

    @Override
    protected final void moveHandle(int which, float xChange, float yChange) {
        try {
            // Held while the geometry changes and the refresh is scheduled.
            editor.drawLock.acquire();

            switch (which) {
                case 0:
                    topHandle.offset(xChange, yChange);

                    final float angle = (float) Math.atan2(
                            topHandle.y - center.y,
                            topHandle.x - center.x);
                    final float d1 = (float) Math.sqrt((rightHandle.x - center.x) * (rightHandle.x - center.x)
                            + (rightHandle.y - center.y) * (rightHandle.y - center.y));
                    // The right handle keeps its distance but is turned to 90 degrees past the top
                    // handle.
                    final float a1 = (float) (angle + Math.toRadians(90));
                    rightHandle.set((float) (d1 * Math.cos(a1)) + center.x,
                            (float) (d1 * Math.sin(a1)) + center.y);

                    // Unrotated, the top handle points straight up, which atan2 reports as -90
                    // degrees.
                    this.angle = roundToHundredths((float) Math.toDegrees(angle));

                    // The top handle's distance sets the width of the unrotated bounds, which the
                    // rotation then lines up with the top-handle axis.
                    majorRadius = (float) Math.sqrt((topHandle.x - center.x) * (topHandle.x - center.x)
                            + (topHandle.y - center.y) * (topHandle.y - center.y));

                    ellipse.left = center.x - majorRadius;
                    ellipse.right = center.x + majorRadius;

                    updateArc();
                    break;
                case 1:
                    rightHandle.offset(xChange, yChange);

                    final float angle1 = (float) Math.atan2(
                            rightHandle.y - center.y, rightHandle.x - center.x);
                    final float d = (float) Math.sqrt((topHandle.x - center.x) * (topHandle.x - center.x)
                            + (topHandle.y - center.y) * (topHandle.y - center.y));
                    // Mirrors case 0: the top handle is placed 90 degrees before the right one,
                    // and the angle is taken from it so both cases share one reference.
                    final float a = (float) (angle1 - Math.toRadians(90));
                    topHandle.set((float) (d * Math.cos(a)) + center.x,
                            (float) (d * Math.sin(a)) + center.y);

                    this.angle = roundToHundredths((float) Math.toDegrees(a));

                    // The right handle's distance sets the height of the bounds.
                    minorRadius = (float) Math.sqrt((rightHandle.x - center.x) * (rightHandle.x - center.x)
                            + (rightHandle.y - center.y) * (rightHandle.y - center.y));

                    ellipse.top = center.y - minorRadius;
                    ellipse.bottom = center.y + minorRadius;

                    updateArc();
                    break;
                case 2:
                    // Moving the center translates both handles and the bounds with it, leaving
                    // shape and angle unchanged.
                    center.offset(xChange, yChange);

                    topHandle.offset(xChange, yChange);
                    rightHandle.offset(xChange, yChange);
                    ellipse.offset(xChange, yChange);
                    listener.onSizeChanged((int) center.x, (int) center.y);
                    break;
            }
            editor.scheduleRefresh((Rect) null, true);
            editor.drawLock.release();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void dragFreely(TouchInput touch) {
        // Only the first pointer is used.
        final float x = touch.event.getX(0);
        final float y = touch.event.getY(0);
        final boolean down = MotionEvent.ACTION_DOWN == touch.event.getActionMasked();

        if (down) {
            // Snapshot for this gesture; later events reuse it.
            savedMajorRadius = majorRadius;
            savedMinorRadius = minorRadius;
        }

        final float major = savedMajorRadius;
        final float minor = savedMinorRadius;
        final float touchX = x - center.x;
        final float touchY = y - center.y;
        // Touch direction measured in the ellipse's own unrotated frame.
        final double angle = (float) (Math.atan2(touchY, touchX) - Math.toRadians(this.angle));
        final float angleCos = (float) Math.cos(angle);
        final float angleSin = (float) Math.sin(angle);
        // Polar radius of the ellipse in that direction, ab / sqrt((b cos)^2 + (a sin)^2); a
        // circle of radius 100 gives 100 in every direction.
        float r =
                (float) ((major * minor)
                        / Math.sqrt(Math.pow(minor * angleCos, 2)
                        + Math.pow(major * angleSin, 2)));
        final float touchRadius =
                (float) Math.sqrt(touchX * touchX + touchY * touchY);
        final float radiusDifference = Math.abs(touchRadius - r);

        // A down far from the outline rescales the snapshot radii into a concentric ellipse
        // through the touch, with the same ratio: a touch at 150 on a circle of 100 gives fraction
        // 1.5 and radii 150. keepRatio turns this off.
        if ((! keepRatio) && down && radiusDifference > lockHotspotRadius) {
            final float fraction = touchRadius / r;

            savedMajorRadius = major * fraction;
            savedMinorRadius = minor * fraction;
            r = (float) ((savedMajorRadius * savedMinorRadius)
                    / Math.sqrt(Math.pow(savedMinorRadius * angleCos, 2)
                    + Math.pow(savedMajorRadius * angleSin, 2)));
        }

        final float rx = r * angleCos;
        final float ry = r * angleSin;
        // ra equals r, and the two angles below sum back to the touch's original atan2, so cx and
        // cy lie in the touch's canvas direction.
        final float ra = (float) Math.sqrt(rx * rx + ry * ry);
        final float cx = (float) (ra * Math.cos(Math.toRadians(this.angle) + angle));
        final float cy = (float) (ra * Math.sin(Math.toRadians(this.angle) + angle));

        // Snaps the touch onto the outline along the ray from the center.
        touch.event.setLocation(center.x + cx, center.y + cy);

        if (0f < offsetFactor) {
            // Pulls the snapped point back toward the finger by offsetFactor: 1 returns it to the
            // finger and 0.5 lands halfway.
            touch.event.offsetLocation(
                    offsetFactor * (touchX - cx),
                    offsetFactor * (touchY - cy));
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        final Paint paint = this.paint;
        paint.setColor(strokeColor);
        paint.setStrokeWidth(outerStrokeWidth * 2f);

        canvas.save();
        // Rotating about the center makes the bounds and the center handle follow angle.
        canvas.rotate(angle, center.x, center.y);

        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        // The wider outline goes first and the accent stroke on top, leaving a border of
        // outerStrokeWidth on either side.
        paint.setStrokeWidth(rulerWidth + outerStrokeWidth * 2f);
        canvas.drawArc(ellipse, 0f, 360f, true, paint);

        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(rulerWidth);
        canvas.drawArc(ellipse, 0f, 360f, true, paint);

        // Drawn inside the rotation so the square turns with the ellipse.
        drawRectHandle(canvas, center, true);
        canvas.restore();

        // The top and right handles already hold canvas-space points, so they are drawn after
        // restore.
        drawHandle(canvas, topHandle);
        drawHandle(canvas, rightHandle);
    }

    private void updateArc() {
        float arcSize = angle + 90f;
        // Makes the value non-negative: an angle of -120 gives -30, then 330.
        arcSize = (arcSize < 0f ? arcSize += 360f : arcSize);
        // Reports the bounds' height as the first argument and the width as the second.
        listener.onPointMoved((int) ellipse.height(), (int) ellipse.width(), roundToHundredths(arcSize));
    }

    private boolean isInside(PointF point, float x, float y) {
        // Square hotspot of side 2 × hotspotRadius; points exactly on its edge miss.
        return (x > point.x - hotspotRadius && x < point.x + hotspotRadius)
                && (y > point.y - hotspotRadius && y < point.y + hotspotRadius);
    }
}
