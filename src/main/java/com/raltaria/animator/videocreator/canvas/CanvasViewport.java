/*
 * Maps a canvas of a given size onto a surface and keeps a Matrix, canvasBounds and a reported
 * zoom and offset in step. setCanvasSize stores the size and calls layoutCanvas, which works out
 * fitScale, scale and position and then calls applyTransform. applyTransform clamps the position,
 * rebuilds the matrix and bounds, and notifies the listener only when the rounded values change.
 * layoutCanvas does nothing until both surfaceSize and canvasSize are non-empty.
 */
package com.raltaria.animator.videocreator.canvas;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.raltaria.animator.videocreator.App;

public final class CanvasViewport {
    float minZoom = 0.5f;
    public float zoom = 1;
    public final Matrix matrix = new Matrix();
    // Width and height of the drawing canvas.
    public final CanvasSize canvasSize = new CanvasSize(0, 0);
    // The canvas size but rectified at 0,0.
    final Rect canvasRect = new Rect();
    // Bounds of the scaled canvas, placed at the current position on the surface.
    public final RectF canvasBounds = new RectF();

    public interface TransformListener {
        /**
         * zoom arrives as a whole percent; x and y are the canvas position minus canvasOffset, in
         * pixels.
         */
        void onTransformChanged(int zoom, int x, int y);
    }

    final RectF padding = new RectF();
    final PointF canvasOffset = new PointF();
    private final TransformListener listener;
    /**
     * Last reported values; starting at 100, 0, 0 means a first layout at 100% with no shift sends
     * no callback.
     */
    private int lastPercent;
    private int lastX;
    private int lastY;
    private final RectF canvasBoundsF = new RectF();

    // Size of the screen SurfaceView.
    public final CanvasSize surfaceSize = new CanvasSize(0, 0);
    // The screen size but rectified at 0,0.
    final Rect surfaceBounds = new Rect();

    /**
     * Scale that fits the canvas inside the whole screen, set in setCanvasSize.
     */
    public float baseScale = 1;
    /**
     * Scale that fits the canvas inside the surface minus padding and both margins, set in
     * layoutCanvas.
     */
    public float fitScale = 1;
    boolean hasLayout;
    public final PointF position = new PointF();
    public float scale = 1.0f;

    float margin = 0;

    float panX, panY, dragThreshold = 15;

    public CanvasViewport(TransformListener listener) {
        this.listener = listener;
        hasLayout = false;
        lastPercent = 100;
        lastX = 0;
        lastY = 0;
        minZoom = 0.5f;
        dragThreshold = 15;
        margin = 0;
        zoom = 1;
        panX = 0;
        panY = 0;
        canvasOffset.set(0, 0);
        baseScale = 1;
        fitScale = 1;
        position.set(0, 0);
        scale = 1.0f;
    }

    /**
     * Returns false and skips relayout when the size is unchanged. Example: a 1080x1920 screen and
     * a 1920x1080 canvas give baseScale min(0.5625, 1.78) = 0.5625.
     */
    final boolean setCanvasSize(int width, int height) throws IllegalArgumentException {
        if(canvasSize.width == width && canvasSize.height == height)
            return false;

        canvasSize.set(width, height);
        canvasRect.set(0, 0, width, height);
        canvasBoundsF.set(canvasRect);
        baseScale = Math.min((float) App.getScreenWidthPx() / width, (float) App.getScreenHeightPx() / height);
        layoutCanvas(0, 0);
        return true;
    }

    final void layoutCanvas(float pointerX, float pointerY) {
        if(surfaceSize.isEmpty() || canvasSize.isEmpty())
            return;

        final float avlWidth = surfaceSize.width - padding.left - padding.right - margin - margin;
        final float avlHeight = surfaceSize.height - padding.top - padding.bottom - margin - margin;
        // Example: a 1000x800 surface with no padding or margin and a 1920x1080 canvas gives
        // min(0.5208, 0.7407) = 0.5208.
        fitScale = Math.min(avlWidth / canvasSize.width, avlHeight / canvasSize.height);
        // After the first layout the current scale is kept and zoom is rederived against the new
        // fitScale, so a surface resize keeps the canvas's on-screen size.
        if(hasLayout) {
            zoom = scale / fitScale;

            // Puts the canvas's top-left at the surface centre shifted by the pointer.
            position.x = Math.round(surfaceSize.width / 2.0f - -pointerX);
            position.y = Math.round(surfaceSize.height / 2.0f - -pointerY);

            final float w = fitScale * canvasSize.width;
            final float h = fitScale * canvasSize.height;
            // canvasOffset is where the fitted canvas would sit when centred in the available
            // area; reported x and y are measured from it.
            canvasOffset.x = Math.round(padding.left + margin + (avlWidth - w) / 2.0f);
            canvasOffset.y = Math.round(padding.top + margin + (avlHeight - h) / 2.0f);
        }
        else {
            // Continuing the example: with zoom 1, scale is 0.5208, so w is 1000 and h is 562.5,
            // giving a position of (0, 119), which centres the canvas.
            scale = zoom * fitScale;
            hasLayout = true;

            final float w = scale * canvasSize.width;
            final float h = scale * canvasSize.height;

            position.x = Math.round((surfaceSize.width - w + padding.left - padding.right) / 2.0f);
            position.y = Math.round((surfaceSize.height - h + padding.top - padding.bottom) / 2.0f);

            // Matching the offset to the position makes the first reported x and y equal 0, 0.
            canvasOffset.set(position.x, position.y);
        }

       applyTransform(true);
    }

    /**
     * The clamp lets the top-left go no further than the surface's right or bottom edge, and no
     * further than minus the canvas size to the left or top. It reads canvasBounds as left by the
     * previous call, because the bounds are rebuilt only below.
     */
    final void applyTransform(boolean forced) {
        //
        // Right, left, up, down.
        //
        if(position.x > surfaceSize.width)
            position.x = surfaceSize.width;
        else if(position.x < -canvasBounds.width())
            position.x = -canvasBounds.width();

        if(position.y > surfaceSize.height)
            position.y = surfaceSize.height;
        else if(position.y < -canvasBounds.height())
            position.y = -canvasBounds.height();

        // Scaling about the origin and then translating maps canvas point (cx, cy) to (scale*cx +
        // position.x, scale*cy + position.y).
        matrix.reset();
        matrix.preScale(scale, scale, 0, 0);
        matrix.postTranslate(position.x, position.y);

        canvasBounds.set(0, 0, scale * canvasSize.width, scale * canvasSize.height);
        canvasBounds.offsetTo(position.x, position.y);

        final int percent = Math.round(zoom * 100);
        final int x = Math.round(position.x - canvasOffset.x);
        final int y = Math.round(position.y - canvasOffset.y);
        // An unforced call still stores the new values, so a later forced call with the same
        // values stays silent.
        if(lastPercent != percent || lastX != x || lastY != y) {
            lastPercent = percent;
            lastX = x;
            lastY = y;
            if(forced)
                listener.onTransformChanged(percent, x, y);
        }
    }
    
    
    public static final class CanvasSize {
        public int width = 0;
        public int height = 0;

        CanvasSize(int width, int height) {
        }

        public final void set(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public final boolean isEmpty() {
            // Counts as empty when either side is zero or negative.
            return (width <= 0) || (height <= 0);
        }

        @Override
        public final String toString() {
            return "Size(" + width + "x"+ height + ")";
        }
    }
    @Override
    public final String toString() {
        return "surface=" + surfaceSize.width + "x" + surfaceSize.height + " " +
                "canvas=" + canvasSize.width + "x" + canvasSize.height;
    }
}
