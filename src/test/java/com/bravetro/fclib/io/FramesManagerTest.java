/*
 * Saves one frame on two layers through FramesManager and loads it back, composed into one bitmap.
 * The layers pass through saveState and loadState into a second LayersManager before FramesManager
 * sees them, so the test also covers that their order and opacity survive the round trip. The
 * assertion on the file shows that each layer's image is stored as l<layerId>/<frame>.fci under
 * the project path.
 */
package com.bravetro.fclib.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravetro.fclib.layers.LayersManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FramesManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedLayersComposeWithTheirOpacityInLayerOrder() throws Exception {
        File project = folder.newFolder("p1");
        LayersManager layers = new LayersManager();
        layers.addLayer(0, "red", true);
        layers.addLayer(1, "blue", true);
        int red = layers.getLayerId(0);
        int blue = layers.getLayerId(1);
        // Only blue, the upper layer at index 1, is half transparent.
        layers.setLayerOpacity(blue, 0.5f);
        // The state string carries the layers over to another manager, as the app's database does.
        LayersManager loaded = new LayersManager();
        loaded.loadState(layers.saveState());

        FramesManager frames = new FramesManager();
        assertEquals(0, frames.setProjectPath(project.getAbsolutePath()));
        frames.setLayersManager(loaded);
        assertTrue(frames.saveFrameLayer(7, red, solid(Color.RED)));
        assertTrue(frames.saveFrameLayer(7, blue, solid(Color.BLUE)));
        // Checks the on-disk path for the red layer's frame 7.
        assertTrue(new File(project, "l" + red + "/7.fci").isFile());

        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertTrue(frames.loadFrame(7, true, frame));
        int pixel = frame.getPixel(2, 2);
        assertEquals(255, Color.alpha(pixel));
        // Blue at 0.5 over opaque red gives 255 * 0.5 = 127.5 for both red and blue, with full
        // alpha; drawn the other way, the opaque red would hide the blue. The tolerance of 2
        // allows for rounding.
        assertEquals(127.5, Color.red(pixel), 2);
        assertEquals(127.5, Color.blue(pixel), 2);
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
