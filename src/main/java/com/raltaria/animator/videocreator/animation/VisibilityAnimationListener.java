/*
 * Keeps a view's visibility in step with a view animation. The listener makes the view visible
 * when an animation toward VISIBLE starts, and applies the target visibility when it ends. It also
 * records that target in a view tag, so getTargetVisibility reports where the view is heading even
 * while it is still animating.
 */
package com.raltaria.animator.videocreator.animation;

import android.view.View;
import android.view.animation.Animation;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class VisibilityAnimationListener implements Animation.AnimationListener {

    private View view;
    private int targetVisibility;

    /**
     * The target is stored under the same tag key that VisibilityAnimatorListener writes, so both
     * listener kinds can be queried here.
     */
    public static void setTargetVisibility(View view, int targetVisible) {
        view.setTag(R.id.view_animation_target_visibility_key, targetVisible);
    }

    /**
     * Returns the tagged target if one was recorded, otherwise the current visibility; for
     * example, a view fading out toward GONE reports GONE while it is still on screen.
     */
    public static int getTargetVisibility(View view) {
        final Integer v = (Integer) view.getTag(R.id.view_animation_target_visibility_key);
        if (v != null) {
            return v;
        }
        return view.getVisibility();
    }

    public VisibilityAnimationListener(View view, int targetVisible) {
        this.view = view;
        this.targetVisibility = targetVisible;
        setTargetVisibility(view, targetVisible);
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        // Only showing is done at start, so a fade-in is visible throughout while a fade-out keeps
        // the view shown until the end.
        if (targetVisibility == View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        view.setVisibility(targetVisibility);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

}
