/*
 * Plain mutable holder for one stroke's path, center point, width, height and rotation.
 */
package com.raltaria.animator.videocreator.canvas.draw;

import android.graphics.Path;
import android.graphics.PointF;

public final class StrokeState {
    public final Path path = new Path();
    public final PointF center = new PointF();

    public float width;
    public float height;
    public float rotation;
}
