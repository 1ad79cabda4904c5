package com.raltaria.animator.videocreator.canvas.history.event;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.raltaria.animator.videocreator.canvas.bitmap.BitmapRef;

/**
 * Draws a placed bitmap: undo draws it with matrix into rect, redo with inverseMatrix into
 * rectBounds.
 */
public final class BitmapDrawEvent extends LayerEvent {
  public BitmapDrawEvent(BitmapDrawData data) {
    super(data);
  }

  @Override
  public final int getType() {
    return 8;
  }

  @Override
  public final void onDispose() {
    super.onDispose();
    final BitmapDrawData data = (BitmapDrawData) this.data;
    // release the placed image, which the event holds beside the snapshot
    if (data.imageSnapshot != null) {
      data.imageSnapshot.release();
      data.imageSnapshot = null;
    }
  }

  public static final class BitmapDrawData extends EventData {
    public BitmapRef imageSnapshot;
    /**
     * Bitmap filtering paint; the CLEAR paint passed in is used only for the path.
     */
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public BitmapDrawData() {
    }

    @Override
    public final void drawUndo(final Canvas c, final Paint paint) {
      // With imageSnapshot, matrix or rect missing, undo draws nothing at all, including the path.
      if (imageSnapshot != null && matrix != null && rect != null) {
        final Bitmap image = imageSnapshot.getBitmap();

        if (image != null) {
          // ensure deletion has been done
          if (path != null) {
            // draw over previous path
            c.drawPath(path, paint);
          }

          // re-draw bitmap
          c.save();
          // setMatrix replaces the canvas transform rather than adding to it; restore() brings
          // back the previous one.
          c.setMatrix(matrix);
          c.drawBitmap(image, null, rect, this.paint);
          c.restore();

          // release the original image
          image.recycle();
        }
      }
    }

    @Override
    public final void drawRedo(final Canvas c, final Paint paint) {
      // ensure deletion has been done
      if (path != null) {
        // draw over previous path
        c.drawPath(path, paint);
      }

      // re-draw bitmap
      if (imageSnapshot != null && inverseMatrix != null && rectBounds != null) {
        Bitmap image = imageSnapshot.getBitmap();

        if (image != null) {
          c.save();
          c.setMatrix(inverseMatrix);
          c.drawBitmap(image, null, rectBounds, this.paint);
          c.restore();

          image.recycle();
        }
      }
    }
  }
}
