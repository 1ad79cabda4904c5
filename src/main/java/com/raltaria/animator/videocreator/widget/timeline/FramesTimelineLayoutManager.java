/*
 * Lays out a horizontal RecyclerView timeline around a selected item placed at an anchor near the
 * horizontal center, filling outward left and right until the padded edges. Adapter insert and
 * remove callbacks record counts that the next non-pre-layout onLayoutChildren consumes once to
 * shift the selection and add extra side views for item animations, then clears. Scrolling shifts
 * children, attaches views at the moving edge, recycles off-screen ones and selects whichever
 * child covers the center. Each selection change moves the activated state between views and is
 * posted to a handler, and scrollToPosition sets a pending flag that makes the next layout
 * re-anchor from position 0's width instead of the current children.
 */
package com.raltaria.animator.videocreator.widget.timeline;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

/**
 * LayoutManager designed for timeline. Positioning of elements goes relative of item in center of screen.
 */
public class FramesTimelineLayoutManager extends RecyclerView.LayoutManager
{
    private final static String TAG = "FramesTimeline";

    /**
     * Adapter position of the item laid out at the anchor; layoutFromLeft clamps it to
     * 0..getMaxPosition-1, and setSelectedPosition keeps it below the trailing placeholder.
     */
    public int selectedPosition = 0;

    /**
     * When true, the anchor is shifted left by half of position 0's width so an item's middle, not
     * its left edge, lines up with the center, and reaching the idle scroll state starts a scroll
     * that re-centers the selection.
     */
    private boolean centered;

    /**
     * One Runnable is reused for every post; callbacks are removed before each post, so at most
     * one pending selection change is queued and it carries the latest values.
     */
    private final PendingScroll pendingScroll;
    private final Handler        handler;

    private Context                      context;
    ScrollListener                       scrollListener;
    private SlowTimelineScroller         centerScroller;
    private TimelineSmoothScroller       smoothScroller;

    // flag to indicate there is scroll pending to layout (scrollToPosition called)
    private boolean scrollPending;
    /**
     * True from the start of a drag until the scroll goes idle; it picks which of the two
     * last-posted fields setSelectedPosition uses to skip repeated posts.
     */
    private boolean dragging;

    /**
     * When set, the adapter's last item is a placeholder: it can be laid out and scrolled towards
     * but never selected, and getMaxPosition and the scroll range leave it out.
     */
    private boolean trailingPlaceholder = true;

    /**
     * Last positions posted for non-drag and drag changes; -1 means nothing posted, so the next
     * change always posts. A structure change resets the non-drag one.
     */
    private int lastPendingPosition;
    private int lastPendingCenterPosition;
    private boolean insertPending;
    /**
     * Latest insert and removal reported by the adapter callbacks; the counts are zeroed at the
     * end of each non-pre-layout pass, the positions are left as they are.
     */
    private int addedPosition;
    private int addedCount;
    private int removedPosition;
    private int removedCount;


    public FramesTimelineLayoutManager(Context context)
    {
        this.context = context;
        this.handler = new Handler();
        this.pendingScroll = new PendingScroll();
        this.lastPendingPosition = -1;
        this.lastPendingCenterPosition = -1;
        // Both scrollers are built once and reused; each start only retargets the same instance.
        this.centerScroller = new SlowTimelineScroller(context, true);
        this.smoothScroller = new TimelineSmoothScroller(context, true);
    }

    /**
     * Enabling centering re-lays out at the current selection so the new anchor rule applies
     * straight away; disabling only changes the flag, which takes effect on the next layout.
     */
    public final void setCentered(boolean centered)
    {
        this.centered = centered;

        if (centered) {
            scrollToPosition(this.selectedPosition);
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams()
    {
        // layout child from top to bottom
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT);
    }

    /**
     * With every view gone, the next layout has no children, so computeAnchorX falls back to
     * measuring position 0.
     */
    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter)
    {
        removeAllViews();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // With no items there is nothing to anchor, and layoutFromLeft would still request a view
        // for position 0, so all views are scrapped and layout ends here.
        if (state.getItemCount() == 0) {
            this.detachAndScrapAttachedViews(recycler);
            return;
        }

        // After an add, remove or move the last posted position may name a different item, so it
        // is forgotten and the next non-drag selection posts again.
        if (state.didStructureChange()) {
            this.lastPendingPosition = -1;
        }

        // Pre-layout pass for predictive animations: removed children ending at or left of the
        // center are counted apart from those right of it, and fillSides lays out that many extra
        // views on each side so the removal animation has views to slide in. Example: two removed
        // items ending left of center give num[0] = 2, up to two views are added before the first
        // child, and the selection moves back by two.
        if (state.isPreLayout()) {
            int[]num = new int[2];

            for (int i = 0; i < this.getChildCount(); i++) {
                View view = this.getChildAt(i);

                RecyclerView.LayoutParams ivp = (RecyclerView.LayoutParams) view.getLayoutParams();

                if (ivp.isItemRemoved()) {

                    if (this.getDecoratedRight(view) <= this.getWidth() / 2) {
                        num[0]++;
                    } else {
                        num[1]++;
                    }
                }
            }

            // The anchor is read before scrapping, because computeAnchorX measures the children
            // currently attached.
            int anchor = this.computeAnchorX(recycler);

            this.detachAndScrapAttachedViews(recycler);
            this.layoutFromLeft(anchor, recycler, state);
            // add placeholders on sides for child removal animation
            this.fillSides(num[0], num[1], recycler, state, true);

            // restore selected position
            this.setSelectedPosition(Math.max(Math.min(this.getMaxPosition(state) - 1,
                    this.selectedPosition - num[0]), 0), false);

            return;
        }

        int anchor = this.computeAnchorX(recycler);

        // update selected position after adapter edit
        int position = this.selectedPosition;

        // Example: first child at position 10 after three items were removed at position 8 gives
        // offset min(2, 3) = 2, so the selection moves back by two, clamped to the selectable
        // range.
        if (this.removedCount > 0) {
            // adjust selected position to offset after removals
            int offset = Math.max(Math.min(this.getPosition(this.getChildAt(0)) - this.removedPosition, this.removedCount), 0);

            position = Math.max(Math.min(this.getMaxPosition(state) - 1, position - offset), 0);
        }

        // Example: three items added at position 2 while position 5 is selected gives 8, clamped
        // to the last selectable index.
        if (this.addedCount > 0 && this.addedPosition <= this.selectedPosition) {
            // adjust selected position to offset after adding
            position = Math.max(Math.min(this.getMaxPosition(state) - 1, position + this.addedCount), 0);
        }

        int offset = 0;

        // scroll to first added item when an insert is pending
        if (this.insertPending && this.addedCount > 0) {
            // offset records how far the selection jumps to the first added item and feeds the
            // side-fill counts below.
            offset = this.addedPosition - position;
            position = this.addedPosition;
            this.insertPending = false;
        }

        // Posting happens here only when no scrollToPosition is pending, since scrollPending is
        // cleared only at the end of this pass.
        this.setSelectedPosition(position, true);

        this.detachAndScrapAttachedViews(recycler);
        this.layoutFromLeft(anchor, recycler, state);

        // margins sizes - insert & remove
        int beforeLeft = Math.max(Math.min(this.selectedPosition - this.addedPosition, this.addedCount) + offset, 0);
        // beforeLeft counts added items lying before the selection, afterLeft the rest. Example:
        // selection 8, three added at 5, offset 0 gives min(3, 3) = 3 before and 0 after;
        // fillSides then attaches them as disappearing views past the current edges.
        int afterLeft = Math.max(this.addedCount - beforeLeft - offset, 0);

        this.fillSides(beforeLeft, afterLeft, recycler, state, false);

        // clear operation indicators after processing
        this.addedCount = this.removedCount = 0;
        // Clearing the flag lets later selection changes post again and lets computeAnchorX use
        // the attached children on the next layout.
        this.scrollPending = false;
    }

    /**
     * Returns the x for the selected item's left edge. With children and no pending scroll it is
     * the left edge of the first scanned child covering the center, so a relayout keeps items
     * where they are; otherwise it is the center, or the center minus half of position 0's
     * measured width when centered. Example: width 1000 and a 200-wide item give 500, or 400 when
     * centered. The result is never right of the center.
     */
    private int computeAnchorX(RecyclerView.Recycler recycler)
    {
        int center = this.getWidth() / 2;
        int anchor = center;

        int count = this.getChildCount();

        // to support scrollToPosition() need to layout relative to current / selected element or
        // relative to center element postion
        if (count > 0 && !this.scrollPending) {

            for (int i = 0; i < count - 1; i++) {
                View view = this.getChildAt(i);

                int left = this.getDecoratedLeft(view);
                int right = this.getDecoratedRight(view);

                if (left <= center && right >= center) {
                    anchor = left;
                    break;
                }
            }

        } else {

            View view = recycler.getViewForPosition(0);

            if (view != null) {

                this.measureChildWithMargins(view, 0, 0);

                // relative to center of view (i.e. half of first element)
                anchor = this.centered ? center - view.getMeasuredWidth() / 2 : center;

                // The view was needed only for its width, so it goes straight back to the
                // recycler.
                this.removeAndRecycleView(view, recycler);
            }
        }

        return Math.min(anchor, center);
    }

    private void setItemActivated(View view, boolean activated)
    {
        long viewType = this.getItemViewType(view);

        if (-9223372036854775806L != viewType) {
            view.setActivated(activated);
        }
    }

    /**
     * Lays out the selected item with its left edge at anchor, prepends earlier items leftward
     * until the left padding is passed or position 0 is reached, then appends later items until
     * the right padding edge or the last item. Children thus stay contiguous and ordered by
     * adapter position, which the getChildAt(position - firstPosition) lookups elsewhere rely on.
     */
    private void layoutFromLeft(int anchor, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        int width = this.getWidth();

        int right = width - this.getPaddingRight();
        int left = this.getPaddingLeft();
        int top = this.getPaddingTop();
        int bottom = this.getHeight() - this.getPaddingBottom();

        // Keeps getViewForPosition in range after removals. Example: one item with the placeholder
        // gives a max position of 0, min yields -1, and max brings it back to 0.
        this.selectedPosition = Math.max(Math.min(this.selectedPosition, this.getMaxPosition(state) - 1), 0);

        View centerView = recycler.getViewForPosition(this.selectedPosition);

        this.setItemActivated(centerView, true);
        this.addView(centerView);
        this.measureChildWithMargins(centerView, 0, 0);

        int x;
        int y;
        int width_;

        x = anchor + this.getDecoratedMeasuredWidth(centerView);
        this.layoutDecorated(centerView, anchor, top, x, bottom);

        int position = this.selectedPosition - 1;

        // fill left
        while (position >= 0 && anchor > left) {

            View prev = recycler.getViewForPosition(position);

            this.setItemActivated(prev, false);
            this.addView(prev, 0);

            this.measureChildWithMargins(prev, 0, 0);

            y = anchor - this.getDecoratedMeasuredWidth(prev);
            this.layoutDecorated(prev, y, top, anchor, bottom);

            // anchor now tracks the left edge of the leftmost child laid out so far.
            anchor = y;
            position--;
        }

        position = this.selectedPosition + 1;
        // y starts at the selected item's right edge and advances by each appended width.
        y = x;

        // fill right
        while (position < state.getItemCount() && y < right) {

            View next = recycler.getViewForPosition(position);

            this.setItemActivated(next, false);
            this.addView(next, this.getChildCount());

            this.measureChildWithMargins(next, 0, 0);

            width_ = this.getDecoratedMeasuredWidth(next);

            this.layoutDecorated(next, y, top, y + width_, bottom);

            y += width_;
            ++position;
        }
    }

    /**
     * Adds up to beforeLeft views before the first child and afterLeft views after the last,
     * butted against the current edges, so items moving in or out during an animation have views
     * to animate. With restore (pre-layout) they are ordinary children, otherwise they are added
     * as disappearing views for the item animator. It reads the first and last child, so it must
     * run after layoutFromLeft has attached at least the selected view.
     */
    private void fillSides(int beforeLeft, int afterLeft, RecyclerView.Recycler recycler, RecyclerView.State state, boolean restore)
    {
        int top = this.getPaddingTop();
        int bottom = this.getHeight() - this.getPaddingBottom();

        View firstView = this.getChildAt(0);
        View lastView = this.getChildAt(this.getChildCount() - 1);

        int x1 = this.getPosition(firstView);
        int x2 = this.getPosition(lastView);

        int firstX = this.getDecoratedLeft(firstView);
        int lastX = this.getDecoratedRight(lastView);

        // insertion into head
        int position = x1 - 1;

        while (position >= 0 && beforeLeft > 0) {

            View prev = recycler.getViewForPosition(position);

            this.setItemActivated(prev, false);

            if (restore) {
                this.addView(prev, 0);
            } else {
                this.addDisappearingView(prev, 0);
            }

            this.measureChildWithMargins(prev, 0, 0);

            int left = firstX - this.getDecoratedMeasuredWidth(prev);

            firstX = left;
            this.layoutDecorated(prev, left, top, left + this.getDecoratedMeasuredWidth(prev), bottom);

            beforeLeft--;
            position--;
        }

        // insertion into tail
        position = x2 + 1;

        while (position < state.getItemCount() && afterLeft > 0) {
            View next = recycler.getViewForPosition(position);

            this.setItemActivated(next, false);

            if (restore) {
                this.addView(next, this.getChildCount());
            } else {
                this.addDisappearingView(next, this.getChildCount());
            }

            this.measureChildWithMargins(next, 0, 0);

            int left = lastX;
            int right = left + this.getDecoratedMeasuredWidth(next);

            lastX = right;

            this.layoutDecorated(next, left, top, right, bottom);

            afterLeft--;
            position++;
        }
    }

    /**
     * Stores a new selection, moves the activated state from the old child to the new one, and
     * with informate set and no scrollToPosition pending posts a PendingScroll. Drag and non-drag
     * changes are compared against separate last-posted positions, and each mode resets the
     * other's, so switching modes always posts once.
     */
    private void setSelectedPosition(int position, boolean informate)
    {
        if (this.getItemCount() == 0) {
            return;
        }

        int prev = this.selectedPosition;

        // consider placeholder at tail of list
        if (this.trailingPlaceholder && position >= this.getItemCount() - 1) {
            Log.w(TAG, "Requested new position is invalid!");

            position = Math.max(0, this.getItemCount() - 2);
        }

        this.selectedPosition = position;

        if (this.getChildCount() > 0) {
            int x = this.getPosition(this.getChildAt(0));

            // Children are contiguous from position x, so a position maps to index position - x;
            // getChildAt gives null for indices outside the attached range, which the checks below
            // cover.
            View selected   = this.getChildAt(this.selectedPosition - x);
            View unselected = this.getChildAt(prev - x);

            if (unselected != null) {
                this.setItemActivated(unselected, false);
            }

            if (selected != null) {
                this.setItemActivated(selected, true);
            }
        }

        if (informate && !this.scrollPending) {

            if (this.dragging) {

                this.lastPendingPosition = -1;

                if (lastPendingCenterPosition != selectedPosition) {
                    lastPendingCenterPosition = selectedPosition;

                    handler.removeCallbacks(pendingScroll);

                    pendingScroll.byDrag = true;
                    pendingScroll.position = this.selectedPosition;

                    handler.post(pendingScroll);
                }

            } else {

                this.lastPendingCenterPosition = -1;

                if (this.lastPendingPosition != this.selectedPosition) {
                    this.lastPendingPosition = this.selectedPosition;

                    handler.removeCallbacks(pendingScroll);

                    pendingScroll.byDrag = false;
                    pendingScroll.position = this.selectedPosition;

                    handler.post(pendingScroll);
                }
            }
        }
    }

    /**
     * Length of maximum value providen by adapter, trailing placeholder item may be beyond limit
     *
     * @param state State of recyclerview
     * @return Item count without the trailing placeholder
     */
    private int getMaxPosition(RecyclerView.State state)
    {
        return state.getItemCount() - (this.trailingPlaceholder ? 1 : 0);
    }

    /**
     * Only the latest insert is kept; onLayoutChildren reads it on the next pass.
     */
    @Override
    public void onItemsAdded(RecyclerView vw, int position, int count)
    {
        this.addedPosition = position;
        this.addedCount = count;

        super.onItemsAdded(vw, position, count);
    }

    @Override
    public void onItemsRemoved(RecyclerView vw, int position, int count)
    {
        // tracked so the selected position can be offset on next layout
        this.removedPosition = position;
        this.removedCount = count;

        super.onItemsRemoved(vw, position, count);
    }

    /**
     * Sets the selection without posting; scrollPending makes the next layout anchor from the
     * center instead of the attached children and holds back posting until that layout ends.
     */
    @Override
    public void scrollToPosition(int position)
    {
        this.setSelectedPosition(position, false);
        this.scrollPending = true;
        this.requestLayout();
    }

    /**
     * Targets the shared TimelineSmoothScroller; with no children its distance calculation has no
     * reference view, so nothing starts.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
    {
        if (this.getChildCount() == 0) {
            return;
        }

        this.smoothScroller.setTargetPosition(position);

        this.startSmoothScroll(this.smoothScroller);
    }

    /**
     * On drag start only the dragging flag is set. On idle, dragging is cleared first so the
     * current selection goes through the non-drag path and is posted if it differs from the last
     * non-drag post, the pending flag is cleared, and in centered mode the slow scroller animates
     * the selection to the center.
     */
    @Override
    public void onScrollStateChanged(int state)
    {
        switch (state) {

            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (!this.dragging) {
                    this.dragging = true;

                    if (this.scrollListener != null) {
                        return;
                    }
                }
                return;

            case RecyclerView.SCROLL_STATE_IDLE:
                if (this.dragging) {
                    this.dragging = false;
                }

                this.setSelectedPosition(this.selectedPosition, true);
                this.scrollPending = false;

                if (this.centered) {
                    this.centerScroller.setTargetPosition(this.selectedPosition);
                    this.startSmoothScroll(this.centerScroller);
                }
        }
    }

    /**
     * Moves children by up to dx and returns the distance actually moved. The head's left edge can
     * go no further right than the center and the last real item's right edge no further left than
     * it, so both ends of the timeline stop at the middle of the view. Afterwards off-screen
     * children are recycled and the child covering the center becomes the selection.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // One child is set aside for the placeholder; zero or fewer remaining means nothing
        // scrolls.
        int childCount = this.getChildCount() - (this.trailingPlaceholder ? 1 : 0);

        if (childCount <= 0) {
            return 0;
        }

        int scrolled = 0;
        int width = this.getWidth();

        int top = this.getPaddingTop();
        int bottom = this.getHeight() - this.getPaddingBottom();

        int firstIndex = this.getPosition(this.getChildAt(0));

        if (dx < 0) {

            while (scrolled > dx) {
                View head = this.getChildAt(0);
                View prev;

                int left0 = this.getDecoratedLeft(head);

                // Each pass moves by the rest of dx, capped so the head's left edge stops at the
                // center. Example: head at -50, width 1000, dx -300 gives range 550 and step 300,
                // the head moves to 250, one earlier item is laid out to its left, and the loop
                // ends with scrolled -300.
                final int range = Math.max(-left0 + width / 2, 0);
                final int step = Math.min(scrolled - dx, range);

                scrolled -= step;

                this.offsetChildrenHorizontal(step);

                // No view is added when position 0 is already the head or the head still reaches
                // the left edge.
                if (firstIndex <= 0 || left0 + step <= 0) {
                    break;
                }

                firstIndex--;

                prev = recycler.getViewForPosition(firstIndex);

                this.setItemActivated(prev, false);
                this.addView(prev, 0);

                this.measureChildWithMargins(prev, 0, 0);

                int left1 = this.getDecoratedLeft(head);

                this.layoutDecorated(prev, left1 - this.getDecoratedMeasuredWidth(prev), top, left1, bottom);
            }

        } else if (dx > 0) {

            while (scrolled < dx) {
                View tail = this.getChildAt(this.getChildCount() - 1);

                // placeholder
                if (this.trailingPlaceholder && this.getPosition(tail) == this.getItemCount() - 1) {
                    tail = this.getChildAt(this.getChildCount() - 2);
                }

                // right0 is the right edge of the last child, or of the one before it when the
                // last child is the placeholder, so the last real item stops at the center while
                // the placeholder stays laid out beyond it.
                final int right0 = tail.getRight();

                final int range = Math.max(right0 - width / 2, 0);
                final int step = -Math.min(dx - scrolled, range);

                scrolled -= step;

                this.offsetChildrenHorizontal(step);

                // Stops once the tail reaches past the right edge or every item from firstIndex on
                // is attached.
                if (right0 + step >= width || state.getItemCount() <= this.getChildCount() + firstIndex) {
                    break;
                }

                // Children are contiguous from firstIndex, so the next adapter position is
                // firstIndex plus the child count.
                final View next = recycler.getViewForPosition(this.getChildCount() + firstIndex);

                this.setItemActivated(next, false);

                int x = this.getDecoratedRight(this.getChildAt(this.getChildCount() - 1));

                this.addView(next);

                this.measureChildWithMargins(next, 0, 0);

                this.layoutDecorated(next, x, top, x + this.getDecoratedMeasuredWidth(next), bottom);
            }

        }

        // detach invisible views
        int childCount_ = this.getChildCount();
        int w = this.getWidth();
        int h = this.getHeight();

        // mn and mx bracket the first and last children that overlap the view bounds or hold
        // focus; children outside that range are recycled, highest index first so the lower
        // indices stay valid. If none qualify, both stay 0 and only the first child survives.
        int mn = 0;
        int mx = 0;
        boolean found = false;

        for (int i = 0; i < childCount_; i++) {
            final View child_ = this.getChildAt(i);

            if (child_.hasFocus() || this.getDecoratedRight(child_) >= 0 && this.getDecoratedLeft(child_) <= w && this.getDecoratedBottom(child_) >= 0 && this.getDecoratedTop(child_) <= h) {

                if (!found) {
                    found = true;
                    mn = i;
                }

                mx = i;
            }
        }

        for (int i = childCount_ - 1; i > mx; i--) {
            this.removeAndRecycleViewAt(i, recycler);
        }

        for (int i = mn - 1; i >= 0; i--) {
            this.removeAndRecycleViewAt(i, recycler);
        }

        /**
         * Update selected position while scrolling
         */
        if (this.getChildCount() > 0) {

            int center = width / 2;

            for (int i = 0; i < this.getChildCount(); i++) {
                View child_ = this.getChildAt(i);

                int left = this.getDecoratedLeft(child_);
                int right = this.getDecoratedRight(child_);

                if (left <= center && right >= center) {

                    // The first child whose decorated bounds include the center becomes the
                    // selection, posted through the drag path while a drag is in progress.
                    int position = this.getPosition(child_);

                    if (this.selectedPosition != position) {
                        this.setSelectedPosition(position, true);
                    }

                    break;
                }
            }
        }

        return scrolled;
    }

    /**
     * Estimates the offset as if every item had the first child's width: selection times that
     * width plus how far the center lies past the selected item's left edge, less half a width
     * when centered. Example: width 1000, 200-wide items, selection 3 at left 450 gives 600 + 50 =
     * 650, or 550 centered. Gives 0 when the selected item isn't attached.
     */
    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state)
    {
        if (this.getChildCount() == 0) {
            return 0;
        }

        View child = this.getChildAt(0);
        final float itemWidth = this.getDecoratedMeasuredWidth(child);
        final int position = this.getPosition(child);

        child = this.getChildAt(this.selectedPosition - position);

        if (child != null) {

            final float delta = this.getWidth() / 2f - this.getDecoratedLeft(child);
            final int scroll  = (int) (this.selectedPosition * itemWidth + delta);

            return this.centered ? (int) (scroll - itemWidth / 2f) : scroll;
        }

        return 0;
    }

    /**
     * Uses the same uniform width, one width per selectable step. Example: 10 items with the
     * placeholder and 200-wide children give 8 * 200 = 1600.
     */
    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state)
    {
        if (this.getChildCount() == 0) {
            return 0;
        }

        return (this.getMaxPosition(state) - 1) * this.getDecoratedMeasuredWidth(this.getChildAt(0));
    }

    @Override
    public boolean canScrollHorizontally()
    {
        return true;
    }

    /**
     * Delegates to scrollToPosition, so the jump happens on the next layout.
     */
    public final void scrollTo(int position, boolean smooth)
    {
        this.scrollToPosition(position);
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state)
    {
        return 100;
    }

    /**
     * Returning true makes RecyclerView run the pre-layout pass that onLayoutChildren handles
     * under isPreLayout.
     */
    @Override
    public boolean supportsPredictiveItemAnimations()
    {
        return true;
    }

    /**
     * Slower scroller used to bring the selected item to the center of timeline
     */
    private final class SlowTimelineScroller extends TimelineSmoothScroller
    {
        public SlowTimelineScroller(Context context, boolean toCenter)
        {
            super(context, true);
        }

        /**
         * Returns milliseconds per pixel as 1.5 divided by the pixels in one dp, i.e. 1.5 ms per
         * dp at any screen density.
         */
        @Override
        protected final float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
        {
            return (1.5f / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics));
        }
    }

    /**
     * Smooth scroller whose direction comes from the first attached child and whose final distance
     * is worked out from this layout manager's children and selection.
     */
    private class TimelineSmoothScroller extends LinearSmoothScroller
    {
        private boolean centerItem;

        public TimelineSmoothScroller(Context context, boolean centerItem)
        {
            super(context);

            this.centerItem = centerItem;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition)
        {
            if (this.getChildCount() == 0) {
                return null;
            }

            // Direction is -1 for targets before the first attached child and 1 otherwise.
            final int direction = targetPosition < FramesTimelineLayoutManager.this.getPosition(FramesTimelineLayoutManager.this.getChildAt(0)) ? -1 : 1;

            return new PointF(direction, 0);
        }

        @Override
        public int calculateDxToMakeVisible(View view, int snapPreference)
        {
            int count = this.getChildCount();

            if (count == 0) {
                return 0;
            }

            View firstView = FramesTimelineLayoutManager.this.getChildAt(0);
            View lastView  = FramesTimelineLayoutManager.this.getChildAt(this.getChildCount() - 1);

            final int position = this.getTargetPosition();
            final int start = FramesTimelineLayoutManager.this.getPosition(firstView);
            final int end   = FramesTimelineLayoutManager.this.getPosition(lastView);

            final View centerView = FramesTimelineLayoutManager.this.getChildAt(FramesTimelineLayoutManager.this.selectedPosition - start);

            // center is the x the target's left edge should reach: with centerItem, the left edge
            // that would center the selected child's width, otherwise the selected child's current
            // left edge.
            int center = this.centerItem ? (FramesTimelineLayoutManager.this.getWidth() - centerView.getWidth()) / 2 : FramesTimelineLayoutManager.this.getDecoratedLeft(centerView);

            int deltaWidth = FramesTimelineLayoutManager.this.getDecoratedMeasuredWidth(firstView);

            // An attached target moves its left edge onto center; otherwise the distance is
            // extrapolated from the first or last child at the first child's width per item.
            // Example: center 400, first child at position 5 with left -100, width 200, target 3
            // gives 400 + 100 + 2 * 200 = 900.
            int distance = 0;

            if (position >= start && position <= end) {

                View targetView = FramesTimelineLayoutManager.this.getChildAt(position - start);
                int targetCenter = FramesTimelineLayoutManager.this.getDecoratedLeft(targetView);

                distance = -(targetCenter - center);

            } else if (position < start) {

                distance = center - firstView.getLeft() + deltaWidth * (start - position);

            } else if (position > end) {

                distance = -(lastView.getLeft() - center) - deltaWidth * (position - end);

            }

            return distance;
        }
    }

    public interface ScrollListener
    {
    }

    /**
     * Pending selected position change, posted to the handler
     */
    final class PendingScroll implements Runnable
    {
        /**
         * Rewritten before each post; the instance is shared, so a queued run sees the latest
         * values.
         */
        public int position;
        public boolean byDrag;

        @Override
        public final void run()
        {
        }
    }
}
