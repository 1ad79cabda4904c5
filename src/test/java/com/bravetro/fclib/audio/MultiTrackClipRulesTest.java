/*
 * Checks MultiTrack's rules for adding, moving, trimming and removing clips on its tracks, with a
 * one second silent WAV as the only source. Each test starts from the fresh MultiTrack that setUp
 * prepares. Clips are added through add and read back through clip, which first finds the track
 * that owns the clip id. Positions, durations and offsets in the assertions use the same sample
 * units as the positions passed in.
 */
package com.bravetro.fclib.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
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

/** Clip placement rules of a track, through MultiTrack; times are samples at 1000 Hz. */
@RunWith(RobolectricTestRunner.class)
public class MultiTrackClipRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MultiTrack multiTrack;
    private String audio;
    private int track0;
    private int track1;

    @Before
    public void setUp() throws Exception {
        File wav = folder.newFile("one_second.wav");
        // The format is 1000 frames per second, 16-bit, mono, signed and little-endian, so 2000
        // zero bytes give 1000 frames: one second of silence, which is why each added clip is 1000
        // long.
        AudioFormat format = new AudioFormat(1000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[2000]), format, 1000),
                AudioFileFormat.Type.WAVE, wav);
        audio = wav.getAbsolutePath();
        multiTrack = new MultiTrack();
        multiTrack.prepare(1000, 1, 60000);
        // The tests use the first two tracks, so prepare must leave at least two.
        track0 = multiTrack.getTrackIdByIndex(0);
        track1 = multiTrack.getTrackIdByIndex(1);
    }

    /** Adds a one second clip at position and returns its id, or -1. */
    private int add(int trackId, long position, int snapMode) {
        Clip clip = multiTrack.createClip(audio, MultiTrack.LIB_AUDIO_TYPE);
        // A refused add gives -1 instead of an id, which the no-snap test asserts on.
        return multiTrack.addClip(trackId, position, clip, snapMode) ? clip.getId() : -1;
    }

    private Clip clip(int clipId) {
        return multiTrack.getTrackClipById(multiTrack.getTrackIdByClipId(clipId), clipId);
    }

    @Test
    public void insertOverlappingClipSnapsToTheNearestFreeStretch() {
        add(track0, 0, MultiTrack.CLIP_SNAP_MODE_ENABLED);
        // The first clip covers 0 to 1000, so a start at 400 overlaps it; with snapping, the clip
        // is expected at 1000, right after the first, as the track's second clip.
        int second = add(track0, 400, MultiTrack.CLIP_SNAP_MODE_ENABLED);

        assertEquals(1000, clip(second).getTrackPosition());
        assertEquals(1, multiTrack.getTrackClipIndex(track0, second));
    }

    @Test
    public void insertOverlappingClipWithoutSnapIsRefused() {
        add(track0, 0, MultiTrack.CLIP_SNAP_MODE_ENABLED);

        // Without snapping the same overlap is refused, and the track keeps only its first clip.
        assertEquals(-1, add(track0, 400, MultiTrack.CLIP_SNAP_MODE_DISABLED));
        assertEquals(1, multiTrack.getTrackClipsCount(track0));
    }

    @Test
    public void moveToAnotherTrackKeepsTheClipAndRefusesLockedTracks() {
        int id = add(track0, 0, MultiTrack.CLIP_SNAP_MODE_ENABLED);

        assertTrue(multiTrack.moveClip(track0, id, track1, 2500, MultiTrack.CLIP_SNAP_MODE_ENABLED));
        assertEquals(track1, multiTrack.getTrackIdByClipId(id));
        // Track1 is empty, so the clip keeps the requested position 2500 unchanged.
        assertEquals(2500, clip(id).getTrackPosition());

        multiTrack.setTrackLocked(track0, true);
        // With track0 locked, the move back is refused and the clip stays on track1.
        assertFalse(multiTrack.moveClip(track1, id, track0, 0, MultiTrack.CLIP_SNAP_MODE_ENABLED));
        assertEquals(track1, multiTrack.getTrackIdByClipId(id));
    }

    @Test
    public void trimStartStopsAtThePreviousClipAndRepeatsTheSource() {
        add(track0, 0, MultiTrack.CLIP_SNAP_MODE_ENABLED);
        int id = add(track0, 1500, MultiTrack.CLIP_SNAP_MODE_ENABLED);

        // The requested start 200 lies inside the first clip, so the start stops at its end, 1000;
        // the end stays at 2500, giving a duration of 1500, and the offset of -500 records the 500
        // samples now before the old start at 1500.
        assertTrue(multiTrack.trimClipStartPosition(track0, id, 200));

        Clip clip = clip(id);
        assertEquals(1000, clip.getTrackPosition());
        assertEquals(1500, clip.getDuration());
        assertEquals(-500, clip.getStartOffset());
    }

    @Test
    public void trimEndKeepsAtLeastOneSample() {
        int id = add(track0, 300, MultiTrack.CLIP_SNAP_MODE_ENABLED);

        // Trimming the end to 0, before the clip's start at 300, still leaves a clip one sample
        // long, not an empty or negative one.
        assertTrue(multiTrack.trimClipEndPosition(track0, id, 0));

        assertEquals(1, clip(id).getDuration());
    }

    @Test
    public void removedClipComesBackOnUndo() {
        int id = add(track0, 0, MultiTrack.CLIP_SNAP_MODE_ENABLED);

        assertTrue(multiTrack.removeClip(track0, id));
        assertEquals(0, multiTrack.getTrackClipsCount(track0));

        // Undo must bring back the same clip id at index 0 and make redo available.
        multiTrack.undo();
        assertEquals(id, multiTrack.getTrackClipId(track0, 0));
        assertTrue(multiTrack.isRedoable());
    }
}
