/*
 * Shows a frameless dialog where the user picks an output canvas size from a preset list or types
 * a custom width and height, along with an output format. Arguments packed by newInstance seed the
 * fields in onViewCreated. Preset taps, text edits and format clicks all go through setCanvas and
 * selectFormat, which keep aspectRatio, currentCanvas and formatId in step with the widgets. The
 * two text watchers check the custom-canvas feature, validate each edit, optionally keep the ratio
 * locked and toggle the toolbar's right button. Applying writes the current selection into the
 * host activity, optionally after a scale type prompt, and then closes the dialog.
 */
package com.raltaria.animator.videocreator;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.raltaria.animator.videocreator.canvas.CanvasPreset;
import com.raltaria.animator.videocreator.features.AppFeature;
import com.raltaria.animator.videocreator.popup.ScaleTypeDialog;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.raltaria.animator.videocreator.widget.adapter.CanvasSizeAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * Dialog for selecting canvas size.
 */
public class CanvasSizeDialog extends DialogFragment {

    private TextInputLayout widthLayout;
    private TextInputLayout heightLayout;
    private ImageButton ratioLockButton;
    private View mp4Option;
    private View gifOption;
    private View pngSeqOption;

    private CanvasSizeAdapter presetAdapter;
    private SimpleToolbar toolbar;
    private ScaleTypeDialog scaleTypeSelector;

    /**
     * Width divided by height of the last canvas passed to setCanvas. The ratio lock derives the
     * other field from it, and the apply option compares it with originalCanvasRatio.
     */
    private float aspectRatio;
    /**
     * Output format last passed to selectFormat, using that method's 0/1/2 codes; only the
     * movie-builder host reads it on apply.
     */
    private int formatId;
    /**
     * Seeded from the arguments, then replaced by the ScaleTypeDialog callback just before it
     * applies.
     */
    private int scaleType;
    /**
     * Width-to-height ratio of the project's own canvas, used only to decide whether to ask for a
     * scale type first.
     */
    private float originalCanvasRatio;
    /**
     * The selection that apply writes to the host. It changes only through setCanvas, so a typed
     * size that fails validation never reaches it.
     */
    private CanvasPreset currentCanvas;
    /**
     * Last valid custom size, also handed to the adapter as its custom entry.
     */
    private CanvasPreset customCanvas;

    /**
     * Stores the preset id, its width and height, and the other settings as arguments so the
     * framework can recreate the dialog. A formatId of -1 tells onViewCreated to take the format
     * from the preset instead.
     */
    public static CanvasSizeDialog newInstance(
            CanvasPreset initial, int formatId, int scaleType, float originalRatio) {
        Bundle args = new Bundle();
        args.putInt("presetId", initial.presetType);
        args.putInt("w", initial.width);
        args.putInt("h", initial.height);
        args.putInt("formatId", formatId);
        args.putInt("scaleType", scaleType);
        args.putFloat("originalCanvasRatio", originalRatio);
        CanvasSizeDialog dialog = new CanvasSizeDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_canvas_size_picker, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here because DialogFragment only honours setStyle before its dialog is
        // created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Fc_Dialog_CanvasSizePicker);

        // Built once per fragment; choosing a scale type stores it and then runs the same apply
        // path as the toolbar.
        scaleTypeSelector = new ScaleTypeDialog(getActivity(),
                new ScaleTypeDialog.ScaleTypeListener() {
                    @Override
                    public void onScaleTypeSelected(int scaleType) {
                        CanvasSizeDialog.this.scaleType = scaleType;
                        applyAndDismiss();
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returning true consumes every touch on the root view, so taps on empty parts of the
        // dialog do not fall through to views beneath it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        ratioLockButton = (ImageButton)view.findViewById(R.id.ratioLock);
        widthLayout = (TextInputLayout)view.findViewById(R.id.widthEdit);
        heightLayout = (TextInputLayout)view.findViewById(R.id.heightEdit);
        mp4Option = view.findViewById(R.id.formatMP4);
        gifOption = view.findViewById(R.id.formatGIF);
        pngSeqOption = view.findViewById(R.id.formatPNGSEQ);
        View formats = view.findViewById(R.id.format);

        // The format row is shown for every host, although the project editor's apply path ignores
        // the format.
        formats.setVisibility(View.VISIBLE);

        // set ratio lock button initial state : true
        ratioLockButton.setActivated(true);

        RecyclerView presetRecyclerView = (RecyclerView)view.findViewById(R.id.sizePresets);
        presetRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Preset taps reach presetListener, which calls setCanvas with both size and format
        // updates.
        CanvasSizeAdapter adapter = new CanvasSizeAdapter();
        adapter.selectionListener = presetListener;
        presetRecyclerView.setAdapter(adapter);
        presetAdapter = adapter;

        toolbar = (SimpleToolbar)view.findViewById(R.id.toolbar);
        toolbar.setOnSimpleToolbarListener(new SimpleToolbar.ToolbarListener() {
            @Override public void onOptionSelected(int option) {
                // 0 closes the dialog, 2 applies the selection
                switch (option) {
                    case 0:
                        dismiss();
                        break;
                    case 2:
                        // Applying only works when the host is BuildMovieActivity or
                        // EditProjectActivity. Under any other host the apply option does nothing.
                        // A movie size whose ratio differs from the project canvas first asks
                        // fit or crop; the chosen scale type is then applied.
                        if (getActivity() instanceof BuildMovieActivity
                                && aspectRatio != originalCanvasRatio) {
                            scaleTypeSelector.show();
                        } else {
                            applyAndDismiss();
                        }
                        break;
                }
            }
        });

        ratioLockButton.setOnClickListener(formatClickListener);
        mp4Option.setOnClickListener(formatClickListener);
        gifOption.setOnClickListener(formatClickListener);
        pngSeqOption.setOnClickListener(formatClickListener);
        widthLayout.setHintTextAppearance(R.style.TextAppearance_Fc_Label);
        heightLayout.setHintTextAppearance(R.style.TextAppearance_Fc_Label);
        // The watchers are attached before the initial values are written. setCanvas below
        // detaches them around its setText calls, so filling the fields does not run the feature
        // check or validation.
        widthLayout.getEditText().addTextChangedListener(widthWatcher);
        heightLayout.getEditText().addTextChangedListener(heightWatcher);

        // Set initial values; a passed format ID takes precedence over the preset's format.
        Bundle args = getArguments();
        // An id that resolves to no preset is rebuilt as a custom size from the stored width and
        // height.
        CanvasPreset initialCanvas = CanvasPreset.forPreset(args.getInt("presetId"));
        if (initialCanvas == null) {
            initialCanvas = CanvasPreset.createCustom(
                    getResources(), args.getInt("w"), args.getInt("h"));
        }

        // Preset id 0 marks a custom size
        if (initialCanvas.presetType == 0) {
            // Registering the size with the adapter is what lets the scroll step below treat it as
            // the last list item.
            customCanvas = initialCanvas;
            presetAdapter.setCustomSize(customCanvas);
        }

        int formatOverride = args.getInt("formatId");
        // Without a passed format, setCanvas derives one from the preset through tumblrCode.
        if (-1 == formatOverride) {
            setCanvas(initialCanvas, true, true);
        } else {
            // Set format
            selectFormat(formatOverride);

            // Keep the format selected above.
            setCanvas(initialCanvas, true, false);
        }

        // These are read after setCanvas because it does not use them; they only matter when
        // applying.
        scaleType = args.getInt("scaleType");
        originalCanvasRatio = args.getFloat("originalCanvasRatio");

        // Scroll to the initial preset
        int presetId = initialCanvas.presetType;
        int position = 0;
        // A custom initial size scrolls to the last adapter item. Otherwise the preset array is
        // searched by id, and position stays 0 if nothing matches.
        if (presetAdapter.customSize == null || presetAdapter.customSize.presetType != presetId) {
            for (int x = 0; x < CanvasPreset.presets.length; ++x) {
                if (CanvasPreset.presets[x].presetType == presetId) {
                    position = x;
                    break;
                }
            }
        } else {
            position = presetAdapter.getItemCount() - 1;
        }
        presetRecyclerView.scrollToPosition(position);
    }

    /**
     * Converts field text to an int, returning 0 for anything Integer.parseInt rejects, such as
     * "12a", a lone "-" or a value above Integer.MAX_VALUE. validateSize then reports that 0 as
     * too small.
     */
    private static int parseDimension(String dim) {
        try {
            return Integer.parseInt(dim);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Makes preset the current selection. With updateSize, both fields are rewritten and their
     * errors cleared, with the watchers detached so the writes do not re-enter validation. With
     * updateFormat, the format is replaced by the one tumblrCode maps from the preset id.
     */
    private void setCanvas(CanvasPreset preset, boolean updateSize, boolean updateFormat) {
        if (updateSize) {
            widthLayout.setError(null);
            heightLayout.setError(null);
            widthLayout.getEditText().removeTextChangedListener(widthWatcher);
            heightLayout.getEditText().removeTextChangedListener(heightWatcher);
            widthLayout.getEditText().setText("" + preset.width);
            heightLayout.getEditText().setText("" + preset.height);
            widthLayout.getEditText().addTextChangedListener(widthWatcher);
            heightLayout.getEditText().addTextChangedListener(heightWatcher);
        }

        // Recomputed on every call, even when the fields are left alone. For example, 1280x720
        // gives 1.7777778, and 720x1280 gives 0.5625.
        aspectRatio = (float) preset.width / preset.height;
        presetAdapter.setSelectedIndex(preset.presetType);
        currentCanvas = preset;

        if (updateFormat) {
            selectFormat(CanvasPreset.tumblrCode(preset.presetType));
        }
    }

    /**
     * Deactivates all three options, then activates the one for formatId. An id outside 0 to 2
     * leaves none highlighted but is still stored.
     */
    private void selectFormat(int formatId) {
        mp4Option.setActivated(false);
        pngSeqOption.setActivated(false);
        gifOption.setActivated(false);
        // 0: MP4, 1: GIF, 2: PNG sequence
        switch (formatId) {
            case 0:
                mp4Option.setActivated(true);
                break;
            case 1:
                gifOption.setActivated(true);
                break;
            case 2:
                pngSeqOption.setActivated(true);
                break;
            default:
                break;
        }
        this.formatId = formatId;
    }

    /**
     * Writes canvas, format and scale type into the host's movie settings and updates its info
     * label. The PNG sequence hint is shown only for format 2. The project editor takes the canvas
     * alone. Nothing happens, and the dialog stays open, under any other host.
     */
    private void applyAndDismiss() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BuildMovieActivity) {
            BuildMovieActivity buildMovieActivity = (BuildMovieActivity)activity;
            buildMovieActivity.settings.canvas = currentCanvas;
            buildMovieActivity.settings.outputFormat = formatId;
            buildMovieActivity.settings.scaleType = scaleType;
            // The label combines the canvas label with a suffix that BuildMovieActivity derives
            // from the format.
            buildMovieActivity.formatButton.setText(
                    currentCanvas.label + BuildMovieActivity.formatSuffix(formatId));
            if (2 == formatId) {
                buildMovieActivity.transparentBgSetting.setVisibility(View.VISIBLE);
            } else {
                buildMovieActivity.transparentBgSetting.setVisibility(View.GONE);
            }
            dismiss();
        } else if (activity instanceof EditProjectActivity) {
            EditProjectActivity editor = (EditProjectActivity) activity;
            editor.projectState.canvasPreset = currentCanvas;
            editor.canvasSizeButton.setText(currentCanvas.label);
            dismiss();
        }
    }

    /**
     * A preset tap drops focus from both size fields, then rewrites them with the preset's size
     * and format.
     */
    private CanvasSizeAdapter.OnCanvasSizeSelectedListener presetListener
            = new CanvasSizeAdapter.OnCanvasSizeSelectedListener() {
        @Override
        public void onCanvasSizeSelected(CanvasPreset preset) {
            widthLayout.clearFocus();
            heightLayout.clearFocus();
            setCanvas(preset, true, true);
        }
    };

    /**
     * Handles each edit of the width field. oldV keeps the text from just before the edit so it
     * can be put back when custom sizes are unavailable.
     */
    private TextWatcher widthWatcher = new TextWatcher() {

        String oldV;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            oldV = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Custom canvas not available: restore the previous value
            if (!((BaseActivity) getActivity()).checkFeatureAvailable(
                    AppFeature.FEATURE_CUSTOM_CANVAS, true)) {
                // The watcher is detached while restoring, so that setText does not call back into
                // this method and run the feature check again.
                widthLayout.getEditText().removeTextChangedListener(CanvasSizeDialog.this.widthWatcher);

                //reset old not valid val
                widthLayout.getEditText().setText(oldV);
                widthLayout.getEditText().addTextChangedListener(CanvasSizeDialog.this.widthWatcher);
            } else {
                // An empty field gets an error and leaves the canvas and the other field
                // unchanged.
                int w = 0;
                if (s.length() > 0) {
                    w = parseDimension(s.toString());

                    // Apply ratio
                    CanvasPreset alteredSize;
                    // With the lock on, the height follows the width through aspectRatio. At 16:9,
                    // typing 1920 writes round(1920 / 1.7777778) = 1080 into the height field,
                    // with the height watcher detached.
                    if (ratioLockButton.isActivated()) {
                        alteredSize = CanvasPreset.createCustom(getResources(),
                                w, Math.round(w / aspectRatio));
                        heightLayout.getEditText().removeTextChangedListener(heightWatcher);
                        heightLayout.getEditText().setText("" + alteredSize.height);
                        heightLayout.getEditText().addTextChangedListener(heightWatcher);
                    } else {
                        // With the lock off, the height is the one shown in the height field.
                        alteredSize = CanvasPreset.createCustom(getResources(),
                                w, parseDimension(heightLayout.getEditText().getText().toString()));
                    }
                    // Both fields are validated because a derived height can fail even when the
                    // width passes. Only a pair that passes becomes the custom entry and current
                    // canvas, so a partial entry such as "1" on the way to "1920" leaves
                    // aspectRatio at the last valid size's ratio.
                    boolean wOk = validateSize(widthLayout, alteredSize.width);
                    boolean hOk = validateSize(heightLayout, alteredSize.height);
                    if (wOk && hOk) {
                        customCanvas = alteredSize;
                        presetAdapter.setCustomSize(customCanvas);
                        setCanvas(customCanvas, false, false);
                    }
                } else {
                    widthLayout.setError(getString(R.string.canvas_size_custom_empty_error_label));
                }

                // Error means button should be disabled
                updateRightButton();
            }
        }
    };

    /**
     * Mirrors widthWatcher with the roles swapped: here the width is derived or read from its
     * field.
     */
    private TextWatcher heightWatcher = new TextWatcher() {

        String oldV;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            oldV = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Custom canvas not available: restore the previous value
            if (!((BaseActivity) getActivity()).checkFeatureAvailable(
                    AppFeature.FEATURE_CUSTOM_CANVAS, true)) {
                // Same detach, restore, reattach order as in the width watcher, for the same
                // reason.
                heightLayout.getEditText()
                        .removeTextChangedListener(CanvasSizeDialog.this.heightWatcher);

                //reset old not valid val
                heightLayout.getEditText().setText(oldV);
                heightLayout.getEditText()
                        .addTextChangedListener(CanvasSizeDialog.this.heightWatcher);
            } else {
                int h = 0;
                if (s.length() > 0) {
                    h = parseDimension(s.toString());

                    // Apply ratio
                    CanvasPreset alteredSize;
                    // With the lock on, the width is round(h * aspectRatio). For example, 720 at
                    // 16:9 gives 1280.
                    if (ratioLockButton.isActivated()) {
                        alteredSize = CanvasPreset.createCustom(getResources(),
                                Math.round(h * aspectRatio), h);
                        widthLayout.getEditText().removeTextChangedListener(widthWatcher);
                        widthLayout.getEditText().setText("" + alteredSize.width);
                        widthLayout.getEditText().addTextChangedListener(widthWatcher);
                    } else {
                        alteredSize = CanvasPreset.createCustom(getResources(),
                                parseDimension(widthLayout.getEditText().getText().toString()), h);
                    }
                    boolean wOk = validateSize(widthLayout, alteredSize.width);
                    boolean hOk = validateSize(heightLayout, alteredSize.height);
                    if (wOk && hOk) {
                        customCanvas = alteredSize;
                        presetAdapter.setCustomSize(customCanvas);
                        setCanvas(customCanvas, false, false);
                    }
                } else {
                    // Only this field's error is set; any error already on the width field stays
                    // as it was.
                    heightLayout.setError(getString(R.string.canvas_size_custom_empty_error_label));
                }

                // Error means button should be disabled
                updateRightButton();
            }
        }
    };

    /**
     * Accepts even values from 100 up to CanvasPreset.defaultWidth inclusive, and applies that
     * same upper bound to heights. The checks run in that order, so each value gets one message:
     * 99 is too small rather than odd. A locked width of 1000 at 16:9 derives a height of 563,
     * which is odd, if 563 is within the bound.
     */
    private boolean validateSize(TextInputLayout sizeLayout, int sizeValue) {
        boolean valid = false;
        if (100 > sizeValue) {
            sizeLayout.setError(getString(R.string.canvas_size_custom_too_small_error_label));
        } else if (CanvasPreset.defaultWidth < sizeValue) {
            sizeLayout.setError(getString(R.string.canvas_size_custom_too_large_error_label));
        } else if (0 != sizeValue % 2) {
            sizeLayout.setError(getString(R.string.canvas_size_custom_odd_value_error_label));
        } else {
            // Clearing the error is what lets updateRightButton re-enable the button once both
            // fields pass.
            sizeLayout.setError(null);
            valid = true;
        }

        return valid;
    }

    private void updateRightButton() {
        // An error counts only if it is non-null and non-empty, matching how validateSize clears
        // errors with null.
        boolean errorW = widthLayout.getError() != null && widthLayout.getError().length() > 0;
        boolean errorH = heightLayout.getError() != null && heightLayout.getError().length() > 0;
        // The right toolbar button stays disabled while either field shows an error, so an invalid
        // typed size cannot be confirmed.
        toolbar.setRightButtonDisabled(errorW || errorH);
    }

    /**
     * Shared by the ratio lock and the three format options, and dispatched on the clicked view's
     * id.
     */
    private View.OnClickListener formatClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ratioLock:
                    // This only flips the activated state; the watchers read it on the next edit,
                    // and the values already shown are left alone.
                    if (ratioLockButton.isActivated()){
                        ratioLockButton.setActivated(false);
                    } else {
                        ratioLockButton.setActivated(true);
                    }
                    break;
                case R.id.formatMP4:
                    selectFormat(0);
                    break;
                case R.id.formatGIF:
                    selectFormat(1);
                    break;
                case R.id.formatPNGSEQ:
                    // PNG sequence output is gated by a feature check. When the check fails,
                    // selectFormat runs again with the current formatId, so the highlight stays on
                    // the existing choice.
                    if (((BaseActivity) getActivity()).checkFeatureAvailable(
                            AppFeature.FEATURE_BUILD_PNG_SEQUENCE, true)) {
                        selectFormat(2);
                    } else {
                        selectFormat(formatId);
                    }
                    break;
            }
        }
    };
}
