/*
 * Stand-in for the native engine's audio decoding and waveform files (libfc with ffmpeg): audio
 * files are decoded through javax.sound.sampled, which reads WAV, AIFF and AU; mp3, aac/m4a and
 * the other ffmpeg formats have no decoder here and fail with ERROR_DECODER_NOT_FOUND. A waveform
 * is one peak byte (0..255) per block of 64 source frames; a waveform file holds it behind a small
 * header. Also calls the fclib callbacks that the native side calls through JNI.
 */
package fclibstub;

import com.bravetro.fclib.Common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

final class AudioFiles {

    static final int BLOCK = 64;
    private static final int MAGIC = 0x46435746; // "FCWF"

    /** A failure with one of the fclib Common error codes. */
    static final class AudioException extends Exception {
        final int code;

        AudioException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Returns false to cancel. */
    interface Progress {
        boolean onProgress(int percent);
    }

    static final class Peaks {
        int sampleRate;
        int channels;
        long frames;
        byte[] values;

        /** Loudest peak of the frames [from, to), 0 when the range holds none. */
        int peak(long from, long to) {
            int max = 0;
            long end = Math.min(to, frames);
            for (long b = Math.max(0, from) / BLOCK; b * BLOCK < end; b++) {
                max = Math.max(max, values[(int) b] & 0xFF);
            }
            return max;
        }

        /** Fills buffer with count values of framesPerValue frames from frame from; returns the number filled. */
        int read(double from, double framesPerValue, byte[] buffer, int count) {
            int i = 0;
            for (; i < count && i < buffer.length; i++) {
                long a = (long) (from + i * framesPerValue);
                if (a >= frames) {
                    break;
                }
                buffer[i] = (byte) peak(a, Math.max(a + 1, (long) (from + (i + 1) * framesPerValue)));
            }
            return i;
        }
    }

    private static final Map<String, Peaks> cache = new ConcurrentHashMap<>();

    private AudioFiles() {
    }

    /** Opens file as 16 bit signed little-endian PCM. */
    static AudioInputStream openPcm(File file) throws AudioException {
        if (!file.isFile()) {
            throw new AudioException(Common.ERROR_FILE_NOT_FOUND, "no file " + file);
        }
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(file);
            AudioFormat format = in.getFormat();
            AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
            return format.matches(pcm) ? in : AudioSystem.getAudioInputStream(pcm, in);
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new AudioException(Common.ERROR_DECODER_NOT_FOUND, "no decoder for " + file);
        } catch (IOException e) {
            throw new AudioException(Common.ERROR_FILE_READ_FAILED, e.toString());
        }
    }

    /** Reads the frames [fromFrame, toFrame) of in (toFrame < 0: to the end) and closes it. */
    static byte[] readPcm(AudioInputStream in, long fromFrame, long toFrame, Progress progress) throws AudioException {
        int frameSize = in.getFormat().getFrameSize();
        long total = in.getFrameLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[BLOCK * 64 * frameSize];
        long frame = 0;
        try {
            int n;
            while ((toFrame < 0 || frame < toFrame) && (n = in.read(chunk)) > 0) {
                long first = Math.max(frame, fromFrame);
                long last = toFrame < 0 ? frame + n / frameSize : Math.min(frame + n / frameSize, toFrame);
                if (last > first) {
                    out.write(chunk, (int) (first - frame) * frameSize, (int) (last - first) * frameSize);
                }
                frame += n / frameSize;
                long end = toFrame < 0 ? total : Math.min(total, toFrame);
                if (progress != null && !progress.onProgress(end > 0 ? (int) Math.min(100, frame * 100 / end) : 0)) {
                    throw new AudioException(Common.ERROR_USER_CANCELED, "canceled");
                }
            }
            in.close();
        } catch (IOException e) {
            throw new AudioException(Common.ERROR_FILE_READ_FAILED, e.toString());
        }
        return out.toByteArray();
    }

    static Peaks decodePeaks(File file, Progress progress) throws AudioException {
        AudioInputStream in = openPcm(file);
        byte[] pcm = readPcm(in, 0, -1, progress);
        Peaks peaks = new Peaks();
        peaks.sampleRate = Math.round(in.getFormat().getSampleRate());
        peaks.channels = in.getFormat().getChannels();
        peaks.frames = pcm.length / (2 * peaks.channels);
        peaks.values = new byte[(int) ((peaks.frames + BLOCK - 1) / BLOCK)];
        int blockBytes = BLOCK * 2 * peaks.channels;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int sample = Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)));
            int value = Math.min(255, sample * 255 / 32767);
            int b = i / blockBytes;
            if (value > (peaks.values[b] & 0xFF)) {
                peaks.values[b] = (byte) value;
            }
        }
        return peaks;
    }

    /** The peaks of file, decoded once and kept while the file stays unchanged. */
    static Peaks peaks(File file) throws AudioException {
        String key = file.getAbsolutePath() + ':' + file.lastModified() + ':' + file.length();
        Peaks peaks = cache.get(key);
        if (peaks == null) {
            peaks = decodePeaks(file, null);
            cache.put(key, peaks);
        }
        return peaks;
    }

    static boolean hasPeaks(File file) {
        return cache.containsKey(file.getAbsolutePath() + ':' + file.lastModified() + ':' + file.length());
    }

    static void writeWaveform(Peaks peaks, File file) throws AudioException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(MAGIC);
            out.writeInt(peaks.sampleRate);
            out.writeInt(peaks.channels);
            out.writeInt(BLOCK);
            out.writeLong(peaks.frames);
            out.writeInt(peaks.values.length);
            out.write(peaks.values);
        } catch (IOException e) {
            throw new AudioException(Common.ERROR_FILE_WRITE_FAILED, e.toString());
        }
    }

    static Peaks readWaveform(File file) throws AudioException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (in.readInt() != MAGIC) {
                throw new AudioException(Common.ERROR_FILE_SIGNATURE_MISMATCH, "not a waveform file " + file);
            }
            Peaks peaks = new Peaks();
            peaks.sampleRate = in.readInt();
            peaks.channels = in.readInt();
            if (in.readInt() != BLOCK) {
                throw new AudioException(Common.ERROR_INVALID_FILE, "unknown block size in " + file);
            }
            peaks.frames = in.readLong();
            peaks.values = new byte[in.readInt()];
            in.readFully(peaks.values);
            return peaks;
        } catch (IOException e) {
            throw new AudioException(Common.ERROR_FILE_READ_FAILED, e.toString());
        }
    }

    /** Calls the method name of target, as the native side does through JNI whatever its access. */
    static void callback(Object target, String name, Object... args) {
        if (target == null) {
            return;
        }
        try {
            for (Method method : target.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    method.invoke(target, args);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
