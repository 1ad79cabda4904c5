package com.raltaria.animator.videocreator.widget.audio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravetro.fclib.audio.Clip;
import com.bravetro.fclib.audio.MultiTrack;
import com.raltaria.animator.videocreator.widget.audio.clip.ClipView;
import com.raltaria.animator.videocreator.widget.audio.track.TrackView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Where the multitrack view places a clip: the view's center is the playhead, and a clip's
 * waveform starts at its track position in pixels from there, moving with the scroll.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiTrackLayoutTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void clipWaveformStartsAtItsTrackPositionFromThePlayhead() throws Exception {
        // One second of silence at 1000 Hz, placed at 2 s on the first track.
        File wav = folder.newFile("clip.wav");
        // 2000 bytes of 16-bit mono is 1000 frames, which is one second at 1000 Hz.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[2000]),
                new AudioFormat(1000, 16, 1, true, false), 1000), AudioFileFormat.Type.WAVE, wav);
        MultiTrack multiTrack = new MultiTrack();
        multiTrack.prepare(1000, 1, 60000);
        Clip clip = multiTrack.createClip(wav.getAbsolutePath(), MultiTrack.LIB_AUDIO_TYPE);
        // 2000 samples is 2 s at 1000 Hz.
        multiTrack.addClip(multiTrack.getTrackIdByIndex(0), 2000, clip, 0);

        Context context = RuntimeEnvironment.getApplication();
        MultiTrackView view = new MultiTrackView(context);
        view.setMultiTrackViewListener(new MultiTrackView.TrackListener() { });
        view.setMultiTrack(multiTrack);
        view.setSamplesPerPixel(10, false);
        // A 1000 px wide view puts the playhead at x 500.
        layOut(view);

        // The playhead at the center (x 500) is at 0 s, so 2 s at 10 samples per pixel is 200 px
        // right of it, plus the half pixel the clip edges round up by.
        assertEquals(0, view.getCurrentSamplePositon());
        // 500 + 2000 / 10 = 700, plus the half pixel rounded up, gives 701.
        assertEquals(701, waveformLeft(view, clip));

        // 100 px at 10 samples per pixel moves the playhead 1000 samples, so the clip shifts 100
        // px left to 601.
        view.scrollBy(100, 0);
        layOut(view);
        assertEquals(1000, view.getCurrentSamplePositon());
        assertEquals(601, waveformLeft(view, clip));
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 400);
    }

    /** Left of the clip's waveform inside its track's clip list. */
    private static int waveformLeft(MultiTrackView view, Clip clip) {
        TrackView track = view.findTrackView(view.multiTrack.getTrackIdByIndex(0));
        RecyclerView clips = track.getRecyclerView();
        ClipView clipView = (ClipView) clips.findViewById(clip.getId());
        // The waveform offset may be fractional, so the sum is rounded.
        return Math.round(clipView.getLeft() + clipView.getWaveformLeft());
    }
}
