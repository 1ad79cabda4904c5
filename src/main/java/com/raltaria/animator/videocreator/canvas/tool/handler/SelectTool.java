/*
 * Tool that hands each touch to the current brush and returns the brush's result.
 */
package com.raltaria.animator.videocreator.canvas.tool.handler;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;

public final class SelectTool extends CanvasTool {
    /** Constructor. */
    public SelectTool(CanvasRenderer renderer) { super(renderer); }

    @Override
    public final boolean handleTouch(final TouchInput input) {
        // Changes the shared input in place before the brush sees it, only for active input on
        // pointer index 1.
        if (input.active && 1 == input.pointerIndex) input.offsetY += 0.4F;
        return tool.onInputEvent(input);
    }
}
