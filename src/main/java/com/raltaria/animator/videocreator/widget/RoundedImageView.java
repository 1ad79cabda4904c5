/*
 * An ImageView that clips its image to a rounded rectangle covering the whole view, with the
 * radius read from the imageCornerRadius attribute.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public class RoundedImageView extends ImageView {
    private Path clipPath;
    private RectF clipRect;
    /**
     * Stays 0, meaning square corners, when the attribute is absent.
     */
    private float cornerRadius;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public RoundedImageView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        // Software layer, as the clip path is drawn in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.RoundedImageView, i, 0);
        int indexCount = obtainStyledAttributes.getIndexCount();
        for (int i2 = 0; i2 < indexCount; i2++) {
            if (obtainStyledAttributes.getIndex(i2) == R.styleable.RoundedImageView_imageCornerRadius) {
                cornerRadius = obtainStyledAttributes.getDimension(i2, 2.0f);
            }
        }
        obtainStyledAttributes.recycle();
        clipPath = new Path();
        clipRect = new RectF();
    }

    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // The path is rebuilt on every size change so the rounded rectangle matches the current
        // bounds.
        clipRect.set(0.0f, 0.0f, (float) i, (float) i2);
        clipPath.reset();
        clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Clips only the image drawn by ImageView; the background is drawn before onDraw and is
        // not rounded. save and restore keep the clip from reaching later drawing.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
