/*
 * Imports a media source into frame images through native code. Callers fill a Builder, and build
 * copies every field into a fresh native builder handle, then asks native code for an import
 * object. A zero handle becomes an InstantiationException, which build catches and turns into a
 * null result. The resulting object starts, stops and polls the import through its handle, and its
 * three private native_call_ methods pass start, progress and end events to an optional listener.
 */
package com.bravetro.fclib.io;

public class MediaImport {

    public interface MediaImportListener {
        void onMediaImportStart();

        void onMediaImportProgress(int progress);

        void onMediaImportEnd(int result);
    }

    public static class Builder {
        /**
         * Defaults to 1, the same value as FramesManager.FILE_FORMAT_PNG's sibling
         * FILE_FORMAT_FCI. This field and the two path fields are package-private, so code outside
         * the package changes them only through their setters.
         */
        int targetImageFormat = 1;
        String targetOutputPath;
        String mediaSource;
        public int targetSizeWidth;
        public int targetSizeHeight;
        public int targetFps;
        public int mediaStartOffset;
        public int mediaEndOffset;
        public FramesCursor framesCursor;

        /**
         * These setters only store values. Nothing is checked or sent to native code until build.
         */
        public void setTargetImageFormat(int targetImageFormat) {
            this.targetImageFormat = targetImageFormat;
        }

        public void setTargetOutputPath(String targetOutputPath) {
            this.targetOutputPath = targetOutputPath;
        }

        public void setTargetSize(int targetSizeWidth, int targetSizeHeight){
            this.targetSizeWidth = targetSizeWidth;
            this.targetSizeHeight = targetSizeHeight;
        }

        public void setTargetFps(int targetFps){
            this.targetFps = targetFps;
        }

        public void setMediaOffset(int mediaStartOffset, int mediaEndOffset){
            this.mediaStartOffset = mediaStartOffset;
            this.mediaEndOffset = mediaEndOffset;
        }

        public void setMediaSource(String mediaSource){
            this.mediaSource = mediaSource;
        }

        public void setFramesCursor(FramesCursor framesCursor) {
            this.framesCursor = framesCursor;
        }

        /**
         * Returns null instead of throwing when native creation fails, after printing the stack
         * trace, so callers must check the result.
         */
        public MediaImport build() {
            try {
                return new MediaImport(this);
            } catch (InstantiationException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private MediaImportListener mMediaImportListener;
    /**
     * Always nonzero in a constructed object, because the constructor throws on 0.
     */
    private long mNativeObj;

    private static native long native_builder_newBuilder();

    private static native void native_builder_setTargetImageFormat(long nativeObj, int imageIoFormat);

    private static native void native_builder_setTargetOutputPath(long nativeObj, String targetOutputPath);

    private static native void native_builder_setMediaSource(long nativeObj, String mediaSource);

    private static native void native_builder_setTargetSize(long nativeObj, int targetSizeWidth, int targetSizeHeight);

    private static native void native_builder_setTargetFps(long nativeObj, int targetFps);

    private static native void native_builder_setMediaOffset(long nativeObj, int mediaStartOffset, int mediaEndOffset);

    private static native void native_builder_setFramesCursor(long nativeObj, FramesCursor framesCursor);

    /**
     * This method is non-static, so native code also receives this MediaImport object alongside
     * the builder handle.
     */
    private native long native_newMediaImport(long nativeObjMediaImportBuilder);

    private static native void finalizer(long nativeObj);

    private static native boolean native_isRunning(long nativeObj);

    private static native int native_startImport(long nativeObj);

    private static native void native_stopImport(long nativeObj);

    /**
     * Copies each Builder field into a new native builder, then creates the import from it. The
     * Builder is not kept, so changing it afterwards does not affect this object.
     */
    private MediaImport(Builder builder) throws InstantiationException {

        long nativeObjMediaImportBuilder = native_builder_newBuilder();
        native_builder_setTargetImageFormat(nativeObjMediaImportBuilder, builder.targetImageFormat);
        native_builder_setTargetOutputPath(nativeObjMediaImportBuilder, builder.targetOutputPath);
        native_builder_setMediaSource(nativeObjMediaImportBuilder, builder.mediaSource);
        native_builder_setTargetSize(nativeObjMediaImportBuilder, builder.targetSizeWidth, builder.targetSizeHeight);
        native_builder_setTargetFps(nativeObjMediaImportBuilder, builder.targetFps);
        native_builder_setMediaOffset(nativeObjMediaImportBuilder, builder.mediaStartOffset, builder.mediaEndOffset);
        native_builder_setFramesCursor(nativeObjMediaImportBuilder, builder.framesCursor);

        mNativeObj = native_newMediaImport(nativeObjMediaImportBuilder);
        // A 0 handle means native creation failed. Throwing here prevents an object with an empty
        // handle from ever being returned.
        if(0 == mNativeObj){
            throw new InstantiationException("Failed to create native object!");
        }
    }

    /**
     * The listener can be set or replaced at any time. Setting null stops events from being
     * delivered.
     */
    public void setMediaImportListener(MediaImportListener mediaImportListener) {
        mMediaImportListener = mediaImportListener;
    }

    public boolean isRunning(){
        return native_isRunning(mNativeObj);
    }

    /**
     * Returns the native int result unchanged. Start, progress and end reach the listener only
     * through the native_call_ methods below.
     */
    public int startImport() {
        return native_startImport(mNativeObj);
    }

    public void stopImport() {
        native_stopImport(mNativeObj);
    }

    /**
     * Frees the native import object. The try/finally makes super.finalize run even if that free
     * throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            finalizer(mNativeObj);
        } finally {
            super.finalize();
        }
    }

    /**
     * Each native_call_ method passes one event to the listener and drops the event when no
     * listener is set.
     */
    private void native_call_onMediaImportStart() {
        if (mMediaImportListener != null) {
            mMediaImportListener.onMediaImportStart();
        }
    }

    private void native_call_onMediaImportProgress(int progress) {
        if (mMediaImportListener != null) {
            mMediaImportListener.onMediaImportProgress(progress);
        }
    }

    /**
     * The errorCode is passed on unchanged as the listener's result argument.
     */
    private void native_call_onMediaImportEnd(int errorCode) {
        if (mMediaImportListener != null) {
            mMediaImportListener.onMediaImportEnd(errorCode);
        }
    }
}
