/*
 * Draws an eye-dropper cursor: a colored ring outlined in white at its inner and outer edges, plus
 * a four-arm crosshair whose arms stop just short of the center. The constructor reads sizes from
 * dimension resources. onBoundsChange derives the radii and the sixteen crosshair coordinates, and
 * draw only replays them around the bounds center. The intrinsic size leaves room for the ring
 * plus a margin of eight line widths on each side.
 */
package com.raltaria.animator.videocreator.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class EyeDropperDrawable extends Drawable {

  private final Paint ringPaint;
  private final Paint crosshairPaint;
  private final Rect boundsRect;

  private float radius;
  private float innerRadius;
  private float outerRadius;
  private float midRingRadius;
  private float strokeWidth;

  private float margin;
  /**
   * Four segments, each stored as startX, startY, endX, endY, in the order up, down, left, right
   * from the center.
   */
  private float[] crosshairCoords;
  private float pointerLength;
  private float pointerGap;

  public EyeDropperDrawable(Context context) {
    radius = context.getResources().getDimension(R.dimen.tool_eye_dropper_radius);
    strokeWidth = context.getResources().getDimension(R.dimen.tool_eye_dropper_stroke_width);
    pointerLength = context.getResources().getDimension(R.dimen.tool_eye_dropper_pointer_line_size);
    // Gap of one density-independent pixel between the center and the start of each arm.
    pointerGap = 1f * context.getResources().getDisplayMetrics().density;

    crosshairCoords = new float[4 * 4];
    boundsRect = new Rect();
    ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ringPaint.setStrokeWidth(strokeWidth);
    ringPaint.setStyle(Paint.Style.STROKE);

    crosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    crosshairPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.tool_common_line_width));
    crosshairPaint.setColor(Color.WHITE);
    // Adds a one-pixel black blur around the white lines, giving them a dark edge.
    crosshairPaint.setShadowLayer(1, 0, 0, Color.BLACK);
    crosshairPaint.setStyle(Paint.Style.STROKE);

    margin = crosshairPaint.getStrokeWidth() * 8;
  }

  @Override public int getIntrinsicWidth() {
    return (int) ( 2 * (radius + strokeWidth + margin));
  }

  @Override public int getIntrinsicHeight() {
    return (int) (2 * (radius + strokeWidth + margin));
  }

  public void setRingColor(int color) {
    // A color of 0 is fully transparent black and would hide the ring, so white is used instead.
    if (color == 0) {
      color = Color.WHITE;
    }
    ringPaint.setColor(color);
  }

  @Override protected void onBoundsChange(Rect bounds) {
    boundsRect.set(bounds);

    // The radii do not depend on the bounds but are only set here, so setBounds must change the
    // bounds before the first draw; for example, radius 20 and stroke 4 give outer 24, inner 20
    // and mid 22.
    outerRadius = radius + strokeWidth;
    innerRadius = radius;
    // A stroke is centered on its path, so drawing at the mid radius fills exactly the band from
    // innerRadius to outerRadius.
    midRingRadius = outerRadius - (strokeWidth / 2f);

    crosshairCoords[0] = bounds.centerX();
    crosshairCoords[1] = bounds.centerY() - pointerGap;
    crosshairCoords[2] = bounds.centerX();
    // Each arm ends pointerLength beyond its start, moving away from the center.
    crosshairCoords[3] = crosshairCoords[1] - pointerLength;

    crosshairCoords[4] = bounds.centerX();
    crosshairCoords[5] = bounds.centerY() + pointerGap;
    crosshairCoords[6] = bounds.centerX();
    crosshairCoords[7] = crosshairCoords[5] + pointerLength;

    crosshairCoords[8] = bounds.centerX() - pointerGap;
    crosshairCoords[9] = bounds.centerY();
    crosshairCoords[10] = crosshairCoords[8] - pointerLength;
    crosshairCoords[11] = bounds.centerY();

    crosshairCoords[12] = bounds.centerX() + pointerGap;
    crosshairCoords[13] = bounds.centerY();
    crosshairCoords[14] = crosshairCoords[12] + pointerLength;
    crosshairCoords[15] = bounds.centerY();
  }

  @Override public void draw(Canvas canvas) {
    canvas.drawCircle(boundsRect.centerX(), boundsRect.centerY(), midRingRadius, ringPaint);
    canvas.drawCircle(boundsRect.centerX(), boundsRect.centerY(), outerRadius, crosshairPaint);
    canvas.drawCircle(boundsRect.centerX(), boundsRect.centerY(), innerRadius, crosshairPaint);
    canvas.drawLines(crosshairCoords, crosshairPaint);
  }

  @Override public void setAlpha(int alpha) {}

  @Override public void setColorFilter(ColorFilter cf) {}

  @Override public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }
}
