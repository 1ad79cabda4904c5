/*
 * Checks drawing on a frame layer from start to finish with real managers and no activity. The
 * first test writes a one-layer project, wires LayersManager, FramesManager and CanvasHelper
 * together, loads frame 1, and feeds touch events to the draw tool. It then saves, reads the layer
 * back with a separate FramesManager, and compares the renderer's layerBase against copies taken
 * before and after the stroke through undo and redo. The second test checks that disposing a
 * BitmapDrawEvent releases the image it holds.
 */
package com.raltaria.animator.videocreator.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;
import com.raltaria.animator.videocreator.canvas.bitmap.BitmapRef;
import com.raltaria.animator.videocreator.canvas.bitmap.CanvasHelper;
import com.raltaria.animator.videocreator.canvas.history.event.BitmapDrawEvent;
import com.raltaria.animator.videocreator.canvas.tool.DrawTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * A stroke drawn with the draw tool on the canvas of a frame's layer, joined as StageActivity
 * joins them: saved through FramesManager, read back from disk, then undone and redone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawStrokeTest {

    /**
     * The same ids are used to load the frame, to check the save callback and to read the file
     * back; LAYER_ID must also match the id in the loadState JSON.
     */
    private static final long FRAME_ID = 1;
    private static final int LAYER_ID = 1;

    @Test
    public void strokeIsSavedToTheFrameLayerAndUndoneAndRedone() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final File projectDir = new File(context.getFilesDir(), "project_1");
        // mkdirs returns false if the directory already exists, which fails this assertion.
        assertTrue(projectDir.mkdirs());

        final LayersManager layers = new LayersManager();
        layers.setProjectPath(projectDir.getAbsolutePath());
        layers.loadState("[{\"id\":" + LAYER_ID + ",\"visible\":true,\"opacity\":1,\"active\":true}]");
        final FramesManager frames = new FramesManager();
        frames.setProjectPath(projectDir.getAbsolutePath());
        frames.setLayersManager(layers);

        final CanvasView canvasView = new CanvasView(context);
        canvasView.dispatchMotion(200, 200);
        final CanvasHelper helper = new CanvasHelper(canvasView, layers, frames);
        helper.projectId = 1;
        helper.projectDir = projectDir;
        helper.frameRate = 12;
        // The array lets the anonymous listener record the saved id; -1 stays there if
        // onFrameSaved never fires.
        final long[] saved = {-1};
        helper.frameListener = new CanvasHelper.FrameListener() {
            @Override public void onFrameLoaded(long id, int index) { }
            @Override public void onFrameSaved(int index, long id) { saved[0] = id; }
            @Override public void onFrameChanged(int index) { }
            @Override public void onPlaybackStopped() { }
            @Override public void onPlaybackFrame(int index) { }
        };
        final Layer active = layers.getLayerByPosition(layers.getActiveLayerNumber());
        // The frame state is given the active layer and the visible layers before loadFrame runs.
        helper.frameState.updateLayers(false, active, layers.getVisibleLayersArray());
        helper.loadFrame(FRAME_ID, 0);
        // The canvas handler's looper is idled first and then the main looper, so any work the
        // load queues on the main thread also runs before drawing starts.
        shadowOf(helper.canvasHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        final DrawTool drawTool = (DrawTool) canvasView.getToolManager().setActiveTool(9);
        drawTool.setStrokeSize(drawTool.primaryBrush, 3f);
        final CanvasRenderer renderer = canvasView.getCanvasSync();
        // layerBase is changed in place, so copies are kept to compare against later.
        final Bitmap before = renderer.layerBase.copy(Bitmap.Config.ARGB_8888, false);

        final long down = SystemClock.uptimeMillis();
        // The stroke starts at (40, 50), moves through 11 points with x from 50 to 150 and y = 50
        // + x / 2 (75 to 125), and ends at (160, 130).
        assertTrue(canvasView.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 50, 0)));
        for (int x = 50; x <= 150; x += 10) {
            canvasView.onTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, 50 + x / 2f, 0));
        }
        canvasView.onTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 160, 130, 0));
        final Bitmap after = renderer.layerBase.copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(after.sameAs(before));
        assertTrue(canvasView.historyManager.canUndo());

        // The stroke marked the frame unsaved; saving writes the layer image of the frame.
        assertTrue(helper.saveCanvas());
        assertEquals(FRAME_ID, saved[0]);
        // The new reader shares no memory with the helper, so a match here proves the pixels were
        // written to disk.
        final FramesManager reader = new FramesManager();
        reader.setProjectPath(projectDir.getAbsolutePath());
        // This matches the 200 by 200 given to the canvas above, because sameAs is false for
        // bitmaps of different sizes.
        final Bitmap read = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        assertTrue(reader.loadFrameLayer(FRAME_ID, LAYER_ID, read));
        assertTrue(read.sameAs(after));

        // Undo must restore the exact pre-stroke pixels, and redo must restore the exact drawn
        // ones.
        canvasView.historyManager.undo();
        assertTrue(renderer.layerBase.sameAs(before));
        canvasView.historyManager.redo();
        assertTrue(renderer.layerBase.sameAs(after));
    }

    @Test
    public void droppedImagePlacementReleasesItsImage() {
        final BitmapDrawEvent.BitmapDrawData data = new BitmapDrawEvent.BitmapDrawData();
        final BitmapRef image = BitmapRef.wrap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        data.imageSnapshot = image;

        new BitmapDrawEvent(data).dispose();

        // getSize throws IllegalStateException once the ref has been released, so reaching the
        // empty catch is the passing case.
        try {
            image.getSize();
            fail("the image is still held");
        } catch (IllegalStateException released) {
        }
    }
}
