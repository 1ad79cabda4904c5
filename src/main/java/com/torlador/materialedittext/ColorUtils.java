package com.torlador.materialedittext;

import android.graphics.Color;

/**
 * Simple utility for working with colors
 */

public final class ColorUtils {

    // Perceived brightness of the color compared against a fixed threshold
    public static boolean isLightColor(int color) {
        // Weights favour green over red over blue. Example: pure white (255,255,255) gives 255 and
        // counts as light; pure red gives about 125 and counts as dark.
        return Math.sqrt(Color.red(color) * Color.red(color) * 0.241
                + Color.green(color) * Color.green(color) * 0.691
                + Color.blue(color) * Color.blue(color) * 0.068) > 130.0;
    }
}
