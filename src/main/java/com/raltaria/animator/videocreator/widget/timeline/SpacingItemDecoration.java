/*
 * Adds a right-side gap of the given size after each item except the last adapter item, so no gap
 * trails the end; a single item at position 0 still gets the gap.
 */
package com.raltaria.animator.videocreator.widget.timeline;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration
{
    private int spacing;

    public SpacingItemDecoration(int spacing)
    {
        this.spacing = spacing;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int position = parent.getChildAdapterPosition(view);
        int count    = state.getItemCount() - 1;

        if (position > 0 && position == count) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, spacing, 0);
        }
    }
}
