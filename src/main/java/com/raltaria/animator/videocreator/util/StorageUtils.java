/*
 * Checks whether external storage is mounted and turns byte counts into readable text with a KB or
 * MB suffix and comma grouping.
 */
package com.raltaria.animator.videocreator.util;

import android.os.Environment;
import android.support.annotation.NonNull;

public final class StorageUtils {

    /**
     * Checks that the external storage is available
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Formats a byte count to KB/MB and adds comma separators for viewing
     */
    @NonNull
    public static String formatByteCount(long bytes) {
        String bytesSuffix = null;

        // Each step truncates, e.g. 1,572,864 bytes gives 1536 KB and then 1 MB; units stop at MB,
        // so larger sizes just grow in MB.
        if (bytes >= 1024) {
            bytesSuffix = "KB";
            bytes = bytes / 1024;

            if (bytes >= 1024) {
                bytesSuffix = "MB";
                bytes = bytes / 1024;
            }
        }

        StringBuilder numberBuilder = new StringBuilder(Long.toString(bytes));
        // Commas go in from the right every three digits: "1234567" gets one at index 4 and then
        // index 1, giving "1,234,567".
        for (int i = numberBuilder.length() - 3; i > 0; i -= 3) {
            numberBuilder.insert(i, ',');
        }

        if (bytesSuffix != null) {
            numberBuilder.append(bytesSuffix);
        }

        return numberBuilder.toString();
    }

}
