/*
 * Drives the frames viewer, which the stage's more menu opens, with synthetic touches. The first
 * test adds two frames, records the timeline's ids, selects the first frame, drags it past the
 * third and closes the viewer, then compares the new order. The second checks that share is
 * enabled while a frame is selected and is disabled once the selection is closed. StageScreen
 * opens and settles the stage, injects touches and draws frames; timeline reads the order from the
 * stage's framesAdapter.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.sketch3d.animationmaker.paint.draw.creator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * In the frames viewer a selected frame dragged to another place keeps that place on the timeline, and
 * closing the selection disables sharing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FramesViewerFragmentTest {

    @Test
    public void frameDraggedToTheEndKeepsItsPlaceOnTheTimeline() throws Exception {
        final StageActivity stage = StageScreen.open();
        // Two added frames give the three ids that the final assertion expects.
        stage.onAddFrameClick();
        StageScreen.settle(stage);
        stage.onAddFrameClick();
        StageScreen.settle(stage);
        final long[] ids = timeline(stage);

        stage.findViewById(R.id.actionMore).performClick();
        // Item 1 of the more menu opens the frames viewer.
        stage.moreMenu.performItemClick(1);
        StageScreen.settle(stage);
        final View window = stage.getWindow().getDecorView();
        final RecyclerView grid = window.findViewById(R.id.list);
        final View first = grid.getChildAt(0);
        // This first long press selects the frame; the one after the down event below starts the
        // drag.
        first.performLongClick();
        StageScreen.settle(stage);

        // A long press on the selected frame starts the drag; it is dropped on the third frame.
        final View third = grid.getChildAt(2);
        final float y = first.getTop() + first.getHeight() / 2f;
        final float from = first.getLeft() + first.getWidth() / 2f;
        // The drop point is 10 px past the third frame's centre, so the dragged frame ends up
        // after it.
        final float to = third.getLeft() + third.getWidth() / 2f + 10;
        StageScreen.touch(grid, MotionEvent.ACTION_DOWN, from, y);
        first.performLongClick();
        // Ten moves, each followed by a drawn frame, let the drag follow the finger in small steps
        // rather than one jump.
        for (int i = 1; i <= 10; i++) {
            StageScreen.touch(grid, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y);
            StageScreen.frame(window);
        }
        StageScreen.touch(grid, MotionEvent.ACTION_UP, to, y);
        StageScreen.settle(stage);
        // The first tap on close leaves the selection, the second closes the viewer.
        window.findViewById(R.id.actionClose).performClick();
        window.findViewById(R.id.actionClose).performClick();
        StageScreen.settle(stage);

        // The dragged first frame is now last, and the other two each moved up one place.
        assertArrayEquals(new long[] {ids[1], ids[2], ids[0]}, timeline(stage));
    }

    @Test
    public void closingTheSelectionDisablesShare() throws Exception {
        final StageActivity stage = StageScreen.open();
        stage.findViewById(R.id.actionMore).performClick();
        stage.moreMenu.performItemClick(1);
        StageScreen.settle(stage);
        final View viewer = stage.findViewById(R.id.fragment_container);
        ((RecyclerView) viewer.findViewById(R.id.list)).getChildAt(0).performLongClick();
        StageScreen.settle(stage);
        final View share = viewer.findViewById(R.id.actionShare);
        assertTrue(share.isEnabled());

        viewer.findViewById(R.id.actionClose).performClick();

        assertFalse(share.isEnabled());
    }

    /**
     * Reads item ids by adapter position up to frameCount, giving the frames in timeline order.
     */
    private static long[] timeline(StageActivity stage) {
        final long[] ids = new long[stage.framesAdapter.frameCount];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = stage.framesAdapter.getItemId(i);
        }
        return ids;
    }
}
