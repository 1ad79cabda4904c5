/*
 * Lays out a content view between two optional side views and lets a horizontal drag slide them by
 * one shared offset. A positive offset reveals the first (left) side and a negative one the second
 * (right) side. onInterceptTouchEvent decides which side a drag belongs to and captures
 * baseOffset. The gesture detector's onScroll then turns finger movement into a clamped offset,
 * and onMeasure and onLayout resize and place the three views from that offset. On release,
 * settleSide animates the offset to its resting value, and the animation listener records which
 * side ended open and notifies the SwipeListener.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IdRes;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * A container that supports horizontal swipe gestures to reveal views on its left and right sides.
 */
public class SwipeItemContainer extends RelativeLayout {
    /**
     * Which side the current drag or settle animation acts on; set when a drag is claimed, cleared
     * when the settle animation ends or when the finger lifts before any side was claimed.
     */
    private int swipeState = SwipeState.NONE;
    /**
     * Offset captured when the container starts intercepting, so onScroll adds the drag to
     * wherever the sides already rested.
     */
    private float baseOffset;
    /**
     * Current horizontal displacement in pixels, read by onMeasure and onLayout; positive reveals
     * the first side, negative the second, and every writer stores a whole-pixel value.
     */
    private float offset;
    /**
     * Finger movement accumulated since the last down event, clamped by onScroll so that
     * baseOffset plus it stays inside the active side's range.
     */
    private float dragStart;
    /**
     * Down coordinates used to measure how far the finger travelled before any side is chosen.
     */
    private float downX;
    private float downY;
    /**
     * Drives the settle: each frame moves offset from animStart toward animEnd and requests a new
     * measure and layout, so the views are repositioned on every frame.
     */
    private final Animation slideAnimation = new Animation() {
        @Override
        public final void applyTransformation(float interpolatedTime, Transformation transformation) {
            offset = (int) (animStart - (animStart - animEnd) * interpolatedTime);
            requestLayout();
            postInvalidate();
        }
    };
    /**
     * Endpoints written by settleSide just before the animation starts.
     */
    private float animStart;
    private float animEnd;

    @IdRes
    private int contentId;
    /**
     * Found by contentId on the first measure or layout that can find it; while it is null the
     * container falls back to plain RelativeLayout layout.
     */
    private View contentView;

    private SwipeListener swipeListener;
    /**
     * Each side keeps its own view, mode, range and open state; firstSide is revealed by positive
     * offsets and secondSide by negative ones.
     */
    private SwipeSide firstSide = new SwipeSide();
    public SwipeSide secondSide = new SwipeSide();

    /**
     * Resets the given side, settling it with an animation when animate is set and the side is open.
     */
    public final void setSideOpen(
            int side,
            boolean isOpen,
            boolean animate
    ) {
        // Side 1 selects the first side and any other value the second.
        SwipeSide swipeSide = side == 1 ? firstSide : secondSide;

        // An animated reset only happens for a side that is currently open; otherwise offset jumps
        // straight to 0 and the side is marked closed.
        boolean doAnimate = animate && swipeSide.open;

        if (swipeSide.mode == SwipeMode.STACK) {
            if (!doAnimate) {
                offset = 0;
            }
            // A stack side goes back to its first child whether or not the reset animates, so
            // updateFade shows child 0 again.
            swipeSide.childIndex = 0;
        } else {
            if (!doAnimate) {
                offset = 0;
            }
        }

        if (doAnimate) {
            swipeState = side == 1 ? SwipeState.FIRST_SIDE : SwipeState.SECOND_SIDE;
            // An open overlap side rests at exactly maxOffset, so in settleSide |offset| is not
            // greater than |maxOffset| and it animates to 0: maxOffset 120 and offset 120 settle
            // at 0 and onAnimationEnd reports the side closed.
            settleSide(swipeState);
        } else {
            SwipeSide otherSwipe = side == 2 ? firstSide : secondSide;
            otherSwipe.open = otherSwipe.open;
            swipeSide.open = false;
            requestLayout();
            postInvalidate();
        }
    }

    public interface SwipeListener {
        /**
         * Called when the swipe state of a side changes.
         */
        void onSwipe(boolean isOpen);
    }

    @IntDef({
            SwipeMode.OVERLAP,
            SwipeMode.STACK
    })
    public @interface SwipeMode {
        /**
         * Swipe items overlap the content view when opened
         */
        int OVERLAP = 0;

        /**
         * Swipe items view a new content view when opened. The distance is
         * independent for each view.
         *
         * NOTE: When using this mode the swipe view should contain two child views.
         */
        int STACK = 1;
    }

    @IntDef({
            SwipeState.NONE,
            SwipeState.FIRST_SIDE,
            SwipeState.SECOND_SIDE
    })
    private @interface SwipeState {
        int NONE = 0;
        int FIRST_SIDE = 1;
        int SECOND_SIDE = 2;
    }

    /**
     * True from the moment a drag is assigned to a side until the settle animation that follows it
     * finishes.
     */
    public boolean isSwiping() {
        return swipeState != SwipeState.NONE;
    }

    /**
     * Sets a {@link SwipeListener} to be notified when a side opens or closes.
     */
    public void setOnSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    /**
     * Perform a click unless the user is swiping the container.
     */
    private View.OnClickListener clickListener;

    /**
     * The listener is kept here rather than passed on to the view, so clicks arrive only through
     * the gesture detector's confirmed single tap and a drag is not reported as a click.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Returning true keeps the detector tracking the gesture; the drag accumulator restarts at
        // 0 for each new touch.
        @Override
        public boolean onDown(MotionEvent event) {
            dragStart = 0;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
            if (swipeState != SwipeState.NONE) {
                float scrollDistance = 0;
                if (swipeState == SwipeState.FIRST_SIDE) {
                    float swipeRange = firstSide.maxOffset + firstSide.snapOffset;
                    // distanceX is the previous x minus the current x, so subtracting it adds
                    // rightward movement. Clamping dragStart itself means reversing direction
                    // responds at once. With a 100 px side, sizeRatio 0.5 and baseOffset 0, a 200
                    // px drag right clamps dragStart to 150 and offset to 150.
                    dragStart = Math.max(-baseOffset, Math.min(swipeRange - baseOffset, dragStart - distanceX));
                    scrollDistance = Math.max(0, Math.min(swipeRange, baseOffset + dragStart));
                } else if (swipeState == SwipeState.SECOND_SIDE) {
                    float swipeRange = secondSide.maxOffset + secondSide.snapOffset;
                    // For the second side both limits are negative, so the clamp runs the other
                    // way: a 100 px side with ratio 0.5 gives offsets from -150 to 0.
                    dragStart = Math.max(swipeRange - baseOffset, Math.min(-baseOffset, dragStart - distanceX));
                    scrollDistance = Math.max(swipeRange, Math.min(0, baseOffset + dragStart));
                }
                offset = (int) scrollDistance;
                requestLayout();
                postInvalidate();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The detector confirms a single tap only once a double tap is ruled out; without a
            // click listener the tap falls through to the default handling.
            if (clickListener != null) {
                clickListener.onClick(SwipeItemContainer.this);
                return true;
            }
            return super.onSingleTapConfirmed(e);
        }
    };

    private GestureDetector gestureDetector;
    private int touchSlop;
    private final DecelerateInterpolator slideInterpolator;

    public SwipeItemContainer(Context context) {
        this(context, null);
    }

    public SwipeItemContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeItemContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Minimum finger travel in pixels before a movement counts as a horizontal swipe or a
        // vertical scroll.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // initialize sides
        firstSide.interpolator = (new AccelerateInterpolator(2f));
        secondSide.interpolator = (new DecelerateInterpolator(2f));

        // apply xml attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeItemContainer, 0, 0);
        setAttributeValues(a);

        // initialize gesture detector
        gestureDetector = new GestureDetector(context, gestureListener);
        slideInterpolator = new DecelerateInterpolator(2f);
    }

    /**
     * Missing ids and ratios default to 0 and modes to overlap; with a ratio of 0 snapOffset is 0,
     * so a side can be dragged no farther than its own width and never passes the snap test in
     * settleSide.
     */
    private void setAttributeValues(TypedArray a) {
        contentId = a.getResourceId(R.styleable.SwipeItemContainer_swipeContent, 0);
        firstSide.viewId = a.getResourceId(R.styleable.SwipeItemContainer_swipeFirstSide, 0);
        firstSide.mode = a.getInt(R.styleable.SwipeItemContainer_swipeFirstSideMode, SwipeMode.OVERLAP);
        firstSide.sizeRatio = a.getFloat(R.styleable.SwipeItemContainer_swipeFirstSideSnap, 0);

        secondSide.viewId = a.getResourceId(R.styleable.SwipeItemContainer_swipeSecondSide, 0);
        secondSide.mode = a.getInt(R.styleable.SwipeItemContainer_swipeSecondSideMode, SwipeMode.OVERLAP);
        secondSide.sizeRatio = a.getFloat(R.styleable.SwipeItemContainer_swipeSecondSideSnap, 0);
    }

    /**
     * Each view is looked up only while still null, so a side's maxOffset and snapOffset come from
     * the measured width at the first pass that finds it. The second side stores a negative
     * maxOffset because negative offsets reveal it. Returns false until the content view exists.
     */
    private boolean ensureViews() {
        if (contentView == null) {
            contentView = findViewById(contentId);
        }
        if (firstSide.view == null) {
            firstSide.view = findViewById(firstSide.viewId);
            if (firstSide.updateEnabled()) {
                firstSide.maxOffset = firstSide.view.getMeasuredWidth();
                firstSide.snapOffset = firstSide.maxOffset * firstSide.sizeRatio;
            }
        }
        if (secondSide.view == null) {
            secondSide.view = findViewById(secondSide.viewId);
            if (secondSide.updateEnabled()) {
                secondSide.maxOffset = -secondSide.view.getMeasuredWidth();
                secondSide.snapOffset = secondSide.maxOffset * secondSide.sizeRatio;
            }
        }

        return contentView != null;
    }

    /**
     * A side snaps only when dragged past its full width into the snap region. For a 100 px
     * overlap side, releasing at 130 animates to 100 and opens it, while releasing at 90 animates
     * back to 0. A stack side always returns to 0 over 400 ms and, when snapped, swaps which child
     * is shown.
     */
    private void settleSide(@SwipeState int side) {
        SwipeSide swipeSide = side == SwipeState.FIRST_SIDE ? firstSide : secondSide;
        boolean shouldSnap = Math.abs(offset) > Math.abs(swipeSide.maxOffset);
        animStart = offset;
        int duration = 200;

        if (swipeSide.mode == SwipeMode.STACK) {
            animEnd = 0;
            duration = 400;
            if (shouldSnap && swipeSide.mode == SwipeMode.STACK) {
                swipeSide.childIndex = swipeSide.childIndex == 0 ? 1 : 0;
            }
        } else {
            animEnd = shouldSnap ? swipeSide.maxOffset : 0;
        }
        slideAnimation.reset();
        slideAnimation.setDuration(duration);
        slideAnimation.setInterpolator(slideInterpolator);
        slideAnimation.setAnimationListener(animationListener);
        // Detaches any animation still on the view before the new settle starts from the current
        // offset.
        clearAnimation();
        startAnimation(slideAnimation);
    }

    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            boolean firstSideOpen = firstSide.open;
            boolean secondSideOpen = secondSide.open;

            // Only the side that was settling changes state. An overlap side counts as open when
            // the last frame left offset exactly at maxOffset, which happens when animEnd was
            // maxOffset because the final frame writes animEnd itself.
            SwipeSide swipeSide = swipeState == SwipeState.FIRST_SIDE ? firstSide : secondSide;
            boolean isOpen = swipeSide.mode == SwipeMode.STACK
                    ? swipeSide.childIndex == 1
                    : offset == swipeSide.maxOffset;
            if (swipeState == SwipeState.FIRST_SIDE) {
                firstSideOpen = isOpen;
            } else {
                secondSideOpen = isOpen;
            }
            swipeState = SwipeState.NONE;
            requestLayout();
            postInvalidate();

            // check that the status has changed since the animation started
            if (swipeListener != null) {
                if (firstSideOpen != firstSide.open) {
                    swipeListener.onSwipe(firstSideOpen);
                }
                if (secondSideOpen != secondSide.open) {
                    swipeListener.onSwipe(secondSideOpen);
                }
            }
            // The flags are stored after the listener calls, so during onSwipe the side fields
            // still hold the previous states.
            firstSide.open = firstSideOpen;
            secondSide.open = secondSideOpen;
        }
    };

    /**
     * Contains information and state about a swipeable side
     */
    public final class SwipeSide {
        public Interpolator interpolator;

        public View view;
        public @IdRes int viewId;
        public boolean enabled;
        public float snapOffset;

        @SwipeMode
        public int mode;
        public float sizeRatio;
        /**
         * Measured width of the side view, negated for the second side; added to snapOffset it
         * gives the farthest a drag can move offset.
         */
        public float maxOffset;
        public boolean open;
        /**
         * Which of a stack side's two children is shown: 0 until a snap, 1 after one, and
         * onAnimationEnd treats 1 as open.
         */
        int childIndex;

        private SwipeSide() {
        }

        /**
         * A stack side needs a ViewGroup with exactly two children, because updateFade casts the
         * view and reads children 0 and 1. Otherwise the side is disabled and skipped by the
         * measure and layout code here.
         */
        public final boolean updateEnabled() {
            if (view == null) {
                enabled = false;
            } else if (mode == SwipeMode.STACK) {
                if (!(view instanceof ViewGroup)
                        || ((ViewGroup) view).getChildCount() != 2) {
                    enabled = false;
                } else {
                    enabled = true;
                }
            } else {
                enabled = true;
            }
            return enabled;
        }

        /**
         * Update the fade animation for the view.
         */
        public final void updateFade(float width) {
            // width is how far offset currently reveals this side. While child 0 is shown, alpha
            // grows with it: for maxOffset 100 and width 50 both children show at half opacity,
            // and from 100 up the shown child is GONE and the other is fully opaque. With
            // childIndex 1 alpha stays 0, so only child 1 shows.
            if (mode != SwipeMode.STACK) {
                return;
            }
            float alpha = 0;
            if (childIndex == 0) {
                alpha = Math.min(1f, Math.abs(width / maxOffset));
            }
            ViewGroup group = (ViewGroup) view;
            View openView = group.getChildAt(childIndex);
            View closeView = group.getChildAt(childIndex == 0 ? 1 : 0);

            openView.setVisibility(alpha == 1f ? GONE : VISIBLE);
            closeView.setVisibility(alpha == 0f ? GONE : VISIBLE);

            openView.setAlpha(1f - alpha);
            closeView.setAlpha(alpha);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // RelativeLayout measures every child first, which provides the widths ensureViews reads
        // and the heights reused in the exact specs below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!ensureViews()) {
            return;
        }

        if (firstSide.enabled) {
            // A side stretches with the drag: a first side measured at 100 px becomes 130 px wide
            // at offset 130, and a stack first side is never narrower than its full width while
            // offset is positive.
            int width = firstSide.mode == SwipeMode.STACK && offset > 0
                    ? (int) Math.max(firstSide.maxOffset, offset)
                    : (int) Math.max(firstSide.view.getMeasuredWidth(), offset);
            firstSide.view.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(firstSide.view.getMeasuredHeight(), MeasureSpec.EXACTLY)
            );
        }
        if (secondSide.enabled) {
            // For the second side offset is negative, so the width is the larger of its own width
            // and -offset.
            int width = secondSide.mode == SwipeMode.STACK && offset < 0
                    ? (int) Math.abs(Math.min(secondSide.maxOffset, offset))
                    : (int) Math.max(secondSide.view.getMeasuredWidth(), -offset);
            secondSide.view.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(secondSide.view.getMeasuredHeight(), MeasureSpec.EXACTLY)
            );
        }
        // Stack sides take their width out of the content: a 400 px container with a 100 px first
        // stack side and an 80 px second stack side (maxOffset -80) leaves 220 px.
        int contentWidth = getMeasuredWidth();
        if (firstSide.mode == SwipeMode.STACK) {
            contentWidth -= firstSide.maxOffset;
        }
        if (secondSide.mode == SwipeMode.STACK) {
            contentWidth += secondSide.maxOffset;
        }
        contentView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentView.getMeasuredHeight(), MeasureSpec.EXACTLY)
        );

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!ensureViews()) {
            super.onLayout(changed, l, t, r, b);
            return;
        }

        // The first side rests at x 0. With a negative offset, a stack first side follows it left,
        // and a stack second side pushes it back right by the revealed amount, up to that side's
        // width. With both sides stacking, offset -50 and second maxOffset -80, the shifts cancel
        // and it stays at 0.
        if (firstSide.enabled) {
            int firstSidePos = 0;
            if (firstSide.mode == SwipeMode.STACK && offset < 0) {
                firstSidePos = (int) offset;
            }
            if (secondSide.mode == SwipeMode.STACK && offset < 0) {
                firstSidePos += (int) -Math.max(offset, secondSide.maxOffset);
            }
            firstSide.view.layout(firstSidePos, 0, firstSidePos + firstSide.view.getMeasuredWidth(), firstSide.view.getMeasuredHeight());
            firstSide.updateFade(Math.max(offset, 0));
        }

        if (secondSide.enabled) {
            // Right-aligned to the container: pushed right by a positive offset when this side
            // stacks, and pulled left by the first stack side's revealed width, capped at that
            // side's maxOffset.
            int secondSidePos = getMeasuredWidth();
            if (secondSide.mode == SwipeMode.STACK && offset > 0) {
                secondSidePos += (int) offset;
            }
            if (firstSide.mode == SwipeMode.STACK && offset > 0) {
                secondSidePos -= (int) Math.min(offset, firstSide.maxOffset);
            }
            secondSidePos -= secondSide.view.getMeasuredWidth();
            secondSide.view.layout(secondSidePos, 0, secondSidePos + secondSide.view.getMeasuredWidth(), secondSide.view.getMeasuredHeight());
            secondSide.updateFade(Math.max(-offset, 0));
        }

        // Content moves with offset unless a side stacks. With a 100 px first stack side it sits
        // at 100 for offsets from 0 to 100 and follows the drag beyond that; a negative offset
        // moves it left from 100.
        int contentPos = (int) offset;
        if (firstSide.mode == SwipeMode.STACK) {
            contentPos = offset > 0
                    ? (int) Math.max(offset, firstSide.maxOffset)
                    : (int) (contentPos + firstSide.maxOffset);
        }
        if (secondSide.mode == SwipeMode.STACK && offset < 0) {
            contentPos += (int) -Math.max(offset, secondSide.maxOffset);
        }
        contentView.layout(contentPos, 0, contentPos + contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        // Events also reach the detector here, so it sees the down event and early moves before
        // interception hands the rest to onTouchEvent.
        gestureDetector.onTouchEvent(ev);

        boolean intercept = false;
        if (!isEnabled()) {
            intercept = false;
        } else if (swipeState != SwipeState.NONE || !(firstSide.enabled || secondSide.enabled)) {
            intercept = true;
        } else {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // The parent is held off until it is clear whether the movement is horizontal.
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = ev.getX();
                downY = ev.getY();
            } else if (action == MotionEvent.ACTION_MOVE) {
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Horizontal travel beyond the slop picks a side. An open side takes the drag in
                // either direction so it can be closed; otherwise a rightward drag picks the first
                // side and a leftward one the second, if enabled.
                boolean hasMoved = Math.abs(dx) > touchSlop;
                if (hasMoved) {
                    if (firstSide.open) {
                        swipeState = SwipeState.FIRST_SIDE;
                    } else if (secondSide.open) {
                        swipeState = SwipeState.SECOND_SIDE;
                    } else if (firstSide.enabled && dx > touchSlop) {
                        swipeState = SwipeState.FIRST_SIDE;
                    } else if (secondSide.enabled && -dx > touchSlop) {
                        swipeState = SwipeState.SECOND_SIDE;
                    }
                }
                // A vertical movement with no side chosen hands the touch back to the parent so it
                // can scroll.
                if (swipeState == SwipeState.NONE && Math.abs(dy) > touchSlop) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                getParent().requestDisallowInterceptTouchEvent(false);
                swipeState = SwipeState.NONE;
            }
            intercept = swipeState != SwipeState.NONE;
        }

        // If intercepting, record the offset at the base of the swipe movement
        if (intercept) {
            baseOffset = offset;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Always returns true so the container receives the rest of the gesture; release or cancel
        // while a side is active starts the settle from wherever offset was left.
        gestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (swipeState != SwipeState.NONE) {
                settleSide(swipeState);
            }
        }
        return true;
    }
}
