package com.raltaria.animator.videocreator;

import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * The app's styleable attribute arrays (res/values/attrs.xml) under the names the views read
 * them by; each view reads its values by raw index into its array.
 */
public final class Attributes {
    public static final class Styleable {
        public static final int[] AlphaSlider = R.styleable.AlphaSlider;
        public static final int[] BrushButton = R.styleable.BrushButton;
        public static final int[] CLinearLayout = R.styleable.CLinearLayout;
        public static final int[] CTextView = R.styleable.CTextView;
        public static final int[] RatioFrameLayout = R.styleable.RatioFrameLayout;
        public static final int[] RoundedFrameLayout = R.styleable.RoundedFrameLayout;
        public static final int[] RoundedImageView = R.styleable.RoundedImageView;
        public static final int[] SimpleToolbar = R.styleable.SimpleToolbar;
        public static final int[] SliderButton = R.styleable.SliderButton;
        public static final int[] StrokedTextView = R.styleable.StrokedTextView;
        public static final int[] SwipeItemContainer = R.styleable.SwipeItemContainer;
    }
}
