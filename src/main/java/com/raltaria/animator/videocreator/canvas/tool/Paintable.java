/*
 * Lets a tool's color and its opacity be set and read back.
 */
package com.raltaria.animator.videocreator.canvas.tool;

public interface Paintable {
    void setColor(int color);

    int getColor();

    void setOpacity(float alpha);

    float getOpacity();
}
