/*
 * Turns a press-and-drag on one view into a quick layer picker. Holding past the long-press
 * timeout, or dragging past the touch slop, stops playback and slides a layer RecyclerView in from
 * the bottom. Dragging over its rows then makes the row under the finger the active layer.
 * Dragging near the list's top or bottom edge scrolls it automatically, and lifting the finger
 * fades it out. The touch listener, two Runnables and an ItemDecoration share the scrolling and
 * autoScrolling flags, and recyclerView and clickView must be assigned before touches arrive.
 */
package com.raltaria.animator.videocreator.widget;

import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.raltaria.animator.videocreator.StageActivity;
import com.raltaria.animator.videocreator.animation.VisibilityAnimationListener;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.layers.LayersManager;

public final class QuickSelectTouchHandler {
    StageActivity activity;
    public RecyclerView recyclerView;
    LayersManager layersManager;
    final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    final int tapTimeout = ViewConfiguration.getTapTimeout();
    float touchSlop;
    public View clickView;
    /**
     * scrolling is true while the picker list is shown; autoScrolling is true while the
     * edge-scroll loop runs.
     */
    boolean scrolling;
    boolean autoScrolling;
    /**
     * Y of the down event in view coordinates, compared against later moves to detect a drag.
     */
    float downY;
    /**
     * Pixels per auto-scroll step: +5 scrolls down and -5 scrolls up.
     */
    int scrollDirection;
    // Height in pixels of the top and bottom zones of the list that trigger auto-scrolling
    private final int edgeZone = 200;
    public View.OnTouchListener touchListener = new android.view.View.OnTouchListener() {

        @Override
        public final boolean onTouch(View view, MotionEvent motionevent) {
            // The action codes are the MotionEvent constants: 0 down, 1 up, 2 move, 3 cancel.
            int j = motionevent.getActionMasked();
            switch (j) {
                case 0:
                    downY = motionevent.getY();
                    // If the finger stays put for longPressTimeout without dragging,
                    // longPressRunnable shows the picker.
                    longPressHandler.postDelayed(longPressRunnable, longPressTimeout);
                    break;

                case 3: // '\003'
                case 1: // '\001'
                    // Up and cancel are handled the same way. Pending scroll and long-press
                    // callbacks are dropped first, so nothing reopens or scrolls the list
                    // afterwards.
                    autoScrolling = false;
                    scrollHandler.removeCallbacks(autoScrollRunnable);
                    longPressHandler.removeCallbacks(longPressRunnable);

                    if (scrolling) {
                        Animation slideIn = AnimationUtils.loadAnimation(activity, R.anim.cm_fade_out);
                        slideIn.setAnimationListener(new VisibilityAnimationListener(recyclerView, View.GONE));
                        recyclerView.startAnimation(slideIn);
                        scrolling = false;
                    }

                    // A gesture lasting at most twice the tap timeout counts as a click on
                    // clickView, for example within 200 ms for a 100 ms tap timeout. This check
                    // also runs on cancel.
                    if (motionevent.getEventTime() - motionevent.getDownTime() <= tapTimeout * 2) {
                        clickView.performClick();
                    }
                    break;

                case 2: // '\002'
                    // Only vertical travel counts. A move of at least touchSlop pixels from downY
                    // opens the picker if it is not shown yet and cancels the pending long press.
                    if (Math.abs(motionevent.getY() - downY) >= touchSlop) {
                        if (!scrolling) {
                            longPressHandler.removeCallbacks(longPressRunnable);
                            showInternal();
                        }

                        boolean top = false;
                        boolean bottom = false;
                        // Screen coordinates are compared with the list's global visible rect. A
                        // touch within edgeZone pixels inside the top or bottom edge marks that
                        // edge.
                        float rawY = motionevent.getRawY();
                        recyclerView.getGlobalVisibleRect(visibleRect);
                        if (rawY > visibleRect.top && rawY < visibleRect.top + edgeZone) {
                            top = true;
                        }

                        rawY = motionevent.getRawY();
                        recyclerView.getGlobalVisibleRect(visibleRect);
                        if (rawY < visibleRect.bottom && rawY > visibleRect.bottom - edgeZone) {
                            bottom = true;
                        }

                        // The loop is posted only on the first entry into an edge zone, and later
                        // moves only update the direction. Leaving both zones stops the loop.
                        if (top || bottom) {
                            if (!autoScrolling) {
                                scrollHandler.post(autoScrollRunnable);
                            }

                            autoScrolling = true;
                            // If both zones match, as happens when the visible list is under 400
                            // px tall, bottom wins and the list scrolls down.
                            scrollDirection = bottom ? 5 : -5;
                        } else {
                            autoScrolling = false;
                            scrollHandler.removeCallbacks(autoScrollRunnable);
                        }

                        float rawX = motionevent.getRawX();
                        rawY = motionevent.getRawY();

                        View child = null;
                        Rect childRect = new Rect();
                        // Hit-tests the children in screen coordinates. The first child whose
                        // visible rect contains the finger is picked; over a gap or outside the
                        // list, none is.
                        for (int i = 0; i < recyclerView.getChildCount(); i++) {
                            View candidate = recyclerView.getChildAt(i);
                            candidate.getGlobalVisibleRect(childRect);

                            if (childRect.contains((int) rawX, (int) rawY)) {
                                child = candidate;
                                break;
                            }
                        }

                        // getChildItemId returns the adapter's stable id, which is used as the
                        // layer id. setActiveLayer is called only when the layer under the finger
                        // changes.
                        if (enabled && child != null) {
                            int itemId = (int) recyclerView.getChildItemId(child);
                            if (itemId != layersManager.getActiveLayerId()) {
                                layersManager.setActiveLayer(itemId);
                            }
                        }
                    }

                    break;

                default:
                    break;
            }

            // Returning true consumes every event, so the view's own onTouchEvent never runs for
            // them.
            return true;
        }
    };
    /**
     * Runs on the main thread after the long-press timeout. When enabled and the picker is hidden,
     * it does the same work as showInternal.
     */
    Runnable longPressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (scrolling)
                return;

            if ( enabled && !scrolling ) {
                activity.playbackController.stopPlayback();

                // Refreshes the items before showing the list, then resets to the top; the
                // layout-freeze listener scrolls to the top again once the slide-in ends.
                recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.scrollToPosition(0);

                Animation slideIn = AnimationUtils.loadAnimation(activity, R.anim.cm_slide_in_from_bottom);
                slideIn.setAnimationListener(new LayoutFreezeAnimationListener(QuickSelectTouchHandler.this));

                recyclerView.startAnimation(slideIn);
                scrolling = true;
            }
        }
    };
    /**
     * Scrolls by scrollDirection on each run and reposts itself while autoScrolling stays true,
     * giving one 5 px step per pass of the message queue. Removing before posting keeps at most
     * one pending copy.
     */
    Runnable autoScrollRunnable = new Runnable() {

        @Override
        public final void run() {
            recyclerView.scrollBy(0, scrollDirection);

            if (autoScrolling) {
                scrollHandler.removeCallbacks(autoScrollRunnable);
                scrollHandler.post(autoScrollRunnable);
            }

        }
    };
    /**
     * Half the spacing above and half below each row puts adjacent rows itemSpacing apart. With
     * odd values, integer division drops a pixel: 9 gives 4 + 4.
     */
    public RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public final void getItemOffsets(Rect rect, View view, RecyclerView recyclerview, RecyclerView.State state) {
            super.getItemOffsets(rect, view, recyclerview, state);

            rect.top = itemSpacing / 2;
            rect.bottom = itemSpacing / 2;
        }
    };
    final int itemSpacing;
    Rect visibleRect;
    Handler longPressHandler;
    Handler scrollHandler;
    /**
     * When false, neither a long press nor a drag shows the picker, and dragging does not change
     * the active layer.
     */
    public boolean enabled;

    public QuickSelectTouchHandler(StageActivity activity, LayersManager layersManager) {
        this.activity = activity;
        this.layersManager = layersManager;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        itemSpacing = (int) activity.getResources().getDimension(R.dimen.stage_layers_quick_select_item_spacing);
        enabled = true;
        visibleRect = new Rect();
        // Both Handlers bind to the looper of the thread that constructs this object, so
        // construction must happen on a thread with a Looper, normally the main thread.
        longPressHandler = new Handler();
        scrollHandler = new Handler();
    }


    /**
     * Shows the picker in response to a drag. Does nothing when disabled or already shown.
     * Otherwise it stops playback, refreshes the list, makes it visible at its first item, and
     * slides it in with layout frozen for the animation.
     */
    private void showInternal() {
        if (!enabled)
            return;

        if (scrolling)
            return;

        activity.playbackController.stopPlayback();

        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.scrollToPosition(0);

        Animation slideIn = AnimationUtils.loadAnimation(activity, R.anim.cm_slide_in_from_bottom);
        slideIn.setAnimationListener(new LayoutFreezeAnimationListener(QuickSelectTouchHandler.this));

        recyclerView.startAnimation(slideIn);
        scrolling = true;
    }
}
