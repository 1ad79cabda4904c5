/*
 * Shows an onion-skin preview from a layout inflated into this FrameLayout, which supplies a
 * center image plus five before and five after images. Each count setter stores its value and
 * re-runs that side's update method. The update shows the first N images of the side, hides the
 * others, and spreads the side's start and end opacities linearly across the visible ones. The
 * opacity setters re-run the same update, and the tint toggle applies or clears a color filter on
 * all ten side images at once.
 */
package com.raltaria.animator.videocreator.com.animation.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public class OnionPreviewView extends FrameLayout {

    /**
     * The view starts with one before frame and no after frames. The constructor does not run the
     * update methods, so the inflated layout alone decides visibility and alpha until a setter
     * changes a value.
     */
    private int framesBeforeCount = 1;
    private int framesAfterCount = 0;

    /**
     * Index 0 is the opacity of frame 1 on each side and index 1 that of the last visible frame;
     * the update methods interpolate between them.
     */
    private final float[] beforeOpacity = new float[]{0.2f, 0.6f};
    private final float[] afterOpacity = new float[]{0.2f, 0.6f};
    /**
     * Opaque red for before frames and opaque green for after frames, applied as color filters
     * only while tradition color is enabled.
     */
    private int beforeColor = 0xFFFF0000;
    private int afterColor = 0xFF00FF00;
    private ImageView centerFrame;
    private ImageView beforeFrame1;
    private ImageView beforeFrame2;
    private ImageView beforeFrame3;
    private ImageView beforeFrame4;
    private ImageView beforeFrame5;
    private ImageView afterFrame1;
    private ImageView afterFrame2;
    private ImageView afterFrame3;
    private ImageView afterFrame4;
    private ImageView afterFrame5;
    private boolean traditionColorEnabled;

    public OnionPreviewView(Context context) {
        this(context, null);
    }

    public OnionPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public OnionPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating attaches the layout's children to this view, so the lookups below find them;
        // each id is expected to be an ImageView in that layout.
        inflate(context, R.layout.onion_preview, this);

        centerFrame = (ImageView) findViewById(R.id.onionSkinCenter);

        beforeFrame1 = (ImageView) findViewById(R.id.onionSkinBefore1);
        beforeFrame2 = (ImageView) findViewById(R.id.onionSkinBefore2);
        beforeFrame3 = (ImageView) findViewById(R.id.onionSkinBefore3);
        beforeFrame4 = (ImageView) findViewById(R.id.onionSkinBefore4);
        beforeFrame5 = (ImageView) findViewById(R.id.onionSkinBefore5);

        afterFrame1 = (ImageView) findViewById(R.id.onionSkinAfter1);
        afterFrame2 = (ImageView) findViewById(R.id.onionSkinAfter2);
        afterFrame3 = (ImageView) findViewById(R.id.onionSkinAfter3);
        afterFrame4 = (ImageView) findViewById(R.id.onionSkinAfter4);
        afterFrame5 = (ImageView) findViewById(R.id.onionSkinAfter5);
    }

    /**
     * Visibility is set by two fall-through switches: the first hides frames above the count, the
     * second shows frames one through the count. For a count of 2, the first hides frames 3 to 5
     * and the second shows frames 2 and 1. A count above 5 or below 0 reaches only the defaults,
     * so visibility stays as it was.
     */
    private void updateBeforeFrames() {
        switch (framesBeforeCount) {
            case 0:
                beforeFrame1.setVisibility(GONE);
            case 1:
                beforeFrame2.setVisibility(GONE);
            case 2:
                beforeFrame3.setVisibility(GONE);
            case 3:
                beforeFrame4.setVisibility(GONE);
            case 4:
                beforeFrame5.setVisibility(GONE);
            default:
                break;
        }

        switch (framesBeforeCount) {
            case 5:
                beforeFrame5.setVisibility(VISIBLE);
            case 4:
                beforeFrame4.setVisibility(VISIBLE);
            case 3:
                beforeFrame3.setVisibility(VISIBLE);
            case 2:
                beforeFrame2.setVisibility(VISIBLE);
            case 1:
                beforeFrame1.setVisibility(VISIBLE);
                break;
            default:
                break;
        }

        float delta = 0;
        if (framesBeforeCount > 1) {
            // This works out to (end - start) / (count - 1), so frame 1 gets the start opacity and
            // the last visible frame the end. With the defaults 0.2 and 0.6 and a count of 3,
            // delta is 0.2 and frames 1 to 3 get 0.2, 0.4 and 0.6. With one frame, delta stays 0,
            // no division happens, and frame 1 gets the start value.
            delta = (beforeOpacity[0] - beforeOpacity[1]) / (0 - (framesBeforeCount - 1));
        }

        // Runs from the last visible frame down to the first; each index sets a different view, so
        // the direction does not change the result. Indices of 5 or more fall to the default and
        // set nothing.
        for (int i = framesBeforeCount - 1; i >= 0; i--) {
            float opacity = beforeOpacity[0] + i * delta;

            switch (i) {
                case 0:
                    beforeFrame1.setAlpha(opacity);
                    break;
                case 1:
                    beforeFrame2.setAlpha(opacity);
                    break;
                case 2:
                    beforeFrame3.setAlpha(opacity);
                    break;
                case 3:
                    beforeFrame4.setAlpha(opacity);
                    break;
                case 4:
                    beforeFrame5.setAlpha(opacity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Mirrors updateBeforeFrames for the after images, with the same fall-through visibility rules
     * and the same interpolation from afterOpacity[0] on frame 1 to afterOpacity[1] on the last
     * visible frame.
     */
    private void updateAfterFrames() {
        switch (framesAfterCount) {
            case 0:
                afterFrame1.setVisibility(GONE);
            case 1:
                afterFrame2.setVisibility(GONE);
            case 2:
                afterFrame3.setVisibility(GONE);
            case 3:
                afterFrame4.setVisibility(GONE);
            case 4:
                afterFrame5.setVisibility(GONE);
            default:
                break;
        }

        switch (framesAfterCount) {
            case 5:
                afterFrame5.setVisibility(VISIBLE);
            case 4:
                afterFrame4.setVisibility(VISIBLE);
            case 3:
                afterFrame3.setVisibility(VISIBLE);
            case 2:
                afterFrame2.setVisibility(VISIBLE);
            case 1:
                afterFrame1.setVisibility(VISIBLE);
                break;
            default:
                break;
        }

        float delta = 0;
        if (framesAfterCount > 1) {
            delta = (afterOpacity[0] - afterOpacity[1]) / (0 - (framesAfterCount - 1));
        }

        // Ascending here and descending for the before side; either order gives the same alphas.
        for (int i = 0; i < framesAfterCount; i++) {
            float opacity = afterOpacity[0] + i * delta;

            switch (i) {
                case 0:
                    afterFrame1.setAlpha(opacity);
                    break;
                case 1:
                    afterFrame2.setAlpha(opacity);
                    break;
                case 2:
                    afterFrame3.setAlpha(opacity);
                    break;
                case 3:
                    afterFrame4.setAlpha(opacity);
                    break;
                case 4:
                    afterFrame5.setAlpha(opacity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The guard skips the update when the count is unchanged; because the field starts at 1,
     * setFramesBeforeCount(1) on a fresh view applies nothing.
     */
    public void setFramesBeforeCount(int value) {
        if (framesBeforeCount != value) {
            framesBeforeCount = value;
            updateBeforeFrames();
        }
    }

    public void setFramesAfterCount(int value) {
        if (framesAfterCount != value) {
            framesAfterCount = value;
            updateAfterFrames();
        }
    }

    /**
     * Changing either end of a range re-runs that side's full update, visibility included. Values
     * are compared as exact floats, so any difference triggers it.
     */
    public void setBeforeOpacityStart(float value) {
        if (beforeOpacity[0] != value) {
            beforeOpacity[0] = value;
            updateBeforeFrames();
        }
    }

    public void setBeforeOpacityEnd(float value) {
        if (beforeOpacity[1] != value) {
            beforeOpacity[1] = value;
            updateBeforeFrames();
        }
    }

    public void setAfterOpacityStart(float value) {
        if (afterOpacity[0] != value) {
            afterOpacity[0] = value;
            updateAfterFrames();
        }
    }

    public void setAfterOpacityEnd(float value) {
        if (afterOpacity[1] != value) {
            afterOpacity[1] = value;
            updateAfterFrames();
        }
    }

    /**
     * Filters go on all five images of each side whether or not they are visible, so frames shown
     * later keep the current tint. ImageView.setColorFilter with a color uses SRC_ATOP, painting
     * the image's opaque pixels in that color, and null removes the filter. The flag starts false,
     * so disabling on a fresh view does nothing.
     */
    public void setTraditionColorEnabled(boolean enabled) {
        if (traditionColorEnabled != enabled) {
            traditionColorEnabled = enabled;
            if (enabled) {
                afterFrame1.setColorFilter(afterColor);
                afterFrame2.setColorFilter(afterColor);
                afterFrame3.setColorFilter(afterColor);
                afterFrame4.setColorFilter(afterColor);
                afterFrame5.setColorFilter(afterColor);

                beforeFrame1.setColorFilter(beforeColor);
                beforeFrame2.setColorFilter(beforeColor);
                beforeFrame3.setColorFilter(beforeColor);
                beforeFrame4.setColorFilter(beforeColor);
                beforeFrame5.setColorFilter(beforeColor);
            } else {
                afterFrame1.setColorFilter(null);
                afterFrame2.setColorFilter(null);
                afterFrame3.setColorFilter(null);
                afterFrame4.setColorFilter(null);
                afterFrame5.setColorFilter(null);

                beforeFrame1.setColorFilter(null);
                beforeFrame2.setColorFilter(null);
                beforeFrame3.setColorFilter(null);
                beforeFrame4.setColorFilter(null);
                beforeFrame5.setColorFilter(null);
            }
        }

    }

}
