/*
 * Draws a wrapped drawable repeated at its intrinsic size across the bounds, instead of stretching
 * it to fit them.
 */
package com.raltaria.animator.videocreator.drawables;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class TiledDrawable extends android.support.v7.graphics.drawable.DrawableWrapper {

  // Cleared while tiling so bounds changes of the wrapped drawable don't trigger callbacks.
  private boolean isDrawing = true;

  public TiledDrawable(Drawable drawable) {
    super(drawable);
  }

  /**
   * Left empty so the bounds are not copied onto the wrapped drawable; draw gives it per-tile
   * bounds instead.
   */
  @Override protected void onBoundsChange(Rect bounds) {}

  @Override public void draw(Canvas canvas) {
    isDrawing = false;

    final Rect bounds = getBounds();
    final Drawable drawable = getWrappedDrawable();
    // The wrapped drawable needs a positive intrinsic width and height, otherwise the loops never
    // advance.
    final int dw = drawable.getIntrinsicWidth();
    final int dh = drawable.getIntrinsicHeight();

    // Tiles start at the top-left of the bounds, and the loop limit lets the last row and column
    // overflow; for example, bounds 0..32 with 16px tiles give left 0, 16 and 32.
    for (int left = bounds.left; left < bounds.right + dw - 1; left += dw) {
      for (int top = bounds.top; top < bounds.bottom + dh - 1; top += dh) {
        drawable.setBounds(left, top, left + dw, top + dh);
        drawable.draw(canvas);
      }
    }

    isDrawing = true;
  }

  @Override public void invalidateDrawable(Drawable who) {
    // Drops the callbacks caused by the per-tile setBounds calls made during draw.
    if (isDrawing) {
      super.invalidateDrawable(who);
    }
  }

  @Override
  public void scheduleDrawable(Drawable who, Runnable what, long when) {
    if (isDrawing) {
      super.scheduleDrawable(who, what, when);
    }
  }

  @Override public void unscheduleDrawable(Drawable who, Runnable what) {
    if (isDrawing) {
      super.unscheduleDrawable(who, what);
    }
  }
}
