/*
 * A CoordinatorLayout behavior that slides its view off the bottom and hides it after enough
 * downward nested scrolling, and brings it back on upward scrolling. Scroll offsets add up in
 * scrollDelta, which resets whenever the scroll direction flips.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

public class QuickReturnFloaterBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * Set by the hide animation's listener so a hide is not restarted while one is running.
     */
    boolean animating = false;
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();
    private int scrollDelta;

    public QuickReturnFloaterBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public final void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View view, View view2, int dx, int i, int[] iArr) {
        // i is the vertical pre-scroll distance; on a change of direction the running animation is
        // cancelled and the sum restarts from zero.
        if ((i > 0 && this.scrollDelta < 0) || (i < 0 && this.scrollDelta > 0)) {
            view.animate().cancel();
            this.scrollDelta = 0;
        }
        this.scrollDelta += i;
        // Hides once the downward sum exceeds the view's height, or 600 px while the height is
        // still 0; GONE is applied only when the animation ends, so isShown stays true meanwhile.
        if ((view.getHeight() > 0 ? view.getHeight() : 600) < this.scrollDelta && view.isShown()) {
            if (!this.animating) {
                ViewCompat.animate(view).translationY((float) view.getMeasuredHeight()).setInterpolator(interpolator).withLayer().setListener(new ViewPropertyAnimatorListener() {
                    public final void onAnimationStart(View view) {
                        QuickReturnFloaterBehavior.this.animating = true;
                    }

                    public final void onAnimationCancel(View view) {
                        QuickReturnFloaterBehavior.this.animating = false;
                    }

                    public final void onAnimationEnd(View view) {
                        QuickReturnFloaterBehavior.this.animating = false;
                        view.setVisibility(View.GONE);
                    }
                }).start();
            }
        } else if (this.scrollDelta < 0 && !view.isShown()) {
            // Any upward scroll reveals a hidden view and slides it back to translation 0, with no
            // listener.
            view.setVisibility(View.VISIBLE);
            ViewCompat.animate(view).translationY(0.0f).setInterpolator(interpolator).withLayer().setListener((ViewPropertyAnimatorListener) null).start();
        }
    }

    public final boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View view, View view2, View view3, int i) {
        // Accepts only vertical scrolls; SCROLL_AXIS_VERTICAL is 2.
        return (i & 2) != 0;
    }
}
