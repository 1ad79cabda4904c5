package com.raltaria.animator.videocreator.util;

import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * Helper class for displaying time
 */
public final class TimeFormat {

    /**
     * Formats a time interval as minutes:seconds.milliseconds
     * (minute -> second -> millisecond). Minutes wrap at 60.
     */
    @NonNull
    public static String formatTimecode(long millis) {
        // Milliseconds are zero-padded to three digits: 61005 ms gives "1:01.005".
        int milliseconds = (int) (millis % 1000);
        int seconds = (int) (millis / 1000) % 60;
        // Minutes wrap at 60, so 3,660,000 ms (61 min) shows as "1:00.000".
        int minutes = (int) ((millis / 60000) % 60);

        return String.format(Locale.US, "%d:%02d.%03d", minutes, seconds, milliseconds);
    }

    /**
     * Formats a time interval as minutes:seconds.milliseconds with digital clock
     * precision (minute -> second -> millisecond).
     */
    @NonNull
    public static String formatTimecodeMillis(int timeMs) {
        // Integer division already floors for non-negative input; minutes do not wrap here, so 61
        // min shows "61:00.000".
        int minutes = (int) Math.floor(timeMs / 60000);
        int seconds = (int) Math.floor(timeMs / 1000) % 60;
        // Negative input gives negative fields because % keeps the sign.
        int millis = timeMs % 1000;
        return String.format(Locale.US, "%02d:%02d.%03d", minutes, seconds, millis);
    }

    /**
     * Formats a time interval duration as "m:s min" or "s seconds".
     */
    @NonNull
    public static String formatLengthShort(long length) {
        // Seconds are not zero-padded: 65,000 ms gives "1:5 min".
        int seconds = (int) ((length / 1000) % 60);
        // Minutes wrap every hour, so 3,660,000 ms gives minutes 1 and "1:0 min".
        int minutes = (int) ((length / 1000) % 3600 / 60);

        if (minutes > 0) {
            return minutes + ":" + seconds + " min";
        } else {
            return seconds + " seconds";
        }
    }

}
