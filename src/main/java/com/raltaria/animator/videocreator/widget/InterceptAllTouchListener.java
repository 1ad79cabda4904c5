/*
 * Swallows every touch on the RecyclerView it is attached to. onInterceptTouchEvent always returns
 * true and onTouchEvent ignores the event, so neither the children nor the list's own drag
 * scrolling react to touches.
 */
package com.raltaria.animator.videocreator.widget;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public final class InterceptAllTouchListener implements RecyclerView.OnItemTouchListener {
    final QuickSelectTouchHandler handler;

    public InterceptAllTouchListener(QuickSelectTouchHandler quicktouchhandler) {
        handler = quicktouchhandler;
    }

    @Override
    public final void onTouchEvent(RecyclerView recyclerview, MotionEvent motionevent) {
    }

    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean flag) {
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView recyclerview, MotionEvent motionevent) {
        return true;
    }
}
