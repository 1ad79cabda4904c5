package com.raltaria.animator.videocreator;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public final class ImageCacheConfig {
    /**
     * The history cache limit is fixed at 100MB on every device.
     */
    private static int maxHistoryImageCacheSize = 100 * 1024 * 1024; // 100Mb
    private static int maxImageCacheSize;

    static {
        // Jelly Bean and later report totalMem, so the limit can scale with device RAM. A device
        // with 1GB gets about 307MB; one with 2GB hits the 400MB cap.
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            /** Cache up to 30% of total system RAM, 400MB max */
            final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            final ActivityManager am = (ActivityManager)App.getAppContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Get the memory information into the object
            am.getMemoryInfo(mi);
            // The product is cast to int before the min, so the cap is what keeps the value in int
            // range on large RAM devices.
            maxImageCacheSize = Math.min((int) (mi.totalMem * 0.3), 400 * (1024 * 1024));
        } else {
            // If the device does not support modern RAM metric reporting lets cache a bit less...
            maxImageCacheSize = 200 * (1024 * 1024); // 200Mb
        }

        // The built string is never logged or stored.
        new StringBuilder("maxImageCacheSize=")
                .append(maxImageCacheSize / (1024 * 1024)).append("MB")
                .append(" maxHistoryImageCacheSize=")
                .append(maxHistoryImageCacheSize / (1024 * 1024));
    }

    public static int getMaxImageCacheSize() {
        return maxImageCacheSize;
    }

    public static int getMaxHistoryImageCacheSize() {
        return maxHistoryImageCacheSize;
    }

    public static boolean isIceCreamSandwichMr1() {
        return Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT;
    }

    public static boolean isAmazonIcsDevice() {
        return Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT
                && Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }
}
