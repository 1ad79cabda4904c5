package com.raltaria.animator.videocreator.util;

import android.util.Log;

/**
 * Logs the app's errors.
 */
public final class LogUtils {

    public static void logError(String message) {
        // Every error uses the same tag, so a single log filter finds them all.
        Log.e("FlipaClip", message);
    }
}
