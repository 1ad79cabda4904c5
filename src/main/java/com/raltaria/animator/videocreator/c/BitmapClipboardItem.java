/*
 * Holds a copied bitmap selection on the clipboard. BitmapBuilder.build retains the bitmap,
 * records its matrix, rectangle, point and flag, and then wraps itself in an item. Every item
 * copied from that item shares the builder as its reference-counted state, and the last release
 * releases the bitmap.
 */
package com.raltaria.animator.videocreator.c;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.raltaria.animator.videocreator.canvas.bitmap.RefCountedBitmap;

import java.io.IOException;

public class BitmapClipboardItem extends ClipboardItem<BitmapClipboardItem.BitmapBuilder>
{
  private static final String TAG = "d";

  /**
   * The byte argument is unused; this constructor only forwards to the private one so that build
   * can create items.
   */
  BitmapClipboardItem(BitmapClipboardItem.BitmapBuilder state, byte dummy)
  {
    this(state);
  }

  private BitmapClipboardItem(BitmapClipboardItem.BitmapBuilder state)
  {
    super(state);
  }

  @Override
  protected final ClipboardItem copy()
  {
    return new BitmapClipboardItem(this.state);
  }

  public final RefCountedBitmap getBitmap()
  {
    // Calls retain() on the shared bitmap each time, rather than handing out the stored reference
    // as it is.
    return this.state.bitmap.retain();
  }

  public final Matrix getMatrix()
  {
    // Returns a fresh Matrix so callers cannot change the state shared by all copies; the rect and
    // point getters do the same.
    if (this.state.matrix != null)
      return new Matrix(this.state.matrix);
    return null;
  }

  public final RectF getRect()
  {
    if (this.state.rect != null)
      return new RectF(this.state.rect);
    return null;
  }

  public final PointF getPoint()
  {
    if (this.state.point != null)
      return new PointF(this.state.point.x, this.state.point.y);
    return null;
  }

  public final boolean getFlag()
  {
    return this.state.flag;
  }

  @Override
  public final int getType()
  {
    return 1;
  }

  @Override
  public final void onRelease()
  {
    this.state.bitmap.release();
    this.state.bitmap = null;
  }

  public static final class BitmapBuilder extends ClipboardItem.SharedState
  {
    RefCountedBitmap bitmap;
    boolean flag;
    Matrix matrix;
    PointF point;
    RectF rect;

    public final BitmapClipboardItem build(RefCountedBitmap bitmap, Matrix matrix, RectF rect, PointF point, boolean flag)
      throws IOException, IllegalArgumentException
    {
      if (bitmap != null)
      {
        this.bitmap = bitmap.retain();
        this.matrix = matrix;
        this.rect = rect;
        this.point = point;
        this.flag = flag;
        return new BitmapClipboardItem(this, (byte) 0);
      }
      throw new IllegalArgumentException("Bitmap is null!");
    }
  }
}
