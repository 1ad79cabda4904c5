/*
 * Erases pixels from the base layer along a touch stroke, replacing the base brush's input
 * handling with its own. While the finger moves, a preview of the stroke is painted on the
 * renderer's second canvas with a paint that samples the top layer bitmap, plus a hairline ring
 * marking the eraser footprint. On release, the affected area of the base layer is first cropped
 * into an undo snapshot; the accumulated path is then drawn onto the base canvas with a DST_OUT
 * paint, and the snapshot goes to the listener as a history event. Two rectangles are kept: one
 * covers only the latest move and is reset after every repaint, the other grows to bound the whole
 * stroke for undo, erasing and cancel.
 */
package com.raltaria.animator.videocreator.canvas.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;
import com.raltaria.animator.videocreator.canvas.history.event.LayerSwapEvent;

public final class EraserBrush extends AbstractBrush {

    /**
     * Area repainted for the current event. ACTION_DOWN starts it at the touch point, and each
     * ACTION_MOVE resets it to the latest midpoint once drawn, so a repaint covers only the newest
     * segment plus the previous ring.
     */
    private final Rect dirtyRect;
    /**
     * Grows over the whole stroke and is only restarted by the next ACTION_DOWN. It bounds the
     * undo snapshot, the erase clip, and the area cleared on release or cancel.
     */
    private final Rect undoRect;

    /**
     * Previous raw touch position in canvas coordinates. It is the quadratic control point, and
     * the midpoint between it and the new touch is where the curve ends, which smooths the stroke.
     */
    private final PointF lastPoint;

    /**
     * Smoothed stroke built from ACTION_DOWN onward. The preview redraws it whole on every move,
     * and ACTION_UP erases with it.
     */
    private final Path path;
    /**
     * Used on ACTION_UP to tell a path that has length from a tap that produced none.
     */
    private final PathMeasure pathMeasure;

    /**
     * Preview paint; its shader is replaced on every ACTION_DOWN.
     */
    private final Paint strokePaint;
    /**
     * DST_OUT removes destination alpha in proportion to the source alpha, so with a lower opacity
     * a release thins the base pixels rather than clearing them fully.
     */
    private final Paint eraserPaint;
    /**
     * Black ring showing the eraser footprint. Its width is never set, so it draws as a hairline,
     * and no blur or opacity is applied to it.
     */
    private final Paint outlinePaint;
    private final Paint maskPaint;

    /**
     * Last filter built by updateBlur; it is replaced with a new one whenever size or blur level
     * change.
     */
    private BlurMaskFilter blurFilter;

    public EraserBrush(Context context, CanvasRenderer surface) {
        super(context, surface);

        dirtyRect = new Rect();
        undoRect = new Rect();

        lastPoint = new PointF();

        path = new Path();
        pathMeasure = new PathMeasure();

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        eraserPaint = new Paint();
        eraserPaint.setAntiAlias(true);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeJoin(Paint.Join.ROUND);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);
        maskPaint.setColor(Color.BLACK);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.BLACK);

        // Size is set first so that scaledSize is known when setBlurLevel computes the blur
        // radius. During setStrokeSize, blurLevel is still zero, so applyStrokeWidth skips the
        // blur.
        setStrokeSize(7.0f);
        setBlurLevel(0.4f);
    }

    @Override
    protected final void applyAlpha(int alpha) {
        // Only the preview and erase paints take the opacity; the outline ring keeps its own
        // alpha.
        strokePaint.setAlpha(alpha);
        eraserPaint.setAlpha(alpha);
    }

    /**
     * Color is ignored: the preview takes its pixels from the shader, and the erase only uses
     * alpha.
     */
    @Override
    protected final void applyColor(int color) {
    }

    @Override
    protected final void applyBlur(float blurLevel) {
        // scaledSize is already current here, because setBlurLevel does not change the stroke
        // width.
        updateBlur(blurLevel, scaledSize);
    }

    // The width is passed in because scaledSize is still the old value while applyStrokeWidth runs.
    private void updateBlur(float blurLevel, float width) {
        // The blur radius is a fraction of the stroke's half width. A 20 px scaled stroke with
        // blur level 0.4 gives 10 * 0.4 = 4 px.
        final float strokeSize = width / 2.0f;
        final float blurSize = strokeSize * blurLevel;

        // A zero or negative result removes the filter from all three paints instead of building
        // one.
        if( blurSize > 0.0f ) {
            blurFilter = new BlurMaskFilter(blurSize, BlurMaskFilter.Blur.NORMAL);
            strokePaint.setMaskFilter(blurFilter);
            maskPaint.setMaskFilter(blurFilter);
            eraserPaint.setMaskFilter(blurFilter);
        } else {
            strokePaint.setMaskFilter(null);
            maskPaint.setMaskFilter(null);
            eraserPaint.setMaskFilter(null);
        }
    }

    @Override
    protected final void applyStrokeWidth(float strokeSize) {
        strokePaint.setStrokeWidth(strokeSize);
        eraserPaint.setStrokeWidth(strokeSize);
        maskPaint.setStrokeWidth(strokeSize);

        // Reapply blur level
        if( blurLevel > 0.0f ) {
            // A new width changes the blur radius, so the filter is rebuilt from the new width.
            // With a zero level the paints are left as they are.
            updateBlur(blurLevel, strokeSize);
        }
    }

    @Override
    public final int getType() {
        // Type code 0 identifies this brush; the spray, highlighter and pen brushes return 3, 4
        // and 5.
        return 0;
    }

    @Override
    public final boolean onInputEvent(TouchInput touch) {
        final CanvasRenderer surface = this.surface;

        final Canvas paintCanvas = surface.secondCanvas;
        final PointF lastPoint = this.lastPoint;

        final Rect dirtyRect = this.dirtyRect;
        final Rect undoRect = this.undoRect;
        final float scaledSize = this.scaledSize;

        // Only the first pointer is used, mapped into canvas coordinates, the same space as the
        // layers and rectangles.
        final float[] point = touch.mapEventPoint(0);
        final float motionX = point[0];
        final float motionY = point[1];

        switch (touch.event.getActionMasked()) {


            case MotionEvent.ACTION_DOWN:
            {
                // A fresh shader is built on the current top layer bitmap for each stroke. With no
                // local matrix, a BitmapShader maps bitmap pixel (x, y) to canvas (x, y), so the
                // preview reproduces that layer's pixels under the stroke.
                final BitmapShader shader = new BitmapShader(surface.layerTop, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                strokePaint.setShader(shader);


                // Expand dirty rect
                surface.expandDirtyRect(dirtyRect, motionX, motionY, scaledSize, true);
                // The undo area starts as this same padded rectangle and only grows from here.
                undoRect.set(dirtyRect);

                // Start creating path
                path.reset();
                path.moveTo(motionX, motionY);
                lastPoint.set(motionX, motionY);

                // Draw on the Canvas

                try {
                    surface.drawLock.acquire();

                    try {
                        paintCanvas.save();
                        {
                            // Change canvas clip
                            paintCanvas.clipRect(dirtyRect);

                            // Clears whatever was drawn before inside the clip, such as a leftover
                            // ring, before the first dot is painted.
                            paintCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                            // Draw on secondary layer
                            strokePaint.setStyle(Paint.Style.FILL);
                            // FILL is switched on just for the starting dot and then restored,
                            // because the move preview strokes the path with this same paint.
                            paintCanvas.drawCircle(motionX, motionY, scaledSize / 2, strokePaint);
                            strokePaint.setStyle(Paint.Style.STROKE);

                            paintCanvas.drawCircle(motionX, motionY, scaledSize / 2, outlinePaint);
                        }
                        paintCanvas.restore();

                        // Schedule refresh of dirty rect
                        surface.scheduleRefresh(dirtyRect, true);
                    } finally {

                        surface.drawLock.release();
                    }



                } catch (InterruptedException e) {
                    // Interrupted while waiting: nothing was drawn, and false reports the event as
                    // not handled.
                    Log.w("EraserDrawPaint", "onMoveTouch() -> acquire lock failed");
                    // Cancel the action
                    return false;
                }

            }

            break;


            case MotionEvent.ACTION_UP:
            {
                // Save center point
                final float spaceX = (lastPoint.x + motionX) / 2.0f;
                // Same midpoint smoothing as on move: the curve ends halfway to the release point,
                // not at it.
                final float spaceY = (lastPoint.y + motionY) / 2.0f;

                // Get main layer canvas
                final Canvas mainCanvas = surface.baseCanvas;

                // A release at the last move point adds no segment, which also keeps a tap's path
                // at zero length.
                if (!lastPoint.equals(motionX, motionY)) {
                    // Expand dirty rect
                    surface.expandDirtyRect(dirtyRect, spaceX, spaceY, scaledSize, false);
                    surface.expandDirtyRect(undoRect, spaceX, spaceY, scaledSize, false);

                    // Also calculate previous point as perfect circle is not drawn inside middle point
                    surface.expandDirtyRect(dirtyRect, lastPoint.x, lastPoint.y, scaledSize, false);
                    surface.expandDirtyRect(undoRect, lastPoint.x, lastPoint.y, scaledSize, false);

                    path.quadTo(lastPoint.x, lastPoint.y, spaceX, spaceY);
                }


                try {
                    // The lock is taken outside the try, so the finally below only releases a lock
                    // that is actually held.
                    surface.drawLock.acquire();
                } catch (InterruptedException e) {
                    Log.w("EraserDrawPaint", "onUpTouch() -> acquire lock failed");
                    // Cancel the action
                    return false;
                }

                try {

                    // Crop layer image to affected area ("restore point" for undo action)
                    final Bitmap beforeImage = surface.cropBaseLayer(2, undoRect);

                    // The crop is taken before erasing, so it holds the pixels the undo event
                    // restores. If it fails, nothing is erased and no event is sent, but the lock
                    // is still released.
                    if (beforeImage != null) {
                        final PathMeasure pathMeasure = this.pathMeasure;
                        // forceClosed is false, so the measured length is that of the open stroke.
                        pathMeasure.setPath(path, false);

                        mainCanvas.save();
                        mainCanvas.clipRect(undoRect);
                        {
                            // Zero length means only ACTION_DOWN happened, or every move repeated
                            // the last point. The tap is then erased as a filled disc of the
                            // stroke diameter at the release point.
                            if( 0.0f < pathMeasure.getLength() ) {
                                mainCanvas.drawPath(path, eraserPaint);
                            } else {
                                // If user stopped touching after first action
                                eraserPaint.setStyle(Paint.Style.FILL);
                                mainCanvas.drawCircle(motionX, motionY, scaledSize / 2.0f, eraserPaint);
                                eraserPaint.setStyle(Paint.Style.STROKE);
                            }
                        }
                        mainCanvas.restore();

                        // Clear layer within the undo area
                        surface.clearLayer(3, undoRect, false);

                        // Create undo action
                        final LayerSwapEvent.SnapshotBuilder builder = new LayerSwapEvent.SnapshotBuilder();
                        // The builder gets the pre-erase crop and the rectangle it came from.
                        builder.setData(beforeImage, undoRect);

                        // Notify listener
                        notifyListener(builder.build());

                        // Update views
                        surface.scheduleRefresh(undoRect, true);

                        // Cleanup
                        beforeImage.recycle();
                    } else {
                        Log.e("EraserDrawPaint", "onUpTouch() -> Failed to create undo history event!");
                    }

                } finally {
                    surface.drawLock.release();
                }
            }

            break;


            case MotionEvent.ACTION_MOVE:
            {
                // Save center point
                final float spaceX = (lastPoint.x + motionX) / 2;
                final float spaceY = (lastPoint.y + motionY) / 2;

                if (lastPoint.equals(motionX, motionY)) {
                    // An unchanged point returns true without drawing, leaving the rectangles and
                    // the path as they are.
                    return true;
                }

                // Update dirty rect
                surface.expandDirtyRect(dirtyRect, spaceX, spaceY, scaledSize, false);
                surface.expandDirtyRect(undoRect, spaceX, spaceY, scaledSize, false);

                // Also calculate previous point as perfect circle is not drawn inside middle point
                surface.expandDirtyRect(dirtyRect, lastPoint.x, lastPoint.y, scaledSize, false);
                surface.expandDirtyRect(undoRect, lastPoint.x, lastPoint.y, scaledSize, false);

                // Update path
                final float lastX = lastPoint.x;
                final float lastY = lastPoint.y;
                // Straight distance between the previous and new raw points; for example, (0, 0)
                // to (1, 1) gives about 1.41, which is under the threshold.
                final float distance = (float) Math.sqrt(
                    (lastX - motionX) * (lastX - motionX) +
                    (lastY - motionY) * (lastY - motionY)
                );

                // Moves shorter than 2 px extend the path with a straight segment to the midpoint;
                // longer moves use the previous point as the curve's control point.
                if(distance < 2) {
                    path.lineTo(spaceX, spaceY);

                } else {
                    path.quadTo(lastPoint.x, lastPoint.y, spaceX, spaceY);
                }

                lastPoint.set(motionX, motionY);

                try {
                    surface.drawLock.acquire();

                    try {
                        paintCanvas.save();
                        paintCanvas.clipRect(dirtyRect);
                        {
                            // The clip covers the reset rectangle from the last move, which holds
                            // the previous ring. Clearing it and redrawing the whole path removes
                            // that ring and keeps the translucent preview from adding up where the
                            // path is painted again.
                            paintCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                            // Draw eraser on screen
                            paintCanvas.drawPath(path, strokePaint);

                            // Draw outline of the eraser
                            paintCanvas.drawCircle(spaceX, spaceY, scaledSize / 2, outlinePaint);
                        }
                        paintCanvas.restore();


                        // Schedule refresh of dirty rect
                        surface.scheduleRefresh(dirtyRect, true);

                    } finally {
                        surface.drawLock.release();
                    }

                    // Reset dirty rect
                    surface.expandDirtyRect(dirtyRect, spaceX, spaceY, scaledSize, true);

                } catch (InterruptedException e) {
                    Log.w("EraserDrawPaint", "onMoveTouch() -> acquire lock failed");
                    // Cancel the action
                    return false;
                }


            }
            break;


            case MotionEvent.ACTION_CANCEL:
            {
                // The partial path is discarded. The base layer is untouched during a stroke, so
                // clearing the undo area is all the cancel has to do.
                path.reset();

                try {
                    surface.drawLock.acquire();
                } catch (InterruptedException e) {
                    Log.w("EraserDrawPaint", "onCancelTouch() -> acquire lock failed");

                    // Cancel the action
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
}
