/*
 * A CTextView that falls back to the platform button style through its two-argument constructor
 * and reports its own class name to accessibility services.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CButton extends CTextView {
    public CButton(Context context) {
        this(context, null);
    }

    public CButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return CButton.class.getName();
    }
}
