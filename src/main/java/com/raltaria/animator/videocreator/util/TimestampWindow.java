package com.raltaria.animator.videocreator.util;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Holds a queue of timestamps together with a capacity and the last timestamp.
 */
public final class TimestampWindow {

    /**
     * Insertion order is kept by the LinkedList, so poll() returns the oldest timestamp first.
     */
    public final Queue<Long> timestamps;
    public final int capacity;
    public long lastTimestamp;
    /**
     * Running sum of the queued values, kept by the callers that add and poll them.
     */
    public long sum;

    /**
     * Nothing here enforces capacity; callers must trim the queue themselves.
     */
    public TimestampWindow(int capacity) {
        this.timestamps = new LinkedList<Long>();
        this.capacity = capacity;
        this.lastTimestamp = 0;
    }

}
