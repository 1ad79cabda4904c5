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

/**
 * Guide tool showing a rectangle that can be moved by its center handle, resized and rotated by
 * its top and right handles, with touches snapped to its outline while dragging freely.
 */
public final class RotatableRectHandle extends DragHandleTool {

  /** The rectangle, drawn rotated around the center point. */
  private final RectF bounds = new RectF();

  /** Rotation of the rectangle, in degrees. */
  private float rotation;

  /** Half width of the rectangle. */
  private float halfWidth;

  /** Half height of the rectangle. */
  private float halfHeight;

  /** Canvas width at the last layout or document change. */
  private int canvasWidth;

  /** Canvas height at the last layout or document change. */
  private int canvasHeight;

  /** Handle placed at the right edge of the rectangle. */
  private final PointF rightHandle = new PointF();

  /** Handle placed at the top edge of the rectangle. */
  private final PointF topHandle = new PointF();

  /** Handle used to move this rectangle. Positioned at the center of the rectangle. */
  private final PointF centerPoint = new PointF();

  /**
   * Half width of the rectangle (saved at the beginning of a drag).
   *
   * @see #savedHalfHeight
   */
  private float savedHalfWidth;

  /**
   * Half height of the rectangle (saved at the beginning of a drag).
   *
   * @see #savedHalfWidth
   */
  private float savedHalfHeight;

  /**
   * Layout is skipped while the surface has no size; onDocumentChanged then performs it once
   * canvasWidth or canvasHeight is still zero.
   */
  public RotatableRectHandle(Context context, CanvasRenderer renderer, Tool.Listener listener) {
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
     * Ratio at which the center point is located in the old dimensions.
     */
    final float centerXRatio = centerPoint.x / canvasWidth;
    final float centerYRatio = centerPoint.y / canvasHeight;

    /*
     * Stores the new dimensions and uses the ratios determined before to get the new positions
     * from new dimensions.
     */
    canvasWidth = canvasSize.width;
    canvasHeight = canvasSize.height;
    final float newCenterX = centerXRatio * canvasWidth;
    final float newCenterY = centerYRatio * canvasHeight;

    /*
     * Move the handles to the new positions.
     */
    final float topHandleDx = topHandle.x - centerPoint.x;
    final float topHandleDy = topHandle.y - centerPoint.y;
    topHandle.x = topHandleDx + newCenterX;
    topHandle.y = topHandleDy + newCenterY;

    final float rightHandleDx = rightHandle.x - centerPoint.x;
    final float rightHandleDy = rightHandle.y - centerPoint.y;
    rightHandle.x = rightHandleDx + newCenterX;
    rightHandle.y = rightHandleDy + newCenterY;

    centerPoint.x = newCenterX;
    centerPoint.y = newCenterY;

    /*
     * Recenters the rectangle on the moved center point.
     */
    bounds.offsetTo(0, 0);
    bounds.offsetTo(centerPoint.x - bounds.centerX(), centerPoint.y - bounds.centerY());
  }

  private void layout(int canvasWidth, int canvasHeight) {
    this.canvasWidth = canvasWidth;
    this.canvasHeight = canvasHeight;

    // The square side is half the canvas height on both axes; a 1000 high canvas gives a 500
    // square with half sizes of 250.
    final float rectSize = this.canvasHeight / 2f;
    bounds.set(0, 0, rectSize, rectSize);
    centerPoint.set(canvasWidth / 2f, canvasHeight / 2f);
    bounds.offset(centerPoint.x - bounds.width() / 2f, centerPoint.y - bounds.height() / 2f);

    // Handles sit on the top and right edges at zero rotation, so their distances from the center
    // are the half sizes.
    topHandle.set(centerPoint.x, bounds.top);
    rightHandle.set(bounds.right, centerPoint.y);

    halfWidth = rightHandle.x - centerPoint.x;
    halfHeight = centerPoint.y - topHandle.y;

    rotation = 0;
  }

  @Override
  public final void reset() {
    layout(canvasWidth, canvasHeight);
  }

  @Override
  protected final int hitTest(float x, float y) {
    if (isInside(topHandle, x, y)) {
      return 0;
    } else if (isInside(rightHandle, x, y)) {
      return 1;
    } else if (isInside(centerPoint, x, y)) {
      return 2;
    }

    return -1;
  }

  private boolean isInside(PointF handle, float x, float y) {
    // Square hotspot with exclusive bounds; a touch exactly hotspotRadius away is a miss.
    return x > handle.x - hotspotRadius
        && x < handle.x + hotspotRadius
        && y > handle.y - hotspotRadius
        && y < handle.y + hotspotRadius;
  }

  @Override
  protected final void moveHandle(int which, float x, float y) {
    try {
      editor.drawLock.acquire();
      switch (which) {
        case 0: {
          /*
           * The top handle is moved, then the right handle is placed at a right angle from it,
           * keeping its distance from the center point.
           */
          topHandle.offset(x, y);

          float topHandleAngle =
              (float) Math.atan2(topHandle.y - centerPoint.y, topHandle.x - centerPoint.x);
          float rightHandleRadius =
              (float)
                  Math.sqrt(
                      (rightHandle.x - centerPoint.x) * (rightHandle.x - centerPoint.x)
                          + (rightHandle.y - centerPoint.y) * (rightHandle.y - centerPoint.y));

          float rightHandleAngle = (float) (Math.toRadians(90) + topHandleAngle);

          rightHandle.set(
              (float) (Math.cos(rightHandleAngle) * rightHandleRadius) + centerPoint.x,
              (float) (rightHandleRadius * Math.sin(rightHandleAngle)) + centerPoint.y);

          /*
           * The rectangle is rotated along the direction of the top handle.
           */
          rotation = roundToHundredths((float) Math.toDegrees(topHandleAngle));

          // The distance to the top handle becomes the half width, even though at zero rotation it
          // equals the half height. The rectangle is drawn inside a canvas rotated by the top
          // handle angle.
          halfWidth =
              (float)
                  Math.sqrt(
                      (topHandle.x - centerPoint.x) * (topHandle.x - centerPoint.x)
                          + (topHandle.y - centerPoint.y) * (topHandle.y - centerPoint.y));

          bounds.left = centerPoint.x - halfWidth;
          bounds.right = centerPoint.x + halfWidth;

          updateRotation();

          break;
        }

        case 1: {
          /*
           * The right handle is moved, then the top handle is placed at a right angle from it,
           * keeping its distance from the center point.
           */
          rightHandle.offset(x, y);

          float rightHandleAngle =
              (float)
                  Math.atan2(rightHandle.y - centerPoint.y, rightHandle.x - centerPoint.x);
          float topHandleRadius =
              (float)
                  Math.sqrt(
                      (topHandle.x - centerPoint.x) * (topHandle.x - centerPoint.x)
                          + (topHandle.y - centerPoint.y) * (topHandle.y - centerPoint.y));

          // This is the inverse of the right angle used for the top handle, so either handle can
          // lead without breaking their perpendicularity.
          float topHandleAngle = (float) (rightHandleAngle - Math.toRadians(90));

          topHandle.set(
              (float) (Math.cos(topHandleAngle) * topHandleRadius) + centerPoint.x,
              (float) (topHandleRadius * Math.sin(topHandleAngle)) + centerPoint.y);

          /*
           * The rectangle is rotated along the direction of the top handle.
           */
          rotation = roundToHundredths((float) Math.toDegrees(topHandleAngle));

          // The distance to the right handle sets the half height, matching the axis swap used
          // when the top handle moves.
          halfHeight =
              (float)
                  Math.sqrt(
                      (rightHandle.x - centerPoint.x) * (rightHandle.x - centerPoint.x)
                          + (rightHandle.y - centerPoint.y) * (rightHandle.y - centerPoint.y));

          bounds.top = centerPoint.y - halfHeight;
          bounds.bottom = centerPoint.y + halfHeight;

          updateRotation();

          break;
        }

        case 2:
          centerPoint.offset(x, y);

          topHandle.offset(x, y);
          rightHandle.offset(x, y);
          bounds.offset(x, y);

          // The center position is passed through onSizeChanged.
          listener.onSizeChanged((int) centerPoint.x, (int) centerPoint.y);

          break;

        default:
          break;
      }

      editor.scheduleRefresh((Rect) null, true);
      // The release is skipped when acquire is interrupted, and is also skipped if anything
      // between acquire and release throws.
      editor.drawLock.release();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * The +90 shift makes the untouched rectangle report 0. Negative results are wrapped once into 0
   * to 360, so -135 + 90 = -45 becomes 315.
   */
  private void updateRotation() {
    float rotationWithTransformations = rotation + 90;

    if (rotationWithTransformations < 0) {
      rotationWithTransformations += 360f;
    }

    listener.onPointMoved(
        (int) (bounds.height()),
        (int) (bounds.width()),
        roundToHundredths(rotationWithTransformations));
  }

  @Override
  protected final void dragFreely(TouchInput event) {
    float x = event.event.getX(0);
    float y = event.event.getY(0);
    boolean isFirstDrag = event.event.getActionMasked() == MotionEvent.ACTION_DOWN;

    /**
     * When the dragging begins, we save the half width and half height of the rectangle.
     */
    if (isFirstDrag) {
      savedHalfWidth = halfWidth;
      savedHalfHeight = halfHeight;
    }

    float actualHalfWidth = savedHalfWidth;
    float actualHalfHeight = savedHalfHeight;

    float touchDx = x - centerPoint.x;
    float touchDy = y - centerPoint.y;

    // The angle is taken relative to the top-handle direction, so it is 0 when the touch is
    // straight along the top handle.
    float touchAngle =
        (float) (Math.atan2(touchDy, touchDx) - Math.toRadians(rotation + 90));

    /**
     * If the angle is outside the -180°, 180° range, it needs to be wrapped to this range.
     * For instance, if the angle is 270°, it will be -90°.
     */
    if (touchAngle > Math.PI) {
      touchAngle = (float) (touchAngle - Math.PI + (-Math.PI));
    } else if (touchAngle < -Math.PI) {
      touchAngle = (float) (touchAngle + Math.PI + (Math.PI));
    }

    /**
     * We compute the difference between the touched point and the corresponding point on the
     * ellipse. If the value is greater than the snap radius, both saved half sizes are scaled so
     * that the ellipse passes through the touched point. Otherwise the saved values are kept.
     */
    if (!keepRatio && isFirstDrag) {
      float[] point = ellipsePoint(touchAngle, actualHalfWidth, actualHalfHeight);
      float ellipseRadius =
          (float) Math.sqrt(point[0] * point[0] + point[1] * point[1]);
      float touchPointRadius = (float) Math.sqrt(touchDx * touchDx + touchDy * touchDy);

      if (Math.abs(ellipseRadius - touchPointRadius) > lockHotspotRadius) {
        // Division by zero gives Infinity or NaN if the outline radius is 0, which happens for a
        // collapsed rectangle.
        float r = touchPointRadius / ellipseRadius;
        savedHalfWidth = actualHalfWidth * r;
        savedHalfHeight = r * actualHalfHeight;

        /**
         * We need to refresh the half sizes according to the new saved values.
         */
        actualHalfWidth = savedHalfWidth;
        actualHalfHeight = savedHalfHeight;
      }
    }

    /**
     * Compute the point snapped to the ellipse.
     */
    float[] newXY = ellipsePoint(touchAngle, actualHalfWidth, actualHalfHeight);

    /**
     * Since we are still on the ellipse, the "ellipseRadius" is the distance from the ellipse
     * center to the re-located point on the ellipse.
     */
    float ellipseRadius =
        (float) Math.sqrt(newXY[0] * newXY[0] + newXY[1] * newXY[1]);
    // The outline radius is re-projected along the actual touch direction, which undoes the
    // earlier subtraction of the rotation.
    newXY[0] =
        (float) (ellipseRadius * Math.cos(touchAngle + Math.toRadians(rotation + 90)));
    newXY[1] =
        (float) (ellipseRadius * Math.sin(touchAngle + Math.toRadians(rotation + 90)));

    event.event.setLocation(newXY[0] + centerPoint.x, newXY[1] + centerPoint.y);

    /**
     * Lastly we take care of the offsetFactor. Through the former computations, we have the touched
     * distance on an ellipse which can be different from the touch distance from the ellipse
     * center. Thanks to this, we are able to offset the touched point according to the factor.
     *
     * There is no need to take into account this computations if the value is 0.
     */
    if (0 < offsetFactor) {
      // offsetFactor between 0 and 1 blends the snapped point back toward the raw touch; 1
      // restores the touch entirely.
      event.event.offsetLocation(
          (touchDx - newXY[0]) * offsetFactor,
          (touchDy - newXY[1]) * offsetFactor);
    }
  }

  /**
   * Returns the point of the rectangle outline for the given angle, as an offset from the center.
   */
  private static float[] ellipsePoint(float lambda, float extentX, float extentY) {
    float[] point = new float[2];
    float wMinus = extentX + extentX;
    float hMinus = extentY + extentY;
    float lamdaLockX = (float) Math.atan(extentX / extentY);
    float minusLamdaLockX = -lamdaLockX;

    // Near lambda 0 the ray meets the top edge at extentY/tan distance; each branch intersects one
    // of the four sides.
    if (lambda >= minusLamdaLockX && lambda <= lamdaLockX) {
      extentX = (float) (hMinus * Math.sin(lambda) / (Math.cos(lambda) * 2.0));
    } else {
      if (lambda > lamdaLockX && lambda <= Math.PI - lamdaLockX) {
        extentY = (float) (wMinus * Math.cos(lambda) / (Math.sin(lambda) * 2.0));
      } else {
        if (lambda >= lamdaLockX + -Math.PI && lambda < minusLamdaLockX) {
          extentY = (float) (-(wMinus * Math.cos(lambda)) / (Math.sin(lambda) * 2.0));
          extentX = -extentX;
        } else {
          extentY = -extentY;
          extentX = (float) (-(hMinus * Math.sin(lambda)) / (Math.cos(lambda) * 2.0));
        }
      }
    }

    point[0] = extentY;
    point[1] = extentX;
    return point;
  }

  @Override
  public final void draw(Canvas canvas) {
    Paint localPaint = paint;

    paint.setColor(strokeColor);
    paint.setStrokeWidth(outerStrokeWidth * 2);

    // Only the rectangle and the center handle are rotated; the top and right handles are stored
    // in screen coordinates and drawn after restore.
    canvas.save();
    canvas.rotate(rotation, centerPoint.x, centerPoint.y);

    paint.setColor(strokeColor);
    localPaint.setStyle(Paint.Style.STROKE);
    // A wider stroke-colored pass under the accent pass gives an outline on both sides of width
    // outerStrokeWidth.
    paint.setStrokeWidth(rulerWidth + (outerStrokeWidth * 2));
    canvas.drawRect(bounds, paint);

    paint.setColor(accentColor);
    localPaint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(rulerWidth);
    canvas.drawRect(bounds, paint);

    drawRectHandle(canvas, centerPoint, true);
    canvas.restore();
    drawHandle(canvas, topHandle);
    drawHandle(canvas, rightHandle);
  }
}
