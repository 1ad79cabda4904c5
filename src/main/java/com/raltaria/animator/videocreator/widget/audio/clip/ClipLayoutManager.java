/*
 * Places clip views side by side according to their sample positions on the track. A clip's left
 * edge is its track position divided by samples per pixel, minus the visible start. Only clips
 * that overlap the padded viewport are added. A scroll adds dx to scrollOffset, shifts the
 * children, recycles the ones now out of view and fills outward from the old first and last
 * positions. multiTrack, track, both id sets and a positive samplesPerPixel must be set before
 * layout runs.
 */
package com.raltaria.animator.videocreator.widget.audio.clip;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bravetro.fclib.audio.Clip;
import com.bravetro.fclib.audio.MultiTrack;
import com.bravetro.fclib.audio.Track;

import java.util.Set;

public class ClipLayoutManager extends RecyclerView.LayoutManager {
    private final String TAG = "ClipLayoutManager";
    private final int DIRECTION_FORWARD = 0;
    private final int DIRECTION_BACKWARD = 1;

    public MultiTrack multiTrack;
    public Track track;

    public int scrollOffset = 0;
    /**
     * getVisibleStart subtracts scrollBase from scrollOffset to get the track pixel at the
     * viewport's left edge.
     */
    public int scrollBase;
    private float samplesPerPixel;
    private int firstPosition = -1;
    private int lastPosition = -1;

    public Set<Integer> selectedClipIds;
    public Set<Integer> hiddenClipIds;

    /**
     * Pushes the new scale to every attached clip, and each clip's waveform then requests its own
     * layout.
     */
    public final void setSamplesPerPixel(float f) {
        samplesPerPixel = f;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            ClipView clipView = (ClipView) getChildAt(i);
            if (clipView != null) {
                clipView.setSamplesPerPixel(f);
            }
        }
    }

    public final int getVisibleStart() {
        return scrollOffset - scrollBase;
    }

    /**
     * Fills forward up to the last item or backward to 0. Clips that lie fully outside the window
     * are skipped. The early breaks rely on the track's clips being ordered by track position.
     */
    private void fillFrom(RecyclerView.Recycler recycler, RecyclerView.State state, int position, int direction) {
        if (position < 0 || position >= state.getItemCount()) {
            return;
        }

        MultiTrack multiTrack = this.multiTrack;
        int trackId = track.getId();

        // Example: a visible start of 500, no padding, a width of 1000 and 100 samples per pixel
        // give pixels 500 to 1500 and samples 50000 to 150000.
        final float left = getVisibleStart() + getPaddingLeft();
        final float right = getVisibleStart() + getWidth() - getPaddingRight();
        final long startSamples = (long) Math.floor(left * samplesPerPixel);
        final long endSamples = (long) Math.ceil(right * samplesPerPixel);

        if (direction == DIRECTION_FORWARD) {
            for (int i = position; i < state.getItemCount(); ++i) {
                Clip clip = multiTrack.getTrackClipByIndex(trackId, i);
                final long clipEndSamples = clip.getTrackEndPosition();

                if (startSamples <= clipEndSamples) {
                    final long clipStartSamples = clip.getTrackPosition();
                    if (endSamples < clipStartSamples) {
                        break;
                    }

                    // A clip at 60000 samples at 100 samples per pixel gives round(600.5) = 601,
                    // minus left 500, so it is placed at 101 px.
                    final float startOffset = Math.round((float) clipStartSamples / samplesPerPixel + 0.5f) - left;
                    final float endOffset = Math.round((float) clipEndSamples / samplesPerPixel + 0.5f);

                    layoutClipView(recycler, i, startOffset, true);
                }
            }

        } else if (direction == DIRECTION_BACKWARD) {
            // The walk goes toward lower positions, and each view is inserted at child index 0 so
            // the children stay in position order.
            for (int i = position; i >= 0; --i) {
                Clip clip = multiTrack.getTrackClipByIndex(trackId, i);
                final long clipStartSamples = clip.getTrackPosition();

                if (endSamples >= clipStartSamples) {
                    final long clipEndSamples = clip.getTrackEndPosition();
                    if (startSamples > clipEndSamples) {
                        break;
                    }

                    final float startOffset = Math.round((float) clipStartSamples / samplesPerPixel + 0.5f) - left;
                    final float endOffset = Math.round((float) clipEndSamples / samplesPerPixel + 0.5f);
                    layoutClipView(recycler, i, startOffset, false);
                }
            }

        }

    }

    /**
     * Adds the view at the end of the child list when last is set, else at the start, so children
     * stay ordered by position. scrollHorizontallyBy reads the first and last child as the lowest and highest
     * positions.
     */
    private void layoutClipView(RecyclerView.Recycler recycler, int pos, float offset, boolean last) {
        ClipView view = (ClipView)recycler.getViewForPosition(pos);
        if (view == null || samplesPerPixel <= 0) {
            Log.e(TAG, "couldn't updateClipView!");
        } else {
            view.setSamplesPerPixel(samplesPerPixel);
            view.setSelected(selectedClipIds.contains(view.getId()));
            view.setVisibility(hiddenClipIds.contains(view.getId()) ? View.INVISIBLE : View.VISIBLE);
        }
        // Moves the view left by its handle and padding width, so the waveform rather than the
        // trim handle starts at the clip's position.
        offset -= view.getWaveformLeft();

        addView(view, last ? getChildCount() : 0);
        measureChildWithMargins(view, 0, 0);
        final int decoratedLeft = (int) offset;
        // The view spans the full padded height and uses its measured width, which comes from the
        // waveform's clip span.
        layoutDecorated(view, decoratedLeft, getPaddingTop(),
                decoratedLeft + view.getMeasuredWidth(), getHeight() - getPaddingBottom());
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every layout pass scraps all children and rescans forward from clip 0.
        detachAndScrapAttachedViews(recycler);

        if (state.getItemCount() == 0) {
            return;
        }

        fillFrom(recycler, state, 0, DIRECTION_FORWARD);

        // Reset here; scrollHorizontallyBy reads fresh values from the children whenever any are
        // attached.
        firstPosition = -1;
        lastPosition = -1;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() > 0) {
            // Captured before the shift and recycling, so the fill below resumes just beyond the
            // old first and last clips.
            firstPosition = getPosition(getChildAt(0));
            lastPosition = getPosition(getChildAt(getChildCount() - 1));
        }

        // All of dx is consumed and returned, with no clamping at either end of the track.
        scrollOffset += dx;
        offsetChildrenHorizontal(-dx);

        // Scrap invisible views
        final int childCount = getChildCount();
        final int left = getPaddingLeft();
        final int right = getWidth() - getPaddingRight();

        int firstVisiblePos = 0;
        int lastVisiblePos = 0;
        boolean foundFirstVisiblePos = false;
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);

            // A child counts as visible when it overlaps the padded area or holds focus. When no
            // child qualifies, both indices stay 0, so child 0 is kept.
            if (child.hasFocus() || getDecoratedRight(child) >= left &&
                    getDecoratedLeft(child) <= right) {
                if (!foundFirstVisiblePos) {
                    firstVisiblePos = i;
                    foundFirstVisiblePos = true;
                }
                lastVisiblePos = i;
            }
        }


        // Trailing children are removed from the highest index down first, so the leading indices
        // used next stay valid.
        for (int i = childCount - 1; i > lastVisiblePos; --i) {
            removeAndRecycleViewAt(i, recycler);
            StringBuilder sb = new StringBuilder();
            sb.append("remove view at ");
            sb.append(i);
        }

        for (int i = firstVisiblePos - 1; i >= 0; --i) {
            removeAndRecycleViewAt(i, recycler);
            StringBuilder sb = new StringBuilder();
            sb.append("remove view at ");
            sb.append(i);
        }

        // Lay out clips that became visible on either side
        fillFrom(recycler, state, firstPosition - 1, DIRECTION_BACKWARD);
        // With no children ever attached, firstPosition - 1 is -2 and returns at once, while
        // lastPosition + 1 is 0 and fills from the start.
        fillFrom(recycler, state, lastPosition + 1, DIRECTION_FORWARD);

        return dx;
    }
}
