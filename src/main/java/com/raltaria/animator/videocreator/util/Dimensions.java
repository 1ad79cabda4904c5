/*
 * Holds a mutable width and height pair in Size; the no-argument constructor leaves both at 0, and
 * toString prints e.g. "W=640 H=480".
 */
package com.raltaria.animator.videocreator.util;

/**
 * Simple helper class for storing and dealing with dimensions
 */
public final class Dimensions {

    public static final class Size {
        public int width, height;

        public Size() {
        }

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "W=" + this.width + " H=" + this.height;
        }
    }

}
