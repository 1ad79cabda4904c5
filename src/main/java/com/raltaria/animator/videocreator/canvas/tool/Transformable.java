/*
 * Lets callers move, flip or discard an object that can be transformed.
 */
package com.raltaria.animator.videocreator.canvas.tool;

/**
 * Implemented by transformable resources
 */

public interface Transformable {
    void moveBy(int dx, int dy);

    void flipHorizontal();

    void flipVertical();

    void discard();
}
