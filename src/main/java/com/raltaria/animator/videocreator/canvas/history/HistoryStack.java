package com.raltaria.animator.videocreator.canvas.history;

import com.raltaria.animator.videocreator.canvas.history.event.HistoryEvent;

import java.util.Stack;

/**
 * Undo and redo stacks for one history entry; the newest event is at the top of each stack.
 */
public final class HistoryStack {
    public int count;
    public final Stack<HistoryEvent> undoStack;
    public final Stack<HistoryEvent> redoStack;

    public HistoryStack() {
        count = 0;
        undoStack = new Stack<HistoryEvent>();
        redoStack = new Stack<HistoryEvent>();
    }

    /**
     * Clears and disposes all history events.
     */
    public final void clear() {
        final Stack<HistoryEvent> undoStack = this.undoStack;
        final Stack<HistoryEvent> redoStack = this.redoStack;

        // Removing from index 0 disposes events oldest first, from the bottom of each stack.
        while (!undoStack.isEmpty()) {
            // remove the first element each time
            undoStack.remove(0).dispose();
        }
        while (!redoStack.isEmpty()) {
            // remove the first element each time
            redoStack.remove(0).dispose();
        }

        // The count is reset only here, after both stacks have been emptied.
        count = 0;
    }
}
