/*
 * Shows a named row of five color swatches in a vertical LinearLayout and reports taps on them to
 * a listener. initView inflates the merged layout into this view and wires every swatch to this
 * object's click and long-click handlers. setColors paints each swatch and tags it with a ColorTag
 * holding its color and position. onClick reads that tag and passes the color on, so setColors has
 * to run before a swatch is tapped, and a listener must be set before any tap or long press.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.List;

public class ListColorPresetItem extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Receives the color of a tapped swatch; onColorLongClick returns whether the long press was
     * consumed, and onLongClick hands that value back to the framework.
     */
    public interface OnColorClickListener {
        void onColorClick(int i);

        boolean onColorLongClick();
    }

    private static final int PRESET_ITEM_COUNT = 5;
    private int defaultColor;
    private OnColorClickListener colorClickListener;
    private TextView nameView;
    private ImageButton[] presetButtons;

    public ListColorPresetItem(Context context) {
        super(context);
        initView(context);
    }

    public ListColorPresetItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    public ListColorPresetItem(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initView(context);
    }

    private void initView(Context context) {
        // Fill for swatches that setColors has no list entry for.
        defaultColor = context.getResources().getColor(R.color.color_picker_preset_item_default_background);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.merge_list_color_preset_item, this);
        nameView = (TextView) findViewById(R.id.name);
        presetButtons = new ImageButton[PRESET_ITEM_COUNT];
        presetButtons[0] = (ImageButton) findViewById(R.id.preset1);
        presetButtons[1] = (ImageButton) findViewById(R.id.preset2);
        presetButtons[2] = (ImageButton) findViewById(R.id.preset3);
        presetButtons[3] = (ImageButton) findViewById(R.id.preset4);
        presetButtons[4] = (ImageButton) findViewById(R.id.preset5);
        for (int i = 0; i < PRESET_ITEM_COUNT; i++) {
            presetButtons[i].setOnClickListener(this);
            presetButtons[i].setOnLongClickListener(this);
        }
        setClickable(true);
    }

    public void setOnColorClickListener(OnColorClickListener onColorClickListener) {
        colorClickListener = onColorClickListener;
    }

    public void setName(String str) {
        nameView.setText(str);
    }

    public void setColors(List<Integer> list) {
        int size = list.size();
        for (int i = 0; i < PRESET_ITEM_COUNT; i++) {
            // Positions past the list's end get defaultColor, and entries past the fifth are
            // ignored; e.g. a list of three colors fills swatches 1 to 3 and paints 4 and 5 with
            // the default. Each swatch background must be a GradientDrawable for the cast below.
            int intValue = i < size ? list.get(i).intValue() : defaultColor;
            ((GradientDrawable) presetButtons[i].getBackground()).setColor(intValue);
            ColorTag colorTag = new ColorTag();
            colorTag.index = i;
            colorTag.color = intValue;
            presetButtons[i].setTag(colorTag);
        }
    }

    public void onClick(View view) {
        colorClickListener.onColorClick(((ColorTag) view.getTag()).color);
    }

    public boolean onLongClick(View view) {
        view.getTag();
        return colorClickListener.onColorLongClick();
    }

    final class ColorTag {
        int color;
        int index;
    }
}
