/*
 * Runs the stage screen's audio editor with a short WAV and checks two things. Dragging the trim
 * handles of a selected clip must move the clip's start or end by the dragged distance. Backing
 * out of the audio tools screen must leave the picked file on disk. Touches go to MultiTrackView
 * at the coordinates where the views are drawn, so the tests lay the stage out again with
 * StageScreen.layOut after each change, before touching. The helpers read the fragment's
 * clipDragController, multiTrack and multiTrackView fields directly.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bravetro.fclib.audio.Clip;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.widget.audio.MultiTrackView;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * In the stage's audio editor, dragging a selected clip's drawn trim handles trims the clip; leaving the
 * trim screen of a picked file keeps that file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioClipTrimTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void draggingTheDrawnHandlesTrimsTheClip() throws Exception {
        File wav = toneWav();
        long projectId = UserDataContract.ProjectContract.createProject(RuntimeEnvironment.getApplication(),
                "Bouncing ball", 12, 64, 48, 0, "#ffffff", "color", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), 1);
        StageActivity stage = Robolectric.buildActivity(StageActivity.class,
                StageActivity.createIntent(RuntimeEnvironment.getApplication(), projectId)).setup().get();
        Launch.settle();
        StageScreen.layOut(stage);
        // The added clip waits as a drag preview over the tracks until placeNewClip taps it into
        // place.
        stage.addAudioClip(1, wav.getAbsolutePath(), "Tone");
        Launch.settle();
        AudioEditorFragment editor = (AudioEditorFragment) stage.getSupportFragmentManager().findFragmentByTag(StageActivity.TAG_AUDIO_EDITOR);
        Clip clip = placeNewClip(editor);
        StageScreen.layOut(stage);
        // Clicking selects the clip, so its trim handles are there to drag.
        clipView(editor, clip).performClick();
        StageScreen.layOut(stage);
        long end = clip.getTrackEndPosition();
        // Rounded to whole samples so pixel distances turn into expected positions: for example,
        // 40 pixels at 25 samples per pixel expect a start of 1000.
        long samplesPerPixel = Math.round(editor.multiTrackView.getSamplesPerPixel());

        drag(editor.multiTrackView, clipView(editor, clip).findViewById(R.id.leftHandle), 40);
        // The tolerance of four pixels' worth of samples covers rounding in the drag; the expected
        // start of 40 pixels' worth assumes the placed clip began at position 0.
        assertEquals(40 * samplesPerPixel, clip.getTrackPosition(), 4 * samplesPerPixel);
        // Trimming the start must leave the end where it was.
        assertEquals(end, clip.getTrackEndPosition());

        // Laid out again because the trim moved the clip's view and its right handle.
        StageScreen.layOut(stage);
        drag(editor.multiTrackView, clipView(editor, clip).findViewById(R.id.rightHandle), -30);
        // Dragging 30 pixels left must end the clip 30 pixels' worth of samples earlier.
        assertEquals(end - 30 * samplesPerPixel, clip.getTrackEndPosition(), 4 * samplesPerPixel);
    }

    @Test
    public void leavingTheTrimScreenKeepsThePickedFile() throws Exception {
        File wav = toneWav();
        Uri picked = Uri.fromFile(wav);
        // Registers the file with Robolectric's media player shadow, with a 1000 ms duration and
        // no preparation delay, so the trim screen can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(picked.toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        StageActivity stage = StageScreen.open();
        ActivityController<AudioToolsActivity> tools = Robolectric.buildActivity(AudioToolsActivity.class,
                AudioToolsActivity.createIntentWithUri(stage, picked)).setup();
        Launch.settle();

        tools.get().onBackPressed();
        assertTrue(tools.get().isFinishing());
        // Runs the rest of the lifecycle so that any cleanup on pause, stop or destroy has run
        // before the file check.
        tools.pause().stop().destroy();

        assertTrue(wav.isFile());
    }

    /** One second of silence at 8 kHz. */
    private File toneWav() throws Exception {
        // 16000 zero bytes of 16-bit mono are 8000 frames: one second at 8000 Hz.
        File wav = folder.newFile("tone.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]),
                new AudioFormat(8000, 16, 1, true, false), 8000), AudioFileFormat.Type.WAVE, wav);
        return wav;
    }

    /** Taps the new clip, which waits over the tracks, into place and returns it. */
    static Clip placeNewClip(AudioEditorFragment editor) {
        // The first key of draggedRects is the id of the clip waiting to be placed, and its rect
        // is where the preview is drawn.
        int clipId = editor.clipDragController.draggedRects.keySet().iterator().next();
        Rect preview = editor.clipDragController.draggedRects.get(clipId);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later, both at the preview's centre, make the tap.
        editor.multiTrackView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, preview.centerX(), preview.centerY(), 0));
        editor.multiTrackView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, preview.centerX(), preview.centerY(), 0));
        return editor.multiTrack.getTrackClipById(editor.multiTrack.getTrackIdByClipId(clipId), clipId);
    }

    private static View clipView(AudioEditorFragment editor, Clip clip) {
        int trackId = editor.multiTrack.getTrackIdByClipId(clip.getId());
        // Inside the track's RecyclerView, a clip's view has an id equal to the clip id.
        return editor.multiTrackView.findTrackView(trackId).getRecyclerView().findViewById(clip.getId());
    }

    /** Drags from the middle of the handle as drawn on screen by dx pixels. */
    private static void drag(MultiTrackView tracks, View handle, int dx) {
        Rect drawn = new Rect();
        // getDrawingRect gives the handle's rect in its own coordinates, and the next line
        // converts it into MultiTrackView coordinates, the space the touch events use.
        handle.getDrawingRect(drawn);
        tracks.offsetDescendantRectToMyCoords(handle, drawn);
        float x = drawn.centerX();
        float y = drawn.centerY();
        long now = SystemClock.uptimeMillis();
        tracks.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves in quarter steps, 10 ms apart, then the up at the full distance; with dx =
        // 40, the moves go to x + 10, 20, 30 and 40.
        for (int step = 1; step <= 4; step++) {
            tracks.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x + dx * step / 4f, y, 0));
        }
        tracks.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
    }
}
