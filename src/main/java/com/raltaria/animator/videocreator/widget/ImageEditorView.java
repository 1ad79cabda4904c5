/*
 * Shows a bitmap behind a fixed crop frame of a chosen aspect ratio and lets the user pan and
 * pinch it. After each gesture the image is rescaled and shifted to cover the frame again.
 * imageMatrix maps bitmap pixels to view coordinates: gestures edit it, then ensureMinScale and
 * constrainImageToCrop pull it back into range. The frame is sized from targetRatio in
 * onSizeChanged, so setTargetRatio only takes effect at the next size change. getEditedImageSource
 * turns the frame's place on the shown image into fractions and cuts that part from the source
 * after applying editMatrix.
 */
package com.raltaria.animator.videocreator.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public class ImageEditorView extends View {

    private Bitmap imageSource;
    public Matrix imageMatrix;
    /**
     * Applied to the whole source on export; the crop fractions are read off its result.
     */
    public Matrix editMatrix;
    private Rect containerRect;
    public Rect cropRect;
    /**
     * Scratch rect, refreshed from imageMatrix before each use.
     */
    private RectF mappedImageRect;
    /**
     * Only its aspect ratio is used: an even-sized rectangle at the origin.
     */
    private Rect targetRect;
    private RectF imageRect;
    private float targetRatio = 1f;
    /**
     * Smallest bitmap-to-view scale at which the image still covers the frame.
     */
    private float minScale;
    private Paint imagePaint;
    private Paint cropBorderPaint;
    private final int excludedAreaColor;
    private int horizontalPaddingPortrait;
    private int horizontalPaddingLandscape;
    private int verticalPadding;
    private final ScaleGestureDetector scaleDetector;
    private final android.support.v4.view.GestureDetectorCompat gestureDetector;

    /**
     * Degrees; only an odd number of quarter turns matters, which swaps bitmap width and height.
     */
    public int rotation;

    private final GestureDetector.SimpleOnGestureListener scrollGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports distance as previous minus current position, so it is
            // negated to move the image with the finger.
            imageMatrix.postTranslate(-distanceX, -distanceY);
            constrainImageToCrop();
            invalidate();
            return true;
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scales about the pinch focus, then scales back up if below minScale and shifts to
            // cover the frame.
            imageMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            ensureMinScale(detector.getFocusX(), detector.getFocusY(), false);
            constrainImageToCrop();
            invalidate();
            return true;
        }
    };

    public ImageEditorView(Context context) {
        this(context, null);
    }

    public ImageEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        horizontalPaddingPortrait = getResources().getDimensionPixelOffset(R.dimen.image_editor_crop_area_hor_padding_portrait);
        horizontalPaddingLandscape = getResources().getDimensionPixelOffset(R.dimen.image_editor_crop_area_hor_padding_landscape);
        verticalPadding = getResources().getDimensionPixelOffset(R.dimen.image_editor_crop_area_ver_padding);

        imageMatrix = new Matrix();
        editMatrix = new Matrix();
        containerRect = new Rect();
        cropRect = new Rect();
        mappedImageRect = new RectF();
        targetRect = new Rect();
        imageRect = new RectF();

        imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        cropBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cropBorderPaint.setStyle(Paint.Style.STROKE);
        cropBorderPaint.setColor(getResources().getColor(R.color.image_editor_crop_selector));
        cropBorderPaint.setStrokeWidth(getResources().getDimension(R.dimen.image_editor_crop_selector_size));
        excludedAreaColor = getResources().getColor(R.color.image_editor_excluded_area);
        scaleDetector = new ScaleGestureDetector(context, scaleGestureListener);
        gestureDetector = new android.support.v4.view.GestureDetectorCompat(context, scrollGestureListener);
    }

    public void setTargetRatio(float ratio) {
        targetRatio = ratio;
    }

    /**
     * A null bitmap empties imageRect, so updateCropRect returns early and only the frame is
     * drawn.
     */
    public void setImageSource(Bitmap bitmap) {
        imageSource = bitmap;
        if (imageSource != null) {
            imageRect.set(0, 0, imageSource.getWidth(), imageSource.getHeight());
            mappedImageRect.set(imageRect);
        } else {
            imageRect.setEmpty();
        }
        updateCropRect();
    }

    /**
     * Expresses the frame as fractions of the shown image. With the image at left 0 and width 1000
     * and the frame at left 250 and width 500, x is 0.25 and width is 0.5. On a 2000 px wide
     * bitmap from editMatrix, that gives x1 500 and crop width 1000.
     */
    public Bitmap getEditedImageSource() {
        imageMatrix.mapRect(mappedImageRect, imageRect);
        float x = cropRect.left - mappedImageRect.left;
        float y = cropRect.top - mappedImageRect.top;
        float width = cropRect.width();
        float height = cropRect.height();
        x /= mappedImageRect.width();
        y /= mappedImageRect.height();
        width /= mappedImageRect.width();
        height /= mappedImageRect.height();
        // createBitmap can return the source itself when the matrix leaves it unchanged, which the
        // recycle checks below allow for.
        Bitmap bitmap = Bitmap.createBitmap(imageSource, 0, 0, imageSource.getWidth(), imageSource.getHeight(), editMatrix, false);

        int x1 = (int) (x * bitmap.getWidth());
        int y1 = (int) (y * bitmap.getHeight());
        // Sizes are rounded to even pixel counts, then trimmed so they don't run past the bitmap
        // edge.
        int cropWidth = Math.round(width * bitmap.getWidth() / 2) * 2;
        int cropHeight = Math.round(height * bitmap.getHeight() / 2) * 2;

        cropWidth = Math.min(cropWidth, bitmap.getWidth() - x1);
        cropHeight = Math.min(cropHeight, bitmap.getHeight() - y1);

        Bitmap cropped = Bitmap.createBitmap(bitmap, x1, y1, cropWidth, cropHeight);
        // The intermediate bitmap is recycled only if the crop made a new one and it is not the source.
        if (cropped != bitmap && bitmap != imageSource) {
            bitmap.recycle();
        }
        // A full-size crop of the unedited image is the source itself; the caller recycles the
        // result, so it gets a copy and the view keeps a live bitmap to draw.
        if (cropped == imageSource) {
            cropped = imageSource.copy(imageSource.getConfig(), false);
        }
        return cropped;
    }

    /**
     * Centers the largest frame of targetRect's ratio in the container, forces the image to
     * exactly minScale about its center, and centers it on the frame. For a 1000×800 container at
     * ratio 1, 1.25 ≥ 1, so the frame is an 800 wide strip from x 100 to 900.
     */
    public final void updateCropRect() {
        imageMatrix.mapRect(mappedImageRect, imageRect);
        if (containerRect.isEmpty() || mappedImageRect.isEmpty()) return;
        Rect targetRect = this.targetRect;
        Rect containerRect = this.containerRect;
        Rect cropRect = this.cropRect;
        if (cropRect == null)
            cropRect = new Rect();
        // The ratio comes from targetRect, the even-rounded frame size, not from the raw field.
        float targetRatio = targetRect.width() / (float) targetRect.height();
        float containerRatio = containerRect.width() / (float) containerRect.height();
        if (containerRatio >= targetRatio) {
            int stripWidth = Math.round(targetRatio * containerRect.height());
            cropRect.top = containerRect.top;
            cropRect.bottom = containerRect.bottom;
            cropRect.left = containerRect.left + (containerRect.width() - stripWidth) / 2;
            cropRect.right = cropRect.left + stripWidth;
        } else {
            int stripHeight = Math.round(containerRect.width() / targetRatio);
            cropRect.left = containerRect.left;
            cropRect.right = containerRect.right;
            cropRect.top = containerRect.top + (containerRect.height() - stripHeight) / 2;
            cropRect.bottom = cropRect.top + stripHeight;
        }
        updateMinScale();
        // Forcing the scale means a new image or size starts exactly fitted, not left enlarged.
        ensureMinScale(mappedImageRect.centerX(), mappedImageRect.centerY(), true);
        imageMatrix.mapRect(mappedImageRect, imageRect);
        float dx = cropRect.centerX() - mappedImageRect.centerX();
        float dy = cropRect.centerY() - mappedImageRect.centerY();
        imageMatrix.postTranslate(dx, dy);
        invalidate();
    }

    /**
     * The bitmap sides are swapped for odd quarter turns. A frame of 800×800 and a bitmap of
     * 1600×1200 give max(0.5, 0.667) = 0.667; empty inputs fall back to 1.
     */
    public void updateMinScale() {
        if (cropRect.isEmpty() || imageRect.isEmpty()) {
            minScale = 1;
            return;
        }
        if ((rotation / 90) % 2 == 0) {
            minScale = Math.max(cropRect.width() / imageRect.width(), cropRect.height() / imageRect.height());
        } else {
            minScale = Math.max(cropRect.width() / imageRect.height(), cropRect.height() / imageRect.width());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h == 0 || w == 0) return;
        containerRect.set(0, 0, w, h);

        // Landscape and portrait use different side padding.
        int padding = w > h ? horizontalPaddingLandscape : horizontalPaddingPortrait;
        containerRect.inset(padding, verticalPadding);

        // Fits the frame to the padded container at targetRatio with both sides even: a 900×700
        // container at ratio 1.5 gives height 600 and width 900.
        float targetHeight = containerRect.width() / targetRatio;
        targetHeight = targetHeight > containerRect.height() ? containerRect.height() : targetHeight;
        targetHeight = Math.round(targetHeight / 2) * 2;
        int targetWidth = Math.round(targetHeight * targetRatio / 2) * 2;
        targetRect.set(0, 0, targetWidth, (int) targetHeight);
        updateCropRect();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // Bitwise OR, so the second detector also sees every event.
        result |= scaleDetector.onTouchEvent(event);
        result |= gestureDetector.onTouchEvent(event);

        return result;
    }

    /**
     * Draws the whole image, tints everything with the excluded-area color, then redraws the image
     * with filtering inside the frame only, so the tint stays outside. Finally strokes the frame
     * border.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        imageMatrix.mapRect(mappedImageRect, imageRect);
        if (imageSource != null) {
            canvas.drawBitmap(imageSource, imageMatrix, null);
            canvas.drawColor(excludedAreaColor);
            canvas.clipRect(cropRect);
            canvas.drawBitmap(imageSource, imageMatrix, imagePaint);
        }
        canvas.drawRect(cropRect, cropBorderPaint);
    }

    /**
     * Shifts the image so no edge sits inside the frame, checking one side per axis: with image
     * left 120 and frame left 100, dx is -20. This only covers the frame when the image is at
     * least frame-sized.
     */
    public void constrainImageToCrop() {
        imageMatrix.mapRect(mappedImageRect, imageRect);
        float dx = 0, dy = 0;
        if (mappedImageRect.left > cropRect.left) {
            dx = cropRect.left - mappedImageRect.left;
        } else if (mappedImageRect.right < cropRect.right) {
            dx = cropRect.right - mappedImageRect.right;
        }
        if (mappedImageRect.top > cropRect.top) {
            dy = cropRect.top - mappedImageRect.top;
        } else if (mappedImageRect.bottom < cropRect.bottom) {
            dy = cropRect.bottom - mappedImageRect.bottom;
        }
        imageMatrix.postTranslate(dx, dy);
    }

    /**
     * The current scale is read from the mapped bounds against the bitmap size, with sides swapped
     * for odd quarter turns. If it is below minScale, or forced, the matrix scales by
     * minScale/scale about (x, y), so 0.5 against 0.667 multiplies by about 1.33.
     */
    public void ensureMinScale(float x, float y, boolean force) {
        imageMatrix.mapRect(mappedImageRect, imageRect);
        if (mappedImageRect.isEmpty() || imageRect.isEmpty()) return;
        float scale;
        if ((rotation / 90) % 2 == 0) {
            scale = Math.max(mappedImageRect.width() / imageRect.width(), mappedImageRect.height() / imageRect.height());
        } else {
            scale = Math.max(mappedImageRect.width() / imageRect.height(), mappedImageRect.height() / imageRect.width());
        }
        if (force || scale < minScale) {
            float d = minScale / scale;
            imageMatrix.postScale(d, d, x, y);
        }
    }
}
