/*
 * Handles the Save button of the preset rename dialog: it copies the EditText's text, untrimmed
 * and unchecked, into the captured style's name, then asks the popup's adapter to redraw the row
 * at the captured position.
 */
package com.raltaria.animator.videocreator;

import android.content.DialogInterface;
import android.widget.EditText;

import com.raltaria.animator.videocreator.editor.StylePresets;

final class PresetNameListener implements DialogInterface.OnClickListener {
    final ColorPickerPopup popup;
    final StylePresets.Style style;
    final EditText text;
    final int position;

    PresetNameListener(ColorPickerPopup popup, StylePresets.Style style,
                       EditText text, int position) {
        this.popup = popup;
        this.style = style;
        this.text = text;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        style.name = text.getText().toString();
        popup.presetAdapter.notifyItemChanged(position);
    }
}
