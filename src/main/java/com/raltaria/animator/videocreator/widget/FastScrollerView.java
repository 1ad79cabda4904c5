/*
 * Horizontal fast-scroll bar whose handle the user drags along the padded track; it reports
 * positions from 0 at the left end to 1 at the right end to a FastScrollListener. A touch-down on
 * the handle fades the bar in and starts the drag, moves clamp the handle and report its position,
 * and release or cancel schedules a fade-out one second later. setScrollPosition places the handle
 * from a position in the same range. isShown and the one shared fadeOutRunnable stop the fades
 * from repeating.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.raltaria.animator.videocreator.animation.VisibilityAnimationListener;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public class FastScrollerView extends FrameLayout {
    /**
     * Handle x and finger x at touch-down; each move is applied as an offset from these.
     */
    private int touchStartHandleX;
    private float touchStartX;
    private final FadeOutRunnable fadeOutRunnable = new FadeOutRunnable();
    /**
     * True from the start of a fade-in until a fade-out starts; fadeIn acts only while it is false
     * and scheduleHide only while it is true.
     */
    private boolean isShown;
    private FastScrollListener listener;
    private View scrollHandle;

    private final class FadeOutRunnable implements Runnable {
        private FadeOutRunnable() {
        }

        @Override
        public final void run() {
            // isShown is cleared when the fade-out starts rather than when it ends, so a fadeIn
            // during the animation starts a new fade-in at once.
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(FastScrollerView.this.getContext(), R.anim.stage_fade_out);
            fadeOutAnimation.setAnimationListener(new VisibilityAnimationListener(FastScrollerView.this, 8));
            FastScrollerView.this.startAnimation(fadeOutAnimation);
            FastScrollerView.this.isShown = false;
        }
    }

    public interface FastScrollListener {
        void onScrollStarted();

        void onScrollPositionChanged(float position);

        void onScrollEnded();
    }

    public FastScrollerView(Context context) {
        this(context, null);
    }

    public FastScrollerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.merge_recycler_view_fast_scroller, this);
        setClipChildren(false);
        setClipToPadding(false);
        this.scrollHandle = findViewById(R.id.scrollHandle);
    }

    public void setOnFastScrollListener(FastScrollListener l) {
        this.listener = l;
    }

    /**
     * Any pending fade-out is replaced, so repeated calls push the hide back; a delay of zero or
     * less fades out at once, and nothing happens while the bar is hidden.
     */
    public final void scheduleHide(long delay) {
        if (this.isShown) {
            getHandler().removeCallbacks(this.fadeOutRunnable);
            if (0 < delay) {
                getHandler().postDelayed(this.fadeOutRunnable, delay);
            } else {
                this.fadeOutRunnable.run();
            }
        }
    }

    public final void fadeIn() {
        // A pending fade-out is cancelled even when the bar is already shown, so a new touch keeps
        // it visible.
        getHandler().removeCallbacks(this.fadeOutRunnable);
        if (!this.isShown) {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.stage_fade_in);
            fadeInAnimation.setAnimationListener(new VisibilityAnimationListener(this, 0));
            startAnimation(fadeInAnimation);
            this.isShown = true;
        }
    }

    public void setScrollPosition(float position) {
        // Track length is the content width minus the handle width. Example: width 500, padding 10
        // on each side and an 80 px handle give a 400 px track, so position 0.5 puts the handle at
        // x 210.
        float w = (((float) ((getWidth() - getPaddingLeft()) - getPaddingRight())) - ((float) this.scrollHandle.getWidth())) * position;
        this.scrollHandle.setX(((float) getPaddingLeft()) + w);
    }

    private void setHandleXFromTouch(MotionEvent event) {
        float delta = event.getX() - this.touchStartX;
        int handleWidth = this.scrollHandle.getWidth();
        // The new x is the start x plus the finger's offset, clamped between the left padding and
        // the width minus the handle and the right padding.
        this.scrollHandle.setX(Math.max(Math.min(((float) this.touchStartHandleX) + delta, (float) ((getWidth() - handleWidth) - getPaddingRight())), (float) getPaddingLeft()));
    }

    @Override
    protected void onDetachedFromWindow() {
        scheduleHide(0);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, every event is consumed and ignored.
        if (!isEnabled()) {
            return true;
        }
        // Action codes: 0 is ACTION_DOWN, 1 ACTION_UP, 2 ACTION_MOVE and 3 ACTION_CANCEL.
        switch (event.getAction()) {
            case 0:
                float x = event.getX();
                // A down outside the handle's horizontal span is not consumed, so only grabbing
                // the handle starts a drag.
                if (x < this.scrollHandle.getX() || x > this.scrollHandle.getX() + ((float) this.scrollHandle.getMeasuredWidth())) {
                    return false;
                }
                this.touchStartHandleX = (int) this.scrollHandle.getX();
                this.touchStartX = x;
                fadeIn();
                if (this.listener != null) {
                    this.listener.onScrollStarted();
                    break;
                }
                break;
            case 1:
            case 3:
                scheduleHide(1000);
                if (this.listener != null) {
                    this.listener.onScrollEnded();
                    break;
                }
                break;
            case 2:
                setHandleXFromTouch(event);
                float w = ((float) ((getWidth() - getPaddingLeft()) - getPaddingRight())) - ((float) this.scrollHandle.getWidth());
                // Inverse of setScrollPosition: on the 400 px track above, a handle at x 210
                // reports 0.5.
                float position = (this.scrollHandle.getX() - ((float) getPaddingLeft())) / w;
                if (this.listener != null) {
                    this.listener.onScrollPositionChanged(position);
                    break;
                }
                break;
        }
        return true;
    }
}
