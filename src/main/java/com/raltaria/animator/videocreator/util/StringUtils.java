/*
 * Provides a null-or-empty check for text and a zero-padded minutes:seconds.milliseconds clock
 * formatter.
 */
package com.raltaria.animator.videocreator.util;

import android.support.annotation.Nullable;

import java.util.Locale;

public final class StringUtils {

    public static boolean isEmptyText(@Nullable final CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Formats a time interval as minutes:seconds.milliseconds with digital clock
     * precision (minute -> second -> millisecond)
     */
    public static String formatClockMillis(long timeMs) {
        long milliseconds = timeMs % 1000;

        timeMs -= milliseconds;
        long seconds = (timeMs % 60000) / 1000;
        timeMs -= (seconds * 1000);
        long minutes = timeMs / 60000;

        // For 125,450 ms this prints 02:05.450; minutes are not wrapped, so 100 minutes prints as
        // 100.
        return String.format(Locale.US, "%02d:%02d.%03d", minutes, seconds, milliseconds);
    }

}
