/*
 * Loads the native libraries once and passes Android display metrics, the asset manager and
 * caller-supplied ids to native code; later calls can then refresh the metrics or query native
 * state. Calls must start with init, because update does nothing until init has finished, and init
 * does nothing once it has finished.
 */
package com.bravetro.fclib;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import org.libsdl.app.SDLAudioManager;

public final class Config {
    /**
     * Both methods that touch this flag are static synchronized, so the class lock guards it; once
     * set, it is never cleared here.
     */
    private static boolean smInitComplete = false;

    public static synchronized void init(Context context, String pUserId, String pFlavor, String pBuildType) {
        if (!smInitComplete) {
            //
            // Load the native libraries.
            //
            System.loadLibrary("ffmpeg");

            System.loadLibrary("skia_android");

            System.loadLibrary("SDL2");
            System.loadLibrary("fc");

            // The SDL audio JNI setup runs after all four libraries are loaded, and both of its
            // calls come before native_init.
            SDLAudioManager.nativeSetupJNI();
            SDLAudioManager.initialize();

            // Metrics come from the context passed in; update later sends the same values again,
            // without the three id strings.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            native_init(
                    context,
                    context.getAssets(),
                    dm.xdpi,
                    dm.ydpi,
                    dm.density,
                    dm.widthPixels,
                    dm.heightPixels,
                    pUserId,
                    pFlavor,
                    pBuildType
            );
            // The flag is set only after native_init returns, so an exception in any earlier step
            // leaves init able to run the whole sequence again.
            smInitComplete = true;
        }
    }

    public static synchronized void update(Context context) {
        if (smInitComplete) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            native_update(
                    context,
                    context.getAssets(),
                    dm.xdpi,
                    dm.ydpi,
                    dm.density,
                    dm.widthPixels,
                    dm.heightPixels
            );
        }
    }

    /**
     * Unlike init, update and isUnlockerInstalled, the two path getters are not synchronized, so
     * they can run at the same time as those methods.
     */
    public static String getLocalPath(boolean pUseCacheDir) {
        return native_getLocalPath(pUseCacheDir);
    }

    public static String getSpacePath() {
        return native_getSpacePath();
    }

    public static synchronized boolean isUnlockerInstalled() {
        return native_isUnlockerInstalled();
    }

    private static native void native_init(Context context, AssetManager assets, float dpiX, float dpiY, float density, int width, int height, String pUserId, String pFlavor, String pBuildType);

    private static native void native_update(Context context, AssetManager assets, float dpiX, float dpiY, float density, int width, int height);

    private static native String native_getLocalPath(boolean pUseCacheDir);

    private static native boolean native_isUnlockerInstalled();

    private static native String native_getSpacePath();
}
