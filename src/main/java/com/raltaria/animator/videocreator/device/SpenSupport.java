package com.raltaria.animator.videocreator.device;

import android.content.Context;

/**
 * Tells whether the device has a Samsung S Pen, whose pen sends the legacy actions 211-214.
 * The answer is cached in spenSupported by its callers (null until first asked).
 */
public final class SpenSupport {

    /**
     * Callers read this first and fill it from isSpenSupported only while it is null.
     */
    public static Boolean spenSupported;

    private SpenSupport() {
    }

    /**
     * Samsung devices with an S Pen declare this system feature.
     */
    public static boolean isSpenSupported(Context context) {
        // Queries the package manager on every call; the method itself caches nothing.
        return context.getPackageManager().hasSystemFeature("com.sec.feature.spen_usp");
    }
}
