/*
 * Base for canvas tools: each keeps the renderer it was built with and one current brush, and
 * subclasses decide in handleTouch how input reaches that brush. History events from the brush go
 * through an inner forwarder to this tool's Callback listener.
 */
package com.raltaria.animator.videocreator.canvas.tool.handler;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;
import com.raltaria.animator.videocreator.canvas.history.event.HistoryEvent;
import com.raltaria.animator.videocreator.canvas.brush.AbstractBrush;

public abstract class CanvasTool {
    public Callback listener;
    protected final CanvasRenderer canvas;
    protected AbstractBrush tool;
    /**
     * Calls listener with no null check, so listener must be assigned before an attached brush
     * reports an action.
     */
    private AbstractBrush.BrushListener forwarder =
        new AbstractBrush.BrushListener() { @Override public final void onAction(HistoryEvent event) {
            CanvasTool.this.listener.onEvent(event); } };
    /**
     * Detaches the old brush before attaching the forwarder, so only the current brush reports
     * through this tool; passing null just detaches.
     */
    public final void setTool(AbstractBrush tool) {
        if (this.tool != null) this.tool.listener = null;
        this.tool = tool;
        if (tool != null) tool.listener = forwarder;
    }

    /*******************************************************************
     * Constructor
     ******************************************************************/
    public CanvasTool(final CanvasRenderer renderer) { canvas = renderer; }

    /*******************************************************************
     * Touch Handling
     ******************************************************************/
    public abstract boolean handleTouch(TouchInput input);

    public interface Callback { void onEvent(HistoryEvent event); }
}
