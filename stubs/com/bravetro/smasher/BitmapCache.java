/*
 * Stand-in for the maker's native "smasher" bitmap cache (com.bravetro.smasher), which keeps the
 * history snapshots out of the Java heap. Here each bitmap is kept as a file of its raw pixels
 * in the given folder: add() writes it, get() reads back a new bitmap, remove() deletes it.
 */
package com.bravetro.smasher;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class BitmapCache {

    private static final String TAG = "BitmapCache";

    private final File dir;

    public BitmapCache(String dirPath) {
        dir = new File(dirPath);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Unable to create cache folder " + dirPath);
        }
    }

    private File file(int id) {
        return new File(dir, id + ".bmc");
    }

    /** Stores a copy of the bitmap's pixels under id; the caller keeps the bitmap. */
    public synchronized boolean add(int id, Bitmap bitmap) {
        final ByteBuffer pixels = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(pixels);
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file(id))))) {
            out.writeInt(bitmap.getWidth());
            out.writeInt(bitmap.getHeight());
            out.writeUTF(bitmap.getConfig().name());
            out.write(pixels.array());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "add() -> " + e.getMessage());
            return false;
        }
    }

    /** A new bitmap with the pixels stored under id, or null when there are none. */
    public synchronized Bitmap get(int id) {
        final File file = file(id);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            final int width = in.readInt();
            final int height = in.readInt();
            final Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.valueOf(in.readUTF()));
            final byte[] pixels = new byte[bitmap.getRowBytes() * height];
            in.readFully(pixels);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
            return bitmap;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "get() -> " + e.getMessage());
            return null;
        }
    }

    public synchronized void remove(int id) {
        final File file = file(id);
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "remove() -> Unable to delete " + file);
        }
    }
}
