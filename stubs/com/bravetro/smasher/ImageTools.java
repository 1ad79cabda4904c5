/*
 * Stand-in for the maker's native "smasher" image tools (com.bravetro.smasher): flood fill of a
 * layer and resizing of an image file, done here in Java on Android's Bitmap.
 */
package com.bravetro.smasher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ImageTools {

    private ImageTools() {
    }

    /**
     * Fills the area of src that is connected to (x, y) and has the colour found there, painting
     * it with color into dst (same size as src). dirty gets the bounds of the filled area, empty
     * when nothing was filled.
     */
    public static boolean floodFillImage(int x, int y, int color, Bitmap src, Bitmap dst,
                                         Rect dirty) {
        dirty.setEmpty();
        final int width = src.getWidth();
        final int height = src.getHeight();
        if (x < 0 || y < 0 || x >= width || y >= height
                || dst.getWidth() != width || dst.getHeight() != height) {
            return false;
        }
        final int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        final int target = pixels[y * width + x];
        final boolean[] filled = new boolean[width * height];
        int left = x, top = y, right = x, bottom = y;

        // Scanline fill: each stack entry is a seed pixel index.
        final java.util.ArrayDeque<Integer> stack = new java.util.ArrayDeque<>();
        stack.push(y * width + x);
        while (!stack.isEmpty()) {
            final int index = stack.pop();
            if (filled[index] || pixels[index] != target) {
                continue;
            }
            final int row = index / width;
            int start = index % width;
            int end = start;
            while (start > 0 && !filled[row * width + start - 1]
                    && pixels[row * width + start - 1] == target) {
                start--;
            }
            while (end < width - 1 && !filled[row * width + end + 1]
                    && pixels[row * width + end + 1] == target) {
                end++;
            }
            for (int i = start; i <= end; i++) {
                final int p = row * width + i;
                filled[p] = true;
                if (row > 0 && !filled[p - width] && pixels[p - width] == target) {
                    stack.push(p - width);
                }
                if (row < height - 1 && !filled[p + width] && pixels[p + width] == target) {
                    stack.push(p + width);
                }
            }
            left = Math.min(left, start);
            right = Math.max(right, end);
            top = Math.min(top, row);
            bottom = Math.max(bottom, row);
        }

        final int w = right - left + 1;
        final int h = bottom - top + 1;
        final int[] out = new int[w * h];
        dst.getPixels(out, 0, w, left, top, w, h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                if (filled[(top + row) * width + left + col]) {
                    out[row * w + col] = color;
                }
            }
        }
        dst.setPixels(out, 0, w, left, top, w, h);
        dirty.set(left, top, right + 1, bottom + 1);
        return true;
    }

    /** Writes srcPath scaled to width x height into dstPath, as PNG or, for .jpg/.jpeg, JPEG. */
    public static boolean resizeImage(String srcPath, String dstPath, int width, int height) {
        final Bitmap src = BitmapFactory.decodeFile(srcPath);
        if (src == null || width <= 0 || height <= 0) {
            return false;
        }
        final Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        final String name = dstPath.toLowerCase();
        final Bitmap.CompressFormat format = name.endsWith(".jpg") || name.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (OutputStream out = new FileOutputStream(dstPath)) {
            return scaled.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (scaled != src) {
                scaled.recycle();
            }
            src.recycle();
        }
    }
}
