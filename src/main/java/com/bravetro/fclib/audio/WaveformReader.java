/*
 * Wraps a native waveform reader held in a long handle. The constructor creates it, and every
 * other method passes that handle and its arguments to a static native call and returns the result
 * unchanged. The Java side checks no call order, so opening a path, seeking and reading are
 * sequenced only by the caller and the native code.
 */
package com.bravetro.fclib.audio;

public class WaveformReader {

    /**
     * Set once by native_init. close leaves it unchanged, and finalize frees it only when it is
     * nonzero.
     */
    private long mNativeObj;

    /**
     * This method is non-static, so the native side also receives this reader object along with
     * the uid.
     */
    private native long native_init(int uid);

    private static native void native_close(long nativeObj);

    private static native int native_getChannels(long nativeObj);

    private static native int native_getFormat(long nativeObj);

    private static native int native_getBaseSampleRate(long nativeObj);

    private static native int native_open(long nativeObj, String path);

    private static native int native_seek(long nativeObj, long pos);

    private static native int native_readWaveform(long nativeObj, float resolution, byte[] buffer, int numSamples);

    private static native void finalizer(long nativeObj);

    public WaveformReader(int uid) {
        mNativeObj = native_init(uid);
    }

    public int getChannels() {
        return native_getChannels(mNativeObj);
    }

    public int getFormat() {
        return native_getFormat(mNativeObj);
    }

    public int getBaseSampleRate() {
        return native_getBaseSampleRate(mNativeObj);
    }

    public int open(String path) {
        return native_open(mNativeObj, path);
    }

    public void close() {
        native_close(mNativeObj);
    }

    public int seek(long pos) {
        return native_seek(mNativeObj, pos);
    }

    public int readWaveform(float resolution, byte[] buffer, int numSamples) {
        return native_readWaveform(mNativeObj, resolution, buffer, numSamples);
    }

    /**
     * Runs at garbage collection. The try/finally makes super.finalize run even if the native free
     * throws.
     */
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
}
