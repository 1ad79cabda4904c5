package com.raltaria.animator.videocreator.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Simple class for simple bitmap image transformations
 */
public final class BitmapUtils {

    /**
     * Scales the source image to fill the destination, centered, cropping the edges.
     *
     * @param src The image to crop
     * @param dst The bitmap to draw into
     */
    public static void drawCenterCrop(Bitmap src, Bitmap dst) {
        float dx = 0, dy = 0;
        float scale;

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();

        // Cross-multiplies to compare aspect ratios without division; a wider source is fitted to
        // height and cropped left and right.
        if (srcWidth * dstHeight > dstWidth * srcHeight) {
            // E.g. a 200x100 source into 100x100: scale 1.0, dx = (100-200)*0.5 = -50, cropping 50
            // px each side.
            scale = dstHeight / (float) srcHeight;
            dx = (dstWidth - srcWidth * scale) * 0.5f;
        } else {
            scale = dstWidth / (float) srcWidth;
            dy = (dstHeight - srcHeight * scale) * 0.5f;
        }

        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setScale(scale, scale);
        // Scale is applied first and the translation afterwards, so the offset is in destination
        // pixels; rounding keeps the image on whole pixels.
        matrix.postTranslate(Math.round(dx), Math.round(dy));

        // Bitmap filtering smooths the scaled result.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        new Canvas(dst).drawBitmap(src, matrix, paint);
    }

}
