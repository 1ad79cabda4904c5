/*
 * Makes the input layout report a baseline taken from its edit text, for baseline alignment with
 * neighbouring views.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.widget.EditText;

public class CTextInputLayout extends TextInputLayout {
    public CTextInputLayout(Context context) {
        super(context);
    }

    public CTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getBaseline() {
        EditText editText = getEditText();
        if (editText != null) {
            // The result is the edit text's top padding plus its own baseline; with no edit text
            // attached, the parent's baseline is used.
            return editText.getPaddingTop() + editText.getBaseline();
        }
        return super.getBaseline();
    }
}
