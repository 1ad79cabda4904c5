/*
 * Tests the "add video" path from the stage screen, driving it the way a user would. Each test
 * opens the stage, writes an input file, runs it through importFile, and then checks the stage's
 * frame count and layer count. The MP4 inputs are built with jcodec in mp4, and the shadow media
 * player is given a duration for media.mp4 in the app's temp dir, because Robolectric's player
 * reports nothing for sources that were never registered. The ordering test also reads each
 * imported frame's second layer from disk and compares its centre pixel with the colour encoded
 * for that frame.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.bravetro.fclib.io.FramesManager;
import com.raltaria.animator.videocreator.files.FileManager;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * "Add video" in the stage's more menu: the picked file is imported on the import screen and its
 * pictures come back to the stage as a layer over the project's frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityImportVideoTest {

    @Test
    public void importedMp4BecomesFramesOfTheProjectInOrder() throws Exception {
        final StageActivity stage = StageScreen.open();
        // Frames 0 to 3 are red, 4 to 7 green and 8 to 11 blue, so frames that come back out of
        // order fail the colour checks.
        final int[] colours = new int[12];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = i < 4 ? Color.RED : i < 8 ? Color.GREEN : Color.BLUE;
        }
        // One second at the project's 12 fps; the device's player knows its length.
        final File video = mp4(new File(stage.getCacheDir(), "clip.mp4"), colours);
        final File copy = new File(FileManager.getTempDir(stage), "media.mp4");
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0; one second at 12 fps
        // is what makes 12 frames the expected count.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stage, Uri.fromFile(copy)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        importFile(stage, video);

        // The project starts with one frame and one layer (see the error test), so the video
        // replaces the frame count and adds a layer at index 1.
        assertEquals(12, stage.framesAdapter.frameCount);
        assertEquals(2, stage.layersManager.getLayersCount());
        final FramesManager frames = new FramesManager();
        frames.setProjectPath(stage.projectDir.getAbsolutePath());
        // 64 by 48 matches the encoded pictures, so (32, 24) is the centre pixel.
        final Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < colours.length; i++) {
            assertTrue(frames.loadFrameLayer(stage.framesAdapter.getItemId(i), stage.layersManager.getLayerId(1), picture));
            final int pixel = picture.getPixel(32, 24);
            // A tolerance of 8 per channel absorbs the loss from H.264 and the RGB to YUV
            // conversion.
            assertEquals("frame " + i, Color.red(colours[i]), Color.red(pixel), 8);
            assertEquals("frame " + i, Color.green(colours[i]), Color.green(pixel), 8);
            assertEquals("frame " + i, Color.blue(colours[i]), Color.blue(pixel), 8);
        }
    }

    @Test
    public void fileThatIsNotAVideoShowsTheErrorAndLeavesTheProject() throws Exception {
        final StageActivity stage = StageScreen.open();
        final File notes = new File(stage.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "not a video".getBytes());

        importFile(stage, notes);

        // The failure toast is the error string formatted with -21, and the counts stay at one
        // frame and one layer.
        assertEquals(stage.getString(R.string.error_import_media_failed, -21), ShadowToast.getTextOfLatestToast());
        assertEquals(1, stage.framesAdapter.frameCount);
        assertEquals(1, stage.layersManager.getLayersCount());
    }

    @Test
    public void videoStaysImportableAfterTheImportScreenIsRotated() throws Exception {
        final StageActivity stage = StageScreen.open();
        final int[] colours = new int[12];
        Arrays.fill(colours, Color.RED);
        final File video = mp4(new File(stage.getCacheDir(), "clip.mp4"), colours);
        final File copy = new File(FileManager.getTempDir(stage), "media.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stage, Uri.fromFile(copy)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        importFile(stage, video, true);

        assertEquals(12, stage.framesAdapter.frameCount);
        assertEquals(2, stage.layersManager.getLayersCount());
    }

    private static void importFile(StageActivity stage, File file) throws Exception {
        importFile(stage, file, false);
    }

    /**
     * Picks file for "add video", imports it whole on the import screen, rotated first when asked,
     * and hands the result back.
     */
    private static void importFile(StageActivity stage, File file, boolean rotate) throws Exception {
        // Item 4 of the more menu is "add video"; the stage answers by starting a content picker
        // for result.
        stage.findViewById(R.id.actionMore).performClick();
        stage.moreMenu.performItemClick(4);
        final ShadowActivity shadow = shadowOf(stage);
        final Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Robolectric does not run the picker, so the file's Uri is handed back as its result.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        final Intent open = shadow.getNextStartedActivityForResult().intent;
        // The import screen is built from the stage's own intent, so it receives the same data and
        // extras.
        final ActivityController<ActivityImportVideo> controller =
                Robolectric.buildActivity(ActivityImportVideo.class, open).setup();
        Launch.settle();
        if (rotate) {
            // recreate destroys the activity and builds a new one as a rotation would;
            // controller.get() below must be read after this step so that it returns the new
            // instance.
            controller.recreate();
            Launch.settle();
        }
        final ActivityImportVideo screen = controller.get();
        screen.findViewById(R.id.rightButton).performClick();
        // The loop runs at most five settle rounds and stops early once the screen finishes; the
        // assertion below fails if the import needs more.
        for (int i = 0; i < 5 && !screen.isFinishing(); i++) {
            Launch.settle();
        }
        assertTrue(screen.isFinishing());
        // Robolectric does not deliver results between activities, so the screen's result code and
        // data are passed to the stage by hand.
        shadow.receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        StageScreen.settle(stage);
    }

    /** An H.264 MP4 at 12 fps of 64x48 pictures, each one solid colour. */
    private static File mp4(File file, int... colours) throws Exception {
        // The 12 fps given here is the rate that the MediaInfo duration above is matched against.
        final SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 12);
        for (int colour : colours) {
            final Picture picture = Picture.create(64, 48, ColorSpace.RGB);
            final byte[] rgb = picture.getPlaneData(0);
            for (int i = 0; i < rgb.length; i += 3) {
                // jcodec stores RGB samples as signed bytes offset by 128, so 255 becomes 127 and
                // 0 becomes -128.
                rgb[i] = (byte) (Color.red(colour) - 128);
                rgb[i + 1] = (byte) (Color.green(colour) - 128);
                rgb[i + 2] = (byte) (Color.blue(colour) - 128);
            }
            encoder.encodeNativeFrame(picture);
        }
        // finish writes the MP4's movie header; without it the file cannot be opened as a video.
        encoder.finish();
        return file;
    }
}
