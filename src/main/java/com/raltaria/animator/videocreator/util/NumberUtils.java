package com.raltaria.animator.videocreator.util;

/**
 * Static implementation for number formatting
 */
public final class NumberUtils {

    /**
     * Rounds a float number to hundredths (xx.00f).
     */
    public static float roundToHundredths(float number, int len) {
        // len is not used. Rounds half up by value: 1.235 gives 123.5, fraction 0.5, so 1.24,
        // within float precision.
        float temp = number * 100.0f;
        int temp1 = (int) temp;
        float temp2 = temp - (float) temp1;
        // For negatives the fraction is negative, so values truncate toward zero instead.
        temp = (temp2 >= 0.5f) ? temp + 1 : temp;
        return (int) temp / 100.0f;
    }

}
