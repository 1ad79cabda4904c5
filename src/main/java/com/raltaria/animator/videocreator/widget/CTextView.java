/*
 * Extends the compat text view with two styled attributes that every constructor reads. One is a
 * font asset name, loaded as the typeface. The other is an all-caps flag that makes every later
 * setText upper-case the text with the locale captured at construction.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.raltaria.animator.videocreator.ImageCacheConfig;
import com.raltaria.animator.videocreator.util.TypefaceCache;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.Locale;

/**
 * A {@link AppCompatTextView} that also supports custom font assets and
 * an all-caps attribute.
 */
public class CTextView extends AppCompatTextView {
    private boolean allCaps;
    private Locale locale;

    public CTextView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public CTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // software layer type
        if (!isInEditMode() && ImageCacheConfig.isIceCreamSandwichMr1()) {
            ViewCompat.setLayerType(this, 1, null);
        }

        // Read only once here, so a later locale change does not affect upper-casing in this view.
        locale = getResources().getConfiguration().locale;

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.CTextView, defStyle, 0);
        int n = a.getIndexCount();

        String fontAsset = null;
        // Only attributes actually set in the XML or the style are visited; otherwise allCaps
        // stays false and fontAsset stays null.
        for (int i = 0; i < n; i++) {
            int at = a.getIndex(i);

            if (at == R.styleable.CTextView_fontAsset) {
                fontAsset = a.getString(at);
            } else if (at == R.styleable.CTextView_textAllCapsLocale) {
                allCaps = a.getBoolean(at, false);
            }
        }
        a.recycle();

        if (fontAsset != null) {
            setFontId(fontAsset);
        }

        if (allCaps) {
            // The super constructor set the XML text before allCaps was true, so the text is set
            // again to apply the upper-casing.
            setText(getText());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (allCaps && text != null && text.length() > 0) {
            // toString drops any spans; "Save" becomes "SAVE", and under a Turkish locale "i"
            // becomes "İ". Null and empty text pass through unchanged.
            super.setText(text.toString().toUpperCase(locale), type);
        } else {
            super.setText(text, type);
        }
    }

    public void setFontId(String fontAsset) {
        final Typeface typeface =
                TypefaceCache.loadTypefaceFromAsset(getContext(), fontAsset);
        // If the asset cannot be loaded, the current typeface is kept.
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
