/*
 * A FrameLayout that sizes itself to a width-to-height ratio, read from an aspectRatio attribute
 * or set in code. The ratio is stored as width divided by height, and Float.MAX_VALUE means no
 * ratio, in which case measuring falls through to FrameLayout. Otherwise onMeasure derives a
 * content size from the parent's width and height modes, adds the padding back and remeasures with
 * exact specs.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public class RatioFrameLayout extends FrameLayout {
    private float aspectRatio;

    public RatioFrameLayout(Context context) {
        this(context, null);
    }

    public RatioFrameLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public RatioFrameLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        // Starts as no ratio, so setAspectRatio below sees a change only when the attribute gives
        // a value.
        this.aspectRatio = Float.MAX_VALUE;
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.RatioFrameLayout, i, 0);
        String str = null;
        int indexCount = obtainStyledAttributes.getIndexCount();
        for (int i2 = 0; i2 < indexCount; i2++) {
            int index = obtainStyledAttributes.getIndex(i2);
            if (index == R.styleable.RatioFrameLayout_aspectRatio) {
                str = obtainStyledAttributes.getString(index);
            }
        }
        obtainStyledAttributes.recycle();
        setAspectRatio(str);
    }

    public void setAspectRatio(String str) {
        float f;
        // A null or "none" string clears the ratio. Otherwise the text is read as "w:h", e.g.
        // "16:9" gives about 1.78; a value without a colon or with non-numeric parts throws.
        if (str == null || TextUtils.equals(str, "none")) {
            f = Float.MAX_VALUE;
        } else {
            String[] split = str.split(":");
            f = Float.parseFloat(split[0]) / Float.parseFloat(split[1]);
        }
        if (this.aspectRatio != f) {
            this.aspectRatio = f;
            requestLayout();
        }
    }

    /**
     * Unlike the string form, this always requests layout; pass Float.MAX_VALUE to clear the
     * ratio.
     */
    public void setAspectRatio(float f) {
        this.aspectRatio = f;
        requestLayout();
    }

    public float getAspectRatio() {
        return this.aspectRatio;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (Float.MAX_VALUE == this.aspectRatio) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Sizes are worked out for the content area: padding is removed here and added back after.
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        float width;
        float height;
        // AT_MOST width. With both AT_MOST, fit the ratio inside both bounds;
        // example ratio 2, bounds 300x200 gives 300x150.
        if (MeasureSpec.AT_MOST == widthMode) {
            if (MeasureSpec.AT_MOST == heightMode) {
                height = (float) heightSize;
                width = this.aspectRatio * height;
                float maxWidth = (float) widthSize;
                float fittedHeight = maxWidth / this.aspectRatio;
                if (width > maxWidth) {
                    width = maxWidth;
                    height = fittedHeight;
                } else if (!(fittedHeight > height)) {
                    width = maxWidth;
                }
            } else if (MeasureSpec.EXACTLY == heightMode) {
                // Exact height: width follows the ratio but is capped at the width bound; e.g.
                // ratio 2, height 200 and bound 300 give 300x200.
                height = (float) heightSize;
                width = Math.min(this.aspectRatio * height, (float) widthSize);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                width = (float) widthSize;
                height = width / this.aspectRatio;
            } else {
                height = 0.0f;
                width = 0.0f;
            }
        } else if (MeasureSpec.EXACTLY == widthMode) {
            // Both exact: the same fit as the AT_MOST case. Ratio 1 in 400x300 gives 300x300,
            // since a 400 width would need 400 of height.
            if (MeasureSpec.EXACTLY == heightMode) {
                height = (float) heightSize;
                width = this.aspectRatio * height;
                float maxWidth = (float) widthSize;
                float fittedHeight = maxWidth / this.aspectRatio;
                if (width > maxWidth) {
                    width = maxWidth;
                    height = fittedHeight;
                } else if (!(fittedHeight > height)) {
                    width = maxWidth;
                }
            } else if (MeasureSpec.AT_MOST == heightMode) {
                // At-most height: full width, with the height from the ratio capped at the bound;
                // e.g. ratio 0.5, 300 wide and bound 500 give 300x500.
                width = (float) widthSize;
                height = Math.min(width / this.aspectRatio, (float) heightSize);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                width = (float) widthSize;
                height = width / this.aspectRatio;
            } else {
                height = 0.0f;
                width = 0.0f;
            }
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            // Unbounded width: height comes from its spec, exact or at-most, and width is derived
            // from the ratio.
            if (MeasureSpec.EXACTLY == heightMode) {
                height = (float) heightSize;
                width = this.aspectRatio * height;
            } else if (MeasureSpec.AT_MOST == heightMode) {
                height = (float) heightSize;
                width = this.aspectRatio * height;
            } else {
                height = 0.0f;
                width = 0.0f;
            }
        } else {
            height = 0.0f;
            width = 0.0f;
        }
        // Padding goes back on so the exact specs cover the whole view.
        float totalWidth = width + ((float) horizontalPadding);
        float totalHeight = height + ((float) verticalPadding);
        // If a total came out as zero, the parent's original specs are passed on unchanged, e.g.
        // when both specs are unbounded and there is no padding.
        if (!(0.0f == totalWidth || 0.0f == totalHeight)) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(totalWidth), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(totalHeight), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns false so children show their pressed state at once, not after the delay used inside
     * scrolling containers.
     */
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
