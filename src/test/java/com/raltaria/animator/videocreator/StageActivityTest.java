/*
 * Robolectric tests of StageActivity with native graphics, each on a project created through
 * UserDataContract.ProjectContract. A test builds the activity and drains the canvas handler's
 * looper and the main looper until loading is done. It then drives the stage with touch events and
 * clicks and checks bitmaps, frame counts and the frames timeline's selected position. The first
 * test reads the saved layer back with its own FramesManager and reads the project row through
 * dateModified; the others open and drive the stage through StageScreen.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.bravetro.fclib.io.FramesManager;
import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.widget.audio.MultiTrackView;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The stage opens on a project made by the app, and a stroke drawn on its canvas is written to
 * the frame and marks the project changed when the stage pauses. Its audio editor spans the
 * frames added on the stage, and a second of audio meets the frames of that second. A tapped
 * frame comes to the middle of the frames timeline, and the frame shown when the audio editor's
 * playback stops is the timeline's selected frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageActivityTest {

    @Test
    public void strokeOnTheStageIsSavedWithTheProject() throws Exception {
        // Reports external storage as mounted before any project files are created, so code that
        // checks the storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Context context = RuntimeEnvironment.getApplication();
        // The background matches the 64x48 size passed to createProject, whose 12 is the frame
        // rate the other tests count on.
        final Bitmap background = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        final long projectId = UserDataContract.ProjectContract.createProject(context,
                "Bouncing ball", 12, 64, 48, 0, "#ffffff", "color", background, 1);
        assertTrue(projectId > 0);
        // Taken before the stage opens, so the final check proves that the save on pause moved the
        // modification time forward.
        final long createdAt = dateModified(context, projectId);

        final ActivityController<StageActivity> controller = Robolectric.buildActivity(StageActivity.class,
                StageActivity.createIntent(context, projectId)).setup();
        final StageActivity stage = controller.get();
        // Loading runs on the canvas handler's looper and reports back through the main looper, so
        // both are drained in that order before loadComplete is checked.
        Launch.settle();
        shadowOf(stage.frameController.canvasHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stage.loadComplete);
        // A new project holds one frame; its id is kept so that frame's saved layer can be read
        // later.
        assertEquals(1, stage.framesAdapter.frameCount);
        final long frameId = stage.framesAdapter.getItemId(0);

        // Tool 9 is the drawing tool that the other stage tests cast to DrawTool.
        stage.canvasView.getToolManager().setActiveTool(9);
        final CanvasRenderer renderer = stage.canvasView.getCanvasSync();
        // Copied because drawing changes layerBase in place; comparing the live bitmap with itself
        // would always match.
        final Bitmap before = renderer.layerBase.copy(Bitmap.Config.ARGB_8888, false);
        final long down = SystemClock.uptimeMillis();
        stage.canvasView.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Ten moves, with x from 12 to 48 in steps of 4 and y = 10 + x / 2, so the stroke runs
        // from (12, 16) to (48, 34) in view pixels before lifting at (52, 36).
        for (int x = 12; x <= 50; x += 4) {
            stage.canvasView.onTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, 10 + x / 2f, 0));
        }
        stage.canvasView.onTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 52, 36, 0));
        // This copy, taken right after the stroke, is what the saved layer must equal.
        final Bitmap drawn = renderer.layerBase.copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(drawn.sameAs(before));

        // Lets the clock move on, so the modification time written on save can be strictly greater
        // than createdAt.
        Thread.sleep(5);
        controller.pause();
        // Pausing queues the autosave on the writer's looper; draining it finishes the write
        // before the file is read.
        shadowOf(stage.autoSave.writer.getLooper()).idle();

        // A separate FramesManager pointed at the project directory reads what reached storage,
        // not the canvas's memory.
        final FramesManager reader = new FramesManager();
        reader.setProjectPath(FileManager.getProjectDir(context, projectId).getAbsolutePath());
        final Bitmap read = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Fails if no layer file exists for this frame and the active layer.
        assertTrue(reader.loadFrameLayer(frameId, stage.layersManager.getActiveLayerId(), read));
        assertTrue(read.sameAs(drawn));
        assertTrue(dateModified(context, projectId) > createdAt);
    }

    @Test
    public void audioEditorSpansTheFramesAddedAndItsSecondMeetsTheFramesOfThatSecond() throws Exception {
        final StageActivity stage = StageScreen.open();
        // The project starts with one frame, so 23 more make the 24 frames that the duration check
        // counts on.
        StageScreen.addFrames(stage, 23);
        // Tapping the first audio row opens the audio editor fragment under TAG_AUDIO_EDITOR.
        stage.timeline.audioTimeline.getChildAt(0).performClick();
        // Layout gives the track view its size before the drags are sent.
        StageScreen.layOut(stage);
        final MultiTrackView tracks = ((AudioEditorFragment) stage.getSupportFragmentManager()
                .findFragmentByTag(StageActivity.TAG_AUDIO_EDITOR)).multiTrackView;
        // 24 frames at 12 fps are two seconds of 44.1 kHz audio.
        assertEquals(88200, stage.audioTrack.getMaxDuration());

        // The tracks dragged from their start to one second bring the timeline to frame 13.
        final int slop = ViewConfiguration.get(stage).getScaledTouchSlop();
        // The pixels for one second of 44.1 kHz audio; at 100 samples per pixel that is 441.
        final int pixelsPerSecond = Math.round(44100 / tracks.getSamplesPerPixel());
        // The first drag goes far right so the tracks rest at their start; the second goes left by
        // one second plus the touch slop.
        for (int dx : new int[] {5000, -pixelsPerSecond - slop}) {
            StageScreen.touch(tracks, MotionEvent.ACTION_DOWN, 240, 10);
            // Twenty small steps 100 ms apart on the advancing clock, and a 500 ms pause before
            // the lift, keep the gesture slow so its release speed stays low.
            for (int step = 1; step <= 20; step++) {
                SystemClock.sleep(100);
                StageScreen.touch(tracks, MotionEvent.ACTION_MOVE, 240 + dx * step / 20f, 10);
            }
            SystemClock.sleep(500);
            StageScreen.touch(tracks, MotionEvent.ACTION_UP, 240 + dx, 10);
            StageScreen.layOut(stage);
        }
        // Within one pixel's worth of samples of the one-second mark.
        assertEquals(44100, tracks.getCurrentSamplePositon(), tracks.getSamplesPerPixel());
        // 44100 samples are one second, which at 12 fps is 12 frames, so the selection lands on
        // position 12 (frame 13), give or take one.
        assertEquals(12, stage.timeline.framesLayoutManager.selectedPosition, 1);
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void tappedFrameComesToTheMiddleOfTheTimeline() throws Exception {
        final StageActivity stage = StageScreen.open();
        StageScreen.addFrames(stage, 2);
        StageScreen.layOut(stage);
        // Tapping the second frame's cell makes it the active frame.
        stage.timeline.framesTimeline.findViewHolderForAdapterPosition(1).itemView.performClick();
        StageScreen.layOut(stage);
        final View tapped = stage.timeline.framesTimeline.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(1, stage.getActiveFrameNumber());
        // The window is laid out 480 pixels wide, so the tapped cell's centre must sit at 240
        // within one pixel.
        assertEquals(240, (tapped.getLeft() + tapped.getRight()) / 2f, 1);
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void framesTimelineSelectsTheCanvasFrameWhenTheAudioEditorsPlaybackStops() throws Exception {
        final StageActivity stage = StageScreen.open();
        // Twenty frames in all.
        StageScreen.addFrames(stage, 19);
        // Steps back two frames at a time and never below position 6, because only cells laid out
        // near the active frame have view holders to click; the loop stops on position 6, which is
        // frame 7.
        while (stage.getActiveFrameNumber() > 6) {
            stage.timeline.framesTimeline.findViewHolderForAdapterPosition(
                    Math.max(6, stage.getActiveFrameNumber() - 2)).itemView.performClick();
            StageScreen.layOut(stage);
        }
        stage.timeline.audioTimeline.getChildAt(0).performClick();
        StageScreen.layOut(stage);
        final View play = stage.getSupportFragmentManager().findFragmentByTag(StageActivity.TAG_AUDIO_EDITOR)
                .getView().findViewById(R.id.actionPlaybackToggle);
        // Playback runs for half a second of real time between the two toggles; at 12 fps that is
        // about six frames past position 6.
        play.performClick();
        Thread.sleep(500);
        play.performClick();
        StageScreen.layOut(stage);
        // Half a second from frame 7 is past the frames laid out around it.
        assertTrue(stage.getActiveFrameNumber() > 9);
        // Once playback stops, the timeline's selection follows the canvas's frame.
        assertEquals(stage.getActiveFrameNumber(), stage.timeline.framesLayoutManager.selectedPosition);
    }

    /**
     * Reads one column of the project row; a missing row fails the assertion, and the cursor is
     * closed in the finally block even then.
     */
    private static long dateModified(Context context, long projectId) {
        final Cursor cursor = UserDataContract.ProjectContract.queryProject(context, projectId,
                new String[] {"dateModified"});
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
