package com.raltaria.animator.videocreator.canvas.bitmap;

import android.graphics.Bitmap;

/**
 * A shared bitmap with a manual reference count. Each instance is one reference and must be
 * released once. The last release recycles the bitmap.
 */
public class RefCountedBitmap {

    /**
     * 共享的位图及其引用计数。
     */
    private final BitmapHolder holder;
    /**
     * Whether this reference has been released.
     */
    private boolean released;

    /**
     * @param bitmap The bitmap to wrap as reference.
     */
    public static RefCountedBitmap wrap(Bitmap bitmap) {
        return new RefCountedBitmap(bitmap);
    }

    /**
     * 构造函数
     *
     * @param bitmap The bitmap to wrap.
     */
    private RefCountedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("Bitmap can't be null!");
        }

        holder = new BitmapHolder();
        holder.bitmap = bitmap;
        holder.refCount = 1;

        released = false;
    }

    /**
     * @param holder The shared holder to reference.
     */
    private RefCountedBitmap(BitmapHolder holder) {
        this.holder = holder;
        // Only called from retain() while holding the holder's lock, so the increment is guarded.
        this.holder.refCount += 1;

        released = false;
    }

    /**
     * Get another reference instance.
     *
     * @return Returns another reference for the same bitmap.
     */
    public final RefCountedBitmap retain() {
        synchronized (holder) {
            if (released) {
                throw new IllegalStateException("Calling on a released reference!");
            }
            return new RefCountedBitmap(holder);
        }
    }

    /**
     * 释放此引用。
     * <p/>
     * Release this reference (call exactly once per retaining).
     */
    public final void release() {
        synchronized (holder) {
            if (released) {
                throw new IllegalStateException("Calling on a released reference!");
            }
            holder.refCount -= 1;
            released = true;
            // Only the last release recycles. After that, getBitmap on any live reference would
            // return null.
            if (holder.refCount == 0) {
                holder.bitmap.recycle();
                holder.bitmap = null;
            }
        }
    }

    /**
     * Get the wrapped bitmap.
     *
     * @return Returns the wrapped bitmap.
     */
    public final Bitmap getBitmap() {
        synchronized (holder) {
            if (released) {
                throw new IllegalStateException("Calling on a released reference!");
            }
            return holder.bitmap;
        }
    }

    /**
     * Drops the reference count of a reference that was never released
     * through {@link #release()}; the bitmap is not recycled here.
     */
    @Override
    protected void finalize() throws Throwable {
        // A reference that is collected without release() lowers the count but never recycles. If
        // it was the last one, the bitmap is left for the GC.
        super.finalize();
        synchronized (holder) {
            if (!released) {
                holder.refCount -= 1;
                released = true;
            }
        }
    }

    //
    // === 类.
    //

    private static final class BitmapHolder {

        public int refCount;

        public Bitmap bitmap;
    }
}
