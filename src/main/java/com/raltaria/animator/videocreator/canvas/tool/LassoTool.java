/*
 * Lets the user trace a closed freehand outline and cuts the base layer's pixels inside it into a
 * new bitmap. Two paths grow in step: lassoPath, in raw event coordinates, is stroked as a dashed
 * line by draw; cropPath, in the coordinates returned by mapEventPoint, is used for the cut. Down
 * starts both paths, each move adds a smoothed quadratic segment, and up closes both and crops. Up
 * then resets both paths and passes the slice, a copy of the crop outline and its bounds to
 * cropListener. Each path and dirty-rect update happens under drawLock.
 */
package com.raltaria.animator.videocreator.canvas.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasViewport;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class LassoTool extends Tool {

    /**
     * Receives the cut bitmap, sized to rect, with the outline in mapped coordinates and its
     * clipped bounds; called only when the crop produced a bitmap.
     */
    public interface CropListener {
        void onCrop(Bitmap bitmap, Path path, RectF rect);
    }

    private final String tag = "LassoTool";
    private Paint strokePaint;
    /**
     * Stroke width; also used as the margin when growing dirty rects.
     */
    private final float lineWidth;

    // Drawing stuff
    private Path lassoPath;
    private Path cropPath;
    private Rect dirtyRect;
    private Rect prevDirtyRect;
    /**
     * lastPoint is the previous mapped point for cropPath and prevPoint the previous raw point for
     * lassoPath; each serves as the control point of the next quadTo.
     */
    private PointF lastPoint;
    private PointF prevPoint;
    private Paint fillPaint;

    public CropListener cropListener;

    public LassoTool(Context context, CanvasRenderer canvas, ToolListener listener) {
        super(context, canvas, listener, 7, "Lasso");

        Resources resources = context.getResources();

        // Init drawing params
        lineWidth = resources.getDimension(R.dimen.lasso_line_width);
        float dashOnWidth = resources.getDimension(R.dimen.lasso_line_dash_on_width);
        float dashOffWidth = resources.getDimension(R.dimen.lasso_line_dash_off_width);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(resources.getColor(R.color.lasso_line_color));
        paint.setShadowLayer(1, 0, 0, resources.getColor(R.color.lasso_line_shadow_color));
        paint.setStyle(Paint.Style.STROKE);
        // Dash pattern alternates the on and off lengths from resources, starting at phase 0.
        paint.setPathEffect(new DashPathEffect(new float[]{dashOnWidth, dashOffWidth}, 0));

        this.strokePaint = paint;
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.lassoPath = new Path();
        this.cropPath = new Path();
        this.dirtyRect = new Rect();
        this.prevDirtyRect = new Rect();
        this.lastPoint = new PointF();
        this.prevPoint = new PointF();
    }

    // Bounds of the path clipped to the canvas; empty when the area is too small
    private RectF getCropAreaRect(Path path, CanvasViewport viewport) {
        RectF rect = new RectF();
        path.computeBounds(rect, true);
        rect.left = 0.0F > rect.left ? 0.0F : (int) rect.left;
        rect.right = viewport.canvasSize.width < rect.right ? viewport.canvasSize.width : (int) rect.right;
        rect.top = 0.0F > rect.top ? 0.0F : (int) rect.top;
        rect.bottom = viewport.canvasSize.height < rect.bottom ? viewport.canvasSize.height : (int) rect.bottom;
        // An area 5 pixels or less wide or tall becomes empty. Example: left 10 and right 15 fails
        // because 10 >= 15 - 5.
        if (rect.left >= rect.right - 5.0F || rect.top >= rect.bottom - 5.0F) {
            Log.w(tag, "getCropAreaRect() -> Invalid crop area!");
            rect.set(0.0F, 0.0F, 0.0F, 0.0F);
        }
        return rect;
    }

    // Crop to bitmap and path
    private Bitmap cropToPath(Bitmap src, Path path, RectF cropArea) {
        if (cropArea.isEmpty()) {
            return null;
        }

        int cropWidth = (int) (cropArea.width());
        int cropHeight = (int) (cropArea.height());

        // Create shader
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        fillPaint.setShader(shader);

        Bitmap slice = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(slice);
        canvas.translate(-cropArea.left, -cropArea.top);
        canvas.drawPath(path, fillPaint);

        // Removes the shader so fillPaint keeps no link to the source bitmap after the crop.
        fillPaint.setShader(null);

        return slice;
    }

    @Override
    protected final void onDeactivate() {
        final CanvasRenderer canvas = canvasHost;

        try {
            canvas.drawLock.acquire();
        } catch (InterruptedException e) {
            android.util.Log.w(tag, "onInactive() -> acquire lock failed");
            return;
        }

        try {
            lassoPath.reset();
        } finally {
            canvas.drawLock.release();
        }
    }

    @Override
    public final void draw(Canvas dst, Rect dirtyRect) {
        dst.drawPath(lassoPath, strokePaint);
    }

    @Override
    public final boolean onTouchEvent(final TouchInput input) {
        final CanvasRenderer canvas = canvasHost;
        final int action = input.event.getActionMasked();

        // Raw coordinates of the first pointer feed the on-screen path; mapped coordinates feed
        // the crop path.
        final float x = input.event.getX(0);
        final float y = input.event.getY(0);
        final float[] coords = input.mapEventPoint();
        final float invX = coords[0];
        final float invY = coords[1];

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                try {
                    canvas.drawLock.acquire();
                } catch (InterruptedException e) {
                    android.util.Log.w(tag, "onInputEvent() -> acquire lock failed");
                    return false;
                }

                try {
                    lassoPath.reset();
                    lassoPath.moveTo(x, y);
                    prevPoint.set(x, y);

                    // Crop subsystem
                    cropPath.reset();
                    cropPath.moveTo(invX, invY);
                    lastPoint.set(invX, invY);

                    canvas.expandDirtyRect(dirtyRect, invX, invY, lineWidth, true);
                    prevDirtyRect.set(dirtyRect);
                } finally {
                    canvas.drawLock.release();
                }
                break;

            case MotionEvent.ACTION_UP:
                final Rect prevDirtyRect = this.prevDirtyRect;

                try {
                    canvas.drawLock.acquire();
                } catch (InterruptedException e) {
                    android.util.Log.w(tag, "onInputEvent() -> acquire lock failed");
                    return false;
                }

                Path copy;
                RectF bounds;
                Bitmap slice;
                try {
                    lassoPath.close();

                    // prevDirtyRect is the area refreshed on up, so the erased outline is
                    // repainted there.
                    canvas.expandDirtyRect(prevDirtyRect, invX, invY, lineWidth, false);

                    // Crop subsystem
                    cropPath.close();
                    // Copied before cropPath is reset, so the listener receives the outline. The
                    // listener itself is called after the lock is released.
                    copy = new Path(cropPath);
                    bounds = getCropAreaRect(cropPath, canvas.canvasState);
                    slice = cropToPath(canvas.layerBase, cropPath, bounds);

                    lassoPath.reset();
                    cropPath.reset();

                    canvas.scheduleRefresh(prevDirtyRect, true);
                } finally {
                    canvas.drawLock.release();
                }

                // Nothing is reported when the area was too small or no listener is set.
                if (slice != null && cropListener != null) {
                    cropListener.onCrop(slice, copy, bounds);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Only take the average of last and current
                final PointF prev = prevPoint;
                final float midX = (prev.x + x) / 2;
                final float midY = (prev.y + y) / 2;

                // Crop subsystem
                final PointF prevCrop = lastPoint;
                final float midInvX = (prevCrop.x + invX) / 2;
                final float midInvY = (prevCrop.y + invY) / 2;

                final Rect lastDirty = dirtyRect;
                final Rect prevDirty = this.prevDirtyRect;

                try {
                    canvas.drawLock.acquire();
                } catch (InterruptedException e) {
                    android.util.Log.w(tag, "onInputEvent() -> acquire lock failed");
                    return false;
                }

                try {
                    // Smooth out the drawing
                    lassoPath.quadTo(prev.x, prev.y, midX, midY);
                    prev.set(x, y);

                    // Expand both to include both coordinates
                    canvas.expandDirtyRect(lastDirty, midInvX, midInvY, lineWidth, false);
                    canvas.expandDirtyRect(prevDirty, midInvX, midInvY, lineWidth, false);
                    canvas.expandDirtyRect(lastDirty, prevCrop.x, prevCrop.y, lineWidth, false);
                    canvas.expandDirtyRect(prevDirty, prevCrop.x, prevCrop.y, lineWidth, false);

                    // Crop subsystem
                    cropPath.quadTo(prevCrop.x, prevCrop.y, midInvX, midInvY);
                    prevCrop.set(invX, invY);

                    canvas.scheduleRefresh(lastDirty, true);
                } finally {
                    canvas.drawLock.release();
                }

                // Next update
                canvas.expandDirtyRect(lastDirty, midInvX, midInvY, lineWidth, true);
                break;
            default:
                break;
        }

        // Returns true unless a wait for drawLock was interrupted, in which case that event is
        // dropped with false.
        return true;
    }

}
