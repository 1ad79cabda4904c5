package com.raltaria.animator.videocreator.canvas.history;

import android.util.Log;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.history.event.HistoryEvent;

/**
 *History data structure:
 *
 * <pre>
 *   head                                                                         tail
 * /                                                                                 \
 * +----------------+           +----------------+          +----------------+
 * | ...            |           |                |          |                |
 * | undoStack      |           | undoStack      |          |                |
 * |                |           |                |          |                |
 * |                |           |                |          |                |
 * +----------------+    ...    +----------------+    ...   +----------------+
 * | redoStack      |           | redoStack      |          | redoStack      |
 * | ...            |           |                |          |                |
 * +----------------+           +----------------+          +----------------+
 * </pre>
 */
public final class HistoryManager {

    public static interface HistoryListener {
        // notify when history stack changes
        void onChanged(boolean isEmpty, boolean canUndo, boolean canRedo);

        /**
         * Override the event undo implementation.
         *
         * @param canvas the CanvasRenderer the event should be applied to.
         * @param event the event you want to manually apply an undo operation on.
         *
         * @return true if the event undo operation was overridden, false otherwise
         */
        boolean applyUndo(CanvasRenderer canvas, HistoryEvent event);

        /**
         * Override the event redo implementation.
         *
         * @param canvas the CanvasRenderer the event should be applied to.
         * @param event the event you want to manually apply an redo operation on.
         *
         * @return true if the event redo operation was overridden, false otherwise
         */
        boolean applyRedo(CanvasRenderer canvas, HistoryEvent event);
    }

    public final CanvasRenderer canvas;
    public final HistoryListener listener;
    public final HistoryList history;

    /**
     * History database
     */
    public HistoryStack stack;

    /**
     * Current history label
     */
    public String label;

    public int maxEvents;
    public int maxBytes;

    /**
     * Defaults: 50 events and 50 MiB (50 * 1024 * 1024 = 52,428,800 bytes).
     */
    public HistoryManager(CanvasRenderer canvas, HistoryListener listener) {
        this.canvas = canvas;
        this.listener = listener;

        maxEvents = 50;
        maxBytes = 50 * 1024 * 1024;
        history = new HistoryList();
        label = null;
    }

    public boolean canUndo() {
        return (stack != null && !stack.undoStack.isEmpty());
    }

    public boolean canRedo() {
        return (stack != null && !stack.redoStack.isEmpty());
    }

    /**
     * Undo the last action
     */
    public void undo() {
        // Stays null when there is no active stack or nothing to undo, and then the call does
        // nothing.
        HistoryEvent event = null;

        final CanvasRenderer canvas = this.canvas;
        final HistoryListener listener = this.listener;
        final HistoryStack stack = this.stack;

        // The event is moved to the redo stack before it is applied, so if the lock cannot be
        // acquired it is already on the redo side without having been undone on the canvas.
        if (stack != null && !stack.undoStack.isEmpty()) {
            // get undo item from head
            event = stack.undoStack.pop();

            // save to redo stack
            stack.redoStack.push(event);
        }

        if (event != null) {
            try {
                // Blocks until the canvas lock is free; an interrupt abandons the undo without
                // notifying the listener.
                canvas.drawLock.acquire();
            } catch (InterruptedException e) {
                Log.e("HistoryManager", "undo() -> Unable to acquire canvas lock!");
                return;
            }

            try {
                // A listener that returns true takes full charge of the undo, and the event's own
                // undo is skipped.
                if (!listener.applyUndo(canvas, event)) {
                    event.undo(canvas);
                }

                // isEmpty is always reported as false here.
                listener.onChanged(false, canUndo(), canRedo());
            } finally {
                // Released in finally so an exception thrown by the listener or the event does not
                // leave the canvas locked.
                canvas.drawLock.release();
            }
        }
    }

    /**
     * Redo the last action
     */
    public void redo() {
        HistoryEvent event = null;

        final CanvasRenderer canvas = this.canvas;
        final HistoryManager.HistoryListener listener = this.listener;
        final HistoryStack stack = this.stack;

        // Mirror of undo(): the event goes back to the undo stack before it is applied.
        if (stack != null && !stack.redoStack.isEmpty()) {
            // get redo item from head
            event = stack.redoStack.pop();

            // save to undo stack
            stack.undoStack.push(event);
        }

        if (event != null) {
            try {
                canvas.drawLock.acquire();
            } catch (InterruptedException e) {
                Log.e("HistoryManager", "redo() -> Unable to acquire canvas lock!");
                return;
            }

            try {
                if (!listener.applyRedo(canvas, event)) {
                    event.redo(canvas);
                }

                listener.onChanged(false, canUndo(), canRedo());
            } finally {
                canvas.drawLock.release();
            }
        }
    }
}
