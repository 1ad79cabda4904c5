/*
 * A focusable button that inflates its icon and layer-number label from a merge layout and shows
 * the active layer's number; all three constructors run initView.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public class LayersButton extends FrameLayout {
    private ImageView layerIcon;
    private TextView layerNumberText;
    private int activeLayerNumber;

    public LayersButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public LayersButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LayersButton(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        setFocusable(true);
        inflate(context, R.layout.merge_layers_button, this);
        activeLayerNumber = 0;
        layerIcon = (ImageView) findViewById(R.id.image);
        layerNumberText = (TextView) findViewById(R.id.text);
    }

    /**
     * Text is set only when the number changes; since the field starts at 0, a first call with 0
     * leaves the label as inflated.
     */
    public void setActiveLayerNumber(int layerNumber) {
        if (activeLayerNumber != layerNumber) {
            activeLayerNumber = layerNumber;
            layerNumberText.setText(layerNumber + "");
        }
    }
}
