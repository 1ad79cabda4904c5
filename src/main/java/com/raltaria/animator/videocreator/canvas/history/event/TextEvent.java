/*
 * Records a text edit as two complete text states, so undo redraws the old text block and redo the
 * new one on top of whatever LayerEvent restored from the snapshot. Each state holds text,
 * alignment, typeface, size, colour and alpha, and the getters expose the stored values to other
 * code.
 */
package com.raltaria.animator.videocreator.canvas.history.event;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;

import com.raltaria.animator.videocreator.canvas.touch.TextBlock;

public final class TextEvent extends LayerEvent {
  public TextEvent(TextData data) {
    super(data);
  }

  public final int getUndoLines() {
    return ((TextData) data).undoLines;
  }

  public final String getUndoText() {
    return ((TextData) data).undoText;
  }

  public final Layout.Alignment getUndoAlignment() {
    return ((TextData) data).undoAlignment;
  }

  public final Uri getUndoFont() {
    return ((TextData) data).undoFont;
  }

  public final int getUndoTextSize() {
    return ((TextData) data).undoTextSize;
  }

  public final int getUndoColor() {
    return ((TextData) data).undoColor;
  }

  public final int getUndoAlpha() {
    return ((TextData) data).undoAlpha;
  }

  public final String getRedoText() {
    return ((TextData) data).redoText;
  }

  public final Layout.Alignment getRedoAlignment() {
    return ((TextData) data).redoAlignment;
  }

  public final Uri getRedoFont() {
    return ((TextData) data).redoFont;
  }

  public final int getRedoTextSize() {
    return ((TextData) data).redoTextSize;
  }

  public final int getRedoColor() {
    return ((TextData) data).redoColor;
  }

  public final int getRedoAlpha() {
    return ((TextData) data).redoAlpha;
  }

  @Override
  public final int getType() {
    return 10;
  }

  public static final class TextData extends EventData {
    public String undoText;
    public String redoText;
    public Layout.Alignment undoAlignment;
    public Layout.Alignment redoAlignment;
    public Uri undoFont;
    public Uri redoFont;
    public Typeface undoTypeface;
    public Typeface redoTypeface;
    public int undoTextSize;
    public int redoTextSize;
    public float undoLetterSpacing;
    public float redoLetterSpacing;
    public int undoColor;
    public int redoColor;
    public int undoAlpha;
    public int redoAlpha;
    public int undoLines;

    public TextData() {
    }

    @Override
    public final void drawUndo(Canvas c, Paint paint) {
      // Unless both the undo matrix and rect are set, undo draws nothing, the path erase included.
      if (matrix != null && rect != null) {
        // ensure deletion has been done
        if (path != null) {
          // draw over previous path
          c.drawPath(path, paint);
        }

        // draw text on layer
        TextBlock block = new TextBlock();
        // A fresh TextBlock is built on each call from the undo fields only, so nothing carries
        // over from the redo state.
        block.alignment = undoAlignment;
        block.setTypeface(undoTypeface);
        block.setTextSize(undoTextSize);
        block.setColor(undoColor);
        block.setAlpha(undoAlpha);
        block.setText(undoText);

        // layout text block
        block.layout(rect, true, true);

        // The matrix places the block, the clip keeps text inside rect, and translate moves the
        // origin to the rect's top-left corner; with rect left 10 and top 20, a block point at 5,5
        // lands at 15,25 before the matrix applies.
        c.save();
        // setMatrix replaces the canvas matrix rather than concatenating with it; the surrounding
        // save and restore put the previous matrix back.
        c.setMatrix(matrix);
        c.clipRect(rect);
        c.translate(rect.left, rect.top);
        block.draw(c);
        c.restore();
      }
    }

    @Override
    public final void drawRedo(Canvas c, final Paint paint) {
      // Redo mirrors undo but uses inverseMatrix with rectBounds, the second values given to
      // setMatrices and setRects; if either is missing, nothing is drawn.
      if (inverseMatrix != null && rectBounds != null) {
        // ensure deletion has been done
        if (path != null) {
          // draw over previous path
          c.drawPath(path, paint);
        }

        // draw text on layer
        TextBlock block = new TextBlock();
        block.alignment = redoAlignment;
        block.setTypeface(redoTypeface);
        block.setTextSize(redoTextSize);
        block.setColor(redoColor);
        block.setAlpha(redoAlpha);
        block.setText(redoText);
        // Laid out in rectBounds, the same rect used below for clipping and translation.
        block.layout(rectBounds, true, true);

        // draw text on layer
        c.save();
        c.setMatrix(inverseMatrix);
        c.clipRect(rectBounds);
        c.translate(rectBounds.left, rectBounds.top);
        block.draw(c);
        c.restore();
      }
    }
  }
}
