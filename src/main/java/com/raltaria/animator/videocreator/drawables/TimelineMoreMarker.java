/*
 * Draws a background drawable over its bounds, with a pointer drawable centered on a requested
 * horizontal position. The pointer's left edge is clamped so the pointer stays between the
 * background's left and right padding. setPointerPosition stores the position. The clamping,
 * erasing of the background and painting of the pointer all happen in draw.
 */
package com.raltaria.animator.videocreator.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class TimelineMoreMarker extends Drawable {

  private Drawable backgroundDrawable;
  private Drawable pointerDrawable;

  private int pointerPosition;
  /**
   * Reused by each draw to read the background padding without allocating.
   */
  private Rect paddingRect = new Rect();

  public TimelineMoreMarker(Context context) {
    backgroundDrawable = context.getResources().getDrawable(R.drawable.frames_timeline_more_bg);
    pointerDrawable = context.getResources().getDrawable(R.drawable.frames_timeline_more_pointer);
  }

  public void setPointerPosition(int position) {
    pointerPosition = position;
    invalidateSelf();
  }

  @Override protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    backgroundDrawable.setBounds(bounds);
    // Pointer bounds are fixed at x 0; draw positions the pointer by translating the canvas, and
    // clipping to these bounds limits the clear to the pointer's strip.
    pointerDrawable.setBounds(0, 0, pointerDrawable.getIntrinsicWidth(), bounds.height());
  }

  @Override public boolean getPadding(Rect padding) {
    // Delegates so the host gets the background's padding.
    return backgroundDrawable.getPadding(padding);
  }

  @Override public void draw(Canvas canvas) {
    backgroundDrawable.draw(canvas);
    backgroundDrawable.getPadding(paddingRect);
    // The pointer is centered on pointerPosition. For width 100, 10px padding per side and a 20px
    // pointer, the left edge is clamped to 10..70.
    final int pointerOffset = (int) (pointerDrawable.getIntrinsicWidth() / 2f);
    final int leftBound = paddingRect.left;
    final int rightBound =
        getBounds().width() - pointerDrawable.getIntrinsicWidth() - paddingRect.right;
    // With the 20px pointer from the example above, position 5 gives a left edge of -5, which the
    // clamp raises to 10.
    int pointerLeft = pointerPosition - pointerOffset;
    if (pointerLeft < leftBound) {
      pointerLeft = leftBound;
    } else if (rightBound < pointerLeft) {
      pointerLeft = rightBound;
    }

    canvas.save();
    canvas.translate(pointerLeft, 0);
    canvas.clipRect(pointerDrawable.getBounds());
    // Erases the background inside the clipped strip before drawing the pointer, so the pointer is
    // not blended over it.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    pointerDrawable.draw(canvas);
    canvas.restore();
  }

  @Override public void setAlpha(int alpha) {
  }

  @Override public void setColorFilter(ColorFilter cf) {
  }

  @Override public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }
}
