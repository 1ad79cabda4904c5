/*
 * Wraps a native clip handle that is handed in through createClipFromNativeReference, since the
 * constructor is private. Every getter, setter and waveform read forwards the handle to a static
 * native method, so the Java object holds no clip state of its own. The handle is freed when the
 * Clip is finalized, and getNativeObj lets other classes in the package pass it back to native
 * code.
 */
package com.bravetro.fclib.audio;

public class Clip {

    /**
     * Does not check the handle for 0; the callers in MultiTrack make that check before calling.
     */
    public static Clip createClipFromNativeReference(long nativeObj) {
        Clip clip = new Clip(nativeObj);
        return clip;
    }

    private long mNativeObj;

    private Clip(long nativeObj) {
        mNativeObj = nativeObj;
    }

    public int getId() {
        return native_getId(mNativeObj);
    }

    public String getName() {
        return native_getName(mNativeObj);
    }

    public void setName(String name) {
        native_setName(mNativeObj, name);
    }

    public long getTrackPosition() {
        return native_getTrackPosition(mNativeObj);
    }

    public long getTrackEndPosition() {
        return native_getTrackEndPosition(mNativeObj);
    }

    public long getStartOffset() {
        return native_getStartOffset(mNativeObj);
    }

    public long getDuration() {
        return native_getDuration(mNativeObj);
    }

    public long getSourceDuration() {
        return native_getSourceDuration(mNativeObj);
    }

    public boolean isWaveformReady() {
        return native_isWaveformReady(mNativeObj);
    }

    public int prepareWaveform() {
        return native_prepareWaveform(mNativeObj);
    }

    /**
     * Native code writes into the caller's buffer starting at offset and the int result is
     * returned as given; readSourceWaveform takes the same arguments and differs only in the
     * native method it calls.
     */
    public int readWaveform(long from, float samplesPerPixel, byte[] buffer, int offset) {
        return native_readWaveform(mNativeObj, from, samplesPerPixel, buffer, offset);
    }

    public int readSourceWaveform(long from, float samplesPerPixel, byte[] buffer, int offset) {
        return native_readSourceWaveform(mNativeObj, from, samplesPerPixel, buffer, offset);
    }

    public int getError() {
        return native_getError(mNativeObj);
    }

    long getNativeObj() {
        return mNativeObj;
    }

    /**
     * Frees the handle once and sets it to 0, so a second finalize skips the native call;
     * super.finalize runs regardless.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (0 != mNativeObj) {
                finalizer(mNativeObj);
                mNativeObj = 0;
            }

        } finally {
            super.finalize();
        }
    }

    private static native void finalizer(long nativeObj);

    private static native int native_getId(long nativeObj);

    private static native String native_getName(long nativeObj);

    private static native void native_setName(long nativeObj, String name);

    private static native long native_getTrackPosition(long nativeObj);

    private static native long native_getTrackEndPosition(long nativeObj);

    private static native long native_getStartOffset(long nativeObj);

    private static native long native_getDuration(long nativeObj);

    private static native long native_getSourceDuration(long nativeObj);

    private static native boolean native_isWaveformReady(long nativeObj);

    private static native int native_readWaveform(long nativeObj, long from, float samplesPerPixel, byte[] buffer, int offset);

    private static native int native_readSourceWaveform(long nativeObj, long from, float samplesPerPixel, byte[] buffer, int offset);

    private static native int native_prepareWaveform(long nativeObj);

    private static native int native_getError(long nativeObj);

}
