/*
 * Builds a waveform file from a two second WAV, one second of silence followed by a loud tone, and
 * reads it back to check that the values follow the loudness. WaveformBuilder writes the file,
 * then WaveformReader opens it, seeks and reads it. Both report success as 0.
 */
package com.bravetro.fclib.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class WaveformTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void waveformOfAWavPeaksWhereLoudAndIsFlatWhereSilent() throws Exception {
        // one second of silence, then one second of a loud 440 Hz tone, at 8000 Hz
        byte[] pcm = new byte[2 * 16000];
        // Only samples 8000 to 15999, the second second, get the tone; the first 8000 stay zero.
        for (int i = 8000; i < 16000; i++) {
            short s = (short) (30000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            // Each sample is stored low byte first, to match the little-endian format passed to
            // AudioFormat.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        File wav = folder.newFile("silence_then_tone.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),
                new AudioFormat(8000, 16, 1, true, false), 16000), AudioFileFormat.Type.WAVE, wav);
        File waveform = folder.newFile("silence_then_tone.fcw");

        WaveformBuilder builder = new WaveformBuilder();
        builder.setInputFile(wav.getAbsolutePath());
        builder.setOutputFile(waveform.getAbsolutePath());
        assertEquals(0, builder.build(null));

        WaveformReader reader = new WaveformReader(-1);
        assertEquals(0, reader.open(waveform.getAbsolutePath()));
        assertEquals(8000, reader.getBaseSampleRate());
        assertEquals(0, reader.seek(0));
        byte[] values = new byte[4];
        // Four values span the two seconds: the first two must be zero for the silence and the
        // last two loud for the tone.
        assertEquals(4, reader.readWaveform(4000, values, values.length));
        reader.close();

        assertEquals(0, values[0]);
        assertEquals(0, values[1]);
        // Java bytes are signed, so & 0xFF reads them as 0 to 255 before the comparison with 200.
        assertTrue((values[2] & 0xFF) > 200);
        assertTrue((values[3] & 0xFF) > 200);
    }
}
