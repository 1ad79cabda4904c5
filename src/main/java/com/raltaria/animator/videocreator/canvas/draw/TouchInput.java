/*
 * Pairs the current MotionEvent with a transform matrix, which starts as identity, so pointer
 * positions can be mapped before use, for example from screen to image coordinates.
 */
package com.raltaria.animator.videocreator.canvas.draw;

import android.graphics.Matrix;
import android.view.MotionEvent;

public final class TouchInput {
    public MotionEvent event;
    public final Matrix matrix;

    public int pointerIndex;
    public float offsetX;
    public float offsetY;
    public boolean active;

    /**
     * Shared scratch array: each mapEventPoint call overwrites and returns it, so callers must
     * copy the values before the next call.
     */
    private final float[] mappedPoint;

    public TouchInput() {
        mappedPoint = new float[2];
        matrix = new Matrix();
        matrix.reset();
    }

    public final float[] mapEventPoint() {
        mappedPoint[0] = event.getX();
        mappedPoint[1] = event.getY();
        matrix.mapPoints(mappedPoint);

        return mappedPoint;
    }

    public final float[] mapEventPoint(int pointerIndex) {
        mappedPoint[0] = event.getX(pointerIndex);
        mappedPoint[1] = event.getY(pointerIndex);
        matrix.mapPoints(mappedPoint);

        return mappedPoint;
    }
}
