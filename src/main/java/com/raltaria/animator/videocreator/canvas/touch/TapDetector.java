/*
 * Decides whether a gesture is a tap. A down event stores its position. An up event counts as a
 * tap only if it moved less than the system touch slop and lasted at most 200 ms. Every other
 * event, down included, returns false.
 */
package com.raltaria.animator.videocreator.canvas.touch;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.raltaria.animator.videocreator.canvas.draw.TouchInput;

public final class TapDetector {
    private final float touchSlop;
    private final long  tapTimeout;
    private float[] downPoint;

    public TapDetector(final Context context) {
        tapTimeout = 200L;
        touchSlop  = ViewConfiguration.get(context).getScaledTouchSlop();
        downPoint  = new float[2];
    }

    public final boolean onTouch(final TouchInput input) { return isTap(input.event); }

    public final boolean isTap(final MotionEvent event) {
        final int action = event.getActionMasked();
        if (MotionEvent.ACTION_DOWN == action) {
            downPoint[0] = event.getX();
            downPoint[1] = event.getY();

        } else if (MotionEvent.ACTION_UP == action) {
            float dx = event.getX() - downPoint[0];
            float dy = event.getY() - downPoint[1];
            // Straight-line distance, e.g. down (10,10) and up (13,14) give 5 px; both the
            // distance and the duration limits must hold.
            return  (float) Math.abs(Math.sqrt(dx*dx + dy*dy)) < touchSlop
                && event.getEventTime() - event.getDownTime() <= tapTimeout;
        }
        return false;
    }
}
