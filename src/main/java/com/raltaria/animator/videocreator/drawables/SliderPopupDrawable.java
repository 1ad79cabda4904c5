/*
 * Shows the current drawable level as a percentage string, such as 42%, centered in its bounds. A
 * field tracks the level and is updated on level and bounds changes. draw renders it as text,
 * using the digit height measured in the constructor to center it vertically.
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

public final class SliderPopupDrawable extends Drawable {

  private Paint textPaint;
  private final Rect bounds = new Rect();
  private int level;
  private int textHeight;

  public SliderPopupDrawable(Context context) {
    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    textPaint.setColor(context.getResources().getColor(R.color.common_text_color));
    textPaint.setTextSize(context.getResources().getDimension(R.dimen.audio_track_volume_text_size));
    textPaint.setTextAlign(Paint.Align.CENTER);
    // Measure a digit to vertically center the percentage text.
    Rect bounds = new Rect();
    textPaint.getTextBounds("1", 0, 1, bounds);
    this.textHeight = bounds.height();
  }

  @Override protected void onBoundsChange(Rect bounds) {
    this.bounds.set(bounds);
    // Picks up a level that was set before the bounds were given.
    this.level = getLevel();
  }

  @Override protected boolean onLevelChange(int level) {
    this.level = level;
    invalidateSelf();
    return true;
  }

  @Override public void draw(Canvas canvas) {
    // drawText takes a baseline, so moving it down by half the digit height centers the glyph; a
    // height of 21 adds 10 after integer division.
    canvas.drawText(level + "%", bounds.centerX(), bounds.centerY() + textHeight / 2, textPaint);
  }

  @Override public void setAlpha(int alpha) {
  }

  @Override public void setColorFilter(ColorFilter cf) {
  }

  @Override public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }
}
