/*
 * Hides a FloatingActionButton in a CoordinatorLayout while a MenuToolbar dependency is visible
 * and while content scrolls down, and shows it again otherwise. Both paths that show the button
 * first check that it is enabled, so this behavior never brings back a disabled button.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Hides the FloatingActionButton on scroll down and while a MenuToolbar is visible.
 */
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    public ScrollAwareFABBehavior() {
        super();
    }

    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout coordinatorLayout,
            FloatingActionButton child, View dependency) {
        // Adding MenuToolbar to the default dependencies is what makes the layout call
        // onDependentViewChanged whenever the toolbar changes.
        return super.layoutDependsOn(coordinatorLayout, child, dependency)
                || (dependency instanceof MenuToolbar);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout coordinatorLayout, FloatingActionButton fab, View dependency) {
        if (MenuToolbar.class.isInstance(dependency)) {
            // Visibility is checked again on each change callback, so the button follows the
            // toolbar each time it is shown or hidden.
            if (dependency.getVisibility() == View.VISIBLE) {
                fab.hide();
            } else if (fab.isEnabled()) {
                fab.show();
            }
        }
        return super.onDependentViewChanged(coordinatorLayout, fab, dependency);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed,
            int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        final FloatingActionButton fab = child;
        // dyConsumed is positive when content scrolls down, so a scroll consuming 30px hides the
        // button; a zero or negative value, such as a scroll up, shows it again if it is enabled.
        if (dyConsumed > 0 && fab.getVisibility() == View.VISIBLE) {
            fab.hide();
        } else if (dyConsumed <= 0 && fab.getVisibility() != View.VISIBLE && fab.isEnabled()) {
            fab.show();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
            View directTargetChild, View target, int nestedScrollAxes) {
        // Only an axis value equal to vertical is accepted, so horizontal scrolls never reach
        // onNestedScroll.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}
