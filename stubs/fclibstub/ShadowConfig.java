/*
 * Stand-in for the native engine's configuration (libfc), which can't be had here: a Robolectric
 * shadow of com.bravetro.fclib.Config that keeps the context it is given and answers the paths
 * from it. The unlocker check always refuses.
 */
package fclibstub;

import android.content.Context;
import android.content.res.AssetManager;

import com.bravetro.fclib.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Config.class)
public class ShadowConfig {

    private static Context context;

    @Implementation
    protected static void native_init(Context ctx, AssetManager assets, float dpiX, float dpiY, float density,
                                      int width, int height, String pUserId, String pFlavor, String pBuildType) {
        context = ctx.getApplicationContext();
    }

    @Implementation
    protected static void native_update(Context ctx, AssetManager assets, float dpiX, float dpiY, float density,
                                        int width, int height) {
        context = ctx.getApplicationContext();
    }

    @Implementation
    protected static String native_getLocalPath(boolean pUseCacheDir) {
        return (pUseCacheDir ? context.getCacheDir() : context.getFilesDir()).getAbsolutePath();
    }

    @Implementation
    protected static String native_getSpacePath() {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    @Implementation
    protected static boolean native_isUnlockerInstalled() {
        return false;
    }
}
