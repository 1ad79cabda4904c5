/*
 * Shows a color picker dialog built from a color wheel, an alpha slider, an active swatch, a
 * restore swatch, and five preset swatches filled from the preset chosen in a scrollable list.
 * onViewCreated wires the views and loads stored presets into the shared StylePresets singleton
 * once per process. It then restores the colors, alpha and mode from saved state or from the
 * arguments. Every color change goes through applyColor, whose flags decide whether the wheel
 * moves and whether the host activity hears about it. onPause writes the custom presets back to
 * UserSettings as version 2 JSON.
 */
package com.raltaria.animator.videocreator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.raltaria.animator.videocreator.com.animation.animator.videocreator.widget.AlphaSlider;
import com.raltaria.animator.videocreator.prefs.UserSettings;
import com.raltaria.animator.videocreator.editor.StylePresets;
import com.raltaria.animator.videocreator.widget.ColorButton;
import com.raltaria.animator.videocreator.widget.ColorWheelView;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.raltaria.animator.videocreator.widget.adapter.ColorPresetAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ColorPickerPopup extends ResizableDialogFragment {
    private ColorButton activeColorButton;
    private ColorButton restoreColorButton;
    private RecyclerView presetsList;
    /**
     * Five swatches whose index matches a position in the selected style's colors list;
     * updatePresetButtons keeps them in step with that list.
     */
    private ColorButton[] presetButtons;
    private AlphaSlider alphaSlider;
    private ColorWheelView colorWheel;

    private LinearLayoutManager layoutManager;
    /**
     * The decoration currently attached to presetsList, kept so updateOrientation can remove it
     * before adding a new one.
     */
    private PresetSpacingDecoration spacingDecoration;

    private StylePresets presetManager;
    /**
     * Package-private because PresetNameListener calls notifyItemChanged on it after a rename.
     */
    ColorPresetAdapter presetAdapter;

    /**
     * Read from the arguments or from saved state; value 1 is the reduced mode that hides extra
     * controls and makes the restore swatch follow the active color.
     */
    private int colorPickerMode;
    // Passed to the listener together with the confirmed color
    private boolean saveOnDismiss;
    // Will be null if the activity doesn't implement the listener
    private ColorPickerListener listener;

    /**
     * The values go into the arguments bundle, so they are still there if the system re-creates
     * the fragment. alpha is expected in 0..1, because onViewCreated multiplies it by 100 for the
     * slider.
     */
    public static ColorPickerPopup newInstance(int selectedColor,
                                               int restoreColor,
                                               float alpha,
                                               int colorPickerMode) {
        Bundle args = new Bundle();
        args.putInt("activeColor", selectedColor);
        args.putInt("restoreColor", restoreColor);
        args.putFloat("alpha", alpha);
        args.putInt("colorPickerMode", colorPickerMode);

        ColorPickerPopup frag = new ColorPickerPopup();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Implemented by the host activity and picked up in onActivityCreated; every call site checks
     * for null first.
     */
    public interface ColorPickerListener {
        // A new color has been applied
        void onColorApplied(int selectedColor);

        // Color confirmed, the dialog is being dismissed
        void onColorConfirmed(int selectedColor, boolean saveColor);

        // Notify that user tapped the Eye-dropper button, the dialog has been dismissed
        void onEyeDropperRequested();

        // Alpha value changed in the Alpha slider
        void onAlphaChanged(float alpha);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built, so the no-frame style and theme take
        // effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Fc_DialogWhenLarge);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stage_popup_color_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        SimpleToolbar toolbar = (SimpleToolbar)view.findViewById(R.id.toolbar);
        toolbar.setOnSimpleToolbarListener(new SimpleToolbar.ToolbarListener() {
            @Override
            public void onOptionSelected(int optionId) {
                // Option 0 confirms as is, option 2 also sets saveOnDismiss so the listener gets
                // saveColor true, and any other id is ignored.
                if (optionId == 0) {
                    confirmAndDismiss();
                    return;
                }
                if (2 == optionId) {
                    saveOnDismiss = true;
                    confirmAndDismiss();
                }
            }
        });

        activeColorButton = (ColorButton)view.findViewById(R.id.activeColor);
        restoreColorButton = (ColorButton)view.findViewById(R.id.restoreColor);
        presetsList = (RecyclerView)view.findViewById(R.id.presetsList);
        alphaSlider = (AlphaSlider)view.findViewById(R.id.alphaSeekBar);
        colorWheel = (ColorWheelView)view.findViewById(R.id.colorWheel);
        View eyeDropper = view.findViewById(R.id.eyeDropper);
        View addPresetButton = view.findViewById(R.id.addPreset);

        presetButtons = new ColorButton[] {
            (ColorButton)view.findViewById(R.id.colorPreset1),
            (ColorButton)view.findViewById(R.id.colorPreset2),
            (ColorButton)view.findViewById(R.id.colorPreset3),
            (ColorButton)view.findViewById(R.id.colorPreset4),
            (ColorButton)view.findViewById(R.id.colorPreset5)
        };

        activeColorButton.setOnClickListener(clickListener);
        restoreColorButton.setOnClickListener(clickListener);
        alphaSlider.setOnSliderListener(alphaListener);
        colorWheel.setOnColorChangedListener(colorWheelListener);
        eyeDropper.setOnClickListener(clickListener);
        addPresetButton.setOnClickListener(clickListener);

        // The bound of 5 matches the length of presetButtons.
        for (int i = 0; i < 5; ++i) {
            presetButtons[i].setOnClickListener(clickListener);
            presetButtons[i].setOnLongClickListener(longClickListener);
        }

        // dirty is set after the first load, so later popups reuse the in-memory presets, and any
        // edits made in them, instead of re-reading the settings.
        presetManager = StylePresets.getInstance();
        if (!presetManager.dirty) {
            // Load the stored presets once
            String state = UserSettings.getColorPresetsState();
            // Defaults are set before parsing, so an empty or missing state leaves ids starting at
            // 1000, the first built-in preset selected and no custom styles.
            presetManager.nextId = 1000;
            presetManager.selected = presetManager.presets.get(0);
            presetManager.customStyles.clear();
            try {
                if (!TextUtils.isEmpty(state)) {
                    JSONObject json = new JSONObject(state);
                    // A missing version counts as 1. Version 1 entries carry only a name, so each
                    // gets a fresh id from nextId and no stored colors are read; any other version
                    // uses the layout onPause writes.
                    if (1 == json.optInt("version", 1)) {
                        JSONArray presets = json.optJSONArray("presets");
                        if (presets != null) {
                            for (int i = 0; i < presets.length(); i++) {
                                JSONObject preset = presets.getJSONObject(i);
                                StylePresets.Style style = new StylePresets.Style();
                                style.type = 0;
                                style.id = presetManager.nextId++;
                                style.name = preset.getString("name");
                                presetManager.customStyles.add(style);
                            }
                        }
                    } else {
                        // getInt throws JSONException when idProvider or activePresetId is absent,
                        // which sends control to the catch block below.
                        presetManager.nextId = json.getInt("idProvider");
                        int activePresetId = json.getInt("activePresetId");
                        JSONArray presets = json.optJSONArray("presets");
                        if (presets != null) {
                            for (int i = 0; i < presets.length(); i++) {
                                JSONObject preset = presets.getJSONObject(i);
                                StylePresets.Style style = new StylePresets.Style();
                                style.type = 0;
                                style.id = preset.getInt("id");
                                style.name = preset.getString("name");
                                JSONArray colors = preset.getJSONArray("colors");
                                for (int c = 0; c < colors.length(); c++) {
                                    style.colors.add(Integer.valueOf(colors.getInt(c)));
                                }
                                presetManager.customStyles.add(style);
                                // The selection moves only when a stored custom style's id
                                // matches; otherwise it stays on presets.get(0).
                                if (activePresetId == style.id) {
                                    presetManager.selected = style;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("ColorPresetsManager", "loadPresets()", e);
                // Any malformed entry throws away everything parsed so far and restores the same
                // defaults as above, so no half-read list is kept.
                presetManager.nextId = 1000;
                presetManager.selected = presetManager.presets.get(0);
                presetManager.customStyles.clear();
            }
            // Set even after a failed parse, so a bad stored state is not re-parsed by later
            // popups.
            presetManager.dirty = true;
        }
        presetAdapter = new ColorPresetAdapter(presetManager, presetAdapterListener);
        presetsList.setAdapter(presetAdapter);
        layoutManager = new LinearLayoutManager(getContext());
        presetsList.setLayoutManager(layoutManager);

        updateOrientation(getResources().getConfiguration().orientation);

        // Must come after the adapter is created, because selectPreset calls
        // presetAdapter.notifyDataSetChanged.
        selectPreset(presetManager.selected.id);

        int activeColor, restoreColor;
        float alpha;
        // See if we need to restore our state...
        if (null != savedState) {
            // Saved state wins over the original arguments, so unconfirmed changes survive
            // re-creation; if a key was never saved, getInt and getFloat return 0.
            activeColor = savedState.getInt("activeColor");
            restoreColor = savedState.getInt("restoreColor");
            alpha = savedState.getFloat("alpha");
            colorPickerMode = savedState.getInt("colorPickerMode");
        } else {
            Bundle args = getArguments();
            activeColor = args.getInt("activeColor");
            restoreColor = args.getInt("restoreColor");
            alpha = args.getFloat("alpha");
            colorPickerMode = args.getInt("colorPickerMode");
        }

        // Mode 1 hides the preset adding, eye dropper and alpha controls
        if (1 == colorPickerMode) {
            toolbar.setRightOptionType(1);
            addPresetButton.setVisibility(View.GONE);
            eyeDropper.setVisibility(View.GONE);
            alphaSlider.setVisibility(View.GONE);
            view.findViewById(R.id.alphaSeekBarSpacer).setVisibility(View.GONE);
        }

        // The slider then gets alpha × 100 (0.5 gives 50). applyColor gets flags -5, whose
        // two's-complement bits have bit 1 set and bit 4 clear, so the wheel moves but no listener
        // call is made; the listener is still null here anyway, because onActivityCreated runs
        // after onViewCreated.
        restoreColorButton.setColor(restoreColor);

        // Set alpha slider to given alpha
        alphaSlider.setProgress((int)(alpha * 100.0f));

        // Apply the selected color to the UI without notifying the listener
        applyColor(activeColor, -5);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // Cache a reference to the listener in this case the container Activity
        FragmentActivity activity = getActivity();
        // If the activity does not implement the interface, listener stays null and every
        // notification is skipped.
        if (activity instanceof ColorPickerListener) {
            listener = (ColorPickerListener)activity;
        }
    }

    @Override
    public void onPause() {
        // Runs on every pause, not only on dismissal, so preset edits are stored even if the
        // dialog is never confirmed.
        super.onPause();

        // Store the presets
        try {
            JSONObject json = new JSONObject();
            json.put("version", 2);
            // nextId is saved so that ids handed out after a reload do not clash with stored ones.
            json.put("idProvider", presetManager.nextId);
            // On reload, activePresetId is matched only against custom style ids.
            json.put("activePresetId", presetManager.selected.id);
            // Built-in presets are never written. With no custom styles the presets key is left
            // out, and the loader's optJSONArray then returns null and adds nothing.
            if (!presetManager.customStyles.isEmpty()) {
                JSONArray presets = new JSONArray();
                for (StylePresets.Style style : presetManager.customStyles) {
                    JSONObject preset = new JSONObject();
                    preset.put("id", style.id);
                    preset.put("name", style.name);
                    JSONArray colors = new JSONArray();
                    for (Integer color : style.colors) {
                        colors.put(color);
                    }
                    preset.put("colors", colors);
                    presets.put(preset);
                }
                json.put("presets", presets);
            }
            UserSettings.setColorPresetsState(json.toString());
        } catch (JSONException e) {
            Log.e("ColorPresetsManager", "save()", e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The views are null until onViewCreated has run; in that case the keys are simply left
        // out.
        if (null != activeColorButton) {
            outState.putInt("activeColor", activeColorButton.getColor());
        }
        if (null != restoreColorButton) {
            outState.putInt("restoreColor", restoreColorButton.getColor());
        }
        if (null != alphaSlider) {
            // Stores alpha back in 0..1, the inverse of the ×100 used when the slider is set up.
            outState.putFloat("alpha", alphaSlider.getProgress() / 100.0f);
        }
        outState.putInt("colorPickerMode", colorPickerMode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Inflates a fresh copy of the picker layout for the new configuration; the copy and the
        // live view are both passed to StageActivity.copyLayoutState.
        ViewGroup v = (ViewGroup)((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.stage_popup_color_picker, null);

        View currentLayout = getView();
        StageActivity.copyLayoutState(currentLayout, v);

        // Update preset buttons
        ColorButton topLeftButton = (ColorButton)currentLayout.findViewById(R.id.colorPreset1);
        ColorButton bottomRightButton = (ColorButton)currentLayout.findViewById(R.id.colorPreset5);
        // The first and last preset buttons switch between top/bottom backgrounds in landscape and
        // left/right backgrounds otherwise.
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
            topLeftButton.setBackgroundResource(R.drawable.color_preset_top);
            bottomRightButton.setBackgroundResource(R.drawable.color_preset_bottom);
        } else {
            topLeftButton.setBackgroundResource(R.drawable.color_preset_left);
            bottomRightButton.setBackgroundResource(R.drawable.color_preset_right);
        }

        updateOrientation(newConfig.orientation);
        // Setting the same adapter again makes the list rebind its items under the new layout
        // direction.
        presetsList.setAdapter(presetAdapter);

        updatePresetButtons(presetManager.selected);
    }

    /**
     * Portrait gives a horizontal list with the horizontal spacing dimension; any other
     * orientation gives a vertical list. The old decoration is removed first so offsets do not
     * pile up on each rotation.
     */
    private void updateOrientation(int newOrientation) {
        if (null != spacingDecoration) {
            presetsList.removeItemDecoration(spacingDecoration);
        }
        if (Configuration.ORIENTATION_PORTRAIT == newOrientation) {
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            spacingDecoration = new PresetSpacingDecoration(LinearLayoutManager.HORIZONTAL,
                    getResources().getDimensionPixelSize(R.dimen.color_picker_preset_item_h_spacing));
        } else {
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            spacingDecoration = new PresetSpacingDecoration(LinearLayoutManager.VERTICAL,
                    getResources().getDimensionPixelSize(R.dimen.color_picker_preset_item_v_spacing));
        }
        presetsList.addItemDecoration(spacingDecoration);
    }

    /**
     * Updates the model first, then the list and then the swatches, because the swatches read
     * presetManager.selected after selectStyle has changed it.
     */
    private void selectPreset(int id) {
        presetManager.selectStyle(id);
        presetAdapter.notifyDataSetChanged();
        updatePresetButtons(presetManager.selected);
    }

    private void updatePresetButtons(StylePresets.Style style) {
        // For example, with 2 colors, buttons 0 and 1 show those colors, button 2 shows the plus
        // icon and stays enabled, and buttons 3 and 4 are disabled. With 5 or more colors all five
        // show colors, no plus appears, and colors past the fifth are not shown.
        int similarColorsCount = style.colors.size();

        int bgColor = getResources().getColor(R.color.color_picker_preset_item_default_background);
        ColorButton[] buttons = presetButtons;
        for (int i = 0; i < buttons.length; ++i) {
            if (i < similarColorsCount) {
                int color = style.colors.get(i);
                buttons[i].setEnabled(true);
                buttons[i].setColor(color);
                buttons[i].setImageDrawable(null);
            } else if (i == similarColorsCount) {
                // Show a "Plus" icon on the first button after the last color
                buttons[i].setEnabled(true);
                buttons[i].setColor(bgColor);
                buttons[i].setImageResource(R.drawable.ic_add_color);
            } else {
                buttons[i].setEnabled(false);
                buttons[i].setColor(bgColor);
                buttons[i].setImageDrawable(null);
            }
        }
    }

    // flags: bit 1 moves the color wheel, bit 4 notifies the listener
    private void applyColor(int newColor, int flags) {
        // In mode 1 the restore button follows the active color
        if (1 == colorPickerMode) {
            // The restore swatch follows the active color in this mode because its controls are
            // reduced.
            restoreColorButton.setColor(newColor);
        }
        // Update colors...
        activeColorButton.setColor(newColor);
        // The alpha slider is always given the new color, even when flags is 0.
        alphaSlider.setActiveColor(newColor);
        if (0 != (flags & 1)) {
            colorWheel.setActiveColor(newColor);
        }
        if (0 != (flags & 4) && null != listener) {
            // Notify activity about the new active color
            listener.onColorApplied(newColor);
        }
    }

    private void confirmAndDismiss() {
        if (null != listener) {
            // Reports the active swatch's color together with saveOnDismiss, which is false unless
            // toolbar option 2 was used.
            listener.onColorConfirmed(activeColorButton.getColor(), saveOnDismiss);
        }
        dismiss();
    }

    /**
     * Disabled buttons receive no clicks, so index never exceeds the color count. Index equal to
     * the count is the plus button: the wheel's current color is appended. A lower index applies
     * that color with flags 15 (bits 1, 2, 4 and 8), which moves the wheel and notifies the
     * listener.
     */
    private void onPresetButtonClicked(int index) {
        StylePresets.Style selected = presetManager.selected;
        if (null == selected) {
            Log.w("ColorPickerPopup", "No active color preset!");
            return;
        }
        // The button right after the last color adds the current color to the preset
        if (index == selected.colors.size()) {
            selected.colors.add(Integer.valueOf(colorWheel.getActiveColor()));
            updatePresetButtons(selected);
            presetAdapter.notifyDataSetChanged();
            return;
        }
        applyColor(selected.colors.get(index).intValue(), 15);
    }

    /**
     * Only slots that already hold a color react. Type 0 styles are edited in place; type 1 styles
     * are left unchanged and an edited copy is added and selected; other types are ignored.
     */
    private void onPresetButtonLongClicked(int index, int color) {
        StylePresets.Style selected = presetManager.selected;
        if (index < selected.colors.size()) {
            if (selected.type == 0) {
                selected.colors.set(index, color);
                presetButtons[index].setColor(color);
                presetAdapter.notifyDataSetChanged();
                Toast.makeText(getContext(), "Preset color updated!",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (1 == selected.type) {
                // Default presets are not changed, a modified copy is added instead
                StylePresets.Style newStyle = selected.copy();
                newStyle.colors.set(index, color);
                presetManager.addStyle(newStyle);
                presetAdapter.notifyItemInserted(0);
                // The list scrolls to position 0 and the copy is selected, so its swatches replace
                // the built-in ones.
                layoutManager.scrollToPosition(0);
                selectPreset(newStyle.id);
            }
        }
    }

    private ColorWheelView.ColorChangeListener colorWheelListener
            = new ColorWheelView.ColorChangeListener() {
        @Override
        public void onColorChanged(int color, boolean fromUser) {
            // Drag updates use flags 0, so only the swatches and the alpha slider change; the
            // wheel is already the source, and the listener is told only once, when the drag ends.
            if (fromUser) {
                applyColor(color, 0);
            }
        }

        @Override
        public void onColorSelectionEnded() {
            // Flags 6 (bits 2 and 4) notifies the listener without pushing the color back into the
            // wheel.
            applyColor(colorWheel.getActiveColor(), 6);
        }
    };

    private ColorPresetAdapter.OnColorPresetListener presetAdapterListener
            = new ColorPresetAdapter.OnColorPresetListener() {
        @Override
        public void onColorClicked(int position) {
            // List positions are turned into style ids through getStyle, because selectPreset
            // works by id.
            selectPreset(presetManager.getStyle(position).id);
        }

        @Override
        public boolean onColorLongClicked(final int position) {
            final StylePresets.Style style = presetManager.getStyle(position);
            // Built-in (type 1) and user presets get different option arrays. The switch below
            // treats entry 0 as duplicate, 1 as rename and 2 as delete.
            int resId = (1 == style.type) ? R.array.default_color_presets_option_entries
                    : R.array.user_color_presets_option_entries;

            new AlertDialog.Builder(getContext())
                    .setCancelable(true)
                    .setItems(resId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: {
                                    // Duplicate...
                                    StylePresets.Style newStyle = style.copy();
                                    presetManager.addStyle(newStyle);
                                    // Selects the copy in the model directly and refreshes the
                                    // list, then scrolls to the top where the copy is shown.
                                    presetManager.selectStyle(newStyle.id);
                                    presetAdapter.notifyDataSetChanged();
                                    layoutManager.scrollToPosition(0);
                                    break;
                                }
                                case 1: {
                                    // Rename...
                                    editStyleName(position);
                                    break;
                                }
                                case 2: {
                                    // Delete...
                                    if (presetManager.customStyles.size() > position) {
                                        // Move the selection away from the deleted preset
                                        if (presetManager.customStyles.get(position).id
                                                == presetManager.selected.id) {
                                            // If the style being deleted is the selected one, the
                                            // selection moves to the next custom style first. For
                                            // example, deleting index 1 of 3 selects index 2,
                                            // while deleting the last one falls back to the first
                                            // built-in preset.
                                            int next = position + 1;
                                            if (next < presetManager.customStyles.size()) {
                                                presetManager.selected = presetManager.customStyles.get(next);
                                            } else {
                                                presetManager.selected = presetManager.presets.get(0);
                                            }
                                        }
                                        // This runs only when position is within customStyles, so
                                        // a position beyond that list deletes nothing.
                                        presetManager.customStyles.remove(position);
                                    }
                                    presetAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    })
                    .show();

            return true;
        }
    };

    private void editStyleName(final int pos) {
        // The style is captured when the dialog opens. Cancel leaves its name unchanged, and Save
        // applies the text through PresetNameListener.
        final StylePresets.Style selected = presetManager.getStyle(pos);

        int padding
                = getContext().getResources().getDimensionPixelSize(R.dimen.color_picker_alert_dialog_edittext_padding);
        EditText textField = new EditText(getContext());
        textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        textField.setMaxLines(1);
        textField.setText(selected.name);
        textField.setHint(R.string.hint_text_preset_name);

        new AlertDialog.Builder(getContext())
            .setView(textField, padding, padding, padding, 0)
            .setPositiveButton(R.string.dialog_action_save, new PresetNameListener(this, selected, textField, pos))
            .setNegativeButton(R.string.dialog_action_cancel, null)
            .show();
    }

    private AlphaSlider.OnSlideListener alphaListener = new AlphaSlider.OnSlideListener() {
        @Override
        public void onAlphaSliderReleased(AlphaSlider alphaSlider) {
            if (null != listener) {
                // Alpha is reported only when the slider is released, converted from progress
                // 0..100 to 0..1.
                listener.onAlphaChanged(alphaSlider.getProgress() / 100.0f);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.activeColor:
                case R.id.restoreColor: {
                    // Reapply the original color
                    applyColor(restoreColorButton.getColor(), 15);
                    break;
                }
                case R.id.eyeDropper: {
                    // Confirming first means the listener gets onColorConfirmed and the dialog is
                    // dismissed before onEyeDropperRequested is called.
                    confirmAndDismiss();

                    // Notify the listener to launch the eye dropper tool
                    if (null != listener) {
                        listener.onEyeDropperRequested();
                    }
                    break;
                }
                // The default name's number is the count before adding plus one; with 2 custom
                // styles, the format string gets 3.
                case R.id.addPreset: {
                    // A new color preset is added to the top of the list
                    final int newStyleId = presetManager.addStyle(new StylePresets.Style(getString(
                            R.string.color_picker_default_preset_name,
                            Integer.valueOf(presetManager.customStyles.size() + 1))));
                    presetAdapter.notifyItemInserted(0);
                    layoutManager.scrollToPosition(0);

                    selectPreset(newStyleId);
                    break;
                }
                case R.id.colorPreset1:
                    onPresetButtonClicked(0);
                    break;
                case R.id.colorPreset2:
                    onPresetButtonClicked(1);
                    break;
                case R.id.colorPreset3:
                    onPresetButtonClicked(2);
                    break;
                case R.id.colorPreset4:
                    onPresetButtonClicked(3);
                    break;
                case R.id.colorPreset5:
                    onPresetButtonClicked(4);
                    break;
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.colorPreset1:
                    // A long press stores the wheel's current color into that slot, through the
                    // rules in onPresetButtonLongClicked.
                    onPresetButtonLongClicked(0, colorWheel.getActiveColor());
                    break;
                case R.id.colorPreset2:
                    onPresetButtonLongClicked(1, colorWheel.getActiveColor());
                    break;
                case R.id.colorPreset3:
                    onPresetButtonLongClicked(2, colorWheel.getActiveColor());
                    break;
                case R.id.colorPreset4:
                    onPresetButtonLongClicked(3, colorWheel.getActiveColor());
                    break;
                case R.id.colorPreset5:
                    onPresetButtonLongClicked(4, colorWheel.getActiveColor());
                    break;
            }

            // We always return true;
            return true;
        }
    };

    /**
     * Adds spacing between preset list items according to the list direction set in
     * updateOrientation.
     */
    private static final class PresetSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int orientation;
        private final int spacing;

        public PresetSpacingDecoration(int orientation, int spacing) {
            this.orientation = orientation;
            this.spacing = spacing;
        }

        // Along the top or left only first item will have spacing (starting padding)
        // At right and bottom every item will have spacing
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Horizontal example with spacing 8: the first item gets 8 on both sides and the rest
            // get 8 on the right, so every gap and both ends measure 8. Vertical lists follow the
            // same pattern using top and bottom.
            if (LinearLayoutManager.HORIZONTAL == orientation) {
                if (0 == parent.getChildAdapterPosition(view)) {
                    outRect.left = spacing;
                    outRect.right = spacing;
                } else {
                    outRect.right = spacing;
                }
            } else {
                if (0 == parent.getChildAdapterPosition(view)) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            }
        }
    }

}
