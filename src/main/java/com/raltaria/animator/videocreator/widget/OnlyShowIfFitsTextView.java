/*
 * A text view that hides its text whenever the full string would not fit on one line at the
 * measured width.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;

public class OnlyShowIfFitsTextView extends CTextView {
    public OnlyShowIfFitsTextView(Context context) {
        super(context);
    }

    public OnlyShowIfFitsTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public OnlyShowIfFitsTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    protected void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
        // Compares the single-line text width with the measured width; INVISIBLE keeps the
        // measured space, so the layout does not shift.
        setVisibility(getPaint().measureText(getText().toString()) <= ((float) getMeasuredWidth()) ? VISIBLE : INVISIBLE);
    }
}
