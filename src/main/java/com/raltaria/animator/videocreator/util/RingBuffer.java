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

    /**
     * Adds a sample; once full, the oldest one is overwritten.
     */
    public void addValue(long value) {
        if (count < capacity) {
            samples[(head + count) % capacity] = value;
            count++;
        } else {
            samples[head] = value;
            head = (head + 1) % capacity;
        }
    }

    /**
     * Mean of the samples held, 0 when there are none.
     */
    public long getAverage() {
        if (count == 0) {
            return 0;
        }
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += samples[(head + i) % capacity];
        }
        return sum / count;
    }

}
