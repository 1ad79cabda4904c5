package com.raltaria.animator.videocreator.canvas.history.event;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.bitmap.BitmapRef;

/**
 * Swaps a rectangle of layer 2 with the stored snapshot, so undo and redo do the same work: each
 * call puts back the stored pixels and keeps the ones it replaced.
 */
public final class LayerSwapEvent extends HistoryEvent {
    private SnapshotBuilder builder;

    LayerSwapEvent(SnapshotBuilder builder) {
        this.builder = builder;
    }

    @Override
    public final int getType() {
        return builder.type;
    }

    @Override
    public final int getSize() {
        // Throws if the snapshot has been released, and a NullPointerException after dispose() has
        // cleared it.
        return builder.snapshot.getSize();
    }

    @Override
    public final void onUndo(final CanvasRenderer canvas) {
        final SnapshotBuilder builder = this.builder;
        Bitmap oldState, redo, undo;

        // crop the old state from canvas and store as undo
        oldState = canvas.cropBaseLayer(2, builder.bounds);
        if (oldState != null) {
            // get the previously saved state as undo
            undo = builder.snapshot.getBitmap();
            if (undo != null) {
                // draw the previous state as undo
                canvas.drawBitmapOnLayer(2, undo, builder.bounds.left, builder.bounds.top,
                        new PorterDuffXfermode(PorterDuff.Mode.SRC), false);

                // release the original image
                undo.recycle();
            } else {
                Log.e("GenericHistoryEvent", "onUndo() -> Failed to get undo image!");
            }

            // flush previous draw on canvas
            canvas.scheduleRefresh(builder.bounds, true);

            // store the old state as redo
            redo = oldState;

            // create snapshot holder for redo
            builder.snapshot.release();
            builder.snapshot = BitmapRef.wrap(redo);

            // release the redo image
            redo.recycle();
        } else {
            // If the crop fails nothing is swapped, and the snapshot keeps its old content.
            Log.w("GenericHistoryEvent", "onUndo() -> Draw layer is null!");
        }
    }

    @Override
    public final void onRedo(final CanvasRenderer canvas) {
        final SnapshotBuilder builder = this.builder;
        Bitmap oldState, redo, undo;

        // crop the old state from canvas and store as undo
        oldState = canvas.cropBaseLayer(2, builder.bounds);
        // Same swap as onUndo; running it twice puts back the original pixels.
        if (oldState != null) {
            // get the previously saved state as undo
            undo = builder.snapshot.getBitmap();
            if (undo != null) {
                // draw the previous state as undo
                canvas.drawBitmapOnLayer(2, undo, builder.bounds.left, builder.bounds.top,
                        new PorterDuffXfermode(PorterDuff.Mode.SRC), false);

                // release the original image
                undo.recycle();
            } else {
                Log.e("GenericHistoryEvent", "onRedo() -> Failed to get redo image!");
            }

            // flush previous draw on canvas
            canvas.scheduleRefresh(builder.bounds, true);

            // store the old state as redo
            redo = oldState;

            // create snapshot holder for redo
            builder.snapshot.release();
            builder.snapshot = BitmapRef.wrap(redo);

            // release the redo image
            redo.recycle();
        } else {
            Log.w("GenericHistoryEvent", "onRedo() -> Draw layer is null!");
        }
    }

    @Override
    public final void onDispose() {
        if (builder.snapshot != null) {
            builder.snapshot.release();
            builder.snapshot = null;
        }
    }

    public static final class SnapshotBuilder {
        public int type = -1;
        /*package*/ Rect bounds;
        /*package*/ BitmapRef snapshot;

        public final void setData(Bitmap oldState, Rect bounds) {
            this.snapshot = BitmapRef.wrap(oldState);
            // A copy is kept so later changes to the caller's Rect do not move the swap region.
            this.bounds = new Rect(bounds);
        }

        /**
         * The event holds this builder, so later changes to the builder change the event.
         */
        public final LayerSwapEvent build() {
            return new LayerSwapEvent(this);
        }
    }
}
