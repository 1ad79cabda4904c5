/*
 * Composes four same-sized ARGB_8888 layer bitmaps onto a SurfaceHolder through the viewport
 * matrix held in CanvasViewport, adding an optional multiply tint, a grid, an outline, a
 * background and the active tool. Drawing, clearing and transform methods change a layer or the
 * viewport, then call scheduleRefresh, which grows a shared dirty region and, when asked, posts a
 * timestamped message 100 to this Handler. handleMessage runs on the Handler's looper, drops any
 * message that is not the newest, maps the dirty region to surface pixels and recomposes just that
 * part. A one-permit Semaphore keeps layer reallocation, viewport changes and composition from
 * overlapping. Layers exist only after setCanvasSize succeeds.
 */
package com.raltaria.animator.videocreator.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.bravetro.fclib.Common;
import com.raltaria.animator.videocreator.canvas.bitmap.PlaybackSettings;
import com.raltaria.animator.videocreator.drawables.GridDrawable;

import java.util.concurrent.Semaphore;

/**
 * As a Handler bound to the looper given to the constructor, refresh messages posted by
 * scheduleRefresh are composed on that looper's thread.
 */
public class CanvasRenderer extends Handler
{
    static final String TAG = "c";

    public boolean canvasInitialized;
    /**
     * Used as a mutex, with one permit taken around bitmap reallocation, viewport changes and each
     * composition pass. A Semaphore is not reentrant, so a method that takes it must not be called
     * by code already holding it.
     */
    public final Semaphore drawLock;
    public final CanvasViewport canvasState;

    /**
     * Fully transparent by default; composeLayers adds it behind the layers only when background
     * is null.
     */
    public int backgroundColor = 0x00000000;
    /**
     * drawBitmapOnLayer and clearLayer index the layers as 0 top, 1 third, 2 base and 3 second.
     * composeLayers draws base, second and third in that order, then puts top behind what is
     * already drawn.
     */
    public Bitmap layerBase;
    public Bitmap layerSecond;
    public Bitmap layerThird;
    public Bitmap layerTop;

    /**
     * When set, drawFrame draws it and setSurfaceSize resizes it to the surface; composeLayers
     * does not draw it.
     */
    public Drawable background;

    SurfaceHolder surfaceHolder;

    CanvasListener listener;
    ToolManager overlayDrawer;
    /**
     * Pending dirty region in canvas coordinates. scheduleRefresh grows it, and handleMessage and
     * refreshNow consume it under drawLock.
     */
    final RefreshState refreshState = new RefreshState();
    public Canvas topCanvas;
    public Canvas baseCanvas;
    public Canvas secondCanvas;
    public Canvas thirdCanvas;
    /**
     * Overlay alpha in 0..255. Below 255, composeLayers multiplies a tint rectangle between the
     * second and third layers.
     */
    int alpha;
    /**
     * Scratch rect that holds the dirty region converted to surface pixels in handleMessage.
     */
    final Rect refreshBounds = new Rect();
    final Paint outlinePaint;
    final Paint overlayPaint = new Paint();
    /**
     * The outline rectangle is pushed out by this amount on each side of the canvas bounds, and
     * its stroke is twice as wide.
     */
    float outlineWidth = 1;
    /**
     * Scratch copy of the dirty region in canvas coordinates, used by handleMessage.
     */
    private final Rect scratchRect = new Rect();
    /**
     * Forwards the viewport's transform callbacks unchanged to listener, which must be set before
     * the viewport fires them.
     */
    private final CanvasViewport.TransformListener canvasListener = new CanvasViewport.TransformListener()
    {
        @Override
        public final void onTransformChanged(int i, int j, int k)
        {
            listener.onCanvasPointChanged(i, j, k);
        }

    };
    boolean overlayEnabled;
    /**
     * Timestamp of the newest posted refresh; handleMessage drops messages that carry any other
     * value.
     */
    private long lastRefreshTime;
    /**
     * Nesting depth of suspendFilter calls; bitmap filtering stays off while this is above zero.
     */
    private int filterSuspendCount;
    private boolean pendingRefresh;
    private final Rect drawnRect = new Rect();
    private final Paint xfermodePaint = new Paint();
    /**
     * Flag 2 is Paint.FILTER_BITMAP_FLAG, so scaled layers are filtered unless filtering is
     * suspended.
     */
    private final Paint bitmapPaint = new Paint(2);
    /**
     * Holds the last applied grid values; the grid drawable is sized to the canvas in
     * setCanvasSize.
     */
    final PlaybackSettings gridSettings;
    final GridDrawable gridDrawable;

    /**
     * The overlay paint starts fully opaque with MULTIPLY, and composeLayers skips the tint at
     * alpha 255. The tint therefore has no effect until setOverlayAlpha lowers the alpha.
     */
    public CanvasRenderer(Context context, Looper looper)
    {
        super(looper);
        canvasState = new CanvasViewport(canvasListener);
        overlayPaint.setColor(0x00ffffff);
        overlayPaint.setAlpha(255);
        overlayPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.MULTIPLY));
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        outlinePaint = new Paint(1);
        outlinePaint.setColor(0xff000000);
        outlinePaint.setStyle(android.graphics.Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(outlineWidth * 2.0F);
        gridSettings = new PlaybackSettings();
        gridDrawable = new GridDrawable(context);
        applyGridSettings(gridSettings, false);
        drawLock = new Semaphore(1);
        alpha = 255;
    }

    /**
     * Only stores the padding in the viewport; nothing is laid out or redrawn here.
     */
    public final void setVisibleRect(int i, int j, int k, int l)
    {
        canvasState.padding.set(i, j, k, l);
    }

    /**
     * f is a fraction 0..1, scaled and truncated to 0..255; for example 0.5 gives 127. A
     * whole-canvas redraw is requested only when the value changed and flag is set. syncRefresh
     * takes drawLock, so callers must not hold it when flag is set.
     */
    public final void setOverlayAlpha(float f, boolean flag)
    {
        int i = (int)(255F * f);
        if(alpha != i)
        {
            alpha = i;
            overlayPaint.setAlpha(i);
            if(flag)
            {
                syncRefresh(null);
                return;
            }
        }
    }

    /**
     * Copies line alpha (from thumbnailScale), cell width and cell height into the grid drawable.
     * The non-short-circuit | makes all three setters run even after one reports a change. A
     * refresh is requested only when the grid is visible and something changed; flag chooses
     * whether it is posted now or only recorded.
     */
    public final void applyGridSettings(PlaybackSettings gridsettings, boolean flag)
    {
        boolean gridChanged = false;
        GridDrawable griddrawable = gridDrawable;
        if(gridsettings == null)
            throw new NullPointerException("Can't pass null GridSettings!");
        gridChanged = false | griddrawable.setLineAlpha(gridsettings.thumbnailScale);
        gridChanged |= griddrawable.setCellWidth(gridsettings.thumbnailWidth);
        gridChanged |= griddrawable.setCellHeight(gridsettings.thumbnailHeight);
        // The constructor passes gridSettings itself, so in that call these copies leave the
        // values unchanged.
        gridSettings.thumbnailScale = gridsettings.thumbnailScale;
        gridSettings.thumbnailWidth = gridsettings.thumbnailWidth;
        gridSettings.thumbnailHeight = gridsettings.thumbnailHeight;
        if(overlayEnabled && gridChanged)
        {
            try
            {
                drawLock.acquire();
            }
            catch(InterruptedException interruptedexception)
            {
                Log.w(TAG, "syncRefresh() -> acquire lock failed");
                return;
            }
            scheduleRefresh(null, flag);
            drawLock.release();
            return;
        } else
        {
            return;
        }
    }

    /**
     * Calls nest: filtering goes off on the first call and comes back only after resumeFilter has
     * been called as many times.
     */
    public final void suspendFilter()
    {
        filterSuspendCount++;
        if(filterSuspendCount > 0)
            bitmapPaint.setFilterBitmap(false);
    }

    /**
     * Extra calls made when the count is already zero change nothing.
     */
    public final void resumeFilter()
    {
        if(filterSuspendCount > 0)
        {
            filterSuspendCount--;
            if(filterSuspendCount == 0)
                bitmapPaint.setFilterBitmap(true);
        }
    }

    /**
     * A zero width or height, or an unchanged size, is ignored. On a real change the viewport gets
     * the new size and bounds, the background drawable is resized, and listener, which must be
     * set, is notified.
     */
    public final void setSurfaceSize(int i, int j)
    {
        CanvasViewport canvasviewport;
        boolean flag;
        canvasviewport = canvasState;
        flag = false;
        if(i != 0 && j != 0 && (canvasviewport.surfaceSize.width != i || canvasviewport.surfaceSize.height != j))
        {
            float f1 = 0.0F;
            float f = 0.0F;
            // With an existing layout, layoutCanvas receives the current position measured from
            // the old surface centre; for example, position.x 100 on an 800-wide surface gives
            // -300. Without a layout it receives (0, 0).
            if(canvasviewport.hasLayout)
            {
                f1 = canvasviewport.position.x - canvasviewport.surfaceSize.width / 2.0F;
                f = canvasviewport.position.y - canvasviewport.surfaceSize.height / 2.0F;
            }
            canvasviewport.surfaceSize.set(i, j);
            canvasviewport.surfaceBounds.set(0, 0, i, j);
            canvasviewport.layoutCanvas(f1, f);
            flag = true;
        }
        if(flag)
        {
            if(background != null)
                background.setBounds(0, 0, i, j);
            listener.onCanvasStateChanged(canvasState);
        }
        if(!(canvasState.surfaceSize.isEmpty()) && !pendingRefresh)
            pendingRefresh = true;
    }

    /**
     * Returns 0 on success or when the size is unchanged, and otherwise one of the Common error
     * codes. Both sides must be non-zero and even: 640x480 passes and 641x480 is rejected. The
     * four layers are reallocated under drawLock, so no composition pass can read a bitmap while
     * it is being recycled.
     */
    final int setCanvasSize(int i, int j)
    {
        int k;
        new StringBuilder("setCanvasSize() -> w=").append(i).append(" h=").append(j);
        k = Common.ERROR_INVALID_CANVAS_SIZE;
        if(i == 0 || j == 0)
        {
            Log.e(TAG, (new StringBuilder("setCanvasSize() -> Invalid canvas size! w=")).append(i).append(" h=").append(j).toString());
            return k;
        }
        if(i % 2 != 0 || j % 2 != 0)
        {
            Log.e(TAG, (new StringBuilder("setCanvasSize() -> Canvas size must be multiple of 2! w=")).append(i).append(" h=").append(j).toString());
            return k;
        }
        // A false result means the canvas already has this size, so nothing is reallocated.
        if(!canvasState.setCanvasSize(i, j))
        {
            Log.w(TAG, "Canvas already initialized with the given size.");
            return 0;
        }
        pendingRefresh = false;
        try
        {
            drawLock.acquire();
        }
        catch(InterruptedException interruptedexception)
        {
            Log.e(TAG, "setCanvasSize() -> Unable to lock mutex!");
            return Common.ERROR_MUTEX_LOCK_FAILED;
        }
        int l = 0;
        try
        {
            // Each old layer is recycled to free its pixels before its replacement is allocated.
            if(layerBase != null)
                layerBase.recycle();
            layerBase = Bitmap.createBitmap(i, j, Bitmap.Config.ARGB_8888);
            if(layerThird != null)
                layerThird.recycle();
            layerThird = Bitmap.createBitmap(i, j, Bitmap.Config.ARGB_8888);
            if(layerSecond != null)
                layerSecond.recycle();
            layerSecond = Bitmap.createBitmap(i, j, Bitmap.Config.ARGB_8888);
            if(layerTop != null)
                layerTop.recycle();
            layerTop = Bitmap.createBitmap(i, j, Bitmap.Config.ARGB_8888);
            topCanvas = new Canvas(layerTop);
            thirdCanvas = new Canvas(layerThird);
            baseCanvas = new Canvas(layerBase);
            secondCanvas = new Canvas(layerSecond);
            canvasState.setCanvasSize(i, j);
            gridDrawable.setBounds(0, 0, i, j);
            l = 0;
        }
        catch(OutOfMemoryError outofmemoryerror)
        {
            // Any layers allocated before the failure are recycled and nulled, so composeLayers
            // skips them.
            Log.e(TAG, "setCanvasSize()", outofmemoryerror);
            if(layerBase != null)
            {
                layerBase.recycle();
                layerBase = null;
            }
            if(layerThird != null)
            {
                layerThird.recycle();
                layerThird = null;
            }
            if(layerSecond != null)
            {
                layerSecond.recycle();
                layerSecond = null;
            }
            if(layerTop != null)
            {
                layerTop.recycle();
                layerTop = null;
            }
            l = Common.ERROR_OUT_OF_MEM;
        }
        finally
        {
            drawLock.release();
        }
        if(l == 0)
        {
            canvasInitialized = true;
            if(!canvasState.surfaceSize.isEmpty())
                pendingRefresh = true;
        } else
        {
            // On failure the viewport size is cleared and the canvas is marked uninitialized.
            canvasState.setCanvasSize(0, 0);
            canvasInitialized = false;
        }
        k = l;
        return k;
    }

    /**
     * Restores zoom 1 at the fit scale and moves the canvas to the viewport's canvasOffset. It
     * then posts a full redraw while still holding drawLock.
     */
    public final void resetTransform()
    {
        try
        {
            drawLock.acquire();
        }
        catch(InterruptedException interruptedexception)
        {
            Log.e(TAG, "syncDrawBitmap() -> acquire lock failed");
            return;
        }
        CanvasViewport canvasViewport = canvasState;
        canvasViewport.zoom = 1.0F;
        canvasViewport.scale = canvasViewport.fitScale;
        canvasViewport.position.set(canvasViewport.canvasOffset);
        canvasViewport.applyTransform(true);
        scheduleRefresh(null, true);
        drawLock.release();
    }

    /**
     * Scales the canvas to fit inside rect, keeping its aspect ratio, and centres it there. For
     * rect 1000x600 and canvas 800x800 the ratios are 1.25 and 0.75, so scale is 0.75 and the
     * scaled size is 600x600. Position becomes (left + 200, top + 0), and zoom is expressed
     * relative to fitScale.
     */
    public final void fitToRect(Rect rect)
    {
        try
        {
            drawLock.acquire();
        }
        catch(InterruptedException interruptedexception)
        {
            Log.e(TAG, "syncDrawBitmap() -> acquire lock failed");
            return;
        }
        CanvasViewport canvasViewport = canvasState;
        float f = Math.min((float)rect.width() / (float)canvasViewport.canvasSize.width, (float)rect.height() / (float)canvasViewport.canvasSize.height);
        int i = (int)((float)canvasViewport.canvasSize.width * f);
        int j = (int)((float)canvasViewport.canvasSize.height * f);
        canvasViewport.scale = f;
        canvasViewport.zoom = canvasViewport.scale / canvasViewport.fitScale;
        int k = rect.top + (rect.height() - j) / 2;
        // Centring is offset by rect.left horizontally and by rect.top vertically.
        canvasViewport.position.set(rect.left + (rect.width() - i) / 2, k);
        canvasViewport.applyTransform(true);
        scheduleRefresh(null, true);
        drawLock.release();
    }

    /**
     * For a canvas 800 wide with fitScale 0.5, zoom 2 gives scale 1.0 and a scaled width of 800,
     * so x = 500 puts position.x at 100.
     */
    public final void zoomAt(float zoom, float x, float y, boolean flag)
    {
        try
        {
            drawLock.acquire();
        }
        catch(InterruptedException interruptedexception)
        {
            Log.e(TAG, "syncDrawBitmap() -> acquire lock failed");
            return;
        }
        CanvasViewport canvasViewport = canvasState;
        // Zoom is clamped between minZoom and dragThreshold. The canvas centre is then placed at
        // (x, y).
        canvasViewport.zoom = Math.max(canvasViewport.minZoom, Math.min(zoom, canvasViewport.dragThreshold));
        canvasViewport.scale = canvasViewport.zoom * canvasViewport.fitScale;
        float f3 = canvasViewport.canvasSize.width;
        float f4 = canvasViewport.scale;
        float f5 = canvasViewport.canvasSize.height;
        float f6 = canvasViewport.scale;
        float f7 = f3 * f4;
        float f8 = f5 * f6;
        canvasViewport.position.x = x - f7 / 2.0F;
        canvasViewport.position.y = y - f8 / 2.0F;
        canvasViewport.applyTransform(false);
        scheduleRefresh(null, true);
        drawLock.release();
    }

    public final void drawBitmap(int i, Bitmap bitmap, int j, int k, Xfermode xfermode)
    {
        try
        {
            drawLock.acquire();
        }
        catch(InterruptedException interruptedexception)
        {
            Log.e(TAG, "syncDrawBitmap() -> acquire lock failed");
            return;
        }
        // The bitmap is drawn at the given offsets j and k.
        drawBitmapOnLayer(i, bitmap, j, k, xfermode, true);
        drawLock.release();
    }

    /**
     * Takes no lock itself; drawBitmap wraps it in drawLock. Unknown layer indices are ignored.
     * The drawn area, in canvas coordinates, becomes the dirty region, and flag decides whether
     * the refresh is posted now or only recorded.
     */
    public final void drawBitmapOnLayer(int i, Bitmap bitmap, int j, int k, Xfermode xfermode, boolean flag)
    {
        Canvas canvas;
        switch(i)
        {
            case 0:
                canvas = topCanvas;
                break;

            case 1:
                canvas = thirdCanvas;
                break;

            case 2:
                canvas = baseCanvas;
                break;

            case 3:
                canvas = secondCanvas;
                break;

            default:
                canvas = null;
                break;
        }
        if(canvas != null)
        {
            // xfermodePaint is shared, so the mode passed here stays set until the next call; null
            // gives normal source-over drawing.
            xfermodePaint.setXfermode(xfermode);
            canvas.drawBitmap(bitmap, j, k, xfermodePaint);
            drawnRect.set(j, k, j + bitmap.getWidth(), k + bitmap.getHeight());
            scheduleRefresh(drawnRect, flag);
        }
    }

    /**
     * Copies the part of the base layer inside rect, or inside the viewport's canvasRect when rect
     * is null, clamped to the bitmap. For example, rect (-10, 5, 900, 300) on an 800x600 layer
     * copies (0, 5, 800, 300), giving an 800x295 bitmap. Returns null when there is no base layer
     * or the clamped area is empty.
     */
    public final Bitmap cropBaseLayer(int i, Rect rect)
    {
        Bitmap bitmap = layerBase;
        if(bitmap == null)
        {
            return null;
        } else
        {
            Rect rect1;
            if(rect == null)
                rect1 = canvasState.canvasRect;
            else
                rect1 = rect;
            int j;
            int k;
            if(rect1.left < 0)
                j = 0;
            else
                j = rect1.left;
            if(rect1.top < 0)
                k = 0;
            else
                k = rect1.top;
            int l;
            if(bitmap.getWidth() < rect1.right)
                l = bitmap.getWidth();
            else
                l = rect1.right;
            int i1;
            if(bitmap.getHeight() < rect1.bottom)
                i1 = bitmap.getHeight();
            else
                i1 = rect1.bottom;
            if(j < l && k < i1)
                return Bitmap.createBitmap(bitmap, j, k, l - j, i1 - k);
            else
                return null;
        }
    }

    /**
     * Clears the indexed layer to transparent pixels inside rect, or across the whole layer when
     * rect is null. A null rect also makes the refresh cover the whole canvas. Unknown indices do
     * nothing.
     */
    public final void clearLayer(int i, Rect rect, boolean flag)
    {
        Canvas canvas;
        switch(i)
        {

        case 0:
            canvas = topCanvas;
            break;

        case 1:
            canvas = thirdCanvas;
            break;

        case 2:
            canvas = baseCanvas;
            break;

        case 3:
            canvas = secondCanvas;
            break;

        default:
            canvas = null;
            break;
        }
        if(canvas != null)
        {
            if(rect == null)
            {
                canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
            } else
            {
                // save and restore keep the clip from limiting later drawing on this layer canvas.
                canvas.save();
                canvas.clipRect(rect);
                canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
                canvas.restore();
            }
            scheduleRefresh(rect, flag);
        }
    }

    /**
     * Draws the second layer over the base layer inside rect, or inside canvasRect when rect is
     * null, using default source-over. The second layer is left as it is, and no refresh is
     * requested here.
     */
    public final void mergeSecondLayer(Rect rect)
    {
        if(rect == null)
            rect = canvasState.canvasRect;
        baseCanvas.drawBitmap(layerSecond, rect, rect, null);
    }

    /**
     * Whatever rect is passed, the whole canvas is marked dirty and a refresh is posted.
     */
    public final void syncRefresh(Rect rect)
    {
        try
        {
            drawLock.acquire();
        }
        catch(InterruptedException interruptedexception)
        {
            Log.w(TAG, "syncRefresh() -> acquire lock failed");
            return;
        }
        scheduleRefresh(null, true);
        drawLock.release();
    }

    /**
     * Builds a square of the given radius around (x, y), clamped to the canvas. With replace set the
     * square replaces rect; otherwise the square is unioned into it.
     */
    public final void expandDirtyRect(Rect rect, float x, float y, float radius,boolean replace)
    {
        // The casts truncate toward zero before clamping. For example, x 5, y 10 and radius 8 on a
        // 100x100 canvas give (0, 2, 13, 18).
        int i = Math.max(0, (int)(x - radius));
        int j = Math.max(0, (int)(y - radius));
        CanvasViewport.CanvasSize canvassize = canvasState.canvasSize;
        int k = Math.min(canvassize.width, (int)(x + radius));
        int l = Math.min(canvassize.height, (int)(y + radius));
        if(replace)
        {
            rect.set(i, j, k, l);
        } else
        {
            if(i < rect.left)
                rect.left = i;
            if(j < rect.top)
                rect.top = j;
            if(k > rect.right)
                rect.right = k;
            if(l > rect.bottom)
                rect.bottom = l;
        }
    }

    /**
     * Draws bitmap straight onto the whole surface in one pass: the background, then bitmap
     * through the viewport matrix, then the optional grid, then the outline. Returns quietly when
     * the surface gives no canvas. Afterwards the whole canvas is marked dirty without posting, so
     * the next posted refresh rebuilds everything from the layers.
     */
    public final void drawFrame(Bitmap bitmap, boolean flag)
    {
        Canvas canvas = surfaceHolder.lockCanvas();
        if(canvas == null)
            return;
        if(background == null)
        {
            canvas.drawColor(backgroundColor, android.graphics.PorterDuff.Mode.SRC);
        } else
        {
            background.draw(canvas);
        }
        canvas.save();
        canvas.setMatrix(canvasState.matrix);
        canvas.drawBitmap(bitmap, 0, 0, null);
        if(overlayEnabled)
            gridDrawable.draw(canvas);
        canvas.restore();
        float f = outlineWidth;
        RectF rectf = canvasState.canvasBounds;
        canvas.drawRect(rectf.left - f, rectf.top - f, rectf.right + f, f + rectf.bottom, outlinePaint);
        surfaceHolder.unlockCanvasAndPost(canvas);
        scheduleRefresh(null, false);
    }

    /**
     * Merges rect, in canvas coordinates, into the pending dirty region; a null rect, or a union
     * that covers the canvas, switches to a full refresh. With flag set, any queued refresh
     * message is removed and a new one is posted with a fresh timestamp; without it the region is
     * only recorded. On an 800x600 canvas, (0,0,400,600) plus (400,0,800,600) becomes a full
     * refresh.
     */
    public void scheduleRefresh(Rect rect, boolean flag)
    {
        RefreshState refreshstate = refreshState;

        CanvasViewport.CanvasSize canvassize = canvasState.canvasSize;
        // Nothing is recorded before the canvas has a size.
        if(canvassize.isEmpty())
        {
            Log.w(TAG, "asyncRefresh() -> Canvas not ready!");
            return;
        }
        if(!refreshstate.refreshAll)
        {
            if(rect == null)
            {
                refreshstate.refreshAll = true;
                refreshstate.dirtyRect.set(0, 0, canvassize.width, canvassize.height);
            } else
            {
                refreshstate.dirtyRect.union(rect);
                if(refreshstate.dirtyRect.width() >= canvassize.width && refreshstate.dirtyRect.height() >= canvassize.height)
                {
                    refreshstate.refreshAll = true;
                    refreshstate.dirtyRect.set(0, 0, canvassize.width, canvassize.height);
                }
            }
        }
        // The dirty region is kept when the surface is not ready, so a later refresh still covers
        // it.
        if(canvasState.surfaceSize.isEmpty())
        {
            Log.w(TAG, "asyncRefresh() -> Surface not ready!");
            return;
        }
        if(flag)
        {
            removeMessages(100);
            lastRefreshTime = System.currentTimeMillis();
            sendMessage(obtainMessage(100, Long.valueOf(lastRefreshTime)));
            return;
        } else
        {
            return;
        }
    }

    /**
     * Recomposes the whole canvas onto the whole surface on the calling thread. The pending dirty
     * region is cleared only when a surface canvas was obtained.
     */
    public final void refreshNow()
    {
        CanvasViewport canvasviewport = canvasState;
        try
        {
            drawLock.acquire();
        }
        catch(InterruptedException interruptedexception)
        {
            Log.e(TAG, "refreshNow() :: Aquire lock interrupted!");
            return;
        }
        try {
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                composeLayers(canvas, canvasviewport.canvasBounds, canvasviewport.canvasRect, canvasviewport.matrix, canvasviewport.surfaceBounds);
                surfaceHolder.unlockCanvasAndPost(canvas);
                refreshState.reset();
            } else {
                Log.w(TAG, "refreshNow() :: No canvas!");
            }
        } finally {
            drawLock.release();
        }
    }

    /**
     * message.obj must be the Long timestamp that scheduleRefresh attached. The pending region is
     * copied and reset under drawLock, then only the matching part of the surface is locked and
     * recomposed, or all of it for a full refresh.
     */
    @Override
    public void handleMessage(Message message)
    {
        Rect rect = scratchRect;
        Rect rect1 = refreshBounds;
        CanvasViewport canvasviewport = canvasState;
        long refreshTime = (Long)message.obj;
        try
        {
            drawLock.acquire();
        }
        catch(InterruptedException interruptedexception)
        {
            Log.e(TAG, "MSG_REFRESH :: Aquire lock interrupted!");
            return;
        }
        try {
            if (lastRefreshTime != refreshTime) {
                Log.w(TAG, "Skipping expired refresh request...");
                return;
            }
            boolean refreshAll = refreshState.refreshAll;
            float f2 = canvasviewport.scale;
            PointF pointf = canvasviewport.position;
            rect.set(refreshState.dirtyRect);
            refreshState.reset();
            Rect rect2 = canvasviewport.surfaceBounds;
            if (refreshAll) {
                rect1.set(rect2);
            } else {
                // Maps the canvas rect to surface pixels through scale and position, widened by
                // half a pixel and clamped to the surface. With scale 2, position (100, 50) and
                // dirty (10, 20, 30, 40), the edges 119.5, 89.5, 160.5 and 130.5 round to (120,
                // 90, 161, 131).
                rect1.set(Math.round(Math.max((float) rect.left * f2 + pointf.x - 0.5F, 0.0F)), Math.round(Math.max((float) rect.top * f2 + pointf.y - 0.5F, 0.0F)), Math.round(Math.min((float) rect.right * f2 + pointf.x + 0.5F, rect2.width())), Math.round(Math.min((float) rect.bottom * f2 + pointf.y + 0.5F, rect2.height())));
                // The canvas-space source grows by one pixel on each side that stays inside the
                // canvas, so (10, 20, 30, 40) becomes (9, 19, 31, 41) and the redrawn area
                // includes the bordering pixels.
                if (rect.left > 0)
                    rect.left--;
                if (rect.top > 0)
                    rect.top--;
                CanvasViewport.CanvasSize canvassize = this.canvasState.canvasSize;
                if (canvassize.width > rect.right)
                    rect.right++;
                if (canvassize.height > rect.bottom)
                    rect.bottom++;
            }
            Canvas canvas;
            if (refreshAll)
                canvas = surfaceHolder.lockCanvas();
            else
                canvas = surfaceHolder.lockCanvas(rect1);
            if (canvas != null) {
                composeLayers(canvas, canvasviewport.canvasBounds, rect, canvasviewport.matrix, rect1);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        } finally {
            drawLock.release();
        }
    }

    /**
     * Clears the target to transparent, then draws under matrix the rect area of each present
     * layer: base, second, the multiply tint when alpha is below 255, third, and top with DST_OVER
     * so it shows only where nothing is drawn yet, followed by the grid. In surface coordinates it
     * then adds the outline and, when no background drawable is set, backgroundColor behind
     * everything. Last, the active tool draws with rect1; overlayDrawer must be set.
     */
    private void composeLayers(Canvas canvas, RectF rectf, Rect rect, Matrix matrix, Rect rect1)
    {
        float f;
        Paint paint = bitmapPaint;
        canvas.drawColor(0, android.graphics.PorterDuff.Mode.SRC);
        canvas.save();
        canvas.setMatrix(matrix);
        if(layerBase != null)
            canvas.drawBitmap(layerBase, rect, rect, paint);
        if(layerSecond != null)
            canvas.drawBitmap(layerSecond, rect, rect, paint);
        if(alpha < 255)
            canvas.drawRect(rect, overlayPaint);
        if(layerThird != null)
            canvas.drawBitmap(layerThird, rect, rect, paint);
        if(layerTop != null)
        {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.drawBitmap(layerTop, rect, rect, paint);
            // bitmapPaint is shared, so its mode is cleared for later layer drawing.
            paint.setXfermode(null);
        }
        if(overlayEnabled)
            gridDrawable.draw(canvas);
        canvas.restore();

        f = outlineWidth;
        canvas.drawRect(rectf.left - f, rectf.top - f, rectf.right + f, f + rectf.bottom, outlinePaint);
        if(background == null)
            canvas.drawColor(backgroundColor, PorterDuff.Mode.DST_OVER);
        ToolManager cursordrawable = overlayDrawer;
        if(cursordrawable.activeTool == null)
            return;
        cursordrawable.activeTool.draw(canvas, rect1);
    }

    /**
     * Pending-refresh bookkeeping: refreshAll means the whole canvas is dirty; otherwise dirtyRect
     * holds the dirty area in canvas coordinates.
     */
    final class RefreshState
    {

        boolean refreshAll;
        final Rect dirtyRect = new Rect();

        public final void reset()
        {
            refreshAll = false;
            dirtyRect.setEmpty();
        }

        @Override
        public final String toString()
        {
            return (new StringBuilder("refreshAll=")).append(refreshAll).append(" rect=").append(dirtyRect.toShortString()).toString();
        }

        RefreshState()
        {
            super();
        }
    }
    /**
     * onCanvasPointChanged relays the viewport's transform callback with its three values
     * unchanged; onCanvasStateChanged follows a change of surface size.
     */
    public static interface CanvasListener
    {
        void onCanvasPointChanged(int x, int y, int touchX);
        void onCanvasStateChanged(CanvasViewport canvasState);
    }
}
