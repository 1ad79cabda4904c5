/*
 * Holds a native per-canvas frame state behind a long handle and exposes it through Java getters
 * and setters, each a one-line forward to a matching static native call. Setters push the active
 * frame id, the active and full layer lists, single-layer opacity, the saved flag, and onion-skin
 * settings and frame ids into that state. The is*Dirty queries and get*Images methods read back
 * which parts changed and the ImageInfo lists to draw. All state lives on the native side, so this
 * object keeps only the handle, which the constructor creates and finalize frees.
 */
package com.bravetro.fclib.canvas;

import com.bravetro.fclib.io.ImageInfo;
import com.bravetro.fclib.layers.Layer;

public class CanvasFrameState {

    /**
     * Created once by native_init. finalize frees it and sets it to 0.
     */
    private long mNativeCanvasFrameState;

    private static native long native_init();

    private static native void finalizer(long nativeObj);

    private static native boolean native_isSaved(long nativeObj);

    private static native void native_setSaved(long nativeObj, boolean isSaved);

    private static native boolean native_setFrameId(long nativeObj, long frameId);

    private static native boolean native_updateLayers(
            long nativeObj, boolean force,
            Layer activeLayer, Layer[] layers);

    private static native boolean native_updateLayerOpacity(long nativeObj, int layerId, float opacity);

    private static native boolean native_setOnionEnabled(long nativeObj, boolean enabled);

    private static native boolean native_setOnionSettings(long nativeObj, OnionSettings onionSettings);

    private static native OnionSettings native_getOnionSettings(long nativeObj);

    private static native boolean native_setOnionFrameIds(long nativeObj, long[] before, long[] after);

    private static native boolean native_isOnionEnabled(long nativeObj);

    private static native long native_getActiveFrameId(long nativeObj);

    private static native int native_getActiveLayerId(long nativeObj);

    private static native boolean native_isActiveLayerVisible(long nativeObj);

    private static native float native_getActiveLayerOpacity(long nativeObj);

    private static native int native_getVisibleLayersCount(long nativeObj);

    private static native String native_getHistoryStackId(long nativeObj);

    private static native boolean native_isTopLayerEmpty(long nativeObj);

    private static native boolean native_isDrawLayerDirty(long nativeObj, boolean getAll);

    private static native boolean native_isBottomLayerDirty(long nativeObj, boolean getAll);

    private static native boolean native_isTopLayerDirty(long nativeObj, boolean getAll);

    private static native ImageInfo[] native_getBottomImages(long nativeObj, boolean reset);

    private static native ImageInfo[] native_getTopImages(long nativeObj);

    private static native ImageInfo[] native_getVisibleImages(long nativeObj, boolean reset);

    public CanvasFrameState() {
        mNativeCanvasFrameState = native_init();
    }

    /**
     * Frees the native state only while the handle is nonzero, then clears it, so a second run
     * reaches no native call.
     */
    @Override
    protected void finalize() throws Throwable {
        if (0 != mNativeCanvasFrameState) {
            finalizer(mNativeCanvasFrameState);
            mNativeCanvasFrameState = 0;
        }
        super.finalize();
    }

    public boolean isSaved() {
        return native_isSaved(mNativeCanvasFrameState);
    }

    /**
     * Only stores the flag on the native side. isSaved reads the same value back.
     */
    public void setSaved(boolean isSaved) {
        native_setSaved(mNativeCanvasFrameState, isSaved);
    }

    public boolean setFrameId(long frameId) {
        return native_setFrameId(mNativeCanvasFrameState, frameId);
    }

    /**
     * skipOnion is forwarded as the native force argument. activeLayer and layers are handed over
     * as Java objects for the native side to read.
     */
    public boolean updateLayers(boolean skipOnion, Layer activeLayer, Layer[] layers) {
        return native_updateLayers(mNativeCanvasFrameState, skipOnion, activeLayer, layers);
    }

    /**
     * Changes one layer's opacity by id without resending the whole layer list the way
     * updateLayers does.
     */
    public boolean updateLayerOpacity(int layerId, float opacity) {
        return native_updateLayerOpacity(mNativeCanvasFrameState, layerId, opacity);
    }

    public boolean setOnionEnabled(boolean enabled) {
        return native_setOnionEnabled(mNativeCanvasFrameState, enabled);
    }

    /**
     * The whole OnionSettings object is passed as a Java reference. getOnionSettings returns an
     * object built by native code, so its fields reflect what the native state holds rather than
     * this caller's instance.
     */
    public boolean setOnionSettings(OnionSettings onionSettings) {
        return native_setOnionSettings(mNativeCanvasFrameState, onionSettings);
    }

    public OnionSettings getOnionSettings() {
        return native_getOnionSettings(mNativeCanvasFrameState);
    }

    /**
     * The frame ids for the earlier and later onion skins go in two separate arrays, matching the
     * before and after halves of OnionSettings.
     */
    public boolean setOnionFrameIds(long[] before, long[] after) {
        return native_setOnionFrameIds(mNativeCanvasFrameState, before, after);
    }

    public boolean isOnionEnabled() {
        return native_isOnionEnabled(mNativeCanvasFrameState);
    }

    public long getActiveFrameId() {
        return native_getActiveFrameId(mNativeCanvasFrameState);
    }

    /**
     * The getters below report on the active frame and layer as last set through setFrameId and
     * updateLayers. Each returns the native value unchanged.
     */
    public int getActiveLayerId() {
        return native_getActiveLayerId(mNativeCanvasFrameState);
    }

    public boolean isActiveLayerVisible() {
        return native_isActiveLayerVisible(mNativeCanvasFrameState);
    }

    public float getActiveLayerOpacity() {
        return native_getActiveLayerOpacity(mNativeCanvasFrameState);
    }

    public int getVisibleLayersCount() {
        return native_getVisibleLayersCount(mNativeCanvasFrameState);
    }

    public String getHistoryStackId() {
        return native_getHistoryStackId(mNativeCanvasFrameState);
    }

    public boolean isTopLayerEmpty() {
        return native_isTopLayerEmpty(mNativeCanvasFrameState);
    }

    /**
     * getAll is forwarded unchanged to the native dirty check. The bottom-layer and top-layer
     * variants take the same flag.
     */
    public boolean isDrawLayerDirty(boolean getAll) {
        return native_isDrawLayerDirty(mNativeCanvasFrameState, getAll);
    }

    public boolean isBottomLayerDirty(boolean getAll) {
        return native_isBottomLayerDirty(mNativeCanvasFrameState, getAll);
    }

    public boolean isTopLayerDirty(boolean getAll) {
        return native_isTopLayerDirty(mNativeCanvasFrameState, getAll);
    }

    /**
     * getAll is forwarded as the native reset argument, as getVisibleImages also does, while
     * getTopImages takes no flag. Each returned ImageInfo array has the shape that
     * FramesManager.loadImages accepts.
     */
    public ImageInfo[] getBottomImages(boolean getAll) {
        return native_getBottomImages(mNativeCanvasFrameState, getAll);
    }

    public ImageInfo[] getTopImages() {
        return native_getTopImages(mNativeCanvasFrameState);
    }

    public ImageInfo[] getVisibleImages(boolean getAll) {
        return native_getVisibleImages(mNativeCanvasFrameState, getAll);
    }
}
