/*
 * Applies the same visibility handling to property animators. The constructor tags the view with
 * its target visibility under the key that VisibilityAnimationListener.getTargetVisibility reads.
 * Start reveals the view when the target is VISIBLE, and both end and cancel apply the target, so
 * an interrupted animation still leaves the view in its final state.
 */
package com.raltaria.animator.videocreator.animation;

import android.animation.Animator;
import android.view.View;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class VisibilityAnimatorListener implements Animator.AnimatorListener {

    private View view;
    private int targetVisibility;

    public VisibilityAnimatorListener(View view, int targetVisible) {
        this.view = view;
        this.targetVisibility = targetVisible;
        this.view.setTag(R.id.view_animation_target_visibility_key, targetVisible);
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        if (targetVisibility == View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        view.setVisibility(targetVisibility);
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        // Animator.cancel also calls onAnimationEnd afterwards, so the target is applied twice;
        // setting the same visibility again changes nothing further.
        view.setVisibility(targetVisibility);
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
