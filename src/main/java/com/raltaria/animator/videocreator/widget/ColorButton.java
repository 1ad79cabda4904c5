package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A {@link ImageButton} that displays a color through its background.
 * A {@link GradientDrawable} or {@link ColorDrawable} background gets the
 * color set on it; any other background is replaced by the plain color.
 */
public class ColorButton extends ImageButton {
    private int color;

    public ColorButton(Context context) {
        super(context, null);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ColorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The color is stored even when the background is replaced. getColor returns the last value
     * set, or 0 if none was set.
     */
    public void setColor(int viewColor) {
        this.color = viewColor;

        Drawable b = getBackground();
        if (b instanceof GradientDrawable) {
            ((GradientDrawable) b).setColor(viewColor);
        } else if (b instanceof ColorDrawable) {
            ((ColorDrawable) b).setColor(viewColor);
        } else {
            setBackgroundColor(viewColor);
        }
    }

    public int getColor() {
        return this.color;
    }
}
