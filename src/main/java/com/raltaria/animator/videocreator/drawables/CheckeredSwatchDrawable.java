/*
 * Paints a color swatch over a checkerboard, as a rectangle or as a circle sized by the bounds
 * width, with the drawable level setting the color's opacity. After each bounds change, the
 * checker tile is drawn once into a bitmap and used as a repeating shader for the background pass.
 * The color paint is then drawn on top with the same shape. setColor keeps the level-derived
 * alpha.
 */
package com.raltaria.animator.videocreator.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class CheckeredSwatchDrawable extends Drawable {

  private TiledDrawable checkerDrawable;
  private Paint colorPaint;
  private Paint checkerPaint;
  private int alpha;
  /**
   * Set by onBoundsChange; draw rebuilds the checker shader only while it is true, so the bitmap
   * is not recreated every frame.
   */
  private boolean shaderStale;
  /**
   * Holds only the size of the real bounds, anchored at 0,0, so both layers are drawn from the
   * canvas origin.
   */
  private final Rect bounds = new Rect();
  private boolean circular;

  public CheckeredSwatchDrawable(Context context, boolean circular) {
    this.circular = circular;
    this.alpha = 0;
    colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    colorPaint.setStyle(Paint.Style.FILL);
    colorPaint.setColor(context.getResources().getColor(R.color.common_text_color));
    colorPaint.setAlpha(alpha);
    checkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    checkerPaint.setStyle(Paint.Style.FILL);
    checkerDrawable = new TiledDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_checkers_16dp, null));
  }

  public void setColor(int color) {
    colorPaint.setColor(color);
    // Reapply the stored alpha because Paint.setColor overwrites the paint's alpha with the
    // color's own alpha byte.
    colorPaint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override protected void onBoundsChange(Rect bounds) {
    this.bounds.set(0, 0, bounds.width(), bounds.height());
    shaderStale = true;
  }

  // The level (0-100) controls the opacity of the color over the checkerboard.
  @Override protected boolean onLevelChange(int level) {
    // For example, level 50 gives 50 * 255 / 100 = 127.5, truncated to 127.
    this.alpha = (int) (level * 255 / 100f);
    colorPaint.setAlpha(this.alpha);
    invalidateSelf();
    return true;
  }

  @Override public void draw(Canvas canvas) {
    final Rect bounds = this.bounds;
    if (shaderStale) {
      final Paint paint = checkerPaint;
      checkerDrawable.setBounds(bounds);
      // Bounds must be non-empty before the first draw, since Bitmap.createBitmap rejects a zero
      // width or height.
      final Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
      Canvas tileCanvas = new Canvas(bitmap);
      checkerDrawable.draw(tileCanvas);
      paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
      shaderStale = false;
    }

    if (circular) {
      // The radius is half the width, so non-square bounds give a circle that fits the width, not
      // the height.
      canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f, checkerPaint);
      canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f, colorPaint);
    } else {
      canvas.drawRect(bounds, checkerPaint);
      canvas.drawRect(bounds, colorPaint);
    }
  }

  @Override public void setAlpha(int alpha) {

  }

  @Override public void setColorFilter(ColorFilter cf) {

  }

  @Override public int getOpacity() {
    return PixelFormat.OPAQUE;
  }
}
