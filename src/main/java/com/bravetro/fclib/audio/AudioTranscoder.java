/*
 * Wraps two native objects, a transcoder and its output settings. Each is held as a long handle
 * that Java only stores and passes back to native code. A caller configures an OutputSpecs through
 * its setters, points the transcoder at an input with setInputFile, then hands the specs to
 * startTranscoding, which passes both handles to native code. isTranscoding and cancelTranscoding
 * query and stop that run. Progress and completion reach whichever AudioTranscoderListener is set
 * through onProgress and onComplete, and each object frees its own native handle when it is
 * finalized.
 */
package com.bravetro.fclib.audio;

public class AudioTranscoder {

    /**
     * Describes the output file on the native side: every setter writes straight into the native
     * object, so nothing is kept in Java and there are no getters.
     */
    public static class OutputSpecs {
        public static String TITLE_META = "title";

        /**
         * Created in the field initializer, so the native object exists before the constructor
         * body runs; 0 means it has already been freed.
         */
        private long mNativeObj = native_outputSpecs_init();

        public OutputSpecs() {}

        public void setOutputFile(String path) {
            native_outputSpecs_setOutputFile(mNativeObj, path);
        }

        public void setTitle(String title) {
            native_outputSpecs_setTitle(mNativeObj, title);
        }

        public void setSampleRate(int sampleRate) {
            native_outputSpecs_setSampleRate(mNativeObj, sampleRate);
        }

        public void setBitrate(int bitrate) {
            native_outputSpecs_setBitrate(mNativeObj, bitrate);
        }

        public void setChannels(int channels) {
            native_outputSpecs_setChannels(mNativeObj, channels);
        }

        public void setTrimStartPosition(int position) {
            native_outputSpecs_setTrimStartPosition(mNativeObj, position);
        }

        public void setTrimEndPosition(int position) {
            native_outputSpecs_setTrimEndPosition(mNativeObj, position);
        }

        public void setMetadata(String key, String value) {
            native_outputSpecs_setMetadata(mNativeObj, key, value);
        }

        /**
         * Frees the native object once and then zeroes the handle, so a repeated finalize skips
         * the native call; super.finalize runs even if the native call throws.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                if (0 != mNativeObj ) {
                    native_outputSpecs_finalizer(mNativeObj);
                    mNativeObj = 0;
                }
            } finally {
                super.finalize();
            }
        }
    }

    /**
     * Receives transcoder events; errorCode is handed over exactly as it was received.
     */
    public interface AudioTranscoderListener {
        void onProgress(int progress);

        void onComplete(int errorCode);
    }

    /**
     * Handle to the native transcoder, created by native_init, which is an instance method and so,
     * unlike the static natives, receives this object.
     */
    private long mNativeObj = native_init();

    private AudioTranscoderListener mAudioTranscoderListener;

    public AudioTranscoder() {

    }

    public void setAudioTranscoderListener(AudioTranscoderListener audioTranscoderListener) {
        mAudioTranscoderListener = audioTranscoderListener;
    }

    public void setInputFile(String path) {
        native_setInputFile(mNativeObj, path);
    }

    public boolean isTranscoding() {
        return native_isTranscoding(mNativeObj);
    }

    /**
     * Passes the specs' native handle rather than copies of its values, and returns the native int
     * result unchanged; a null outputSpecs throws NullPointerException.
     */
    public int startTranscoding(OutputSpecs outputSpecs) {
        return native_startTranscoding(mNativeObj, outputSpecs.mNativeObj);
    }

    public void cancelTranscoding() {
        native_cancelTranscoding(mNativeObj);
    }

    /**
     * Forwards progress to the listener if one is set; with none set the event is dropped.
     */
    void onProgress(int progress) {
        if (null != mAudioTranscoderListener) {
            mAudioTranscoderListener.onProgress(progress);
        }
    }

    /**
     * Same null check as onProgress, so completion is silently dropped when no listener is set.
     */
    void onComplete(int errorCode) {
        if (null != mAudioTranscoderListener) {
            mAudioTranscoderListener.onComplete(errorCode);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (0 != mNativeObj) {
                native_finalizer(mNativeObj);
                mNativeObj = 0;
            }
        } finally {
            super.finalize();
        }
    }

    // OutputSpecs
    private static native long native_outputSpecs_init();

    private static native void native_outputSpecs_finalizer(long specsNativeObj);

    private static native void native_outputSpecs_setOutputFile(long specsNativeObj, String path);

    private static native void native_outputSpecs_setSampleRate(long specsNativeObj, int sampleRate);

    private static native void native_outputSpecs_setBitrate(long specsNativeObj, int bitrate);

    private static native void native_outputSpecs_setChannels(long specsNativeObj, int channels);

    private static native void native_outputSpecs_setTitle(long specsNativeObj, String title);

    private static native void native_outputSpecs_setTrimStartPosition(long specsNativeObj, int position);

    private static native void native_outputSpecs_setTrimEndPosition(long specsNativeObj, int position);

    private static native void native_outputSpecs_setMetadata(long specsNativeObj, String key, String value);

    // AudioTranscoder
    private native long native_init();

    private static native void native_finalizer(long transcoderNativeObj);

    private static native void native_setInputFile(long transcoderNativeObj, String path);

    private static native boolean native_isTranscoding(long transcoderNativeObj);

    private static native int native_startTranscoding(long transcoderNativeObj, long outputSpecs);

    private static native void native_cancelTranscoding(long transcoderNativeObj);

}
