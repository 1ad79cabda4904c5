/*
 * Lays out track rows as a LinearLayoutManager while keeping one shared horizontal scroll offset
 * for all of them. Horizontal scrolling does not move children: the offset is clamped to the
 * timeline length in pixels and pushed to each TrackView, which scrolls its own clip list, and
 * scroll listeners receive the time under the centre line. Each added row gets the zoom, the
 * selection sets and its scroll base before it is attached, and the current offset after. Time and
 * pixel conversions treat x = width/2 as the playhead.
 */
package com.raltaria.animator.videocreator.widget.audio.track;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.raltaria.animator.videocreator.widget.audio.MultiTrackView;
import com.bravetro.fclib.audio.MultiTrack;

import java.util.HashSet;
import java.util.Set;

public class TracksLayoutManager extends LinearLayoutManager {
    public MultiTrack multiTrack;
    private final Set<Integer> selectedClipIds;
    private final Set<Integer> hiddenClipIds;
    public int scrollOffset = 0;
    public final Set<MultiTrackView.PositionListener> scrollListeners;
    /**
     * Must be positive before use: addView skips row setup otherwise, and zero makes
     * getMaxScrollOffset round an infinite value.
     */
    private float samplesPerPixel;
    private final String logTag = "TrackLayoutManager";
    /**
     * Sum of vertical distance actually consumed by scrollVerticallyBy.
     */
    private int verticalOffset = 0;
    public boolean horizontalScrollEnabled = true;
    public boolean verticalScrollEnabled = true;

    public TracksLayoutManager(Context context, int orientation, boolean reverseLayout, Set<Integer> selectedClipIds, Set<Integer> hiddenClipIds) {
        super(context, orientation, reverseLayout);
        this.selectedClipIds = selectedClipIds;
        this.hiddenClipIds = hiddenClipIds;
        scrollListeners = new HashSet<>();
    }

    /**
     * Also updates rows already attached; rows added later get the scale in addView.
     */
    public final void setSamplesPerPixel(float samplesPerPixel) {
        this.samplesPerPixel = samplesPerPixel;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            TrackView trackView = (TrackView) getChildAt(i);
            if (trackView != null) {
                trackView.setSamplesPerPixel(samplesPerPixel);
            }
        }
    }

    public final void addScrollListener(MultiTrackView.PositionListener positionListener) {
        scrollListeners.add(positionListener);
    }

    public final long getTimeAt(float offset) {
        // Width 1000, scrollOffset 300, offset 500 and 100 samples per pixel give (300 - 500 +
        // 500) * 100 = 30000 samples; width/2 is integer division.
        return Math.round((scrollOffset - getWidth() / 2 + offset) * this.samplesPerPixel);
    }


    public final int getOffsetForTime(long time) {
        // Inverse of getTimeAt, rounding upward: width 1000, scrollOffset 300, time 30000 at 100
        // give round(500.5) = 501.
        return Math.round(getWidth() / 2 - scrollOffset + time / this.samplesPerPixel + 0.5f);
    }

    private int getMaxScrollOffset() {
        // Timeline length in pixels: 120000 samples at 100 give round(1200.5) = 1201.
        return Math.round(multiTrack.getMaxDuration() / this.samplesPerPixel + 0.5f);
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return getMaxScrollOffset();
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return scrollOffset;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(-1, -2);
    }

    @Override
    public void addView(View view, int index) {
        TrackView trackView = (TrackView) view;

        // Rows added while the scale is not positive are attached without zoom, scroll base or
        // selection sets.
        if (trackView != null && !(this.samplesPerPixel <= 0f)) {
            trackView.setScrollStart(getWidth() / 2);
            trackView.setSamplesPerPixel(this.samplesPerPixel);
            trackView.setSelectedClipIds(this.selectedClipIds);
            trackView.setHiddenClipIds(this.hiddenClipIds);
        } else {
            Log.e("TrackLayoutManager", "couldn't preLayoutUpdateTrackView!");
        }

        // Add view.
        super.addView(view, index);

        trackView = (TrackView) view;
        if (trackView != null) {
            // Aligns a new or recycled row with the current shared offset once it is attached.
            trackView.scrollTo(scrollOffset, 0);
        } else {
            Log.e("TrackLayoutManager", "couldn't postLayoutUpdateTrackView!");
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (!horizontalScrollEnabled) {
            return 0;
        }

        int maxScrollOffset = getMaxScrollOffset();
        int itemScrollOffset = this.scrollOffset + dx;
        // Clamped to 0 through the timeline length: offset 1150 plus dx 100 against 1201 stops at
        // 1201, and only 51 is reported as consumed, which tells RecyclerView the edge was
        // reached.
        int clampedScrollOffset = Math.max(itemScrollOffset, 0);
        clampedScrollOffset = Math.min(clampedScrollOffset, maxScrollOffset);
        dx = clampedScrollOffset - this.scrollOffset;
        this.scrollOffset = clampedScrollOffset;

        int childCount = getChildCount();

        for (int i = 0; i < childCount; ++i) {
            TrackView trackView = (TrackView) getChildAt(i);
            if (trackView != null) {
                trackView.scrollTo(this.scrollOffset, 0);
            } else {
                Log.e("TrackLayoutManager", "couldn't scroll child! index=" + i);
            }
        }

        // The time at the centre line is scrollOffset times the scale; listeners are called even
        // when nothing moved.
        long time = getTimeAt(getWidth() / 2);
        for (MultiTrackView.PositionListener positionListener : this.scrollListeners) {
            positionListener.onPositionChanged(time);
        }

        return dx;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (!verticalScrollEnabled) {
            return 0;
        }

        // Vertical scrolling is left to LinearLayoutManager, and only the consumed distance is
        // added up.
        dy = super.scrollVerticallyBy(dy, recycler, state);
        verticalOffset += dy;
        return dy;
    }

    @Override
    public boolean canScrollHorizontally() {
        // Always true, so horizontal drags reach scrollHorizontallyBy whatever the orientation.
        return true;
    }

    @Override
    public void onScrollStateChanged(int state) {
        // A direction switched off through these flags stays off only until scrolling next goes
        // idle.
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            horizontalScrollEnabled = true;
            verticalScrollEnabled = true;
        }
        super.onScrollStateChanged(state);
    }
}
