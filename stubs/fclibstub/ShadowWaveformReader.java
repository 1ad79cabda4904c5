/*
 * Stand-in for the native waveform reader of libfc, which can't be had here: a Robolectric shadow
 * of com.bravetro.fclib.audio.WaveformReader that reads waveform files of AudioFiles' format
 * (as ShadowWaveformBuilder writes them). Positions are in frames at the source's sample rate.
 */
package fclibstub;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.audio.WaveformReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(WaveformReader.class)
public class ShadowWaveformReader {

    private static final class Reader {
        AudioFiles.Peaks peaks;
        long position;
    }

    private static Reader reader(long nativeObj) {
        return NativeHandles.get(nativeObj, Reader.class);
    }

    @Implementation
    protected long native_init(int uid) {
        return NativeHandles.put(new Reader());
    }

    @Implementation
    protected static void finalizer(long nativeObj) {
        NativeHandles.remove(nativeObj);
    }

    @Implementation
    protected static int native_open(long nativeObj, String path) {
        Reader r = reader(nativeObj);
        try {
            r.peaks = AudioFiles.readWaveform(new File(path));
            r.position = 0;
            return 0;
        } catch (AudioFiles.AudioException e) {
            return e.code;
        }
    }

    @Implementation
    protected static void native_close(long nativeObj) {
        reader(nativeObj).peaks = null;
    }

    @Implementation
    protected static int native_getBaseSampleRate(long nativeObj) {
        Reader r = reader(nativeObj);
        return r.peaks == null ? 0 : r.peaks.sampleRate;
    }

    @Implementation
    protected static int native_seek(long nativeObj, long pos) {
        Reader r = reader(nativeObj);
        if (r.peaks == null) {
            return Common.ERROR_INVALID_STATE;
        }
        if (pos < 0 || pos > r.peaks.frames) {
            return Common.ERROR_SEEK_FAILED;
        }
        r.position = pos;
        return 0;
    }

    /** Reads numSamples peaks, resolution frames apart, from the current position on; returns how many were read. */
    @Implementation
    protected static int native_readWaveform(long nativeObj, float resolution, byte[] buffer, int numSamples) {
        Reader r = reader(nativeObj);
        if (r.peaks == null) {
            return Common.ERROR_INVALID_STATE;
        }
        int n = r.peaks.read(r.position, resolution, buffer, numSamples);
        r.position = Math.min(r.peaks.frames, r.position + (long) (n * (double) resolution));
        return n;
    }
}
