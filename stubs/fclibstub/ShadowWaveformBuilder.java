/*
 * Stand-in for the native waveform builder of libfc (decoding through ffmpeg), which can't be had
 * here: a Robolectric shadow of com.bravetro.fclib.audio.WaveformBuilder that decodes the input
 * with javax.sound.sampled (WAV, AIFF, AU only) and writes its peaks as a waveform file of
 * AudioFiles' format.
 */
package fclibstub;

import com.bravetro.fclib.audio.WaveformBuilder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.lang.ref.WeakReference;

@Implements(WaveformBuilder.class)
public class ShadowWaveformBuilder {

    @RealObject
    private WaveformBuilder realBuilder;

    private static final class Builder {
        WeakReference<WaveformBuilder> owner;
        String input;
        String output;
        volatile boolean canceled;
    }

    private static Builder builder(long nativeObj) {
        return NativeHandles.get(nativeObj, Builder.class);
    }

    @Implementation
    protected long native_init() {
        Builder b = new Builder();
        b.owner = new WeakReference<>(realBuilder);
        return NativeHandles.put(b);
    }

    @Implementation
    protected static void finalizer(long nativeObj) {
        NativeHandles.remove(nativeObj);
    }

    @Implementation
    protected static int native_setInputFile(long nativeObj, String path) {
        builder(nativeObj).input = path;
        return 0;
    }

    @Implementation
    protected static int native_setOutputFile(long nativeObj, String path) {
        builder(nativeObj).output = path;
        return 0;
    }

    @Implementation
    protected static void native_cancel(long nativeObj) {
        builder(nativeObj).canceled = true;
    }

    /** 0 once the waveform file is written, else an error code. */
    @Implementation
    protected int native_build(long nativeObj) {
        final Builder b = builder(nativeObj);
        b.canceled = false;
        try {
            AudioFiles.Peaks peaks = AudioFiles.decodePeaks(new File(b.input), new AudioFiles.Progress() {
                @Override
                public boolean onProgress(int percent) {
                    AudioFiles.callback(b.owner.get(), "onProgressCallback", percent);
                    return !b.canceled;
                }
            });
            AudioFiles.writeWaveform(peaks, new File(b.output));
            return 0;
        } catch (AudioFiles.AudioException e) {
            return e.code;
        }
    }
}
