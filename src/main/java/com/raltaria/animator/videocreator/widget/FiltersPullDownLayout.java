/*
 * Hosts a RecyclerView with a filter menu stacked above it, and lets the user pull the menu down
 * into view. The pull comes either from a direct drag, when the list cannot scroll, or through
 * nested scrolling, when the list is at its top. Both paths add finger travel into dragDistance,
 * and moveFilterMenu turns that into one vertical offset shared by menu and list. The offset is
 * recorded in currentOffsetTop so onLayout keeps the position. On release, finishDrag either snaps
 * the menu fully open or animates it back above the top edge. onMeasure must run first, since it
 * finds both children and sets the drag range from the menu height.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public class FiltersPullDownLayout extends ViewGroup implements NestedScrollingChild, NestedScrollingParent {

    private final static String LOG_TAG = FiltersPullDownLayout.class.getSimpleName();

    /**
     * Only android:enabled is read from XML; index 0 of the obtained array maps to it, with true
     * as the default.
     */
    private final static int[] ATTRS = new int[]{
            android.R.attr.enabled
    };

    /**
     * Menu top when fully hidden, which is minus the menu height; it is set on the first measure.
     */
    protected int originalOffsetTop;
    /**
     * Top the return animation starts from, captured when a drag ends short of the threshold.
     */
    protected int animateFromOffset;
    private RecyclerView listView;
    private View filterMenuView;
    /**
     * Index of the menu among the children, or -1 when it isn't found; getChildDrawingOrder uses
     * it.
     */
    private int draggedChildIndex;
    private boolean isBeingDragged;
    /**
     * -1 means no pointer is being tracked.
     */
    private int activePointerId = -1;
    /**
     * Finger travel that fully opens the menu, four menu heights once measured and -1 before that.
     */
    private float totalDragDistance = -1;
    private float refreshHeight;
    /**
     * Accumulated finger travel; every writer keeps it within 0..totalDragDistance.
     */
    private float dragDistance;
    /**
     * Guards the one-time placement of the hidden menu, so later measure passes keep a pulled-down
     * offset.
     */
    private boolean initialized = false;
    /**
     * True while the menu is snapped open; it flips which drag direction onInterceptTouchEvent
     * reacts to.
     */
    private boolean thresholdReached;
    /**
     * Current menu top, shared by offsetContent and onLayout so that a relayout keeps the dragged
     * position.
     */
    private int currentOffsetTop;
    private final NestedScrollingParentHelper nestedScrollingParentHelper;
    private final NestedScrollingChildHelper nestedScrollingChildHelper;
    private int touchSlop;
    /**
     * Set between an accepted nested scroll and its stop; both touch handlers return early while
     * it is set.
     */
    private boolean nestedScrollInProgress;
    private final int[] parentScrollConsumed = new int[2];
    /**
     * Filled by dispatchNestedScroll with how far this view moved in the window.
     */
    private final int[] parentOffsetInWindow = new int[2];
    private final DecelerateInterpolator decelerateInterpolator;
    private final AccelerateInterpolator accelerateInterpolator;
    private float dragStartY;
    /**
     * Y of the last processed move; each move adds only the delta since this point to
     * dragDistance.
     */
    private float lastTouchY;
    private float initialTouchY;
    private int scrollOffset;

    public FiltersPullDownLayout(Context context) {
        this(context, null);
    }

    public FiltersPullDownLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();

        setWillNotDraw(false);

        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        setEnabled(a.getBoolean(0, true));
        a.recycle();

        decelerateInterpolator = new DecelerateInterpolator(2.0f);
        accelerateInterpolator = new AccelerateInterpolator(1.0f);

        // Lets getChildDrawingOrder reorder drawing so the menu is drawn over the list.
        ViewCompat.setChildrenDrawingOrderEnabled(this, true);
        nestedScrollingParentHelper = new NestedScrollingParentHelper(this);
        nestedScrollingChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    /**
     * Moves the views from animateFromOffset back to originalOffsetTop. The absolute top is turned
     * into a delta against the menu's current top because offsetContent moves views relatively. No
     * extra invalidate is requested, since the running view animation drives redraws.
     */
    private final Animation returnToStartAnimation = new Animation() {

        @Override
        public final void applyTransformation(float interpolatedTime, Transformation t) {
            final int targetTop = animateFromOffset + (int) ((originalOffsetTop - animateFromOffset) * interpolatedTime);
            final int offset = targetTop - filterMenuView.getTop();
            offsetContent(offset, false);
        }

    };

    private final Animation moveToTopAnimation = new Animation() {

        @Override
        public final void applyTransformation(float interpolatedTime, Transformation t) {
            final int targetTop = animateFromOffset + (int) (animateFromOffset * interpolatedTime);
            final int offset = targetTop - filterMenuView.getTop();
            offsetContent(offset, false);
        }

    };

    /**
     * Maps finger travel to menu position. The travel fraction is capped at 1, squared by the
     * accelerate interpolator and scaled by the menu height. With a 100 px menu the full range is
     * 400 px: 200 px gives 0.5, squared 0.25, so the top moves from -100 to -75, and 400 px
     * reaches 0.
     */
    private void moveFilterMenu(float dragDistance) {
        float originalDragPercent = dragDistance / totalDragDistance;
        final float dragPercent = Math.min(1f, originalDragPercent);

        final float slingshotDist = refreshHeight;
        final float distanceToMove = accelerateInterpolator.getInterpolation(dragPercent) * slingshotDist;
        final int targetTop = originalOffsetTop + (int) distanceToMove;
        if (filterMenuView.getVisibility() != View.VISIBLE) {
            filterMenuView.setVisibility(View.VISIBLE);
        }
        // A delta from the recorded top is needed because offsetContent moves views relatively.
        final int offset = targetTop - currentOffsetTop;
        offsetContent(offset, true);
    }

    /**
     * Reaching 80% of full travel snaps the menu open; anything less zeroes dragDistance and
     * animates back. With 400 px of full travel, 320 px or more opens and 319 px returns.
     */
    private void finishDrag(float dragDistance) {
        if (dragDistance >= totalDragDistance * 0.8f) {
            thresholdReached = true;
            this.dragDistance = totalDragDistance;
            // Places the menu at full travel at once, with no animation.
            moveFilterMenu(totalDragDistance);
        } else {
            thresholdReached = false;
            this.dragDistance = 0;
            animateFromOffset = currentOffsetTop;
            returnToStartAnimation.reset();
            returnToStartAnimation.setDuration(200);
            returnToStartAnimation.setInterpolator(decelerateInterpolator);
            // Cancels any animation already running on the menu before restarting.
            filterMenuView.clearAnimation();
            filterMenuView.startAnimation(returnToStartAnimation);
        }
    }

    /**
     * Shifts list and menu by the same delta so the list stays directly under the menu, raises the
     * menu to the front, and records its new top for onLayout.
     */
    private void offsetContent(int offset, boolean fromTouchEvent) {
        listView.offsetTopAndBottom(offset);
        filterMenuView.bringToFront();
        filterMenuView.offsetTopAndBottom(offset);
        currentOffsetTop = filterMenuView.getTop();
        if (fromTouchEvent) {
            invalidate();
        }
    }

    private void ensureListView() {
        if (listView == null) {
            listView = (RecyclerView) findViewById(R.id.list);
        }
    }

    private void ensureFilterMenu() {
        if (filterMenuView == null) {
            filterMenuView = findViewById(R.id.filterMenu);
        }
    }

    /**
     * When the tracked pointer lifts, tracking moves to index 1 if the lifted pointer was at index
     * 0, and to index 0 otherwise.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Centers the menu horizontally with its top at currentOffsetTop and puts the list right below
     * it. The list keeps the full padded height, so while the menu shows, the list extends past
     * the bottom by the visible menu height.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        if (getChildCount() == 0) {
            return;
        }
        if (listView == null) {
            ensureListView();
        }
        if (filterMenuView == null) {
            ensureFilterMenu();
        }
        // Layout is skipped until both R.id.list and R.id.filterMenu are found.
        if (listView == null || filterMenuView == null) {
            return;
        }
        final int menuWidth = filterMenuView.getMeasuredWidth();
        final int menuHeight = filterMenuView.getMeasuredHeight();

        filterMenuView.layout((width / 2 - menuWidth / 2), (currentOffsetTop), (width / 2 + menuWidth / 2),
                (currentOffsetTop + menuHeight));

        final int listLeft = getPaddingLeft();
        final int listTop = currentOffsetTop + menuHeight;
        final int listWidth = width - getPaddingLeft() - getPaddingRight();
        final int listHeight = height - getPaddingTop() - getPaddingBottom();
        listView.layout(listLeft, listTop, listLeft + listWidth, listTop + listHeight);
    }

    /**
     * The list is measured to the padded area, and the menu to the padded width with its layout
     * height taken as an exact size. The drag range then comes from the menu height: a 100 px menu
     * gives refreshHeight 100 and totalDragDistance 400.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (listView == null) {
            ensureListView();
        }
        if (filterMenuView == null) {
            ensureFilterMenu();
        }
        if (listView == null || filterMenuView == null) {
            return;
        }

        final int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        listView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        filterMenuView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(filterMenuView.getLayoutParams().height, MeasureSpec.EXACTLY));
        scrollOffset = filterMenuView.getMeasuredHeight();
        refreshHeight = scrollOffset;
        totalDragDistance = refreshHeight * 4;

        // Only the first successful measure puts the menu one full height above the top, hidden.
        if (!initialized) {
            initialized = true;
            currentOffsetTop = originalOffsetTop = -filterMenuView.getMeasuredHeight();
        }

        draggedChildIndex = -1;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) == filterMenuView) {
                draggedChildIndex = i;
                break;
            }
        }
    }

    /**
     * Takes over touches for a direct drag only when the list can't scroll either way and no
     * nested scroll runs; otherwise pulls arrive through the nested callbacks. A drag starts once
     * the finger passes the touch slop downward while closed, or upward while open. From then on
     * this returns true, so events go to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ensureListView();

        final int action = ev.getActionMasked();

        if (!isEnabled() || ViewCompat.canScrollVertically(listView, -1) || ViewCompat.canScrollVertically(listView, 1) || nestedScrollInProgress) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                isBeingDragged = false;
                float initialY = getMotionEventY(ev, activePointerId);
                // -1 marks a pointer the event doesn't carry.
                if (initialY == -1) {
                    return false;
                }
                initialTouchY = initialY;
                break;

            case MotionEvent.ACTION_MOVE:
                if (activePointerId == -1) {
                    Log.e(LOG_TAG, "Got ACTION_MOVE event but don't have an active pointer id.");
                    return false;
                }

                final float y = getMotionEventY(ev, activePointerId);
                if (y == -1) {
                    return false;
                }
                final float yDiff = y - initialTouchY;
                if ((!thresholdReached && yDiff > touchSlop) ||
                        (thresholdReached && -yDiff > touchSlop && !isBeingDragged)) {
                    // The origin sits one slop past the down point, so for a downward pull the
                    // slop itself isn't counted as travel.
                    dragStartY = initialTouchY + touchSlop;
                    lastTouchY = dragStartY;
                    isBeingDragged = true;
                }

                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                activePointerId = -1;
                break;
        }

        return isBeingDragged;
    }

    /**
     * Each move adds its delta since lastTouchY to dragDistance and repositions the menu; moves
     * before isBeingDragged is set are ignored. On release the final delta is applied and
     * finishDrag picks open or closed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();

        if (!isEnabled() || nestedScrollInProgress) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                isBeingDragged = false;
                break;

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    Log.e(LOG_TAG, "Got ACTION_MOVE event but have an invalid active pointer id.");
                    return false;
                }
                if (!isBeingDragged) {
                    break;
                }

                final float y = ev.getY(pointerIndex);
                final float diff = y - lastTouchY;

                // Clamped to the range: from 390 with delta +30 and full travel 400 the result is
                // 400, and from 100 with delta -500 it is 0.
                dragDistance = Math.max(Math.min(dragDistance + diff, totalDragDistance), 0);

                moveFilterMenu(dragDistance);

                lastTouchY = y;
                break;
            }

            case MotionEvent.ACTION_UP: {
                final int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    Log.e(LOG_TAG, "Got ACTION_UP event but don't have an active pointer id.");
                    return false;
                }

                final float y = ev.getY(pointerIndex);
                final float diff = y - lastTouchY;

                dragDistance = Math.max(Math.min(dragDistance + diff, totalDragDistance), 0);

                finishDrag(dragDistance);
                isBeingDragged = false;
                activePointerId = -1;
            }
            return false;

            case MotionEvent.ACTION_CANCEL:
                return false;

            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = ev.getActionIndex();
                if (index < 0) {
                    Log.e(LOG_TAG, "Got ACTION_POINTER_DOWN event but have an invalid action index.");
                    return false;
                }
                // A newly pressed finger becomes the tracked pointer.
                activePointerId = ev.getPointerId(index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }

        return true;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // With three children and the menu at index 0, draw steps 0, 1, 2 map to children 1, 2, 0;
        // -1 keeps the natural order.
        if (draggedChildIndex < 0) {
            return i;
        } else if (i == childCount - 1) {
            // Draw the selected child last
            return draggedChildIndex;
        } else if (i >= draggedChildIndex) {
            // Move the children after the selected child earlier one
            return i + 1;
        } else {
            // Keep the children before the selected child the same
            return i;
        }
    }

    // NestedScrollingParent
    @Override
    public int getNestedScrollAxes() {
        return nestedScrollingParentHelper.getNestedScrollAxes();
    }

    // NestedScrollingParent
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // The list counts as at its top only when its first shown child is adapter position 0 and
        // that child's top is not above the top padding; an empty list never qualifies.
        if (isEnabled()) {
            ensureListView();

            boolean listAtTop = false;
            if (listView.getChildCount() != 0) {
                View topChild = listView.getChildAt(0);
                listAtTop = listView.getChildAdapterPosition(topChild) == 0 &&
                        topChild.getTop() >= listView.getPaddingTop();
            }

            // 2 is the vertical scroll axis
            return listAtTop && (nestedScrollAxes & 2) != 0;
        }

        return false;
    }

    // NestedScrollingParent
    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        nestedScrollingParentHelper.onNestedScrollAccepted(child, target, axes);

        // Forwards the vertical axis to this view's own nested-scrolling parent, and the flag
        // makes direct touch handling stand aside.
        startNestedScroll(axes & 2);
        nestedScrollInProgress = true;
    }

    // NestedScrollingParent
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // A scroll with dy > 0 (finger moving up) closes the menu before the list scrolls. From
        // dragDistance 50 with dy 80, dragDistance drops to 0, 50 is reported consumed and 30 is
        // left for the list.
        if (dy > 0) {
            final float initialDragDistance = dragDistance;
            dragDistance = Math.max(Math.min(dragDistance - dy, totalDragDistance), 0);
            consumed[1] = (int) (initialDragDistance - dragDistance);
            moveFilterMenu(dragDistance);
        }

        final int[] parentConsumed = parentScrollConsumed;
        // The remainder is offered to this view's own parent, and what that parent takes is added
        // to the consumed amounts.
        if (dispatchNestedPreScroll(dx - consumed[0], dy - consumed[1], parentConsumed, null)) {
            consumed[0] += parentConsumed[0];
            consumed[1] += parentConsumed[1];
        }
    }

    // NestedScrollingParent
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // The outer parent gets the unconsumed scroll first; the rest, corrected by how far that
        // moved this view in the window, drives the pull.
        dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, parentOffsetInWindow);

        final int dy = dyUnconsumed + parentOffsetInWindow[1];
        // Negative dy is an overscroll past the list top, so it opens the menu: dyUnconsumed -30
        // with no window shift adds 30 to dragDistance.
        if (dy < 0) {
            dragDistance = Math.max(Math.min(dragDistance - dy, totalDragDistance), 0);
            moveFilterMenu(dragDistance);
        }
    }

    // NestedScrollingParent
    @Override
    public void onStopNestedScroll(View target) {
        nestedScrollingParentHelper.onStopNestedScroll(target);

        nestedScrollInProgress = false;

        // The accumulated distance settles the menu open or closed, just as after a direct drag.
        finishDrag(dragDistance);

        stopNestedScroll();
    }

    // NestedScrollingChild
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // These child methods delegate to the helper, which deals with this view's own parent;
        // type 0 passed below is touch scrolling.
        nestedScrollingChildHelper.setNestedScrollingEnabled(enabled);
    }

    // NestedScrollingChild
    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingChildHelper.isNestedScrollingEnabled();
    }

    // NestedScrollingChild
    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollingChildHelper.startNestedScroll(axes, 0);
    }

    // NestedScrollingChild
    @Override
    public void stopNestedScroll() {
        nestedScrollingChildHelper.stopNestedScroll(0);
    }

    // NestedScrollingChild
    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollingChildHelper.hasNestedScrollingParent(0);
    }

    // NestedScrollingChild
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    // NestedScrollingChild
    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    // NestedScrollingParent
    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // An upward fling closes a partly or fully shown menu. For any nonzero menu height,
        // finishDrag(0) is under the 80% threshold, so the return animation runs; the fling still
        // goes to the parent.
        if (velocityY > 0 && dragDistance > 0) {
            finishDrag(0);
        }
        return dispatchNestedPreFling(velocityX, velocityY);
    }

    // NestedScrollingParent
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return dispatchNestedFling(velocityX, velocityY, consumed);
    }

    // NestedScrollingChild
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    // NestedScrollingChild
    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * Returns the Y of the given pointer, or -1 when the event doesn't carry it.
     */
    private static float getMotionEventY(MotionEvent ev, int activePointerId) {
        final int index = ev.findPointerIndex(activePointerId);
        if (index < 0) {
            return -1;
        }
        return ev.getY(index);
    }

}
