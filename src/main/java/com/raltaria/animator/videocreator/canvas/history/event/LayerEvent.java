/*
 * Base for events that restore a layer from a shared bitmap snapshot and then redraw their own
 * content. Undo and redo take the same steps: copy the snapshot over layer 2 in SRC mode, recycle
 * the fetched bitmap, let the EventData subclass draw on the base canvas with a clearing paint,
 * and schedule a full refresh. Disposal releases the event's share of the snapshot.
 */
package com.raltaria.animator.videocreator.canvas.history.event;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.bitmap.BitmapRef;

public abstract class LayerEvent extends HistoryEvent {
  protected EventData data;
  private Paint paint;

  public LayerEvent(EventData data) {
    this.data = data;

    // CLEAR mode makes any path drawn with this paint in drawUndo or drawRedo erase pixels instead
    // of painting them.
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    paint = p;
  }

  @Override
  public final int getSize() {
    return data.size;
  }

  public final Matrix getMatrix() {
    return data.matrix;
  }

  public final Matrix getInverseMatrix() {
    return data.inverseMatrix;
  }

  public final RectF getRect() {
    return data.rect;
  }

  public final PointF getPoint1() {
    return data.point1;
  }

  public final PointF getPoint2() {
    return data.point2;
  }

  public final RectF getRectBounds() {
    return data.rectBounds;
  }

  @Override
  public final void onUndo(final CanvasRenderer canvas) {
    final EventData data = this.data;

    // restore the snapshot image
    if (data.snapshot != null) {
      final Bitmap image = data.snapshot.getBitmap();

      if (image != null) {
        // SRC replaces the layer pixels outright, transparent ones included, so the snapshot is
        // restored rather than blended over current content.
        canvas.drawBitmapOnLayer(2, image, 0, 0,
            new PorterDuffXfermode(PorterDuff.Mode.SRC), false);

        // release the original image
        image.recycle();
      }
    }

    // Runs after the snapshot copy and before the refresh, so the refresh covers both.
    data.drawUndo(canvas.baseCanvas, paint);

    // redraw the whole canvas
    canvas.scheduleRefresh((Rect) null, true);
  }

  @Override
  public final void onRedo(final CanvasRenderer canvas) {
    final EventData data = this.data;

    // restore the snapshot image
    if (data.snapshot != null) {
      final Bitmap image = data.snapshot.getBitmap();

      if (image != null) {
        canvas.drawBitmapOnLayer(2, image, 0, 0,
            new PorterDuffXfermode(PorterDuff.Mode.SRC), false);

        // release the original image
        image.recycle();
      }
    }

    data.drawRedo(canvas.baseCanvas, paint);

    // redraw the whole canvas
    canvas.scheduleRefresh((Rect) null, true);
  }

  @Override
  public void onDispose() {
    final EventData data = this.data;

    // release the snapshot image
    if (data.snapshot != null) {
      // Nulling the field after release makes a second onDispose skip the release instead of
      // hitting the IllegalStateException a released BitmapRef throws.
      data.snapshot.release();
      data.snapshot = null;
    }
  }

  public static abstract class EventData {
    public Matrix matrix;
    public Matrix inverseMatrix;
    public RectF rect;
    public RectF rectBounds;
    public PointF point1;
    public PointF point2;
    public int size;
    public Path path;

    public BitmapRef snapshot;

    public abstract void drawUndo(Canvas c, Paint paint);

    public abstract void drawRedo(Canvas c, Paint paint);

    public final void setMatrices(Matrix matrix, Matrix inverse) {
      this.matrix = matrix;
      this.inverseMatrix = inverse;
    }

    public final void setRects(RectF origin, RectF relative) {
      rect = origin;
      rectBounds = relative;
    }

    public final void setPoints(PointF point1, PointF point2) {
      this.point1 = point1;
      this.point2 = point2;
    }

    public final void setSnapshot(BitmapRef snapshot) {
      // Takes a new reference through share, raising the shared count, so the caller still holds
      // and must release its own; snapshot must be non-null and unreleased.
      this.snapshot = snapshot.share();
    }
  }
}
