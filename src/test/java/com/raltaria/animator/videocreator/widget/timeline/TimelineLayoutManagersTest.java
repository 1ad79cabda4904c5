/*
 * Checks where FramesTimelineLayoutManager and AudioTimelineLayoutManager place items. Each test
 * lays out a 1000 x 100 RecyclerView of fixed 100 px items. For frames, the selected item is
 * centred and activated, and the trailing placeholder is never selected. For audio, padding lets
 * the first item start, and the last item end, at the list's centre.
 */
package com.raltaria.animator.videocreator.widget.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Where the frames and audio timelines place their items, in a 1000 px wide list of 100 px items.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineLayoutManagersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Frames timeline as TimelineSyncController sets it up: centered, last item a placeholder. */
    private FramesTimelineLayoutManager framesTimeline(RecyclerView list, int items, int selected) {
        FramesTimelineLayoutManager layoutManager = new FramesTimelineLayoutManager(context);
        layoutManager.setCentered(true);
        list.setLayoutManager(layoutManager);
        list.setAdapter(new FixedItems(items));
        // The scroll is requested before the first layout, so that layout already places the
        // selected position.
        layoutManager.scrollToPosition(selected);
        layOut(list);
        return layoutManager;
    }

    @Test
    public void selectedFrameSitsCenteredWithItsNeighboursBesideIt() {
        RecyclerView list = new RecyclerView(context);
        FramesTimelineLayoutManager layoutManager = framesTimeline(list, 10, 3);

        View selected = layoutManager.findViewByPosition(3);
        // A 100 px item centred in 1000 px starts at (1000 - 100) / 2 = 450, and its neighbours
        // sit at 350 and 550.
        assertEquals(450, selected.getLeft());
        assertTrue(selected.isActivated());
        assertEquals(350, layoutManager.findViewByPosition(2).getLeft());
        assertEquals(550, layoutManager.findViewByPosition(4).getLeft());
        assertFalse(layoutManager.findViewByPosition(4).isActivated());
    }

    @Test
    public void trailingPlaceholderIsNeverTheSelectedFrame() {
        RecyclerView list = new RecyclerView(context);
        FramesTimelineLayoutManager layoutManager = framesTimeline(list, 10, 9);

        // Asking for 9, the placeholder in a ten-item list, leaves 8 selected. Item 8 is centred
        // at 450 and the placeholder follows at 550.
        assertEquals(8, layoutManager.selectedPosition);
        assertEquals(450, layoutManager.findViewByPosition(8).getLeft());
        assertEquals(550, layoutManager.findViewByPosition(9).getLeft());
    }

    @Test
    public void audioTimelineScrollsItsFirstAndLastItemToTheCenter() {
        RecyclerView list = new RecyclerView(context);
        AudioTimelineLayoutManager layoutManager = new AudioTimelineLayoutManager(context);
        list.setLayoutManager(layoutManager);
        list.setAdapter(new FixedItems(20));
        layOut(list);

        // The first item starts at the centre, x 500, rather than at 0.
        assertEquals(500, layoutManager.findViewByPosition(0).getLeft());

        // The scroll is far past the end of the content, so it stops where the last item's right
        // edge reaches the centre, x 500.
        list.scrollBy(100_000, 0);
        layOut(list);
        assertEquals(500, layoutManager.findViewByPosition(19).getRight());
    }

    /**
     * Gives the list an exact 1000 x 100 size and lays it out. The tests call this after setup and
     * after a scroll, before reading item positions.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 100);
    }

    /**
     * Adapter of count plain views, each 100 px wide and as tall as the list. Binding does nothing
     * because only item positions are checked.
     */
    private static final class FixedItems extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int count;

        FixedItems(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }
}
