/*
 * RecyclerView that, while selection mode is on, paints a translucent black rectangle over its
 * full size before the normal drawing, so the list's own background and items are drawn on top of
 * it.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DimRecyclerView extends RecyclerView {
    private final Paint dimPaint = new Paint();
    private boolean selectionModeEnabled;

    public DimRecyclerView(Context context) {
        this(context, null);
    }

    public DimRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DimRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Color 0 followed by alpha 76 gives black at about 30% opacity.
        this.dimPaint.setColor(0);
        this.dimPaint.setAlpha(76);
    }

    public void setSelectionModeEnabled(boolean enabled) {
        // Redraws only when the value actually changes.
        if (this.selectionModeEnabled != enabled) {
            this.selectionModeEnabled = enabled;
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.selectionModeEnabled) {
            canvas.drawRect(0.0f, 0.0f, (float) getWidth(), (float) getHeight(), this.dimPaint);
        }
        super.draw(canvas);
    }
}
