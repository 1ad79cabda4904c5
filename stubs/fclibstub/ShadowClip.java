/*
 * Stand-in for the native audio clip of libfc, which can't be had here: a Robolectric shadow of
 * com.bravetro.fclib.audio.Clip whose handle points at a clip kept by ShadowMultiTrack. Lengths
 * and positions are in samples at the multitrack's sample rate; the waveform is read from the
 * clip's decoded source (see AudioFiles).
 */
package fclibstub;

import com.bravetro.fclib.audio.Clip;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Clip.class)
public class ShadowClip {

    private static ShadowMultiTrack.ClipRef ref(long nativeObj) {
        return NativeHandles.get(nativeObj, ShadowMultiTrack.ClipRef.class);
    }

    private static ShadowMultiTrack.ClipState clip(long nativeObj) {
        return ref(nativeObj).clip();
    }

    @Implementation
    protected static void finalizer(long nativeObj) {
        NativeHandles.remove(nativeObj);
    }

    @Implementation
    protected static int native_getId(long nativeObj) {
        return clip(nativeObj).id;
    }

    @Implementation
    protected static String native_getName(long nativeObj) {
        return clip(nativeObj).name;
    }

    @Implementation
    protected static void native_setName(long nativeObj, String name) {
        ShadowMultiTrack.ClipRef ref = ref(nativeObj);
        synchronized (ref.engine) {
            ref.clip().name = name;
        }
    }

    @Implementation
    protected static long native_getTrackPosition(long nativeObj) {
        return clip(nativeObj).position;
    }

    @Implementation
    protected static long native_getTrackEndPosition(long nativeObj) {
        return clip(nativeObj).end();
    }

    @Implementation
    protected static long native_getStartOffset(long nativeObj) {
        return clip(nativeObj).startOffset;
    }

    @Implementation
    protected static long native_getDuration(long nativeObj) {
        return clip(nativeObj).duration;
    }

    @Implementation
    protected static long native_getSourceDuration(long nativeObj) {
        return clip(nativeObj).sourceDuration;
    }

    @Implementation
    protected static boolean native_isWaveformReady(long nativeObj) {
        ShadowMultiTrack.ClipRef ref = ref(nativeObj);
        return AudioFiles.hasPeaks(ref.engine.sourceFile(ref.clip()));
    }

    /** Decodes the clip's source once; 0 or an error code, which the clip then reports. */
    @Implementation
    protected static int native_prepareWaveform(long nativeObj) {
        ShadowMultiTrack.ClipRef ref = ref(nativeObj);
        ShadowMultiTrack.ClipState c = ref.clip();
        try {
            AudioFiles.peaks(ref.engine.sourceFile(c));
            return 0;
        } catch (AudioFiles.AudioException e) {
            c.error = e.code;
            return e.code;
        }
    }

    /** The last argument, named offset, is the number of values the callers want; returns how many were read. */
    @Implementation
    protected static int native_readSourceWaveform(long nativeObj, long from, float samplesPerPixel, byte[] buffer, int offset) {
        ShadowMultiTrack.ClipRef ref = ref(nativeObj);
        return ref.engine.readSourceWaveform(ref.clip(), from, samplesPerPixel, buffer, offset);
    }

    @Implementation
    protected static int native_getError(long nativeObj) {
        return clip(nativeObj).error;
    }
}
