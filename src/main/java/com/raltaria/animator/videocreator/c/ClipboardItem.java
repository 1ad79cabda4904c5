/*
 * Base for clipboard items that share one SharedState. Each constructor call counts a reference,
 * duplicate makes another item over the same state, and release counts it back down, calling
 * onRelease once the count reaches zero.
 */
package com.raltaria.animator.videocreator.c;

public abstract class ClipboardItem<B extends ClipboardItem.SharedState>
{
    private static long lastId = -1L;
    protected B state;
    private boolean released = false;

    protected ClipboardItem(B state)
    {
        state.refCount++;
        this.state = state;
    }

    public static synchronized String nextId()
    {
        // The counter is seeded from the clock only on the first call and is then incremented, so
        // ids keep rising even within one millisecond; seeded at 1000, calls return "1001", then
        // "1002".
        if (-1L == lastId) {
            lastId = System.currentTimeMillis();
        }
        lastId += 1L;
        return "" + lastId;
    }

    protected abstract ClipboardItem copy();

    public final ClipboardItem duplicate ()
    {
        synchronized (this.state.lock)
        {
            if (this.released) {
                throw new IllegalAccessError("This object has been released already!");
            }
            return this.copy();
        }
    }

    public abstract int getType();

    protected abstract void onRelease();

    public final void release()
    {
        synchronized (this.state.lock)
        {
            // Repeated calls on one item decrement the shared count only once.
            if (!this.released)
            {
                this.released = true;
                this.state.refCount--;
                if (this.state.refCount <= 0) {
                    this.onRelease();
                }
            }
        }
    }

    public static abstract class SharedState
    {

        protected final Object lock = new Object();
        protected int refCount = 0;
    }

}
