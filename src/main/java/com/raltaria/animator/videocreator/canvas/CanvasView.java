/*
 * Hosts a drawing canvas on a SurfaceView. Layout attributes configure a CanvasRenderer that runs
 * on its own display-priority HandlerThread, and a HistoryManager and a ToolManager are built
 * around that renderer with this view as their callback. Touch events go first to pinch-zoom and
 * two-finger-pan detectors and then, unless a gesture has taken over, to the ToolManager; the
 * detectors run while holding the renderer's drawLock semaphore. Each history event is pushed onto
 * the active HistoryStack, and the oldest entries across all stacks are evicted to stay within
 * byte and event limits. Listeners get onReady once, after both the surface and the canvas are
 * ready, in whichever order those happen.
 */
package com.raltaria.animator.videocreator.canvas;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.util.ArraySet;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ScaleGestureDetectorCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravetro.fclib.Common;
import com.raltaria.animator.videocreator.ImageCacheConfig;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.raltaria.animator.videocreator.canvas.bitmap.PlaybackSettings;
import com.raltaria.animator.videocreator.canvas.bitmap.RefCountedBitmap;
import com.raltaria.animator.videocreator.canvas.history.HistoryList;
import com.raltaria.animator.videocreator.canvas.history.HistoryManager;
import com.raltaria.animator.videocreator.canvas.history.HistoryStack;
import com.raltaria.animator.videocreator.canvas.history.event.HistoryEvent;
import com.raltaria.animator.videocreator.canvas.tool.ImageTool;
import com.raltaria.animator.videocreator.canvas.tool.TextTool;
import com.raltaria.animator.videocreator.canvas.tool.Tool;
import com.raltaria.animator.videocreator.c.BitmapClipboardItem;
import com.raltaria.animator.videocreator.c.ClipboardItem;
import com.raltaria.animator.videocreator.c.TextClipboardItem;

import java.io.IOException;
import java.util.Set;
import java.util.Stack;

/**
 * Acts as the callback target for its own surface, for the history manager and for the tool
 * manager, so all three route back into the shared renderer and the listener set.
 */
public class CanvasView
        extends SurfaceView
        implements SurfaceHolder.Callback, SurfaceHolder.Callback2, HistoryManager.HistoryListener, ToolManager.ToolManagerCallback {

    private static final String TAG = "CanvasView";

    public final ToolManager toolManager;
    public final CanvasRenderer canvasSync;
    public final HistoryManager historyManager;
    /**
     * An ArraySet, so adding the same listener twice has no effect; every notification below
     * iterates it on the calling thread.
     */
    public Set<CanvasListener> listeners = new ArraySet<>();
    /**
     * Set only in surfaceRedrawNeeded and never cleared here; paired with canvasReady so onReady
     * fires when the second of the two becomes true.
     */
    private boolean surfaceReady;
    /**
     * Latched from canvasSync.canvasInitialized by dispatchMotion; once true it is no longer
     * re-read.
     */
    private boolean canvasReady;
    /**
     * Receives renderer notifications: viewport changes fan out to every registered tool, and
     * point changes are passed to listeners as onLayerChanged, with x and y given as the width and
     * height arguments.
     */
    private final CanvasRenderer.CanvasListener canvasCallback =
            new CanvasRenderer.CanvasListener() {

                @Override
                public void onCanvasStateChanged(CanvasViewport state) {
                    SparseArray<Tool> tools = toolManager.tools;
                    // Uses valueAt so every tool in the sparse array is visited regardless of its
                    // key.
                    for (int i = 0, size = tools.size(); i < size; i++) {
                        tools.valueAt(i).onViewportChanged(state);
                    }
                }

                @Override
                public void onCanvasPointChanged(int key, int x, int y) {
                    for (CanvasListener listener : listeners) {
                        listener.onLayerChanged(key, x, y);
                    }
                }
            };
    /**
     * Checked only on ACTION_DOWN, so changing this or the next flag mid-touch takes effect at the
     * next touch.
     */
    private boolean frameLayerLocked;
    private boolean frameLayerInvisible;
    private boolean touchInputDisabled;
    private boolean previewModeEnabled;
    private boolean touchInProgress;
    /**
     * Whether the ToolManager still receives the current touch stream; it is cleared when the
     * layer is locked or invisible, when a gesture takes over, or when the tool returns false.
     */
    private boolean touchActive;
    /**
     * Set by onRedrawRequest to skip the detectors for the rest of a touch; the next ACTION_DOWN
     * clears it.
     */
    private boolean inputSuppressed;
    /**
     * True while a pinch or two-finger scroll owns the touch; reset only on ACTION_UP or
     * ACTION_CANCEL, which also resumes the renderer filter.
     */
    private boolean gestureActive;
    /**
     * Single-finger scrolls are consumed but change nothing; only scrolls with two or more
     * pointers pan the canvas.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public final boolean onScroll(
                        MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {

                    final boolean multiTouch = 1 < e2.getPointerCount();
                    // The first multi-pointer scroll starts the gesture and suspends the renderer
                    // filter, which onTouchEvent resumes when the touch ends.
                    if (!gestureActive && multiTouch) {
                        gestureActive = true;
                        canvasSync.suspendFilter();
                    }
                    if (multiTouch) {
                        final CanvasRenderer renderer = canvasSync;
                        final CanvasViewport viewport = renderer.canvasState;
                        // distanceX and distanceY are the previous position minus the current one,
                        // so they are negated to move the canvas with the fingers: a distanceX of
                        // 12 moves position.x by -12.
                        viewport.position.x += -distanceX;
                        viewport.position.y += -distanceY;
                        viewport.applyTransform(true);
                        renderer.scheduleRefresh(null, false);
                    }
                    return true;
                }
            };
    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public final boolean onScaleBegin(ScaleGestureDetector detector) {
                    // Either detector can start the gesture first; the flag keeps suspendFilter
                    // from being called twice.
                    if (!gestureActive) {
                        gestureActive = true;
                        canvasSync.suspendFilter();
                    }
                    return true;
                }

                @Override
                public final boolean onScale(ScaleGestureDetector detector) {
                    // getScaleFactor is the change since the previous scale event, so it
                    // multiplies the current zoom rather than replacing it.
                    final float requestedScale = canvasSync.canvasState.zoom * detector.getScaleFactor();
                    final CanvasRenderer renderer = canvasSync;
                    final float focusX = detector.getFocusX();
                    final float focusY = detector.getFocusY();
                    final CanvasViewport viewport = renderer.canvasState;
                    // The zoom is clamped to [minZoom, dragThreshold] before use, so pinching past a
                    // limit changes only the focus.
                    final float newScale = Math.max(viewport.minZoom,
                            Math.min(requestedScale, viewport.dragThreshold));
                    boolean changed;
                    // Skips the viewport update and the refresh when the clamped zoom and the
                    // focus are both unchanged, as when pinching further past a limit on a still
                    // focus.
                    if (viewport.zoom == newScale && viewport.panX == focusX
                            && viewport.panY == focusY) {
                        changed = false;
                    } else {
                        viewport.zoom = newScale;
                        viewport.panX = focusX;
                        viewport.panY = focusY;
                        // Rescale around the focus point so it stays in place on screen
                        final float dx = focusX - viewport.position.x;
                        final float dy = focusY - viewport.position.y;
                        final float canvasX = dx / viewport.scale;
                        final float canvasY = dy / viewport.scale;
                        // scale is the zoom multiplied by fitScale, so a zoom of 1 means the
                        // fitted size.
                        viewport.scale = newScale * viewport.fitScale;
                        final float scaledX = canvasX * viewport.scale;
                        final float scaledY = canvasY * viewport.scale;
                        // Example: focus (500,300), position (100,100), old scale 2, new scale 4
                        // gives dx=400, canvasX=200, scaledX=800, new x=400-800+100=-300, so
                        // -300+200*4 puts the point back at 500; y likewise becomes -100. Rounding
                        // can shift the focus by under a pixel.
                        viewport.position.set(Math.round(dx - scaledX + viewport.position.x),
                                Math.round(dy - scaledY + viewport.position.y));
                        viewport.applyTransform(true);
                        changed = true;
                    }
                    if (changed) {
                        renderer.scheduleRefresh(null, false);
                    }
                    return true;
                }
            };
    private final GestureDetectorCompat gestureDetector;

    private final ScaleGestureDetector scaleDetector;

    public CanvasView(Context context) {
        this(context, null);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the CanvasView attributes, prepares the surface and gesture detectors, starts the
     * render thread, and then wires the renderer, history and tools together.
     */
    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Defaults used when an attribute is absent: a black surface, no outline, and zero
        // padding.
        int canvasBackground = Color.BLACK;

        int outlineColour = 0;
        float outlineThickness = 0;

        int paddingLeft = 0;
        int paddingTop = 0;
        int paddingRight = 0;
        int paddingBottom = 0;

        final TypedArray canvasAttr = context.obtainStyledAttributes(attrs, R.styleable.CanvasView,
                defStyle, 0);
        // getIndexCount covers only the attributes actually set, so unset ones keep the defaults
        // above.
        for (int i = 0, c = canvasAttr.getIndexCount(); i < c; ++i) {
            final int attr = canvasAttr.getIndex(i);
            if (attr == R.styleable.CanvasView_canvasOutlineColor) {
                outlineColour = canvasAttr.getColor(attr, 0);
            } else if (attr == R.styleable.CanvasView_canvasOutlineWidth) {
                outlineThickness = canvasAttr.getDimension(attr, 0);
            } else if (attr == R.styleable.CanvasView_canvasSurfaceColor) {
                canvasBackground = canvasAttr.getColor(attr, canvasBackground);
            } else if (attr == R.styleable.CanvasView_canvasPaddingLeft) {
                paddingLeft = canvasAttr.getDimensionPixelSize(attr, 0);
            } else if (attr == R.styleable.CanvasView_canvasPaddingTop) {
                paddingTop = canvasAttr.getDimensionPixelSize(attr, 0);
            } else if (attr == R.styleable.CanvasView_canvasPaddingRight) {
                paddingRight = canvasAttr.getDimensionPixelSize(attr, 0);
            } else if (attr == R.styleable.CanvasView_canvasPaddingBottom) {
                paddingBottom = canvasAttr.getDimensionPixelSize(attr, 0);
            }
        }
        // Recycled only after every value has been read out of the TypedArray.
        canvasAttr.recycle();

        touchActive = true;
        inputSuppressed = false;
        gestureActive = false;

        final SurfaceHolder surfaceHolder = getHolder();
        // A 32-bit format with alpha; the screen is kept on while this surface is shown.
        surfaceHolder.setFormat(PixelFormat.RGBA_8888);
        surfaceHolder.setKeepScreenOn(true);
        surfaceHolder.addCallback(this);

        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetectorCompat(context, gestureListener);

        // Long press is disabled so holding a finger still does not fire a long-press event, and
        // quick scale is off so a double-tap-and-drag does not zoom.
        gestureDetector.setIsLongpressEnabled(false);
        ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector, false);

        // Non-daemon thread at display priority; its looper is handed to the renderer to run
        // drawing off the UI thread.
        final HandlerThread thread = new HandlerThread("CanvasDrawView", android.os.Process
                .THREAD_PRIORITY_DISPLAY);
        thread.setDaemon(false);
        thread.start();

        canvasSync = new CanvasRenderer(context, thread.getLooper());
        // The renderer must exist first because both managers take it in their constructors.
        historyManager = new HistoryManager(canvasSync, this);
        toolManager = new ToolManager(getContext(), canvasSync, this);

        canvasSync.backgroundColor = canvasBackground;
        // outlineWidth gets half the attribute thickness, while the paint stroke and the viewport
        // margin get the full value; a 4px attribute gives an outlineWidth of 2.
        canvasSync.outlineWidth = outlineThickness / 2.0f;
        canvasSync.outlinePaint.setStrokeWidth(outlineThickness);
        canvasSync.canvasState.margin = outlineThickness;
        canvasSync.outlinePaint.setColor(outlineColour);
        canvasSync.setVisibleRect(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // The tool manager draws the overlay, and renderer events go to canvasCallback.
        canvasSync.overlayDrawer = toolManager;
        canvasSync.surfaceHolder = surfaceHolder;
        canvasSync.listener = canvasCallback;

        // Limits enforced in onCanvasUpdate across every history stack together, not per stack.
        historyManager.maxEvents = 50;
        historyManager.maxBytes = ImageCacheConfig.getMaxHistoryImageCacheSize();
    }

    /**
     * Clears the toClear bits and then sets the toSet bits, so a bit in both ends up set. Example:
     * a mask of 0b0110 with toClear 0b0010 and toSet 0b1000 becomes 0b1100.
     */
    public final void clearToolFlags(int toClear, int toSet) {
        toolManager.toolMask = toSet | (toolManager.toolMask & (~toClear));
    }

    public void setFrameLayerLocked(boolean locked) {
        frameLayerLocked = locked;
    }

    public void setFrameLayerInvisible(boolean invisible) {
        frameLayerInvisible = invisible;
    }

    /**
     * Stored on the ToolManager rather than here; pan and zoom are not affected by it.
     */
    public void setDrawInputDisabled(boolean disabled) {
        toolManager.inputLocked = disabled;
    }

    /**
     * When set, ACTION_DOWN returns false, so the view receives no further events of that touch.
     */
    public void setTouchInputDisabled(boolean disabled) {
        touchInputDisabled = disabled;
    }

    /**
     * Resizes the canvas and returns the renderer's error code. While the canvas is not yet ready,
     * each call re-reads canvasInitialized and fires onReady if the surface is already ready.
     */
    public final int dispatchMotion(int w, int h) {

        final int err = canvasSync.setCanvasSize(w, h);
        if (!canvasReady) {
            canvasReady = canvasSync.canvasInitialized;
            if (surfaceReady && canvasReady) {
                for (CanvasView.CanvasListener cl : listeners) {
                    cl.onReady();
                }
            }
        }
        return err;
    }

    /**
     * Returns a fresh object holding only the three thumbnail fields, so callers cannot change the
     * renderer's settings through it.
     */
    public PlaybackSettings getGridSettings() {
        final PlaybackSettings current = canvasSync.gridSettings;
        final PlaybackSettings copy = new PlaybackSettings();
        copy.thumbnailWidth = current.thumbnailWidth;
        copy.thumbnailHeight = current.thumbnailHeight;
        copy.thumbnailScale = current.thumbnailScale;
        return copy;
    }

    public void setGridEnabled(boolean enable) {
        // Refreshes only when the value actually changes.
        if (canvasSync.overlayEnabled != enable) {
            canvasSync.overlayEnabled = enable;
            canvasSync.syncRefresh(null);
        }
    }

    public final void applyGridSettings(PlaybackSettings gridSettings,
            boolean updateThumbnail) {

        canvasSync.applyGridSettings(gridSettings, updateThumbnail);
    }

    public final void addListener(CanvasListener listener) {
        listeners.add(listener);
    }

    /**
     * Only stores the value; no refresh is requested here.
     */
    public void setSurfaceBackgroundColor(int color) {
        canvasSync.backgroundColor = color;
    }

    public void setSurfaceBackgroundDrawable(Drawable drawable) {
        canvasSync.background = drawable;
    }

    /**
     * Layer 0 takes the background and layer 1 the foreground; SRC mode replaces the layer's
     * pixels at the origin instead of blending.
     */
    public void setCanvasBackgroundBitmap(Bitmap bmp) {
        canvasSync.drawBitmap(0, bmp, 0, 0, new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void setCanvasForegroundBitmap(Bitmap bmp) {
        canvasSync.drawBitmap(1, bmp, 0, 0, new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void setPreviewModeEnabled(boolean previewMode) {
        if (previewModeEnabled != previewMode) {
            previewModeEnabled = previewMode;
            // Entering preview releases the active tool; while preview is on, every new touch is
            // rejected on ACTION_DOWN.
            if (previewMode) {
                toolManager.releaseActiveTool();
            }
        }
    }

    /**
     * Switches the active history stack. A null id detaches the stack; any other id reuses its
     * stored stack or creates one, and moves it to the tail of the history list. Passing the
     * current id does nothing.
     */
    public void setCanvasHistoryId(String newId) {
        HistoryManager manager = this.historyManager;
        // TextUtils.equals treats two nulls as equal, so clearing an id that is already null is a
        // no-op.
        boolean clear = !TextUtils.equals(newId, manager.label);
        if (clear) {
            if (newId == null) {
                manager.label = null;
                // Listeners are told only if a stack was actually detached.
                if (manager.stack != null) {
                    manager.stack = null;
                    manager.listener.onChanged(true,
                            manager.canUndo(), manager.canRedo());
                }
            } else {
                manager.label = newId;
                manager.stack = manager.history.find(manager.label, true);
                if (manager.stack == null) {
                    manager.stack = new HistoryStack();
                    final HistoryList history = manager.history;
                    final HistoryStack stack = manager.stack;
                    if (stack == null) {
                        throw new NullPointerException("Can not pass a null HistoryStack!");
                    }
                    // The tail is the most recently activated id, and eviction in onCanvasUpdate
                    // starts from the head.
                    if (history.nodesByKey.containsKey(newId)) {
                        final HistoryList.HistoryNode entry = history.nodesByKey.get(newId);
                        if (!TextUtils.equals(entry.id, history.tail.id)) {
                            // Move the entry to the end of the list
                            history.unlink(entry);
                            entry.next = null;
                            entry.prev = history.tail;
                            history.tail.next = entry;
                            history.tail = entry;
                        }
                        // The replaced stack is cleared before its node takes the new one.
                        if (entry.payload != stack) {
                            entry.payload.clear();
                            entry.payload = stack;
                        }
                    } else {
                        final HistoryList.HistoryNode entry = history.new HistoryNode();
                        entry.id = newId;
                        entry.payload = stack;
                        // In an empty list the new node becomes both head and tail.
                        if (history.tail == null) {
                            history.tail = entry;
                            history.head = entry;
                        } else {
                            entry.next = null;
                            entry.prev = history.tail;
                            history.tail.next = entry;
                            history.tail = entry;
                        }
                        // The map lets find and eviction reach the node by id without walking the
                        // list.
                        history.nodesByKey.put(newId, entry);
                    }
                }
                // Reported as initialized, along with the new stack's undo and redo state.
                manager.listener.onChanged(true,
                        manager.canUndo(), manager.canRedo());
            }
        }
        // Releases the tool on any id change, so it no longer works against the previous stack.
        if (clear) {
            toolManager.releaseActiveTool();
        }
    }

    public CanvasRenderer getCanvasSync() {
        return canvasSync;
    }

    public ToolManager getToolManager() {
        return toolManager;
    }

    public final boolean isBusy() {
        // Busy while a finger is down or the active tool reports work in progress.
        return touchInProgress || toolManager.isActiveToolBusy();
    }

    /**
     * Copies based on the active tool: id 10 copies its text, id 8 copies its image layer with
     * transform, and any other tool copies the whole base layer. "copy_from" and "error" are
     * always written to extras; the item is null whenever copying fails.
     */
    public final ClipboardItem copyToBundle(Bundle extras) {
        final Tool tool = toolManager.activeTool;
        final int toolId = tool.toolId;

        ClipboardItem item = null;
        // Stays -207 when there is nothing to copy: empty text, no image layer, or a null bitmap
        // copy.
        int errorCode = -207;

        switch (toolId) {
            case 10: {
                extras.putString("copy_from", "text");
                TextTool textTool = (TextTool) tool;
                if (!TextUtils.isEmpty(textTool.textStyle.text)) {
                    item = new TextClipboardItem.TextBuilder().build(textTool);
                    errorCode = 0;
                } else {
                    Log.e(TAG, "copy() -> No text on the transform object!");
                }
                break;
            }

            case 8: {
                extras.putString("copy_from", "selection");
                ImageTool imageTool = (ImageTool) tool;
                // The layer is held for the builder and released right after the build, whether or
                // not it succeeded.
                final RefCountedBitmap candidate = imageTool.getImageLayer();
                if (candidate != null) {
                    BitmapClipboardItem.BitmapBuilder builder = new BitmapClipboardItem
                            .BitmapBuilder();
                    try {
                        item = builder.build(candidate,
                                imageTool.transform.getMatrix(),
                                imageTool.transform.getBounds(),
                                imageTool.transform.getAnchor(), true);
                        errorCode = 0;
                    } catch (IllegalArgumentException | IOException e) {
                        errorCode = -45;
                        Log.e(TAG, e.getMessage());
                    }
                    candidate.release();
                } else {
                    Log.e(TAG, "copy() -> No image on the transform object!");
                }
                break;
            }

            default: {
                extras.putString("copy_from", "canvas");
                try {
                    // Holding drawLock keeps the renderer from drawing into layerBase while it is
                    // copied.
                    canvasSync.drawLock.acquire();
                } catch (InterruptedException e) {
                    errorCode = Common.ERROR_MUTEX_LOCK_FAILED;
                    Log.e(TAG, "getCanvasBitmap() -> acquire lock interrupted!");
                    break;
                }
                try {
                    Bitmap currentImage = canvasSync.layerBase;
                    // A mutable copy, so later drawing on the canvas does not change the clipboard
                    // item.
                    currentImage = currentImage.copy(currentImage.getConfig(), true);
                    if (currentImage != null) {
                        final RefCountedBitmap entity = RefCountedBitmap.wrap(currentImage);
                        BitmapClipboardItem.BitmapBuilder builder = new BitmapClipboardItem
                                .BitmapBuilder();
                        try {
                            item = builder.build(entity, null, null, null, false);
                            errorCode = 0;
                        } catch (IllegalArgumentException | IOException e) {
                            errorCode = -45;
                            Log.e(TAG, e.getMessage());
                        }
                        // The wrapper is released once the builder has used it, on success or
                        // failure.
                        entity.release();
                    } else {
                        Log.e(TAG, "copy() -> No draw image on the canvas!");
                    }
                } catch (OutOfMemoryError e) {
                    errorCode = Common.ERROR_OUT_OF_MEM;
                    Log.e(TAG, "getCanvasBitmap() -> Failed to copy bitmap!", e);
                } finally {
                    canvasSync.drawLock.release();
                }
                break;
            }
        }

        // 0 on success; otherwise one of the codes set above.
        extras.putInt("error", errorCode);
        return item;
    }

    public ImageTool.ImageState getSelectedImage() {
        // Only the image tool (id 8) has a selection; for any other tool, or with no image layer,
        // the result is null.
        if (8 == toolManager.getActiveToolId()) {
            final ImageTool selection = (ImageTool) toolManager.activeTool;
            if (selection != null) {
                final RefCountedBitmap sel = selection.getImageLayer();
                if (sel != null) {
                    ImageTool.ImageState state = new ImageTool.ImageState(
                            sel, selection.transform.getMatrix(),
                            selection.transform.getBounds(), selection.transform.getAnchor());
                    // The state is built first, then this method's own reference to the layer is
                    // released.
                    sel.release();
                    return state;
                }
            }
        }
        return null;
    }

    /**
     * Left empty; readiness is decided in surfaceRedrawNeeded instead.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
            int format, int width, int height) {

        canvasSync.setSurfaceSize(width, height);
        // While the surface is being created, the redraw is left to surfaceRedrawNeeded.
        if (!holder.isCreating()) {
            canvasSync.refreshNow();
        }
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        canvasSync.refreshNow();

        // Only the first redraw during creation marks the surface ready, so onReady is not sent
        // again on later redraws.
        if (holder.isCreating() && !surfaceReady) {
            surfaceReady = true;
            if (canvasReady) {
                for (CanvasView.CanvasListener cl : listeners) {
                    cl.onReady();
                }
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A zero size is how the renderer learns the surface is gone.
        canvasSync.setSurfaceSize(0, 0);
    }

    @Override
    public final void onCanvasUpdate(HistoryEvent event) {
        HistoryManager manager = this.historyManager;
        if (manager.stack != null) {
            final HistoryStack active = manager.stack;
            // A new event drops everything that could still be redone
            final Stack<HistoryEvent> redoStack = active.redoStack;
            while (!redoStack.isEmpty()) {
                final HistoryEvent dropped = redoStack.pop();
                // count tracks the total size of the events held in the stack, so each dropped
                // event is subtracted before it is disposed.
                active.count -= dropped.getSize();
                dropped.dispose();
            }
            active.count += event.getSize();
            active.undoStack.push(event);
            manager.listener.onChanged(false,
                    manager.canUndo(), manager.canRedo());

            // Make sure we don't hold more than maxBytes/maxEvents of data in the cache!
            int[] totals = new int[2];
            // computeTotals fills totals[0] with the summed size and totals[1] with the event
            // count, judging by the limits they are compared with.
            manager.history.computeTotals(totals);

            // Example: with maxEvents 50 and 51 events stored, one pass removes the oldest event
            // of the head stack and the loop ends.
            while (totals[0] > manager.maxBytes || totals[1] > manager.maxEvents) {
                // The head is the least recently activated id, so its events are evicted first,
                // even when it is the active stack.
                final HistoryList.HistoryNode oldest = manager.history.head;
                final String candidate = oldest != null ? oldest.id : null;
                if (candidate == null) {
                    Log.e("HistoryManager", "WOW SHOULD NEVER BE HERE! Robin's fault!");
                    break;
                }

                HistoryEvent event1 = null;
                HistoryStack stack = manager.history.find(candidate, false);

                // Removes the oldest undo event first, and only when none remain the oldest redo
                // event.
                if (!stack.undoStack.isEmpty()) {
                    event1 = stack.undoStack.remove(0);
                    stack.count -= event1.getSize();
                    event1.dispose();
                } else if (!stack.redoStack.isEmpty()) {
                    event1 = stack.redoStack.remove(0);
                    stack.count -= event1.getSize();
                    event1.dispose();
                }
                // An empty stack is unlinked from both the list and the map so the next pass moves
                // to the next id; if that stack is the active one, eviction stops.
                if (event1 == null) {
                    if (TextUtils.equals(candidate, manager.label)) {
                        Log.e("HistoryManager", "WOW SHOULD NEVER BE HERE! Robin's fault!");
                        break;
                    }
                    final HistoryList history = manager.history;
                    final HistoryList.HistoryNode removed = history.nodesByKey.remove(candidate);
                    if (removed != null) {
                        history.unlink(removed);
                    }
                    stack.clear();
                }
                // Recomputed after each removal; the loop ends once both totals are within their
                // limits.
                manager.history.computeTotals(totals);
            }
        } else {
            Log.w("HistoryManager", "addHistoryEvent() -> No active history stack!");
        }
    }

    @Override
    public final void onChanged(boolean initialized, boolean canUndo, boolean canRedo) {
        for (CanvasView.CanvasListener cl : listeners) {
            cl.onHistoryChanged(initialized, canUndo, canRedo);
        }
    }

    @Override
    public final boolean applyUndo(CanvasRenderer canvas, HistoryEvent event) {
        final Tool tool = toolManager.activeTool;
        return tool != null && tool.toolId == event.getType() && tool.undo(canvas, event);
    }

    @Override
    public final boolean applyRedo(CanvasRenderer canvas, HistoryEvent event) {
        final Tool tool = toolManager.activeTool;
        return tool != null && tool.toolId == event.getType() && tool.redo(canvas, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final CanvasRenderer canvasSync = this.canvasSync;

        if (MotionEvent.ACTION_DOWN == action) {
            // Returning false on ACTION_DOWN means the rest of this touch is not delivered to the
            // view.
            if (!canvasSync.canvasInitialized) {
                Log.w(TAG, "Can't take input events! Preview mode is active!");
                return false;
            } else if (touchInputDisabled) {
                Log.w(TAG, "Can't take input events! Touch input has been disabled!");
                return false;
            } else if (previewModeEnabled) {
                Log.w(TAG, "Can't take input events! Preview mode is active!");
                return false;
            } else if (frameLayerLocked) {
                Log.w(TAG, "Can't take input events! Frame layer is locked!");
                for (CanvasListener listener : listeners) {
                    listener.onError(Common.ERROR_ACTIVE_LAYER_LOCKED);
                }
                touchActive = false;
                inputSuppressed = false;
            } else if (frameLayerInvisible) {
                Log.w(TAG, "Can't take input events! Frame layer is invisible!");
                for (CanvasListener listener : listeners) {
                    listener.onError(Common.ERROR_ACTIVE_LAYER_INVISIBLE);
                }
                touchActive = false;
                inputSuppressed = false;
            } else {
                touchActive = true;
                inputSuppressed = false;
            }
            // Set for every accepted touch; isBusy reads it until ACTION_UP or ACTION_CANCEL.
            touchInProgress = true;
            for (CanvasListener listener : listeners) {
                listener.onTouchStateChanged(true);
            }
        }

        boolean consumed = false;
        if (!inputSuppressed) {
            // The lock is held while the detectors change the viewport, which the render thread
            // also reads.
            try {
                canvasSync.drawLock.acquire();
            } catch (InterruptedException e) {
                Log.e(TAG, "onTouchEvent() -> acquire lock interrupted!");
                // Returns before the end-of-touch handling, so this event does not clear
                // touchInProgress even if it is an ACTION_UP.
                return false;
            }

            consumed = consumed | scaleDetector.onTouchEvent(event);
            consumed = consumed | gestureDetector.onTouchEvent(event);

            if (gestureActive) {
                // Refreshes on every event while a gesture is running.
                canvasSync.scheduleRefresh(null, true);
            }
            canvasSync.drawLock.release();
        }

        if (gestureActive) {
            // A gesture took over, so cancel the touch the tool manager was handling.
            if (touchActive) {
                touchActive = false;
                final MotionEvent touchEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
                // The synthetic cancel at (0,0) lets the tool abandon its stroke; touchActive
                // stays false until the next ACTION_DOWN.
                toolManager.onTouchEvent(touchEvent);
                touchEvent.recycle();
            }
        } else if (touchActive) {
            // Once the tool returns false it gets no more events until the next ACTION_DOWN.
            touchActive = toolManager.onTouchEvent(event);
            consumed = consumed | touchActive;
        }

        if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            // Ending a gesture restores the filter suspended at its start and asks for a
            // synchronous redraw.
            if (gestureActive) {
                gestureActive = false;
                canvasSync.resumeFilter();
                canvasSync.syncRefresh(null);
            }
            touchInProgress = false;
            for (CanvasListener listener : listeners) {
                listener.onTouchStateChanged(false);
            }
        }
        return consumed;
    }

    @Override
    public final void onRedrawRequest() {
        // Ignore the rest of the current touch and stop the gesture detectors with a cancel event.
        inputSuppressed = true;
        final MotionEvent touchEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
        scaleDetector.onTouchEvent(touchEvent);
        gestureDetector.onTouchEvent(touchEvent);
        touchEvent.recycle();
    }

    /**
     * Notifications from the view, sent on the thread that triggered them.
     */
    public interface CanvasListener {

        /**
         * Called once, after both the surface and the canvas are ready.
         */
        void onReady();

        void onLayerChanged(int layerId, int width, int height);

        void onHistoryChanged(boolean isInitialized, boolean canUndo, boolean canRedo);

        /**
         * Receives the Common codes for a locked or invisible active layer when a touch starts.
         */
        void onError(int errorCode);

        /**
         * true on each accepted ACTION_DOWN; false on ACTION_UP or ACTION_CANCEL.
         */
        void onTouchStateChanged(boolean isDown);
    }
}
