/*
 * Draws a translucent grid of evenly spaced horizontal and vertical lines over its bounds, by
 * default in the accent color at a quarter opacity. Whenever the bounds, cell size or line alpha
 * change, the line endpoints are precomputed into one float array. draw simply hands that array to
 * Canvas.drawLines. Each setter returns whether the value changed, and only a change triggers a
 * rebuild.
 */
package com.raltaria.animator.videocreator.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class GridDrawable extends Drawable {

  private int lineColor;
  private int cellHeight;
  private int cellWidth;
  private float strokeWidth;
  private float lineAlpha;

  /**
   * Null while the bounds are empty; draw then paints nothing.
   */
  private float[] lines = null;

  private final Paint linePaint;

  public GridDrawable(Context context) {
    lineColor = context.getResources().getColor(R.color.common_accent_color);
    strokeWidth = 1f * context.getResources().getDisplayMetrics().density;
    lineAlpha = 0.25f;

    // Cell sizes are in pixels and must be non-zero, since updateLines divides by them.
    cellHeight = 80;
    cellWidth = 80;

    linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(strokeWidth);
    linePaint.setColor(lineColor);
    linePaint.setAlpha((int) (lineAlpha * 255));
  }

  public final boolean setLineAlpha(float alpha) {
    if (lineAlpha != alpha) {
      lineAlpha = alpha;
      // Alpha is a 0..1 fraction scaled to a paint alpha, so 0.25 becomes 63.
      linePaint.setAlpha((int) (alpha * 255));
      // updateLines also invalidates when the bounds are non-empty, so a new alpha is repainted
      // even though the coordinates are unchanged.
      updateLines();
      return true;
    }
    return false;
  }

  public final boolean setCellHeight(int cellHeight) {
    if (this.cellHeight != cellHeight) {
      this.cellHeight = cellHeight;
      updateLines();
      return true;
    }
    return false;
  }

  public final boolean setCellWidth(int cellWidth) {
    if (this.cellWidth != cellWidth) {
      this.cellWidth = cellWidth;
      updateLines();
      return true;
    }
    return false;
  }

  @Override protected final void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    updateLines();
  }

  @Override public final void draw(Canvas canvas) {
    if (lines != null) {
      canvas.drawLines(lines, linePaint);
    }
  }

  @Override public final void setAlpha(int alpha) {}

  @Override public final int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override public final void setColorFilter(ColorFilter cf) {}

  // Rebuilds the line coordinates: horizontal row lines first, then vertical column lines.
  private void updateLines() {
    int width, height;
    float[] lines;
    int i;
    float x, y;
    int lineCounts, rowCounts;

    final Rect bounds = getBounds();
    width = bounds.width();
    height = bounds.height();
    if (width > 0 && height > 0) {
      // Integer division already truncates, so only full cells get a line; 250 by 170 bounds with
      // 80px cells give 2 row lines and 3 column lines, 20 floats in all.
      rowCounts = (int) Math.floor(height / cellHeight);
      lineCounts = (int) Math.floor(width / cellWidth);
      int totalLines = lineCounts + rowCounts;
      lines = new float[totalLines * 4];

      // Row lines sit at y = 80, 160 and so on, never at 0, and span the full width; coordinates
      // are measured from the canvas origin, not from bounds.left and bounds.top.
      for (i = 0, x = 0, y = 0; i < rowCounts; i++) {
        lines[(i * 4)] = 0;
        lines[(i * 4) + 2] = width;
        y = cellHeight * (i + 1);
        lines[(i * 4) + 3] = y;
        lines[(i * 4) + 1] = y;
      }
      // Column lines are stored after all row lines, starting at this index.
      final int horizontalLineOffset = (rowCounts * 4);
      for (i = 0; i < lineCounts; i++) {
        x = cellWidth * (i + 1);
        lines[(horizontalLineOffset + (i * 4) + 2)] = x;
        lines[(horizontalLineOffset + (i * 4))] = x;
        lines[(horizontalLineOffset + (i * 4) + 1)] = 0;
        lines[(horizontalLineOffset + (i * 4) + 3)] = height;
      }

      this.lines = lines;
      invalidateSelf();
    } else {
      this.lines = null;
    }
  }
}
