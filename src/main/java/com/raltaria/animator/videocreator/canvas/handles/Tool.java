/*
 * Base for overlay tools drawn over the canvas. Each tool holds the renderer and a listener for
 * reporting changes, and must draw itself. onDocumentChanged may be overridden and does nothing by
 * default.
 */
package com.raltaria.animator.videocreator.canvas.handles;

import android.graphics.Canvas;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasViewport;

public abstract class Tool {
    public interface Listener {
        void onPointMoved(int x, int y, float angle);
        void onReset();
        void onScale(float value);
        void onSizeChanged(int x, int y);
    }
    final Listener listener;
    final CanvasRenderer editor;

    public Tool(CanvasRenderer editor, Listener listener) {
        this.editor = editor;
        this.listener = listener;
    }

    public abstract void draw(Canvas canvas);

    public void onDocumentChanged(CanvasViewport viewport) {}
}
