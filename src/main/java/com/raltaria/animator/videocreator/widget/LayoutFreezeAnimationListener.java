/*
 * Stops the handler's RecyclerView from laying out while an animation runs on it, then unfreezes
 * it and jumps back to the first item when the animation ends. handler.recyclerView must be set
 * before the animation starts.
 */
package com.raltaria.animator.videocreator.widget;

import android.view.animation.Animation;

final class LayoutFreezeAnimationListener implements Animation.AnimationListener {

    final QuickSelectTouchHandler handler;

    LayoutFreezeAnimationListener(QuickSelectTouchHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        handler.recyclerView.setLayoutFrozen(true);
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        handler.recyclerView.setLayoutFrozen(false);
        handler.recyclerView.scrollToPosition(0);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
