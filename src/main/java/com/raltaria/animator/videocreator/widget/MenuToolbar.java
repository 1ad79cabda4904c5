/*
 * A RelativeLayout holding a menu and a title view, whose measured width is capped at maxWidth.
 */
package com.raltaria.animator.videocreator.widget;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltaria.animator.videocreator.widget.menu.ActionMenu;

public final class MenuToolbar extends RelativeLayout {
    private ActionMenu menu;

    private TextView titleView;

    private int maxWidth;

    public final ActionMenu getMenu() {
        return menu;
    }

    /**
     * titleView must be assigned before this is called.
     */
    public final void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For AT_MOST and EXACTLY specs the size is lowered to maxWidth when it is larger, and the
        // mode is kept. For example, EXACTLY 1080 with maxWidth 600 is measured as EXACTLY 600.
        // UNSPECIFIED passes through unchanged.
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.AT_MOST == widthMode) {
            widthSize = Math.min(widthSize, maxWidth);
        } else if (MeasureSpec.EXACTLY == widthMode) {
            widthSize = Math.min(widthSize, maxWidth);
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), heightMeasureSpec);
    }

    protected MenuToolbar() {
        super(null);
    }
}
