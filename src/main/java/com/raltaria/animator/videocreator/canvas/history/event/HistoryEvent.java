/*
 * Base for undoable actions: undo and redo forward to the subclass hooks only until dispose has
 * run, after which both do nothing. Subclasses also report a type code and a size.
 */
package com.raltaria.animator.videocreator.canvas.history.event;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;

public abstract class HistoryEvent {
    private boolean disposed;

    public final void undo(final CanvasRenderer canvas) {
        if (!disposed) {
            onUndo(canvas);
        }
    }

    public final void redo(final CanvasRenderer canvas) {
        if (!disposed) {
            onRedo(canvas);
        }
    }

    /**
     * Releases the event's resources once; later undo and redo calls are ignored.
     */
    public final void dispose() {
        if (!disposed) {
            onDispose();
            // Set only after onDispose returns, so if onDispose throws, a later dispose call runs
            // it again.
            disposed = true;
        }
    }

    public abstract int getType();

    public abstract int getSize();

    protected abstract void onUndo(final CanvasRenderer canvas);

    protected abstract void onRedo(final CanvasRenderer canvas);

    protected abstract void onDispose();
}
