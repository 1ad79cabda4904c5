/*
 * Draws a filled rectangle or circle in the text color whose size follows the drawable level,
 * shrinking toward the center of its bounds. Bounds and level changes both recompute one centered
 * rectangle, and draw just fills it.
 */
package com.raltaria.animator.videocreator.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class LevelScaleDrawable extends Drawable {

  /**
   * Level at which the shape fills the bounds; the caller chooses it.
   */
  private final int maxLevel;
  private Paint paint;
  private final Rect bounds = new Rect();
  private final RectF scaledRect = new RectF();
  private float scale;
  private boolean circular;

  public LevelScaleDrawable(Context context, int maxLevel, boolean circular) {
    this.maxLevel = maxLevel;
    this.circular = circular;
    this.scale = 1f;
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(context.getResources().getColor(R.color.common_text_color));
  }

  @Override protected void onBoundsChange(Rect bounds) {
    this.bounds.set(bounds);
    // Uses the current level, so a bounds change keeps the same relative size.
    updateScaledRect(bounds, getLevel());
  }

  @Override protected boolean onLevelChange(int level) {
    updateScaledRect(bounds, level);
    invalidateSelf();
    return true;
  }

  @Override public void draw(Canvas canvas) {
    if (circular) {
      // The circle's diameter follows the scaled width only.
      canvas.drawCircle(scaledRect.centerX(), scaledRect.centerY(), scaledRect.width() / 2f, paint);
    } else {
      canvas.drawRect(scaledRect, paint);
    }
  }

  // Scales the shape by level / maxLevel and centers it within the bounds.
  private void updateScaledRect(Rect bounds, int level) {
    scale = (float) level / maxLevel;
    // At least one pixel per side, so level 0 still draws a dot; 100 by 60 bounds at level 5000 of
    // 10000 give a 50 by 30 shape placed at 25, 15.
    final float scaledWidth = Math.max(1, bounds.width() * scale);
    final float scaledHeight = Math.max(1, bounds.height() * scale);
    scaledRect.set(0, 0, scaledWidth, scaledHeight);
    // Offsets are measured from the canvas origin, not from bounds.left and bounds.top.
    scaledRect.offsetTo((bounds.width() - scaledWidth) / 2f, (bounds.height() - scaledHeight) / 2f);
  }

  @Override public void setAlpha(int alpha) {}

  @Override public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }

  @Override public void setColorFilter(ColorFilter cf) {}
}
