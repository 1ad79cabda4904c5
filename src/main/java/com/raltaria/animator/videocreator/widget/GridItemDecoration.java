/*
 * Computes per-item spacing for grid and staggered-grid lists so that each column ends up the same
 * width and each gap equals spacing. Staggered items use their span index, other items get their
 * column from the adapter position, and the two booleans decide which outer edges receive spacing.
 */
package com.raltaria.animator.videocreator.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

public final class GridItemDecoration extends RecyclerView.ItemDecoration {
    public int spanCount;
    private int spacing;
    private boolean includeEdge;
    private boolean includeTop;

    public GridItemDecoration(int spanCount, int spacing, boolean includeEdge, boolean includeTop) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;

        this.includeTop = includeTop;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);

        // spanCount must be nonzero, or this remainder throws ArithmeticException.
        int column = position % spanCount;

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            int span = ((StaggeredGridLayoutManager.LayoutParams) lp).getSpanIndex();

            // A staggered layout can place an item in any span, so the span index replaces the
            // position-based column, and only position 0 gets top spacing.
            outRect.left = spacing - spacing * span / this.spanCount;
            outRect.right = (span + 1) * spacing / this.spanCount;
            if (position == 0) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;

        } else if (includeEdge) {
            // With edges, spacing 12 and spanCount 3 give left/right of 12/4, 8/8 and 4/12 for
            // columns 0 to 2, so the outer edges and the inner gaps are all 12.
            outRect.left = spacing - spacing * column / this.spanCount;
            outRect.right = (column + 1) * spacing / this.spanCount;

            if (position < this.spanCount) {
                outRect.top = spacing;
            }

            outRect.bottom = spacing;
        } else {
            // Without edges, the same example gives 0/8, 4/4 and 8/0, so the inner gaps stay 12
            // and the outer edges are 0.
            outRect.left = spacing * column / this.spanCount;
            outRect.right = spacing - (column + 1) * spacing / this.spanCount;

            // With includeTop, every item gets spacing below it and the first row also gets
            // spacing above. Otherwise only rows after the first get top spacing, so nothing sits
            // above the first row or below the last.
            if (includeTop) {
                outRect.bottom = spacing;
                if (position < spanCount) {
                    outRect.top = spacing;
                }
            } else {
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }
}
