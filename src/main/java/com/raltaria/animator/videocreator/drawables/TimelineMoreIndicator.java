/*
 * Draws a background drawable filling the bounds, with a pointer drawable at a horizontal position
 * clamped so the whole pointer stays inside the background's padding. setPointerPosition stores
 * the requested center and invalidates. onBoundsChange sizes both drawables. draw clamps the
 * position, erases a pointer-shaped strip of the background and paints the pointer there.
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

public final class TimelineMoreIndicator extends Drawable {

  private Drawable backgroundDrawable;
  private Drawable pointerDrawable;

  private int pointerPosition;
  private Rect paddingRect = new Rect();

  public TimelineMoreIndicator(Context context) {
    backgroundDrawable =
        context.getResources().getDrawable(R.drawable.frames_timeline_more_bg);
    pointerDrawable =
        context.getResources().getDrawable(R.drawable.frames_timeline_more_pointer);
  }

  public void setPointerPosition(int position) {
    pointerPosition = position;
    invalidateSelf();
  }

  @Override protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    backgroundDrawable.setBounds(bounds);
    // The pointer keeps its intrinsic width, spans the full height and sits at x 0; draw moves it
    // by translating the canvas.
    pointerDrawable.setBounds(0, 0, pointerDrawable.getIntrinsicWidth(), bounds.height());
  }

  @Override public boolean getPadding(Rect padding) {
    // Reports the background's padding so a host can lay out content inside it.
    return backgroundDrawable.getPadding(padding);
  }

  @Override public void draw(Canvas canvas) {
    backgroundDrawable.draw(canvas);
    backgroundDrawable.getPadding(paddingRect);
    // Half the width, truncated, so a 15px pointer gives 7.
    final int pointerOffset = (int) (pointerDrawable.getIntrinsicWidth() / 2f);
    final int leftBound = paddingRect.left + pointerOffset;
    // The clamp applies to the pointer center; with width 200, 8px padding per side and a 16px
    // pointer, the center stays within 16..184, so position 5 puts the left edge at 8.
    final int rightBound = getBounds().width() - pointerOffset - paddingRect.right;
    int pointerCenter = pointerPosition;
    if (pointerCenter < leftBound) {
      pointerCenter = leftBound;
    } else if (rightBound < pointerCenter) {
      pointerCenter = rightBound;
    }
    final int pointerLeft = pointerCenter - pointerOffset;

    canvas.save();
    canvas.translate(pointerLeft, 0);
    canvas.clipRect(pointerDrawable.getBounds());
    // CLEAR wipes the already drawn background inside the clipped strip, so the pointer is drawn
    // on transparency rather than blended with the background.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    pointerDrawable.draw(canvas);
    canvas.restore();
  }

  @Override public void setAlpha(int alpha) {}

  @Override public void setColorFilter(ColorFilter cf) {}

  @Override public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }
}
