package com.raltaria.animator.videocreator.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * Background of an action mode popup: a rounded box with a pointer below it at the arrow
 * position, which points at the anchor. The pointer height is reported as bottom padding.
 */
public class ItemActionModeDrawable extends Drawable {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();
  private final RectF box = new RectF();
  private final int pointerSize;
  private final float radius;
  private int arrowPosition = -1;

  public ItemActionModeDrawable(Context context) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(context.getResources().getColor(R.color.common_text_color));
    // The pointer is pointerSize tall and twice pointerSize wide, and the corner radius is half of
    // it. With pointerSize 20, the pointer is 40 wide and 20 tall, and the radius is 10.
    pointerSize = (int) context.getResources().getDimension(R.dimen.action_mode_menu_pointer_image_padding);
    radius = pointerSize / 2f;
  }

  /**
   * @param x the pointer's x from the left edge of the bounds; a negative value centers it.
   */
  public void setArrowPosition(int x) {
    // Redraws only on a real change, so repeated calls with the same x cost nothing.
    if (arrowPosition != x) {
      arrowPosition = x;
      invalidateSelf();
    }
  }

  @Override public boolean getPadding(Rect padding) {
    // Pads only the bottom, so content laid out inside the popup stays above the pointer.
    padding.set(0, 0, 0, pointerSize);
    return true;
  }

  @Override public void draw(Canvas canvas) {
    final Rect bounds = getBounds();
    box.set(bounds.left, bounds.top, bounds.right, bounds.bottom - pointerSize);
    // The pointer is kept within the straight part of the bottom edge.
    float x = arrowPosition < 0 ? box.centerX() : bounds.left + arrowPosition;
    // With pointerSize 20, radius 10 and a 200 wide box from 0, x is clamped to 30..170. When the
    // box is narrower than 60, the left limit wins.
    x = Math.max(box.left + radius + pointerSize, Math.min(box.right - radius - pointerSize, x));

    path.reset();
    path.addRoundRect(box, radius, radius, Path.Direction.CW);
    path.moveTo(x - pointerSize, box.bottom);
    path.lineTo(x, bounds.bottom);
    path.lineTo(x + pointerSize, box.bottom);
    path.close();
    canvas.drawPath(path, paint);
  }

  @Override public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
    invalidateSelf();
  }

  /**
   * The rounded corners and the space beside the pointer leave transparent pixels, so the drawable
   * is never opaque.
   */
  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
