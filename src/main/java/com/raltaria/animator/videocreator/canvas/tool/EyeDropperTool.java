/*
 * Eye-dropper tool: activation draws the renderer's layers into a canvas-sized sample bitmap. Each
 * touch then converts the finger position from surface to image coordinates, reads the pixel there
 * and tints the cursor ring with it. The cursor is drawn with its bottom center on the touch
 * point, and the sample is taken half a sample-area height above the touch in image coordinates.
 * Touch-up reports the color to colorListener, while cancel restores the color and cursor position
 * saved at touch-down. Sampling holds the renderer's drawLock, and the bitmap is recycled on
 * deactivation.
 */
package com.raltaria.animator.videocreator.canvas.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasViewport;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;
import com.raltaria.animator.videocreator.drawables.EyeDropperDrawable;

public class EyeDropperTool extends Tool {

    private static final String TAG = "com.raltaria.animator.videocreator.canvas.d.b";

    // cursor
    private EyeDropperDrawable cursor;
    private Rect cursorBounds;
    /**
     * Cursor footprint in image coordinates: sized at touch-down as the cursor size divided by the
     * zoom scale, rounded up, and moved with each sample to build refresh regions.
     */
    private final Rect sampleBounds;
    /**
     * Surface translation of the cursor's top-left corner, used by draw.
     */
    private final PointF offset;
    private final Rect previousBounds;

    // last picked color
    private int pickedColor;
    /**
     * Color saved at touch-down, restored on cancel.
     */
    private int savedIndex;
    private final PointF savedOffset;

    // reference to a sample buffer
    private Bitmap sampleBitmap;
    private final Rect dirtyRect;

    /**
     * draw re-samples at the cursor only while neither flag is set, as at first and after a
     * cancel; after a touch-up the picked color stays fixed.
     */
    private boolean dragging;
    private boolean lifted;
    private float lastX;
    private float lastY;

    // external callbacks
    public ColorPickListener colorListener;

    public EyeDropperTool(Context context, CanvasRenderer canvasRenderer, Tool.ToolListener toolListener) {
        super(context, canvasRenderer, toolListener, 6, "Eye dropper");

        pickedColor = 0xffffffff;
        offset = new PointF(0, 0);
        savedOffset = new PointF(0, 0);

        cursor = new EyeDropperDrawable(context);
        cursorBounds = new Rect();
        sampleBounds = new Rect();

        dirtyRect = new Rect();
        previousBounds = new Rect();

        // Cursor bounds stay at the origin; draw moves the cursor by translating the canvas by
        // offset.
        cursorBounds.set(
                0, 0, cursor.getIntrinsicWidth(), cursor.getIntrinsicHeight()
        );
        cursor.setBounds(cursorBounds);
    }

    @Override
    protected final void onActivate() {
        // create layers bitmaps
        CanvasViewport.CanvasSize surfaceSize = canvasHost.canvasState.surfaceSize;
        CanvasViewport.CanvasSize canvasSize = canvasHost.canvasState.canvasSize;

        // createBitmap throws IllegalArgumentException for a zero or negative size; that is
        // logged, and no layers are copied if sampleBitmap is null.
        try {
            sampleBitmap = Bitmap.createBitmap(
                    canvasSize.width, canvasSize.height, Bitmap.Config.ARGB_8888
            );
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "onActive()", e);
        }

        if (null != sampleBitmap) {
            // acquire pixel data
            Canvas drawer = new Canvas(sampleBitmap);

            if (null != canvasHost.layerTop) {
                drawer.drawBitmap(canvasHost.layerTop, 0, 0, null);
            }

            if (null != canvasHost.layerTop) {
                drawer.drawBitmap(canvasHost.layerBase, 0, 0, null);
            }

            if (null != canvasHost.layerTop) {
                drawer.drawBitmap(canvasHost.layerThird, 0, 0, null);
            }
        }

        // With surface height 1000 and a 100-pixel cursor this gives 550; the cursor bottom lands
        // there, which puts the cursor centered on the surface.
        float initialOffset = surfaceSize.height / 2.0f + cursorBounds.height() / 2.0f;

        sampleAt(surfaceSize.width / 2.0f, initialOffset, true, false);
    }

    @Override
    protected final void onReset() {
        pickedColor = 0;
        notifyToolChanged();
    }

    @Override
    protected final void onDeactivate() {
        // destroy layers bitmaps
        if (null != sampleBitmap) {
            sampleBitmap.recycle();
            sampleBitmap = null;
        }
        canvasHost.syncRefresh(null);
    }

    // ------------------------------------------------------------------------
    // InputListener
    // ------------------------------------------------------------------------

    @Override
    public final boolean onTouchEvent(TouchInput touchInput) {
        // Only pointer 0 is read, and getAction is not masked, so actions from other pointers
        // match no case and are ignored; every event is consumed.
        float x = touchInput.event.getX(0);
        float y = touchInput.event.getY(0);

        switch (touchInput.event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                dragging = true;
                lifted = false;

                lastX = x;
                lastY = y;

                savedIndex = pickedColor;
                savedOffset.set(offset);

                previousBounds.setEmpty();

                // For example, a 120 by 160 cursor at scale 2 gives a 60 by 80 sample area; at
                // scale 3 it gives 40 by 54 after rounding up.
                float scale = canvasHost.canvasState.scale;

                sampleBounds.set(
                        0, 0,
                        (int) Math.ceil((float) cursorBounds.width() / scale),
                        (int) Math.ceil((float) cursorBounds.height() / scale)
                );

                sampleAt(x, y, true, true);
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves under half a pixel on both axes do not resample.
                float deltaX = Math.abs(lastX - x);
                float deltaY = Math.abs(lastY - y);

                if (0.5f <= deltaX || 0.5f <= deltaY) {
                    lastX = x;
                    lastY = y;

                    sampleAt(x, y, false, true);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // revert back
                pickedColor = savedIndex;
                cursor.setRingColor(pickedColor);

                // reset position
                offset.set(savedOffset);

                // no longer tracking movement
                dragging = false;
                lifted = false;
                break;

            case MotionEvent.ACTION_UP:

                // Samples the final position before the color is reported.
                deltaX = Math.abs(lastX - x);
                deltaY = Math.abs(lastY - y);

                if (0.5f <= deltaX || 0.5f <= deltaY) {
                    lastX = x;
                    lastY = y;

                    sampleAt(x, y, false, true);
                }

                // lift the cursor, notify the drawing tool
                dragging = false;
                lifted = true;

                notifyToolChanged();

                if (null != colorListener) {
                    colorListener.onColorPicked(pickedColor);
                }
                break;
        }
        return true;
    }

    // ------------------------------------------------------------------------
    // Paintable
    // ------------------------------------------------------------------------

    @Override
    public final void draw(Canvas target, Rect dirty) {
        // resolve cursor color based on offset position
        if (!dragging && !lifted) {
            // Converts the cursor center from surface to image coordinates and samples half a
            // sample-area height above it, so the ring updates each frame while idle.
            int color;

            // acquire dimensions

            CanvasViewport viewport = canvasHost.canvasState;
            PointF position = viewport.position;

            // convert surface coords to image coords
            float docX = (offset.x + cursorBounds.centerX() - position.x) / viewport.scale;
            float docY = (offset.y + cursorBounds.centerY() - position.y) / viewport.scale;

            color = pixelAt((int) docX, (int) (docY - sampleBounds.height() / 2.0f));

            cursor.setRingColor(color);
            setPickedColor(color, false);
        }

        // save and restore keep the translation from carrying over to later drawing on the target.
        target.save();
        target.translate(offset.x, offset.y);
        cursor.draw(target);
        target.restore();
    }

    // ------------------------------------------------------------------------
    // Internal API
    // ------------------------------------------------------------------------

    private void sampleAt(float x, float y, boolean force, boolean notify) {
        // If waiting for drawLock is interrupted, the method returns without sampling, moving the
        // cursor or changing the color.
        try {
            canvasHost.drawLock.acquire();
        } catch (InterruptedException e) {
            Log.w(TAG, "onInputEvent() -> acquire lock failed");
            return;
        }

        int p;
        try {
            // acquire dimensions
            CanvasViewport viewport = canvasHost.canvasState;
            PointF position = viewport.position;

            // convert surface coords to image coords
            float docX = (x - position.x) / viewport.scale;
            // Both axes subtract the viewport position and divide by scale: touch x 300,
            // position.x 100 and scale 2 give image x 100.
            float docY = (y - position.y) / viewport.scale;

            // acquire sampling color
            p = pixelAt((int) docX, (int) (docY - sampleBounds.height() / 2.0f));

            cursor.setRingColor(p);

            // update cursor position
            sampleBounds.offsetTo(
                    (int) (docX - sampleBounds.width() / 2.0f),
                    (int) (docY - sampleBounds.height())
            );

            // create dirty area
            dirtyRect.set(previousBounds);
            // The refresh region is the old sample area united with the new one; right after
            // touch-down previousBounds is empty, so the region is just the new area.
            dirtyRect.union(sampleBounds);
            previousBounds.set(sampleBounds);

            // Puts the cursor's bottom center on the touch point.
            offset.set(
                    x - cursorBounds.width() / 2.0f,
                    y - cursorBounds.height()
            );

            // refresh the dirty area
            canvasHost.scheduleRefresh(force ? null : dirtyRect, true);

        } finally {
            canvasHost.drawLock.release();
        }

        // Applied after the lock is released.
        setPickedColor(p, notify);
    }

    private void setPickedColor(int color, boolean notify) {
        if (pickedColor != color) {
            pickedColor = color;
        }
    }

    /**
     * No bitmap (before activation, after deactivation or after a failed createBitmap), or
     * coordinates outside it, give 0.
     */
    private int pixelAt(int x, int y) {
        int pixel = 0;

        Bitmap buffer = sampleBitmap;

        if (null != buffer && 0 <= x && 0 <= y && x < buffer.getWidth() && y < buffer.getHeight()) {
            pixel = buffer.getPixel(x, y);
        }

        return pixel;
    }

    // ------------------------------------------------------------------------
    // Listener
    // ------------------------------------------------------------------------

    public interface ColorPickListener {

        void onColorPicked(int color);

    }
}
