/*
 * Wraps a native frame manager that loads, caches, saves, clones and merges per-frame layer
 * images, moving pixels through Android Bitmaps. Callers configure it with the set* methods, such
 * as the project path, image file format, cache size and LayersManager. It then reads frames or
 * single layers into a destination Bitmap and writes a source Bitmap back for a given frame and
 * layer id. The handle is either created here and owned, or wrapped from an existing native object
 * and left alone. mSelfInit records which, and release and finalize free the handle only when it
 * is owned. The static methods work on file paths and need no instance.
 */
package com.bravetro.fclib.io;

import android.graphics.Bitmap;

import com.bravetro.fclib.layers.LayersManager;

public class FramesManager {

    /**
     * The layer id that the main-background helpers pair with frame id 0, so the background is
     * reached through the ordinary frame-layer calls.
     */
    public static final int MAIN_BACKGROUND_LAYER_ID = -1;

    /**
     * File format codes. The three-argument saveFrameLayer passes -1 instead of either of them.
     */
    public static final int FILE_FORMAT_PNG = 0;
    public static final int FILE_FORMAT_FCI = 1;

    /**
     * Set to 0 once an owned handle is freed by release or finalize. Any call after that passes 0
     * to native code.
     */
    private long mNativeFramesManager;

    /**
     * True only when the no-argument constructor created the handle. A wrapped handle keeps this
     * false, so this class never frees it.
     */
    private final boolean mSelfInit;

    private static native long native_init();

    private static native void finalizer(long nativeObject);

    private static native void native_setCacheImageCount(long nativeObj, int count);

    private static native void native_setImageFileFormat(long nativeObj, int format);

    private static native int native_setProjectPath(long nativeObj, String path);

    private static native void native_setTraditionalOnionEnabled(long nativeObj, boolean enabled);

    private static native void native_setLayersManager(long nativeObj, long layersManagerObj);

    private static native void native_clearCachedImages(long nativeObj);

    private static native void native_clearCachedImage(long nativeObj, long frameId, int layerId);

    private static native void native_clearFramesCache(long nativeObj);

    private static native boolean native_loadFrameLayer(long nativeObj, long frameId, int layerId, Bitmap dstBitmap);

    private static native boolean native_loadImages(long nativeObj, ImageInfo[] images, Bitmap dstBitmap, boolean skipTraditionalOnion);

    private static native boolean native_loadFrame(long nativeObj, long frameId, boolean skipTraditionalOnion, Bitmap dstBitmap);

    private static native boolean native_preLoadFrame(long nativeObj, long frameId);

    private static native boolean native_preLoadPlaybackFrame(long nativeObj, long frameId, int firstLayerId, int lastLayerId);

    private static native boolean native_loadPlaybackFrame(long nativeObj, long frameId, Bitmap dstBitmap);

    private static native boolean native_saveFrameLayer(long nativeObj, long frameId, int layerId, Bitmap srcBitmap, int ioFormat);

    private static native boolean native_static_loadFrame(String[] imagePaths, float[] imageOpacities, Bitmap dstBitmap);

    private static native boolean native_cloneFrameLayer(long nativeObj, long srcFrameId, int srcLayerId, long dstFrameId, int dstLayerId);

    private static native int native_mergeFrameLayers(long nativeObj, int fromLayerId, int toLayerId, FramesCursor framesCursor, ProgressCallback progressCallback);

    private static native boolean native_static_saveImage(String dstPath, Bitmap srcBitmap);

    private static native boolean native_static_copyImage(String srcPath, String dstPath);

    public FramesManager() {
        this(native_init(), true);
    }

    /**
     * Wraps a handle created elsewhere without taking ownership, so release and finalize leave
     * that handle alone.
     */
    public FramesManager(long nativeFramesManager) {
        this(nativeFramesManager, false);
    }

    private FramesManager(long nativeFramesManager, boolean selfInit) {
        mSelfInit = selfInit;
        mNativeFramesManager = nativeFramesManager;
    }

    /**
     * Frees an owned handle early and zeroes it, so a later finalize or a second release sees 0
     * and makes no native call. On a wrapped manager it does nothing.
     */
    public void release() {
        if (mSelfInit) {
            if (0 != mNativeFramesManager) {
                finalizer(mNativeFramesManager);
                mNativeFramesManager = 0;
            }
        }
    }

    public void setCacheImageCount(int count) {
        native_setCacheImageCount(mNativeFramesManager, count);
    }

    public void setImageFileFormat(int format) {
        native_setImageFileFormat(mNativeFramesManager, format);
    }

    public int setProjectPath(String projectPath) {
        return native_setProjectPath(mNativeFramesManager, projectPath);
    }

    public void setTraditionalOnionEnabled(boolean enabled) {
        native_setTraditionalOnionEnabled(mNativeFramesManager, enabled);
    }

    /**
     * Passes the LayersManager's native handle rather than the Java object, linking the two native
     * objects directly. A null argument throws NullPointerException here.
     */
    public void setLayersManager(LayersManager layersManager) {
        native_setLayersManager(mNativeFramesManager, layersManager.nativeObject());
    }

    public void clearCachedImages(){
        native_clearCachedImages(mNativeFramesManager);
    }

    public void clearFramesCache(){
        native_clearFramesCache(mNativeFramesManager);
    }

    public void clearCachedImage(long frameId, int layerId) {
        native_clearCachedImage(mNativeFramesManager, frameId, layerId);
    }

    /**
     * Clears the cached main background, addressed as frame 0 with MAIN_BACKGROUND_LAYER_ID.
     * loadMainBackground uses the same pair through loadFrameLayer.
     */
    public void clearCachedMainBackground() {
        clearCachedImage(0, MAIN_BACKGROUND_LAYER_ID);
    }

    public boolean loadMainBackground(Bitmap dstBitmap) {
        return loadFrameLayer(0, MAIN_BACKGROUND_LAYER_ID, dstBitmap);
    }

    public boolean loadFrameLayer(long frameId, int layerId, Bitmap dstBitmap) {
        return native_loadFrameLayer(mNativeFramesManager, frameId, layerId, dstBitmap);
    }

    /**
     * Draws the listed images into dstBitmap, for example a list returned by
     * CanvasFrameState.getVisibleImages. skipTraditionalOnion is forwarded unchanged.
     */
    public boolean loadImages(ImageInfo[] images, Bitmap dstBitmap, boolean skipTraditionalOnion) {
        return native_loadImages(mNativeFramesManager, images, dstBitmap, skipTraditionalOnion);
    }

    public boolean loadFrame(long frameId, boolean skipTraditionalOnion, Bitmap dstBitmap) {
        return native_loadFrame(mNativeFramesManager, frameId, skipTraditionalOnion, dstBitmap);
    }

    /**
     * Takes a layer id range for the frame, while loadPlaybackFrame takes only the frame id and a
     * destination Bitmap.
     */
    public boolean preLoadPlaybackFrame(long frameId, int firstLayerId, int lastLayerId) {
        return native_preLoadPlaybackFrame(mNativeFramesManager, frameId, firstLayerId, lastLayerId);
    }

    public boolean loadPlaybackFrame(long frameId, Bitmap dstBitmap) {
        return native_loadPlaybackFrame(mNativeFramesManager, frameId, dstBitmap);
    }

    /**
     * Passes -1 as ioFormat, which is neither FILE_FORMAT_PNG (0) nor FILE_FORMAT_FCI (1). The
     * four-argument overload lets the caller choose the format.
     */
    public boolean saveFrameLayer(long frameId, int layerId, Bitmap srcBitmap) {
        return native_saveFrameLayer(mNativeFramesManager, frameId, layerId, srcBitmap, -1);
    }

    public boolean saveFrameLayer(long frameId, int layerId, Bitmap srcBitmap, int ioFormat) {
        return native_saveFrameLayer(mNativeFramesManager, frameId, layerId, srcBitmap, ioFormat);
    }

    public boolean preLoadFrame(long frameId) {
        return native_preLoadFrame(mNativeFramesManager, frameId);
    }

    public boolean cloneFrameLayer(long srcFrameId, int srcLayerId, long dstFrameId, int dstLayerId) {
        return native_cloneFrameLayer(mNativeFramesManager, srcFrameId, srcLayerId, dstFrameId, dstLayerId);
    }

    /**
     * The cursor and callback are passed to native code as Java references along with the two
     * layer ids. The int result comes straight back from the native call.
     */
    public int mergeFrameLayers(int fromLayerId, int toLayerId, FramesCursor framesCursor, ProgressCallback progressCallback) {
        return native_mergeFrameLayers(
                mNativeFramesManager, fromLayerId, toLayerId,
                framesCursor, progressCallback);
    }

    /**
     * Static, so it composes images from file paths and opacities into dstBitmap without any
     * manager, cache or project path.
     */
    public static boolean loadFrame(String[] imagePaths, float[] imageOpacities, Bitmap dstBitmap) {
        return native_static_loadFrame(imagePaths, imageOpacities, dstBitmap);
    }

    public static boolean saveImage(String dstPath, Bitmap srcBitmap) {
        return native_static_saveImage(dstPath, srcBitmap);
    }

    public static boolean copyImage(String srcPath, String dstPath) {
        return native_static_copyImage(srcPath, dstPath);
    }

    /**
     * Follows the same ownership rule as release: only an owned, nonzero handle is freed. The
     * try/finally makes super.finalize run even if that free throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (mSelfInit) {
                if (0 != mNativeFramesManager) {
                    finalizer(mNativeFramesManager);
                    mNativeFramesManager = 0;
                }
            }
        } finally {
            super.finalize();
        }
    }
}
