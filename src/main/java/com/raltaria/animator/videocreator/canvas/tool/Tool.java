/*
 * Base for canvas tools, holding the renderer, the tool id and the listener that receives the
 * tool's events. The public final methods check the state field and only then call the protected
 * hooks that subclasses override. Undo and redo run only while active, saving and loading run
 * unless destroyed, and reset2 runs only while active. Subclasses report back through commit,
 * notifyToolUpdated, notifyRedraw, notifyToolChanged and setSelected, each of which calls the
 * listener directly.
 */
package com.raltaria.animator.videocreator.canvas.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasViewport;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;
import com.raltaria.animator.videocreator.canvas.history.event.HistoryEvent;

import org.json.JSONObject;

/**
 * A tool. Operates on input events and converts them into drawing operations.
 */
public abstract class Tool {

    public final CanvasRenderer canvasHost;
    public final int toolId;
    /**
     * Package-private and final, and called directly by every notify helper.
     */
    final ToolListener listener;
    protected Context context;
    public int state;//0=None,1=Active,2=Destroyed
    public boolean selected;
    private final String name;

    /**
     * For reporting tool changes.
     */
    public interface ToolListener {
        void onCommit(HistoryEvent historyEvent);

        void onToolUpdated(Tool tool);

        void onSelectionChanged(Tool tool, boolean selected);

        void onToolChangeRequested(int newToolId);

        void onRedrawRequested();

    }

    /**
     * Constructor.
     */
    protected Tool(Context context, CanvasRenderer canvas, ToolListener listener,
                   int toolId, String name) {
        this.context = context;
        this.selected = false;
        this.canvasHost = canvas;
        this.listener = listener;
        this.toolId = toolId;
        this.name = name;
    }


    public void onViewportChanged(CanvasViewport canvasViewport) {

    }


    /**
     * Draws the tool.
     *
     * @param canvas Destination canvas.
     */
    public void draw(Canvas canvas, Rect rect) {

    }
    //----------------------------------------------------------------------------------------------
    // Implementation
    //----------------------------------------------------------------------------------------------

    /**
     * Callback: resets the tool.
     */
    protected void onReset() {
    }

    /**
     * Callback: loads the tool state.
     */
    protected void onLoadState(JSONObject data) {
    }

    /**
     * Callback: saves the tool state.
     */
    protected void onSaveState(JSONObject data) {
    }

    /**
     * Callback: activates the tool.
     */
    protected void onActivate() {
    }

    /**
     * Callback: deactivates the tool.
     */
    protected void onDeactivate() {
    }

    /**
     * Callback: handles a touch event.
     */
    public boolean onTouchEvent(TouchInput touch) {
        return false;
    }

    protected boolean onUndo(CanvasRenderer presenter, HistoryEvent historyEvent) {
        return false;
    }

    protected boolean onRedo(CanvasRenderer presenter, HistoryEvent historyEvent) {
        return false;
    }

    /**
     * Moves to state 1 and calls onActivate. It refuses while already active or destroyed, so
     * onActivate runs once per activation.
     */
    public final void activate() {
        if (2 == this.state) {
            Log.w("Tool", "setActive() -> Tool has been destroyed!");
            return;
        }

        if (1 == this.state) {
            Log.w("Tool", "setActive() -> Already active!");
            return;
        }

        this.state = 1;
        onActivate();
    }

    /**
     * Moves to state 0 and calls onDeactivate. It refuses when already at 0 or when destroyed.
     */
    public final void deactivate() {
        if (2 == this.state) {
            Log.w("Tool", "setInactive() -> Tool has been destroyed!");
            return;
        }

        if (0 == this.state) {
            Log.w("Tool", "setInactive() -> Already inactive!");
            return;
        }

        this.state = 0;
        onDeactivate();
    }

    /**
     * Returns false without calling onUndo unless the state is exactly 1.
     */
    public final boolean undo(CanvasRenderer presenter, HistoryEvent historyEvent) {
        if (2 == this.state) {
            Log.w("Tool", "undoHistory() -> Tool has been destroyed!");
            return false;
        }

        if (1 != this.state) {
            Log.w("Tool", "undoHistory() -> Tool not active!");
            return false;
        }

        return onUndo(presenter, historyEvent);
    }


    /**
     * Returns false without calling onRedo unless the state is exactly 1.
     */
    public final boolean redo(CanvasRenderer presenter, HistoryEvent historyEvent) {
        if (2 == this.state) {
            Log.w("Tool", "redoHistory() -> Tool has been destroyed!");
            return false;
        }

        if (1 != this.state) {
            Log.w("Tool", "redoHistory() -> Tool not active!");
            return false;
        }

        return onRedo(presenter, historyEvent);
    }

    /**
     * Allowed in states 0 and 1. Only state 2 blocks it.
     */
    public final void saveState(JSONObject data) {
        if (2 == this.state) {
            Log.w("Tool", "saveToolState() -> Tool has been destroyed!");
            return;
        }

        onSaveState(data);
    }

    /**
     * Like saveState, it runs in any state but 2.
     */
    public final void loadState(JSONObject data) {
        if (2 == this.state) {
            Log.w("Tool", "loadToolState() -> Tool has been destroyed!");
            return;
        }

        onLoadState(data);
    }

    /**
     * Runs onReset only while active and logs the state otherwise.
     */
    public final void reset2() {
        if (1 != this.state) {
            Log.w("Tool", "reset() -> Invalid tool state=" + this.state + "!");
            return;
        }

        this.onReset();
    }

    protected final void notifyRedraw() {
        listener.onRedrawRequested();
    }

    //----------------------------------------------------------------------------------------------
    // Interaction with the tool handler
    //----------------------------------------------------------------------------------------------

    /**
     * Notifies the caller that selection state has changed.
     */
    protected final void setSelected(boolean selected) {
        // The listener hears only real changes. Setting the same value again sends nothing.
        if (this.selected != selected) {
            this.selected = selected;
            listener.onSelectionChanged(this, selected);
        }
    }

    /**
     * Notifies the caller that tool state has changed.
     */
    protected final void notifyToolUpdated() {
        listener.onToolUpdated(this);
    }

    protected final void notifyToolChanged() {
        // Sends this tool's own id as the requested tool.
        listener.onToolChangeRequested(toolId);
    }

    /**
     * Commits a history event.
     */
    protected final void commit(HistoryEvent historyEvent) {
        listener.onCommit(historyEvent);
    }

    @Override
    public String toString() {
        return "Tool id=" + toolId + " name=" + name;
    }
}
