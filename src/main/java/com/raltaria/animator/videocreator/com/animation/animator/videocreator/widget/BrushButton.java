/*
 * Wraps a single ImageView in a FrameLayout and places it by gravity. The image is shown as the
 * view's background, taken from a styled attribute at construction and later from
 * setImageResource. Each drawable-state change sets the image's four margins from the activated
 * state, using a density-scaled offset computed once in the constructor.
 */
package com.raltaria.animator.videocreator.com.animation.animator.videocreator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public class BrushButton extends FrameLayout {
    /**
     * A one-entry state spec; stateSetMatches returns true when the current drawable state
     * includes activated.
     */
    private static final int[] ACTIVATED_STATE = new int[]{android.R.attr.state_activated};

    private ImageView imageView;
    private final int marginOffset;

    public BrushButton(Context context) {
        this(context, null);
    }

    public BrushButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrushButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 15dp converted to pixels, for example 30 px at density 2.0, used as the size of the
        // inactive negative margins.
        marginOffset = (int) (15.0f * context.getResources().getDisplayMetrics().density);

        final TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.BrushButton, defStyleAttr, 0);
        // A missing resource id of 0 leaves the image without a background.
        final int resId = typedArray.getResourceId(R.styleable.BrushButton_brushButtonImage, 0);
        // Falls back to Gravity.CENTER when the attribute is absent.
        final int gravity = typedArray.getInt(R.styleable.BrushButton_brushButtonGravity, Gravity.CENTER);
        typedArray.recycle();

        final ImageView view = new ImageView(context);
        view.setBackgroundResource(resId);

        // Wrap-content sizes the image from its background drawable, so gravity decides where it
        // sits inside the button.
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = gravity;

        addView(view, params);
        imageView = view;

    }

    public void setImageResource(int resId) {
        imageView.setBackgroundResource(resId);
    }

    /**
     * The cast holds because the constructor added the image with FrameLayout.LayoutParams.
     */
    public void setGravity(int gravity) {
        ((LayoutParams) imageView.getLayoutParams()).gravity = gravity;
    }
    public int getGravity() {
        return ((LayoutParams) imageView.getLayoutParams()).gravity;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // When activated the image has no margins; otherwise negative margins extend it past
        // the button's bounds.
        final int[] states = getDrawableState();
        final LayoutParams params = (LayoutParams) imageView.getLayoutParams();
        if (StateSet.stateSetMatches(ACTIVATED_STATE, states)) {
            params.bottomMargin = 0;
            params.topMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
        } else {
            // With density 2.0 each side gets -30 px.
            params.bottomMargin = -marginOffset;
            params.topMargin = -marginOffset;
            params.leftMargin = -marginOffset;
            params.rightMargin = -marginOffset;

        }
    }


}
