package com.raltaria.animator.videocreator.canvas.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasViewport;
import com.raltaria.animator.videocreator.canvas.draw.StrokeState;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;
import com.raltaria.animator.videocreator.canvas.history.event.HistoryEvent;
import com.raltaria.animator.videocreator.canvas.history.event.LayerSwapEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for brushes that turn touch input into strokes on the renderer's secondary canvas and, when
 * the touch ends, merge them into the base layer as one undoable event.
 */
public abstract class AbstractBrush {

    protected Context context;

    // Opacity of brush
    public float opacity;

    // Opacity converted to range [0, 255]
    int alpha;

    // Color of brush
    public int color;

    // Size of stroke
    public float strokeSize;

    // Stroke width adjusted to the canvas scale
    float scaledSize;

    // Blur level of brush
    public float blurLevel;

    protected CanvasRenderer surface;

    private final Rect dirtyRect;
    private final Rect undoRect;
    private final StrokeState strokeState;
    private final PointF lastPoint;

    /**
     * Interface for callbacks related to this brush.
     */
    public interface BrushListener {

        /**
         * Called after a draw action
         *
         * @param event Our action data
         */
        void onAction(HistoryEvent event);
    }

    /**
     * Must be set before a stroke ends; notifyListener calls it without a null check.
     */
    public BrushListener listener ;

    private DisplayMetrics displayMetrics;

    AbstractBrush(Context context, CanvasRenderer surface) {
        this.context = context;
        this.surface = surface;
        displayMetrics = context.getResources().getDisplayMetrics();

        strokeState = new StrokeState();
        dirtyRect = new Rect();
        undoRect = new Rect();
        lastPoint = new PointF();
    }

    /**
     * Loads all properties of brush from json definition
     *
     * @param root Json data
     * @throws JSONException Thrown when a property has an invalid value
     */
    public final void loadFromJson(JSONObject root) throws JSONException {

        // Keys that are absent leave the current value unchanged, so a partial definition only
        // overrides what it names.
        if (root.has("opacity")) {
            setOpacity((float) root.getDouble("opacity"));
        }

        if (root.has("color")) {
            setColor(root.getInt("color"));
        }

        if (root.has("strokeSize")) {
            setStrokeSize((float) root.getDouble("strokeSize"));
        }

        if (root.has("blurLevel")) {
            setBlurLevel((float) root.getDouble("blurLevel"));
        }
    }

    public abstract int getType();

    private float strokeSizePx;

    /**
     * Returns true only when the value changed, so setting the same value again skips applyAlpha
     * entirely.
     */
    public final boolean setOpacity(float opacity) {
        if (this.opacity != opacity) {
            this.opacity = opacity;
            // Opacity is expected in [0, 1]; for example 0.5 gives alpha 127 after truncation.
            // Values outside that range are not clamped here.
            alpha = (int) (255 * opacity);
            applyAlpha(alpha);
            return true;
        }

        return false;
    }

    public final boolean setBlurLevel(float blurLevel) {
        if (this.blurLevel != blurLevel) {
            this.blurLevel = blurLevel;
            applyBlur(blurLevel);
            return true;
        }

        return false;
    }

    /**
     * Subclasses read the alpha field in applyColor, so opacity should be set before color for the
     * color to carry the right alpha.
     */
    public final boolean setColor(int color) {
        if(this.color != color) {
            this.color = color;
            applyColor(color);
            return true;
        }

        return false;
    }

    /**
     * Only a changed stroke size recomputes the pixel size; a later change of viewport scale is
     * not picked up until the size itself changes.
     */
    public final boolean setStrokeSize(float strokeSize) {
        if(this.strokeSize != strokeSize) {
            this.strokeSize = strokeSize;

            final CanvasViewport viewport = surface.canvasState;

            // NOTE: Stroke size is given in millimeters and converted to screen px
            strokeSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, this.strokeSize, displayMetrics);


            float adjustedSize = getViewportAdjustedStrokeSize(viewport);

            // Apply new stroke size if changed
            if (scaledSize != adjustedSize) {
                applyStrokeWidth(adjustedSize);
                scaledSize = adjustedSize;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns stroke size adjusted relative to current canvas's base scale.
     * Falls back to 1 when the scale is zero or the result is not positive.
     *
     * @return Result stroke size
     */
    private float getViewportAdjustedStrokeSize(CanvasViewport viewport) {
        // NOTE: Because stroke size is applied within canvas, we need to adjust it when canvas is scaled to preview scene properly
        float baseScale = viewport.baseScale;
        float result = 1.0f;

        if (0 != baseScale) {
            float valueInCanvas = strokeSizePx / viewport.baseScale;
            if (valueInCanvas > 0) {
                result = valueInCanvas;
            }
        }

        return result;
    }

    protected abstract void applyAlpha(int alpha);

    protected abstract void applyColor(int color);

    protected abstract void applyBlur(float blurLevel);

    protected abstract void applyStrokeWidth(float strokeSize);

    /**
     * Called once when first input has begun (see onInputEvent).
     * Override this method if a special logic is needed when user started touching canvas
     *
     * @param canvas Drawing canvas
     */
    protected void beginStroke(Canvas canvas, StrokeState state) {
        drawStroke(canvas, state);
    }

    /**
     * Called when the touch ends to draw the final part of the stroke.
     *
     * @param canvas Drawing canvas
     */
    protected void drawDot(Canvas canvas, StrokeState state) {
        drawStroke(canvas, state);
    }

    /**
     * Draws stroke.
     *
     * @param canvas Drawing canvas
     */
    protected void drawStroke(Canvas canvas, StrokeState state) {}

    /**
     * Handles input event
     * @param touch Single touch event.
     * @return True if handled; otherwise false
     */
    public boolean onInputEvent(TouchInput touch) {

        // The width is read once per event so every dirty-rect expansion in this event uses the
        // same size.
        final float size = scaledSize;

        // Map touch position to canvas coordinates
        final float[] point = touch.mapEventPoint(0);
        final float motionX = point[0];
        final float motionY = point[1];

        // Draw objects
        final Rect dirtyRect = this.dirtyRect;
        final Rect undoRect = this.undoRect;
        final CanvasRenderer surface = this.surface;
        final Canvas secondaryCanvas = surface.secondCanvas;

        // Loading fields
        final StrokeState strokeState = this.strokeState;
        final PointF lastPoint = this.lastPoint;

        // Each case takes drawLock around canvas work; an interrupted acquire returns false
        // without changing the stroke.
        switch (touch.event.getActionMasked()) {


            case MotionEvent.ACTION_DOWN:
                // A new stroke starts from an empty path and zeroed state, so nothing carries over
                // from the previous stroke.
                strokeState.path.reset();
                strokeState.center.set(0, 0);
                strokeState.width = 0;
                strokeState.height = 0;
                strokeState.rotation = 0;

                strokeState.center.set(motionX, motionY);
                strokeState.path.moveTo(motionX, motionY);

                // The touch offsets are stored in height and rotation; subclasses read them as
                // pressure-like inputs.
                strokeState.height = touch.offsetY;
                strokeState.rotation = touch.offsetX;

                // Save last point touch
                lastPoint.set(motionX, motionY);

                // Calculate dirty rect
                surface.expandDirtyRect(dirtyRect, motionX, motionY, size, true);
                // undoRect starts equal to the first dirty rect and only grows, so at the end it
                // covers the whole stroke.
                undoRect.set(dirtyRect);

                // Draw stroke
                try {
                    surface.drawLock.acquire();
                    try {
                        secondaryCanvas.save();
                        {
                            // Change canvas clip
                            secondaryCanvas.clipRect(dirtyRect);

                            // Draw on secondary canvas
                            beginStroke(secondaryCanvas, strokeState);
                        }
                        secondaryCanvas.restore();

                        // Schedule refresh of dirty rect
                        surface.scheduleRefresh(dirtyRect, true);
                    } finally {
                        surface.drawLock.release();
                    }

                } catch (InterruptedException e) {
                    Log.w("AbstractBrush", "onInputEvent() :: ACTION_DOWN -> acquire lock failed");
                    // Cancel the action
                    return false;
                }

                break;


            // When user stopped touching surface
            case MotionEvent.ACTION_UP: {

                try {
                    surface.drawLock.acquire();
                } catch (InterruptedException e) {
                    Log.w("AbstractBrush", "onInputEvent() :: ACTION_UP -> acquire lock failed");

                    // Cancel the action
                    return false;
                }

                try {
                    // Expand dirty rect
                    surface.expandDirtyRect(dirtyRect, motionX, motionY, size, false);
                    surface.expandDirtyRect(undoRect, motionX, motionY, size, false);

                    // Also calculate previous point as perfect circle is not drawn inside middle point
                    surface.expandDirtyRect(dirtyRect, lastPoint.x, lastPoint.y, size, false);
                    surface.expandDirtyRect(undoRect, lastPoint.x, lastPoint.y, size, false);

                    // Draw last segment on secondary canvas
                    strokeState.height = touch.offsetY;
                    strokeState.rotation = touch.offsetX;

                    // Add last point in current batch
                    strokeState.path.quadTo(lastPoint.x, lastPoint.y, motionX, motionY);

                    lastPoint.set(motionX, motionY);

                    secondaryCanvas.save();
                    secondaryCanvas.clipRect(dirtyRect);
                    {
                        // Always draw last point
                        drawDot(secondaryCanvas, strokeState);
                    }
                    secondaryCanvas.restore();

                    // Crop layer image to affected area ("restore point" for undo action)
                    final Bitmap beforeImage = surface.cropBaseLayer(2, undoRect);

                    // If the crop fails, the stroke stays on the secondary layer unmerged and no
                    // history event is sent.
                    if (beforeImage != null) {
                        // Build undo action
                        final LayerSwapEvent.SnapshotBuilder builder = new LayerSwapEvent.SnapshotBuilder();
                        builder.setData(beforeImage, undoRect);

                        // Merge second layer data to primary layer
                        surface.mergeSecondLayer(undoRect);
                        surface.clearLayer(3, undoRect, false);

                        // Notify listener
                        notifyListener(builder.build());

                        // Update views
                        surface.scheduleRefresh(undoRect, true);

                        // Cleanup
                        beforeImage.recycle();
                    } else {
                        Log.e("AbstractBrush", "onInputEvent() -> Failed to create undo history event!");
                    }

                } finally {
                    surface.drawLock.release();
                }

            }
            break;


            // The path is extended to the midpoint of the last and current touch, with the last
            // touch as control point, which keeps joins between segments smooth.
            case MotionEvent.ACTION_MOVE: {

                final float spaceX = (lastPoint.x + motionX) / 2;
                final float spaceY = (lastPoint.y + motionY) / 2;

                // Skip drawing if point is the same as previous
                if (lastPoint.equals(motionX, motionY)) {
                    return true;
                }

                // Expand dirty rect
                surface.expandDirtyRect(dirtyRect, spaceX, spaceY, size, false);
                surface.expandDirtyRect(undoRect, spaceX, spaceY, size, false);

                // Also calculate previous point as perfect circle is not drawn inside middle point
                surface.expandDirtyRect(dirtyRect, lastPoint.x, lastPoint.y, size, false);
                surface.expandDirtyRect(undoRect, lastPoint.x, lastPoint.y, size, false);

                strokeState.height = touch.offsetY;
                strokeState.rotation = touch.offsetX;
                strokeState.path.quadTo(lastPoint.x, lastPoint.y, spaceX, spaceY);

                lastPoint.set(motionX, motionY);

                // Draw on the Canvas
                try {
                    surface.drawLock.acquire();

                    try {
                        secondaryCanvas.save();
                        secondaryCanvas.clipRect(dirtyRect);
                        {
                            // Draw on secondary layer
                            drawStroke(secondaryCanvas, strokeState);
                        }
                        secondaryCanvas.restore();

                        // Schedule refresh of dirty rect
                        surface.scheduleRefresh(dirtyRect, true);
                    } finally {
                        surface.drawLock.release();
                    }

                    // Reset dirty rect
                    surface.expandDirtyRect(dirtyRect, spaceX, spaceY, size, true);

                } catch (InterruptedException e) {
                    Log.w("AbstractBrush", "onInputEvent() :: ACTION_MOVE -> acquire lock failed");
                    // Cancel the action
                    return false;
                }


            }
            break;


            // A cancelled stroke clears only the secondary layer over undoRect; the base layer is
            // never touched and no history event is sent.
            case MotionEvent.ACTION_CANCEL: {

                try {
                    surface.drawLock.acquire();
                } catch (InterruptedException e) {
                    Log.w("AbstractBrush", "onInputEvent() :: ACTION_CANCEL -> acquire lock failed");
                    return false;
                }

                try {
                    // Clear layer within the undo area
                    surface.clearLayer(3, undoRect, true);

                } finally {
                    surface.drawLock.release();
                }

            }
            break;


            default:
                break;
        }

        // Event is handled
        return true;
    }

    /**
     * Throws if listener is null.
     */
    public final void notifyListener(HistoryEvent event) {
        listener.onAction(event);
    }
}
