package com.raltaria.animator.videocreator.canvas.bitmap;

import android.graphics.Bitmap;
import android.os.Build;

import com.raltaria.animator.videocreator.canvas.history.HistoryBitmapCache;

/**
 * Reference-counted handle to a bitmap stored in the shared history cache; copies made by share()
 * point at one BitmapData, and the cached bitmap is removed when the last copy is released.
 */
public final class BitmapRef {
    @SuppressWarnings("unused")
    private static final String TAG = RefCountedBitmap.class.getSimpleName();
    /**
     * Shared by every reference made through share(), and used as the lock that guards refCount.
     */
    private final BitmapData data;

    /**
     * Flag set when object is released. If always called before operation ensures object
     * is not released.
     */
    private boolean released;

    /**
     * Returns a new bitmap reference for the bitmap.
     *
     * @param bitmap the bitmap to wrap
     * @return a new bitmap reference for the bitmap
     */
    public static BitmapRef wrap(Bitmap bitmap) {
        return new BitmapRef(bitmap);
    }

    /**
     * Called internally by the factory method {@link BitmapRef#wrap(Bitmap)}.
     */
    private BitmapRef(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("Bitmap can't be null!");
        }

        data = new BitmapData();
        // Ids are never reused: the counter only grows, and it is bumped here under the class lock.
        synchronized (BitmapRef.class) {
            data.id = ++HistoryBitmapCache.getInstance().nextId;
        }
        data.refCount = 1;
        released = false;

        int byteCount;
        // On KITKAT and later the allocation can be larger than the pixel data, so sizes reported
        // by getSize() include the reused capacity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // memory allocated for the bitmap's pixels
            byteCount = bitmap.getAllocationByteCount();
        } else {
            // minimum bytes needed to store the bitmap's pixels
            byteCount = bitmap.getByteCount();
        }
        data.byteCount = byteCount;

        HistoryBitmapCache cache = HistoryBitmapCache.getInstance();
        int id = data.id;
        // With no history directory the bitmap is never stored, and getBitmap() on this reference
        // returns null.
        if (cache.cache != null) {
            cache.cache.add(id, bitmap);
        }
    }

    /**
     * Creates a new bitmap reference that shares data with the given bitmap data.
     *
     * @param data the shared bitmap data
     */
    private BitmapRef(BitmapData data) {
        this.data = data;
        // This runs while share() holds the lock on data, so the increment cannot race with
        // release().
        this.data.refCount++;
        released = false;
    }

    /**
     * Returns the size of the wrapped bitmap.
     *
     * @throws IllegalStateException if calling on a released reference
     * @return the wrapped bitmap size in bytes
     */
    public final int getSize() {
        if (released) {
            throw new IllegalStateException("Calling on a released reference!");
        }

        return data.byteCount;
    }

    /**
     * Returns a <b>new</b> bitmap reference that shares bitmap data with this reference.
     *
     * @throws IllegalStateException if calling on a released reference
     * @return a <b>new</b> bitmap reference that shares bitmap data with this reference
     */
    public final BitmapRef share() {
        // The released check and the new reference are made under one lock, so sharing cannot slip
        // in after the count has dropped to zero.
        synchronized (data) {
            if (released) {
                throw new IllegalStateException("Calling on a released reference!");
            }

            return new BitmapRef(data);
        }
    }

    /**
     * Releases this bitmap reference. If the underlying bitmap is not referenced anymore it
     * will be removed from the cache.
     *
     * @throws IllegalStateException if calling on a released reference
     */
    public final void release() {
        synchronized (data) {
            if (released) {
                throw new IllegalStateException("Calling on a released reference!");
            }

            data.refCount--;
            // A second release() on this reference throws instead of decrementing the shared count
            // again.
            released = true;

            // The cached bitmap stays stored while any shared reference is still open.
            if (data.refCount == 0) {
                HistoryBitmapCache cache = HistoryBitmapCache.getInstance();
                int id = data.id;
                if (cache.cache != null) {
                    cache.cache.remove(id);
                }
            }
        }
    }

    /**
     * Returns the bitmap wrapped by this reference.
     *
     * @throws IllegalStateException if calling on a released reference
     * @return the bitmap wrapped by this reference, or null if the cache is not available.
     */
    public final Bitmap getBitmap() {
        synchronized (data) {
            if (released) {
                throw new IllegalStateException("Calling on a released reference!");
            }

            HistoryBitmapCache cache = HistoryBitmapCache.getInstance();
            int id = data.id;
            return cache.cache == null ? null : cache.cache.get(id);
        }
    }

    /**
     * Container for shared bitmap reference data.
     */
    private static final class BitmapData {
        public int refCount;
        public int id;
        public int byteCount;
    }
}
