/*
 * Places a bitmap over the canvas so the user can move, scale, rotate and flip it through a
 * TransformSelector, and records each committed placement as a history event. setImage retains the
 * image, copies the current base layer into backLayer and commits the starting transform.
 * renderLayers and onTouchEvent then repeat one sequence: copy that snapshot back onto layer 2,
 * erase the path region on the base canvas, and draw the image at the current transform. During a
 * gesture the image goes to the scratch (second) canvas; on up or cancel it is stamped onto the
 * base canvas and committed. clearLayers drops every bitmap reference and empties the scratch
 * canvas.
 */
package com.raltaria.animator.videocreator.canvas.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.bitmap.BitmapRef;
import com.raltaria.animator.videocreator.canvas.bitmap.RefCountedBitmap;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;
import com.raltaria.animator.videocreator.canvas.history.event.BitmapDrawEvent;
import com.raltaria.animator.videocreator.canvas.history.event.HistoryEvent;
import com.raltaria.animator.videocreator.canvas.touch.TapDetector;
import com.raltaria.animator.videocreator.canvas.touch.TransformSelector;

public final class ImageTool extends Tool implements TransformSelector.TransformListener, Transformable {

    private static final String TAG = TextTool.class.getName();

    /**
     * The constructor takes a reference of its own to the source bitmap, while matrix, bounds and
     * point are stored as given. In setImage, null bounds fall back to the bitmap's full size and
     * a null point leaves the anchor unchanged.
     */
    public static final class ImageState {
        public RefCountedBitmap bitmap;
        public Matrix matrix;
        public RectF bounds;
        public PointF point;

        public ImageState(RefCountedBitmap source, Matrix matrix, RectF bounds, PointF point) {
            this.bitmap = source.retain();// acquire a reference to bitmap
            this.matrix = matrix;
            this.bounds = bounds;
            this.point = point;
        }
    }

    /**
     * Receives the TransformSelector callbacks forwarded at the end of the class; each forward is
     * skipped when imageListener is null.
     */
    public interface ImageListener {
        void onResize(int width, int height);
        void onRotate(float angle);
        void onMove(int x, int y);
    }

    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * backShader and backLayer both wrap the same mutable copy of the base layer, taken in
     * setImage; imageShader and imageLayer both refer to the placed image.
     */
    private BitmapRef backShader;
    private BitmapRef imageShader;
    private RefCountedBitmap backLayer;
    private RefCountedBitmap imageLayer;
    /**
     * Region erased with pathPaint on the base canvas before each redraw, so the area the image
     * was cut from stays empty; may be null.
     */
    private Path path;

    public final TransformSelector transform;
    private boolean drawEnabled;

    /**
     * Last committed transform, used as the "before" values of the next BitmapDrawEvent;
     * clearLayers resets matrix and bounds to null but keeps point.
     */
    private Matrix matrix;
    private RectF bounds;
    private PointF point;
    private final TapDetector gestureFilter;

    private final Handler handler;
    private final Rect dirtyRect;
    /**
     * Remembers the area drawn last time so a redraw also refreshes the image's previous position.
     */
    private final Rect prevDirtyRect;
    public ImageListener imageListener;

    // Public initialization
    public ImageTool(Context context, CanvasRenderer canvas, ToolListener listener) {
        super(context, canvas, listener, 8, "Image");

        // CLEAR mode makes drawing the path set its pixels to transparent instead of painting
        // them.
        pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        transform = new TransformSelector(context, canvas, this);
        transform.keepAspectRatio = true;

        dirtyRect = new Rect();
        prevDirtyRect = new Rect();

        handler = new Handler();
        gestureFilter = new TapDetector(context);
    }

    /**
     * Does nothing when the state has no bitmap. Otherwise the old image references are released
     * before the new ones are taken, so the tool holds one reference per field. With shouldEdit
     * true, draw shows the transform handles; with false, a tool-changed notification is posted
     * instead.
     */
    public final void setImage(ImageState state, Path path, final boolean shouldEdit) {
        if (state.bitmap == null) {
            return;
        }

        if (imageLayer != null) {
            imageLayer.release();
        }
        if (imageShader != null) {
            imageShader.release();
        }

        imageLayer = state.bitmap.retain();
        // Wraps the raw bitmap separately from imageLayer; applyTransform shares this wrapper into
        // each history event as the image snapshot.
        imageShader = BitmapRef.wrap(state.bitmap.getBitmap());
        RectF bounds;

        // Example: a 200x100 bitmap given without bounds gets bounds (0, 0, 200, 100).
        if (state.bounds == null) {
            Bitmap bmp = state.bitmap.getBitmap();
            bounds = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
        } else {
            bounds = new RectF(state.bounds);
        }

        transform.setMatrix(state.matrix);
        transform.setBounds(bounds);
        if (state.point != null) {
            transform.setAnchor(state.point.x, state.point.y);
        }
        this.path = path;
        drawEnabled = shouldEdit;

        // Create back layer
        final Bitmap src = canvasHost.layerBase;
        // Mutable copy of the base layer before the image is stamped on it. Bitmap.copy can return
        // null; in that case the previous back layer stays in place.
        final Bitmap srcCopy = src.copy(src.getConfig(), true);

        if (srcCopy != null) {
            if (backLayer != null) {
                backLayer.release();
                backLayer = null;
            }
            if (backShader != null) {
                backShader.release();
                backShader = null;
            }

            backLayer = RefCountedBitmap.wrap(srcCopy);
            backShader = BitmapRef.wrap(srcCopy);
        }

		// Commits an event from the saved transform (null after clearLayers) to the new one, then
		// saves the new one; applyTransform commits nothing if no back snapshot exists.
		applyCurrentTransform();
        
		renderLayers();
        
		if (!shouldEdit) {
			postRedraw();
        }
    }

    /**
     * Hands out an extra reference, which the caller must release; null when no image is set.
     */
    public final RefCountedBitmap getImageLayer() {
        if (imageLayer == null) {
            return null;
        }
        return imageLayer.retain();
    }

    @Override
    public final void moveBy(int x, int y) {
        transform.translate(x, y);
        renderLayers();
    }

    @Override
    public final void flipHorizontal() {
        transform.flipHorizontal();
        renderLayers();
    }

    @Override
    public final void flipVertical() {
        transform.flipVertical();
        renderLayers();
    }

    /**
     * Acts only when an image is set. imageLayer is nulled first, so renderLayers shows the
     * background and erased path without the image. Then an event is committed whose new transform
     * is null, and all layers are cleared.
     */
    @Override
    public final void discard() {
        if (imageLayer != null) {
            imageLayer.release();
            imageLayer = null;
            renderLayers();
            applyTransform(null, null, null);
            clearLayers();
        }
    }

    private void applyCurrentTransform() {
        applyTransform(transform.getMatrix(), transform.getBounds(), transform.getAnchor());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private logic
    ///////////////////////////////////////////////////////////////////////////

    private void applyTransform(final Matrix matrix, final RectF bounds, final PointF point) {
        // With no back snapshot (setImage never ran, or clearLayers already ran), nothing is
        // committed and the saved transform is left unchanged.
        if (backShader == null) {
            return;
        }
        
		final BitmapDrawEvent.BitmapDrawData drawData = new BitmapDrawEvent.BitmapDrawData();
        drawData.imageSnapshot = imageShader.share();
        drawData.path = path;
        // Each setter pairs the previously committed value with the new one, giving the event both
        // states for undo and redo.
        drawData.setMatrices(this.matrix, matrix);
        drawData.setRects(this.bounds, bounds);
        drawData.setPoints(this.point, point);
        drawData.setSnapshot(backShader);
        // Account the memory held by the event
        if (drawData.snapshot != null) {
            drawData.size += drawData.snapshot.getSize();
        }
        if (drawData.imageSnapshot != null) {
            drawData.size += drawData.imageSnapshot.getSize();
        }
        commit(new BitmapDrawEvent(drawData));
        saveTransform();
    }

    private void saveTransform() {
        this.matrix = transform.getMatrix();
        this.bounds = transform.getBounds();
        this.point = transform.getAnchor();
    }

    /**
     * Takes drawLock so the scratch canvas is not cleared during another draw, then releases all
     * four bitmap references. If the wait is interrupted, nothing is cleared, but the redraw is
     * still posted.
     */
    private void clearLayers() {
        final CanvasRenderer canvas = canvasHost;
        final Canvas layerMove = canvas.secondCanvas;
        boolean locked = false;
        try {
            canvas.drawLock.acquire();
            locked = true;

            layerMove.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            matrix = null;
            bounds = null;

            if (imageLayer != null) {
                imageLayer.release();
                imageLayer = null;
            }
            if (imageShader != null) {
                imageShader.release();
                imageShader = null;
            }
            if (backLayer != null) {
                backLayer.release();
                backLayer = null;
            }
            if (backShader != null) {
                backShader.release();
                backShader = null;
            }
            canvas.scheduleRefresh((Rect) null, true);
        } catch (InterruptedException e) {
            Log.w(TAG, "onInactive() -> acquire lock failed");
        } finally {
            // Only a permit that was actually taken is released.
            if (locked) {
                canvas.drawLock.release();
            }
        }

        postRedraw();
    }

    /**
     * The Handler was created without a looper argument, so notifyToolChanged runs later on the
     * constructing thread's looper rather than inside the current call.
     */
    private void postRedraw() {
        handler.post(new Runnable() {
            public void run() {
                notifyToolChanged();
            }
        });
    }

    /**
     * The canvas matrix scales the bitmap into the transform's bounds, and the clip keeps anything
     * outside those bounds from being painted. Callers hold drawLock.
     */
    private void drawImage(final Canvas canvas) {
        if (imageLayer == null) {
            return;
        }
        
		canvas.save();
        canvas.setMatrix(transform.getMatrix());
        canvas.clipRect(transform.getBounds());
        canvas.drawBitmap(imageLayer.getBitmap(), null, transform.getBounds(), bitmapPaint);
        canvas.restore();

        // Extend the dirty rect by the old one
        dirtyRect.set(transform.getInvalidateRect());
        // The refresh covers both the old and new positions. Example: moving from (0,0,100,100) to
        // (50,0,150,100) refreshes (0,0,150,100).
        dirtyRect.union(prevDirtyRect);
        prevDirtyRect.set(transform.getInvalidateRect());
        canvasHost.scheduleRefresh(dirtyRect, true);
    }

    /**
     * Order matters. The snapshot is restored first, which wipes earlier image pixels; the path is
     * erased next; the image is drawn last, on top. If interrupted while waiting for the lock, it
     * returns without drawing.
     */
    private void renderLayers() {
        final CanvasRenderer canvas = canvasHost;

        try {
            canvas.drawLock.acquire();
        } catch (InterruptedException e) {
            Log.w(TAG, "onInputEvent() -> acquire lock failed");
            return;
        }

        try {
            if (backLayer != null) {
                final Bitmap layerBG = backLayer.getBitmap();
                // SRC replaces the layer's pixels outright with the snapshot instead of blending
                // over them.
                canvasHost.drawBitmapOnLayer(2, layerBG, 0, 0,
                        new PorterDuffXfermode(PorterDuff.Mode.SRC), false);
            }

            if (path != null) {
                canvas.baseCanvas.drawPath(path, pathPaint);
            }

            // Reset second layer
            final Canvas scratchLayer = canvasHost.secondCanvas;
            scratchLayer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            drawImage(canvas.baseCanvas);
        } finally {
            canvas.drawLock.release();
        }
    }

    @Override
    public final void draw(Canvas dst, Rect dirtyRect) {
        // Handles are drawn only when setImage was called with shouldEdit true.
        if (drawEnabled) {
            transform.draw(dst);
        }
    }

    @Override
    public final boolean onTouchEvent(TouchInput input) {
        final CanvasRenderer canvas = canvasHost;
        final int action = input.event.getActionMasked();

        // A tap outside the transform area re-renders at the current transform and posts a
        // notification. The event is consumed without reaching the TransformSelector.
        if (gestureFilter.onTouch(input)) {
            if (!transform.isPointerInside(input, 0)) {
                renderLayers();
                canvasHost.scheduleRefresh((Rect) null, true);
                postRedraw();
                return true;
            }
        }

        try {
            canvas.drawLock.acquire();
        } catch (InterruptedException e) {
            Log.w(TAG, "onInputEvent() -> acquire lock failed");
            return true;
        }

        try {
            transform.onTouchEvent(input);

            // The background is restored only when a gesture starts. Moves draw onto the scratch
            // canvas, so the base layer stays as it was until the finger lifts.
            if (action == MotionEvent.ACTION_DOWN && backLayer != null) {
                final Bitmap layerBG = backLayer.getBitmap();
                canvasHost.drawBitmapOnLayer(2, layerBG, 0, 0,
                        new PorterDuffXfermode(PorterDuff.Mode.SRC), false);
            }

            // Clear the selected area on the base layer
            if (path != null) {
                    canvas.baseCanvas.drawPath(path, pathPaint);
            }

            // Reset second layer
            final Canvas scratchLayer = canvasHost.secondCanvas;
            scratchLayer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // On up or cancel, the image is stamped onto the base canvas and committed as a
            // history event. Otherwise it goes onto the scratch canvas, which was just cleared.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                drawImage(canvas.baseCanvas);
                applyCurrentTransform();
            } else {
                drawImage(scratchLayer);
            }
        } finally {
            canvas.drawLock.release();
        }
        return true;
    }

    /**
     * The event is reverted on the canvas first, then the transform is restored from the event. If
     * the event carries no matrix or bounds, only a tool-changed notification is posted.
     */
    @Override
    public final boolean onUndo(CanvasRenderer canvas, HistoryEvent event) {
        ((BitmapDrawEvent) event).onUndo(canvas);

        final Canvas scratchLayer = canvas.secondCanvas;
        scratchLayer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        final Matrix matrix = ((BitmapDrawEvent) event).getMatrix();
        final RectF bounds = ((BitmapDrawEvent) event).getRect();
        final PointF point = ((BitmapDrawEvent) event).getPoint1();

        if (matrix != null && bounds != null) {
            transform.setMatrix(matrix);
            transform.setBounds(bounds);
            transform.setAnchor(point.x, point.y);
            saveTransform();
        } else {
            postRedraw();
        }

        return true;
    }

    /**
     * Mirrors onUndo, but restores the transform from the event's other set of stored values.
     */
    @Override
    public final boolean onRedo(CanvasRenderer canvas, HistoryEvent event) {
        ((BitmapDrawEvent) event).onRedo(canvas);

        final Canvas scratchLayer = canvas.secondCanvas;
        scratchLayer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        final Matrix matrix = ((BitmapDrawEvent) event).getInverseMatrix();
        final RectF bounds = ((BitmapDrawEvent) event).getRectBounds();
        final PointF point = ((BitmapDrawEvent) event).getPoint2();

        if (matrix != null && bounds != null) {
            transform.setMatrix(matrix);
            transform.setBounds(bounds);
            transform.setAnchor(point.x, point.y);
            saveTransform();
        } else {
            postRedraw();
        }

        return true;
    }

    @Override
    public final void onActivate() {

    }

    @Override
    public final void onDeactivate() {
        // Deactivating the tool drops the placed image and all snapshots.
        clearLayers();
    }

    @Override
    protected final void onReset() {
        clearLayers();
    }

    ///////////////////////////////////////////////////////////////////////////
    // TransformListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onTransformBegin() {
        notifyRedraw();
    }

    /**
     * Forwards the size reported by the TransformSelector.
     */
    @Override
    public final void onResize(int width, int height) {
        if (imageListener != null) {
            imageListener.onResize(width, height);
        }
    }

    @Override
    public final void onRotate(float degrees) {
        if (imageListener != null) {
            imageListener.onRotate(degrees);
        }
    }

    @Override
    public final void onMove(int dx, int dy) {
        if (imageListener != null) {
            imageListener.onMove(dx, dy);
        }
    }
}
