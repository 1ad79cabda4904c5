/*
 * Drives the stage's layers popup with touches injected through the window. The first test paints
 * a stroke on the first layer, adds a second layer and paints on it, then drags the upper row's
 * reorder handle onto the lower row and confirms the merge dialog. The result is checked in
 * layersManager and in the canvas bitmap. The second test swipes a row left until its actions are
 * uncovered, taps Lock and checks the layer's state and the row's unlock button. StageScreen
 * supplies opening, settling, strokes, touches and frame drawing; slide advances the row
 * animation.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sketch3d.animationmaker.paint.draw.creator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * In the layers popup a layer dragged by its handle onto the one below merges the two, and a row
 * swiped left stays open on its Lock and Remove.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersFragmentTest {

    @Test
    public void layerDroppedOnTheOneBelowMergesIntoOneLayerHoldingBoth() throws Exception {
        final StageActivity stage = StageScreen.open();
        final View window = stage.getWindow().getDecorView();
        // stroke paints on the active layer and returns a painted point; this first one goes on
        // the initial layer.
        final Point below = StageScreen.stroke(stage, 10);
        stage.findViewById(R.id.actionLayers).performClick();
        StageScreen.settle(stage);
        // The added layer becomes active, and tapToClose dismisses the popup so the next stroke
        // lands on the new layer.
        window.findViewById(R.id.add).performClick();
        StageScreen.settle(stage);
        window.findViewById(R.id.tapToClose).performClick();
        StageScreen.settle(stage);
        final Point above = StageScreen.stroke(stage, 30);
        final int aboveId = stage.layersManager.getActiveLayerId();

        stage.findViewById(R.id.actionLayers).performClick();
        StageScreen.settle(stage);
        final RecyclerView list = window.findViewById(R.id.list);
        // Position 1 is the upper layer's row, dragged by its reorder handle.
        final View top = list.getLayoutManager().findViewByPosition(1);
        final View handle = top.findViewById(R.id.reorder);
        final int[] at = new int[2];
        handle.getLocationInWindow(at);
        // getLocationInWindow gives window coordinates, which match the touches sent to the decor
        // view.
        final float x = at[0] + handle.getWidth() / 2f;
        final float y = at[1] + handle.getHeight() / 2f;
        // Just past the row below, so the two rows lie on each other.
        final float drop = list.getLayoutManager().findViewByPosition(0).getTop() - top.getTop() + 1.5f;
        StageScreen.touch(window, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            StageScreen.touch(window, MotionEvent.ACTION_MOVE, x, y + drop * i / 10);
            StageScreen.frame(window);
        }
        StageScreen.touch(window, MotionEvent.ACTION_UP, x, y + drop);
        StageScreen.settle(stage);
        final Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirming the dialog carries out the merge; cancelling would leave both layers.
        assertEquals("Merge Layer 1 into Layer 2?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StageScreen.settle(stage);

        assertEquals(1, stage.layersManager.getLayersCount());
        // One layer remains, and it keeps the id of the layer that was on top.
        assertEquals(aboveId, stage.layersManager.getLayerId(0));
        final Bitmap frame = stage.canvasView.getCanvasSync().layerBase;
        // Both strokes must show on the merged bitmap, with nonzero alpha at each painted point.
        assertTrue(Color.alpha(frame.getPixel(below.x, below.y)) > 0);
        assertTrue(Color.alpha(frame.getPixel(above.x, above.y)) > 0);
    }

    @Test
    public void rowSwipedLeftStaysOpenAndItsLockLocksTheLayer() throws Exception {
        final StageActivity stage = StageScreen.open();
        final View window = stage.getWindow().getDecorView();
        stage.findViewById(R.id.actionLayers).performClick();
        StageScreen.settle(stage);
        final View row = ((RecyclerView) window.findViewById(R.id.list)).getLayoutManager().findViewByPosition(0);
        final View name = row.findViewById(R.id.editName);
        final int[] at = new int[2];
        name.getLocationInWindow(at);
        // The swipe starts 80% across the name field and moves left 30 px per step, with the up
        // event 300 px away.
        final float x = at[0] + name.getWidth() * 0.8f;
        final float y = at[1] + name.getHeight() / 2f;
        StageScreen.touch(window, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            StageScreen.touch(window, MotionEvent.ACTION_MOVE, x - 30 * i, y);
            StageScreen.frame(window);
        }
        StageScreen.touch(window, MotionEvent.ACTION_UP, x - 300, y);
        slide(window);
        final View actions = row.findViewById(R.id.layerActions);
        // Fully open means the content sits shifted left by exactly the width of the actions.
        assertEquals(-actions.getWidth(), row.findViewById(R.id.content).getLeft());

        final View lock = row.findViewById(R.id.lock);
        lock.getLocationInWindow(at);
        // Lock is tapped with a down and up pair at its centre, sent through the window like the
        // swipe.
        StageScreen.touch(window, MotionEvent.ACTION_DOWN, at[0] + lock.getWidth() / 2f, at[1] + lock.getHeight() / 2f);
        StageScreen.touch(window, MotionEvent.ACTION_UP, at[0] + lock.getWidth() / 2f, at[1] + lock.getHeight() / 2f);
        slide(window);
        // The layer is now locked, and the row shows its unlock button.
        assertTrue(stage.layersManager.getLayerByPosition(0).locked);
        assertEquals(View.VISIBLE, row.findViewById(R.id.unlock).getVisibility());
    }

    /** Lets the row's slide animation run its course, a display frame at a time. */
    private static void slide(View window) {
        // Ten 40 ms steps of looper time, 400 ms in all, each followed by a drawn display frame.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            StageScreen.frame(window);
        }
    }
}
