/*
 * Exports a three frame, one layer project as an MP4, checks the movie with JCodec, then imports
 * it back as video frames and compares their colours. The frame images are written straight into
 * the project folder with FramesManager.saveImage, and the export picks them by the ids its cursor
 * returns. Both export and import report their end through a listener, and a CountDownLatch holds
 * the test until that call has come. The movie path that the export listener receives is the
 * source of the import.
 */
package com.bravetro.fclib.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravetro.fclib.layers.LayersManager;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Size;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mp4ExportHoldsTheFramesAndImportsBackAsVideo() throws Exception {
        // Three distinct colours, so each imported frame can be matched to the position it came
        // from.
        int[] colours = {Color.rgb(200, 40, 30), Color.rgb(30, 160, 60), Color.rgb(40, 60, 200)};
        File project = folder.newFolder("p1");
        LayersManager layers = new LayersManager();
        layers.addLayer(0, "Layer", true);
        int layerId = layers.getLayerId(0);
        // The layer images are opaque, so the colours expected later are the layer colours, not
        // the white background.
        assertTrue(FramesManager.saveImage(new File(project, "bg.fci").getAbsolutePath(), solid(Color.WHITE)));
        for (int i = 0; i < colours.length; i++) {
            // Frame ids 10 to 12 match the ids that the export cursor returns.
            assertTrue(FramesManager.saveImage(new File(project, "l" + layerId + "/" + (10 + i) + ".fci")
                    .getAbsolutePath(), solid(colours[i])));
        }

        ProjectExport.Builder exportBuilder = new ProjectExport.Builder();
        exportBuilder.setProjectRoot(project.getAbsolutePath(), 1, 1);
        exportBuilder.setFramesCursor(new ProjectExportTest.Frames(10, 11, 12));
        exportBuilder.setLayersState(layers.saveState());
        // The frame images are already 64 x 48, the same as the output size.
        exportBuilder.setOutputSize(64, 48);
        exportBuilder.setFps(12);
        exportBuilder.setOutput(folder.getRoot().getAbsolutePath(), "Walk", ProjectExport.OUTPUT_FORMAT_MP4);
        final String[] movie = new String[1];
        final CountDownLatch exported = new CountDownLatch(1);
        ProjectExport export = exportBuilder.build();
        export.setExportListener(new ProjectExport.ExportListener() {
            public void onExportStart() {}
            public void onExportProgress(int progress) {}
            public void onExportEnd(int result, String filename) {
                // movie[0] stays null on a non-zero result, so the path assertion below fails in
                // that case.
                movie[0] = result == 0 ? filename : null;
                exported.countDown();
            }
        });
        assertTrue(export.startExport());
        // The test fails instead of hanging if the listener is not called within 30 seconds.
        assertTrue(exported.await(30, TimeUnit.SECONDS));
        assertEquals(new File(folder.getRoot(), "Walk.mp4").getAbsolutePath(), movie[0]);

        try (SeekableByteChannel channel = NIOUtils.readableChannel(new File(movie[0]))) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            assertEquals(3, grab.getVideoTrack().getMeta().getTotalFrames());
            // Three frames at 12 fps last 3 / 12 = 0.25 seconds.
            assertEquals(0.25, grab.getVideoTrack().getMeta().getTotalDuration(), 0.001);
            Size size = grab.getMediaInfo().getDim();
            assertEquals(64, size.getWidth());
            assertEquals(48, size.getHeight());
        }

        // The movie imported as video gives each project frame its source colour back.
        File imported = folder.newFolder("tempLayer");
        MediaImport.Builder importBuilder = new MediaImport.Builder();
        importBuilder.setMediaSource(movie[0]);
        // Four target ids are given, yet only three output files are expected below.
        importBuilder.setFramesCursor(new ProjectExportTest.Frames(20, 21, 22, 23));
        importBuilder.setTargetImageFormat(0);
        importBuilder.setTargetOutputPath(imported.getAbsolutePath());
        importBuilder.setTargetSize(64, 48);
        importBuilder.setTargetFps(12);
        importBuilder.setMediaOffset(0, 250);
        final int[] result = {Integer.MIN_VALUE};
        final CountDownLatch done = new CountDownLatch(1);
        MediaImport mediaImport = importBuilder.build();
        assertNotNull(mediaImport);
        mediaImport.setMediaImportListener(new MediaImport.MediaImportListener() {
            public void onMediaImportStart() {}
            public void onMediaImportProgress(int progress) {}
            public void onMediaImportEnd(int errorCode) {
                result[0] = errorCode;
                done.countDown();
            }
        });
        assertEquals(0, mediaImport.startImport());
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(0, result[0]);
        // The import folder holds exactly three files, one fewer than the four target ids given.
        assertEquals(3, imported.list().length);
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < colours.length; i++) {
            // Each imported frame is read from a .png file named after its target id.
            assertTrue(FramesManager.loadFrame(new String[]{new File(imported, (20 + i) + ".png").getAbsolutePath()},
                    null, frame));
            // Reads the centre pixel of the 64 x 48 frame.
            int pixel = frame.getPixel(32, 24);
            // The tolerance of 8 per channel allows for colour drift from encoding and decoding
            // the movie.
            assertEquals(Color.red(colours[i]), Color.red(pixel), 8);
            assertEquals(Color.green(colours[i]), Color.green(pixel), 8);
            assertEquals(Color.blue(colours[i]), Color.blue(pixel), 8);
        }
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
