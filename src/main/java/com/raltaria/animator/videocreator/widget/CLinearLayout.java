/*
 * Caps a linear layout's size by rewriting the width and height measure specs before the normal
 * measuring runs, so children are measured against the capped size. Each limit applies only when
 * its attribute is positive.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * A {@link LinearLayout} that limits its measured width and height
 * to the maximums given in its styled attributes.
 */
public class CLinearLayout extends LinearLayout {

    private int maxHeight;
    private int maxWidth;

    public CLinearLayout(Context context) {
        this(context, null);
    }

    public CLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CLinearLayout, defStyle, 0);
        // An absent attribute gives 0, which turns that limit off.
        maxWidth = a.getDimensionPixelSize(R.styleable.CLinearLayout_layoutMaxWidth, 0);
        maxHeight = a.getDimensionPixelSize(R.styleable.CLinearLayout_layoutMaxHeight, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            switch (heightMode) {
                case MeasureSpec.UNSPECIFIED:
                    // With no constraint from the parent, the maximum becomes an upper bound, so
                    // the layout can still come out smaller than maxHeight.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            maxHeight, MeasureSpec.AT_MOST
                    );
                    break;
                case MeasureSpec.AT_MOST:
                    // Example: a parent that allows at most 900 with a maxHeight of 600 lets the
                    // layout use up to 600.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            Math.min(heightSize, maxHeight), MeasureSpec.AT_MOST
                    );
                    break;
                case MeasureSpec.EXACTLY:
                    // An exact size is cut to the maximum but stays exact: exactly 800 with a
                    // maxHeight of 600 measures at 600.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            Math.min(heightSize, maxHeight), MeasureSpec.EXACTLY
                    );
                    break;
            }
        }

        if (maxWidth > 0) {
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            // The width cases mirror the height cases above.
            switch (widthMode) {
                case MeasureSpec.UNSPECIFIED:
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            maxWidth, MeasureSpec.AT_MOST
                    );
                    break;
                case MeasureSpec.AT_MOST:
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            Math.min(widthSize, maxWidth), MeasureSpec.AT_MOST
                    );
                    break;
                case MeasureSpec.EXACTLY:
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            Math.min(widthSize, maxWidth), MeasureSpec.EXACTLY
                    );
                    break;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
