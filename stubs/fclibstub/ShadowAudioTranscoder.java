/*
 * Stand-in for the native audio transcoder of libfc (ffmpeg decoders and the AAC encoder), which
 * can't be had here: a Robolectric shadow of com.bravetro.fclib.audio.AudioTranscoder that
 * decodes the input with javax.sound.sampled (WAV, AIFF, AU only; other inputs fail with
 * ERROR_DECODER_NOT_FOUND), cuts the trim range (in milliseconds) and writes it as 16 bit PCM WAV,
 * the only encoder served here, whatever the output file's name (an .m4a name included). Of the
 * output specs only the output file and the trim range are applied: no title metadata, sample
 * rate, channels or bitrate.
 */
package fclibstub;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.audio.AudioTranscoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@Implements(AudioTranscoder.class)
public class ShadowAudioTranscoder {

    private static final class Specs {
        String output;
        int trimStart;
        int trimEnd = -1;
    }

    @Implementation
    protected static long native_outputSpecs_init() {
        return NativeHandles.put(new Specs());
    }

    @Implementation
    protected static void native_outputSpecs_finalizer(long specsNativeObj) {
        NativeHandles.remove(specsNativeObj);
    }

    @Implementation
    protected static void native_outputSpecs_setOutputFile(long specsNativeObj, String path) {
        NativeHandles.get(specsNativeObj, Specs.class).output = path;
    }

    @Implementation
    protected static void native_outputSpecs_setTrimStartPosition(long specsNativeObj, int position) {
        NativeHandles.get(specsNativeObj, Specs.class).trimStart = position;
    }

    @Implementation
    protected static void native_outputSpecs_setTrimEndPosition(long specsNativeObj, int position) {
        NativeHandles.get(specsNativeObj, Specs.class).trimEnd = position;
    }

    private static final class Transcoder {
        WeakReference<AudioTranscoder> owner;
        String input;
        volatile boolean running;
        volatile boolean canceled;
    }

    @RealObject
    private AudioTranscoder realTranscoder;

    private static Transcoder transcoder(long nativeObj) {
        return NativeHandles.get(nativeObj, Transcoder.class);
    }

    @Implementation
    protected long native_init() {
        Transcoder t = new Transcoder();
        t.owner = new WeakReference<>(realTranscoder);
        return NativeHandles.put(t);
    }

    @Implementation
    protected static void native_finalizer(long transcoderNativeObj) {
        NativeHandles.remove(transcoderNativeObj);
    }

    @Implementation
    protected static void native_setInputFile(long transcoderNativeObj, String path) {
        transcoder(transcoderNativeObj).input = path;
    }

    @Implementation
    protected static boolean native_isTranscoding(long transcoderNativeObj) {
        return transcoder(transcoderNativeObj).running;
    }

    @Implementation
    protected static void native_cancelTranscoding(long transcoderNativeObj) {
        transcoder(transcoderNativeObj).canceled = true;
    }

    /** 0 when transcoding has started in the background (its end comes through onComplete), else an error code. */
    @Implementation
    protected static int native_startTranscoding(long transcoderNativeObj, long outputSpecs) {
        final Transcoder t = transcoder(transcoderNativeObj);
        final Specs specs = NativeHandles.get(outputSpecs, Specs.class);
        if (t.running) {
            return Common.ERROR_INVALID_STATE;
        }
        if (t.input == null || specs.output == null) {
            return Common.ERROR_INVALID_PARAMS;
        }
        final AudioInputStream in;
        try {
            in = AudioFiles.openPcm(new File(t.input));
        } catch (AudioFiles.AudioException e) {
            return e.code;
        }
        final String output = specs.output;
        final int trimStart = specs.trimStart;
        final int trimEnd = specs.trimEnd;
        t.running = true;
        t.canceled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = transcode(t, in, output, trimStart, trimEnd);
                t.running = false;
                AudioFiles.callback(t.owner.get(), "onComplete", result);
            }
        }, "AudioTranscoder").start();
        return 0;
    }

    private static int transcode(final Transcoder t, AudioInputStream in, String output, int trimStartMs, int trimEndMs) {
        AudioFormat format = in.getFormat();
        long from = (long) trimStartMs * Math.round(format.getSampleRate()) / 1000;
        long to = trimEndMs < 0 ? -1 : (long) trimEndMs * Math.round(format.getSampleRate()) / 1000;
        try {
            byte[] pcm = AudioFiles.readPcm(in, from, to, new AudioFiles.Progress() {
                @Override
                public boolean onProgress(int percent) {
                    AudioFiles.callback(t.owner.get(), "onProgress", percent);
                    return !t.canceled;
                }
            });
            AudioInputStream out = new AudioInputStream(new ByteArrayInputStream(pcm), format,
                    pcm.length / format.getFrameSize());
            AudioSystem.write(out, AudioFileFormat.Type.WAVE, new File(output));
            return 0;
        } catch (AudioFiles.AudioException e) {
            return e.code;
        } catch (IOException e) {
            return Common.ERROR_FILE_WRITE_FAILED;
        }
    }
}
