/*
 * Adds a fixed gap after each list item. The constructor fixes orientation at 0 and does not use
 * columns, so the branch that puts spacing on the right of every item is the one taken.
 */
package com.raltaria.animator.videocreator.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class LinearItemDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final int spacing;

    public LinearItemDecoration(int columns, int spacing) {
        orientation = 0;

        this.spacing = spacing;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == 0) {
            outRect.right = spacing;
        } else {
            outRect.bottom = spacing;
        }
    }
}
