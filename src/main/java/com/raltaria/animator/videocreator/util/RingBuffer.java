package com.raltaria.animator.videocreator.util;

/**
 * A fixed-capacity ring buffer of long samples
 */
public final class RingBuffer {

    /**
     * Storage only; head and count must be kept within capacity by callers.
     */
    public final long[] samples;
    public final int capacity;
    public long lastTimestamp;
    public int head, count;

    /**
     * A negative capacity makes the array allocation throw.
     */
    public RingBuffer(int capacity) {
        samples = new long[capacity];
        this.capacity = capacity;
        this.lastTimestamp = 0;
        this.head = 0;
        this.count = 0;
    }

}
