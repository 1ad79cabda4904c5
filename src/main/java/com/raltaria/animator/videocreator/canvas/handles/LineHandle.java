package com.raltaria.animator.videocreator.canvas.handles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasViewport;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;

/**
 * Guide line through two draggable end handles and a middle handle, drawn across the full canvas
 * width; touches snap onto the line while dragging freely.
 */
public final class LineHandle extends DragHandleTool {

  /**
   * Used to move the line. Positioned at its middle point, the handle is drawn rotated along the
   * line.
   */
  private final PointF midHandle = new PointF();
  /**
   * The position of one extremity of the line, as well as it being the handle used to move it.
   */
  private final PointF startHandle = new PointF();
  /**
   * The position of the other extremity of the line, as well as it being the handle used to move
   * it.
   */
  private final PointF endHandle = new PointF();
  /**
   * Start of the drawn line, extended to the left edge of the canvas so that the line crosses the
   * whole canvas.
   */
  private final PointF lineStart = new PointF();
  /**
   * End of the drawn line, extended to the right edge of the canvas. See {@link #lineStart}.
   */
  private final PointF lineEnd = new PointF();

  /**
   * Difference between start and end points of the line on the x-axis.
   */
  private float dx;

  /**
   * Difference between start and end points of the line on the y-axis.
   */
  private float dy;

  /**
   * The angle of the line relative to the x axis, in degrees.
   */
  private float angle;

  /**
   * Canvas width at the last layout or document change.
   */
  private int canvasWidth;

  /**
   * Canvas height at the last layout or document change.
   */
  private int canvasHeight;

  /**
   * Offset between the point projected on the line and the point touched by the user.
   */
  private float dragOffsetX;

  /**
   * Offset between the point projected on the line and the point touched by the user.
   */
  private float dragOffsetY;

  public LineHandle(Context context, CanvasRenderer renderer, Tool.Listener listener) {
    super(context, renderer, listener);

    if (!renderer.canvasState.surfaceSize.isEmpty()) {
      final CanvasViewport.CanvasSize canvasSize = renderer.canvasState.surfaceSize;
      layout(canvasSize.width, canvasSize.height);
    }
  }

  @Override
  public final void onDocumentChanged(CanvasViewport viewport) {
    final CanvasViewport.CanvasSize canvasSize = viewport.surfaceSize;

    /*
     * No position has been set, no transformation needed.
     */
    if (canvasWidth == 0 || canvasHeight == 0) {
      layout(canvasSize.width, canvasSize.height);
      return;
    }

    /*
     * Get positions of all handles and the ratio at which they are located from the old dimension.
     */
    final PointF startHandleOldPixels = new PointF(startHandle.x / canvasWidth, startHandle.y / canvasHeight);
    final PointF endHandleOldPixels = new PointF(endHandle.x / canvasWidth, endHandle.y / canvasHeight);
    final PointF midHandleOldPixels = new PointF(midHandle.x / canvasWidth, midHandle.y / canvasHeight);

    /*
     * Stores the new dimensions and uses the ratios determined before to get the new positions
     * from new dimensions.
     */
    canvasWidth = canvasSize.width;
    canvasHeight = canvasSize.height;

    startHandle.set(startHandleOldPixels.x * canvasWidth, startHandleOldPixels.y * canvasHeight);
    endHandle.set(endHandleOldPixels.x * canvasWidth, endHandleOldPixels.y * canvasHeight);
    midHandle.set(midHandleOldPixels.x * canvasWidth, midHandleOldPixels.y * canvasHeight);

    updateLine();
  }

  /**
   * The parameters shadow the fields; after assignment both hold the same values.
   */
  private void layout(int canvasWidth, int canvasHeight) {
    this.canvasWidth = canvasWidth;
    this.canvasHeight = canvasHeight;

    // Integer division: width 1001 gives startHandle.x 125, and endHandle mirrors it at 876.
    startHandle.set(canvasWidth / 8, canvasHeight / 2);
    endHandle.set(this.canvasWidth - startHandle.x, this.canvasHeight / 2);
    midHandle.set((startHandle.x + endHandle.x) / 2f, (startHandle.y + endHandle.y) / 2f);

    updateLine();
  }

  @Override
  public final void reset() {
    startHandle.set(canvasWidth / 8, canvasHeight / 2);
    endHandle.set(canvasWidth - startHandle.x, canvasHeight / 2);
    midHandle.set((startHandle.x + endHandle.x) / 2f, (startHandle.y + endHandle.y) / 2f);

    updateLine();
  }

  @Override
  protected final int hitTest(float x, float y) {
    if (isInside(startHandle, x, y)) {
      return 0;
    } else if (isInside(endHandle, x, y)) {
      return 1;
    } else if (isInside(midHandle, x, y)) {
      return 2;
    }

    return -1;
  }

  private boolean isInside(PointF handle, float x, float y) {
    return x > handle.x - hotspotRadius && x < handle.x + hotspotRadius &&
            y > handle.y - hotspotRadius && y < handle.y + hotspotRadius;
  }

  @Override
  protected final void moveHandle(int which, float x, float y) {
    try {
      editor.drawLock.acquire();
      switch (which) {
        // Moving an endpoint recomputes the midpoint so the middle handle stays centered between
        // the ends.
        case 0:
          startHandle.offset(x, y);
          midHandle.set((startHandle.x + endHandle.x) / 2f, (startHandle.y + endHandle.y) / 2f);
          updateLine();
          notifyAngle();
          break;

        case 1:
          endHandle.offset(x, y);
          midHandle.set((startHandle.x + endHandle.x) / 2f, (startHandle.y + endHandle.y) / 2f);
          updateLine();
          notifyAngle();
          break;

        // All three points move together, so the line translates without changing its angle and no
        // angle is notified.
        case 2:
          midHandle.offset(x, y);
          startHandle.offset(x, y);
          endHandle.offset(x, y);

          updateLine();

          listener.onSizeChanged((int) midHandle.x, (int) midHandle.y);
          break;

        default:
          break;
      }

      editor.scheduleRefresh((Rect) null, true);
      // The release is skipped when acquire is interrupted.
      editor.drawLock.release();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected final void dragFreely(TouchInput event) {
    float x = event.event.getX(0);
    float y = event.event.getY(0);

    /**
     * Actual computation of x and y. We use the characteristic coefficients of the line to find the
     * location of the orthogonal projection of the point.
     */
    float f = (float)
            (((x - startHandle.x) * dy - (y - startHandle.y) * dx)
                    / (Math.pow(dy, 2) + Math.pow(dx, 2)));
    float returnX = x - dy * f;
    float returnY = y + dx * f;

    /**
     * We compute the distance between the touched point and the snapped point to then enable the
     * snap system or not.
     */
    float xDistance = x - returnX;
    float xIntermediateDistance = Math.abs(xDistance);
    float yDistance = y - returnY;
    float yIntermediateDistance = Math.abs(yDistance);

    float distance =
        (float)
            Math.sqrt(
                xIntermediateDistance * xIntermediateDistance
                    + yIntermediateDistance * yIntermediateDistance);

    /**
     * When the touched point is far enough from the line (and the ratio is not kept), the snapped
     * point is offset by the difference between the down point and the snapped point to follow the
     * touch. Otherwise the offset is 0 and the touch snaps to the line.
     */
    if (event.event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      if (!keepRatio && distance > lockHotspotRadius) {
        dragOffsetX = downPoint.x - returnX;
        dragOffsetY = downPoint.y - returnY;
      } else {
        dragOffsetX = 0;
        dragOffsetY = 0;
      }
    }

    event.event.setLocation(returnX + dragOffsetX, returnY + dragOffsetY);

    /**
     * Lastly we take care of the offsetFactor: the touched point is moved back towards the real
     * touch by a part of its distance from the line.
     *
     * There is no need to take into account this computations if the value is 0.
     */
    if (0 < offsetFactor) {
      event.event.offsetLocation(
          xDistance * offsetFactor, yDistance * offsetFactor);
    }
  }

  @Override
  public final void draw(Canvas canvas) {
    paint.setColor(strokeColor);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(rulerWidth + outerStrokeWidth + outerStrokeWidth);

    canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, paint);

    paint.setColor(accentColor);
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(rulerWidth);

    canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, paint);

    drawHandle(canvas, startHandle);
    drawHandle(canvas, endHandle);

    paint.setColor(accentColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(startHandle.x, startHandle.y, handleRadius, paint);
    canvas.drawCircle(endHandle.x, endHandle.y, handleRadius, paint);

    canvas.save();
    canvas.rotate(this.angle, midHandle.x, midHandle.y);

    drawRectHandle(canvas, midHandle, false);
    canvas.restore();
  }

  /**
   * coef is dy/dx, so a vertical line, with dx 0, gives infinite or NaN end points; the angle from
   * atan2 stays valid.
   */
  private void updateLine() {
    dx = endHandle.x - startHandle.x;
    dy = endHandle.y - startHandle.y;
    float coef = dy / dx;
    angle = roundToHundredths((float) Math.toDegrees(Math.atan2(dy, dx)));

    /*
     * Extend the drawn line from the left edge to the right edge of the canvas.
     */
    lineStart.x = 0;
    // The line's y values are extrapolated to x = 0 and x = canvasWidth so the drawn line spans
    // the canvas.
    lineStart.y = startHandle.y - startHandle.x * coef;
    lineEnd.x = canvasWidth;
    lineEnd.y = endHandle.y + (canvasWidth - endHandle.x) * coef;
  }

  /**
   * atan2 gives -180 to 180 degrees, which is shifted to 0 to 360; -30 is reported as 330.
   */
  private void notifyAngle() {
    float myAngle = angle;

    if (myAngle < 0) {
      myAngle += 360f;
    }

    listener.onScale(myAngle);
  }
}
