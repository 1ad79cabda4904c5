/*
 * Fills a circle with a solid color that fades to transparent toward its edge, with the drawable
 * level deciding how much of the radius fades. Bounds and level changes both rebuild a
 * RadialGradient shader on the fill paint. draw only paints the circle with that shader.
 */
package com.raltaria.animator.videocreator.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class RadialGradientDrawable extends Drawable {

  private TiledDrawable checkerDrawable;
  private final Rect bounds = new Rect();
  private Paint fillPaint;
  private int color;

  public RadialGradientDrawable(Context context) {
    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);
    this.color = context.getResources().getColor(R.color.common_text_color);
    checkerDrawable = new TiledDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_checkers_16dp, null));
  }

  @Override protected boolean onLevelChange(int level) {
    // getLevel() already returns the new level, because Drawable.setLevel stores it before calling
    // onLevelChange.
    updateGradient(bounds, getLevel());
    invalidateSelf();
    return true;
  }

  @Override protected void onBoundsChange(Rect bounds) {
    this.bounds.set(bounds);
    checkerDrawable.setBounds(bounds);
    updateGradient(bounds, getLevel());
  }

  @Override public void draw(Canvas canvas) {
    // The circle's radius is half the width, matching the gradient's radius.
    canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f, fillPaint);
  }

  @Override public void setAlpha(int alpha) {}

  @Override public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }

  @Override public void setColorFilter(ColorFilter cf) {}

  // A higher level (0-100) moves the fade-out start closer to the center.
  private void updateGradient(Rect bounds, int level) {
    // Kept at least 1 because RadialGradient rejects a non-positive radius.
    float radius = Math.max(1f, bounds.width() / 2f);
    // Forcing the alpha byte to full keeps the inner part opaque, whatever alpha the resource
    // color has.
    int[] colors = {color | 0xFF000000, color | 0xFF000000, 0x00000000};
    // Level 25 gives stops 0, 0.75 and 1, which is solid out to three quarters of the radius and
    // then a fade; level 0 gives no fade, and level 100 fades from the center.
    float[] positions = {0f, 1f - level / 100f, 1f};
    fillPaint.setShader(new RadialGradient(bounds.centerX(), bounds.centerY(), radius, colors,
        positions, Shader.TileMode.CLAMP));
  }
}
