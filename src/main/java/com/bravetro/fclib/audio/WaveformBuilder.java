/*
 * Wraps a native waveform builder: the caller sets the input and output paths, calls build, and
 * may call cancel. getSampleRate, getChannels and getFormat query the native object. build records
 * the listener that onProgressCallback forwards progress to.
 */
package com.bravetro.fclib.audio;

public class WaveformBuilder {

    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Created by an instance native method before the constructor body runs, so native code
     * receives this object.
     */
    private long mNativeObj = native_init();

    private ProgressListener mProgressListener;

    public WaveformBuilder() {

    }

    public int getSampleRate() {
        return native_getSampleRate(mNativeObj);
    }

    public int getChannels() {
        return native_getChannels(mNativeObj);
    }

    public int getFormat() {
        return native_getFormat(mNativeObj);
    }

    /**
     * The native call returns an int that is discarded here; setOutputFile does the same.
     */
    public void setInputFile(String path) {
        native_setInputFile(mNativeObj, path);
    }

    public void setOutputFile(String path) {
        native_setOutputFile(mNativeObj, path);
    }

    public void cancel() {
        native_cancel(mNativeObj);
    }

    /**
     * Stores the listener before the native build starts, so onProgressCallback reaches it from
     * the start; it is never cleared, so it stays set after build returns.
     */
    public int build(ProgressListener progressListener) {
        mProgressListener = progressListener;
        return native_build(mNativeObj);
    }

    void onProgressCallback(int progress) {
        if (null != mProgressListener) {
            mProgressListener.onProgress(progress);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (0 != mNativeObj) {
                finalizer(mNativeObj);
            }
        } finally {
            super.finalize();
        }
    }

    private native long native_init();

    private static native void finalizer(long nativeObj);

    private native int native_build(long nativeObj);

    private static native void native_cancel(long nativeObj);

    private static native int native_getChannels(long nativeObj);

    private static native int native_getSampleRate(long nativeObj);

    private static native int native_getFormat(long nativeObj);

    private static native int native_setInputFile(long nativeObj, String path);

    private static native int native_setOutputFile(long nativeObj, String path);

}
