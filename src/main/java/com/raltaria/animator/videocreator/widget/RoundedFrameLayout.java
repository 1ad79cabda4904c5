/*
 * A FrameLayout whose children are clipped to a rectangle with one corner radius on the left side
 * and another on the right, both read from attributes.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public class RoundedFrameLayout extends FrameLayout {
    private Path clipPath;
    private RectF clipRect;
    private float endRadius;
    private float startRadius;

    public RoundedFrameLayout(Context context) {
        this(context, null);
    }

    public RoundedFrameLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        // clipPath is drawn under software rendering here.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.RoundedFrameLayout, i, 0);
        int indexCount = obtainStyledAttributes.getIndexCount();
        for (int i2 = 0; i2 < indexCount; i2++) {
            int index = obtainStyledAttributes.getIndex(i2);
            // Radii stay 0 when the attributes are absent.
            if (index == R.styleable.RoundedFrameLayout_startCornerRadius) {
                startRadius = obtainStyledAttributes.getDimension(index, 2.0f);
            } else if (index == R.styleable.RoundedFrameLayout_endCornerRadius) {
                endRadius = obtainStyledAttributes.getDimension(index, 2.0f);
            }
        }
        obtainStyledAttributes.recycle();
        clipPath = new Path();
        clipRect = new RectF();
    }

    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        clipRect.set(0.0f, 0.0f, (float) i, (float) i2);
        clipPath.reset();
        // The clip is the union of two rounded rectangles: one stops endRadius short of the right
        // edge and has startRadius corners, the other starts startRadius from the left and has
        // endRadius corners. Each covers the other's inner corners; e.g. width 200 with radii 10
        // and 20 gives spans 0–180 and 10–200.
        clipRect.set(0.0f, 0.0f, ((float) i) - endRadius, (float) i2);
        clipPath.addRoundRect(clipRect, startRadius, startRadius, Path.Direction.CW);
        clipRect.set(startRadius, 0.0f, (float) i, (float) i2);
        clipPath.addRoundRect(clipRect, endRadius, endRadius, Path.Direction.CW);
    }

    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Only the children are clipped; the layout's own background is drawn before dispatchDraw
        // and is not clipped.
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
