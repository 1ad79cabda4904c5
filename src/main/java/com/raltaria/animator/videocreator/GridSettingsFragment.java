/*
 * Dialog that edits whether the canvas grid is shown, along with its line opacity and its
 * horizontal and vertical line spacing, with a live preview drawn by a GridDrawable. newInstance
 * stores the enabled flag and the PlaybackSettings object in fields, and seekbar drags write user
 * changes straight into that same object. The values are saved to and restored from the
 * instance-state bundle across recreation. When the dialog is dismissed inside a StageActivity,
 * the flag and settings are applied to the project, the canvas view and UserSettings.
 */
package com.raltaria.animator.videocreator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltaria.animator.videocreator.canvas.bitmap.PlaybackSettings;
import com.raltaria.animator.videocreator.drawables.GridDrawable;
import com.raltaria.animator.videocreator.prefs.UserSettings;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.security.InvalidParameterException;

/**
 * The fragment which is responsible for changing the user's grid settings.
 * This includes if the grid is shown and its line opacity and line spacing.
 */
public final class GridSettingsFragment extends ResizableDialogFragment {

    /**
     * Mirrors the switch state through checkedListener; onDismiss applies this value.
     */
    private boolean gridEnabled;
    /**
     * Edited in place. thumbnailScale holds line opacity from 0 to 1, thumbnailHeight the
     * horizontal line spacing and thumbnailWidth the vertical line spacing, both in pixels.
     */
    private PlaybackSettings gridSettings;

    private SwitchCompat enableSwitch;
    private GridDrawable gridDrawable;

    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton switchCompat, boolean checked) {
            gridEnabled = checked;
        }
    };

    /**
     * Shared by all three seekbars and told apart by view id. Only calls with fromUser set write
     * to gridSettings, while every call refreshes the label and the preview.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        int startProgress;

        @SuppressLint("SetTextI18n")
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int seekBarId = seekBar.getId();
            switch (seekBarId) {
                case R.id.lineOpacity:
                    opacityText.setText(progress + "%");
                    if (fromUser) {
                        // Progress 0 to 100 maps to 0 to 1, so progress 40 stores 0.4.
                        gridSettings.thumbnailScale = progress / 100f;
                    }
                    // Reads the stored value rather than progress, so on non-user calls the
                    // preview shows the saved opacity.
                    gridDrawable.setLineAlpha(gridSettings.thumbnailScale);
                    break;
                case R.id.horLineSpacing:
                    // The seekbar maximum is 90, so spacing runs from 10 to 100 px; progress 14
                    // gives 24 px.
                    int spacing = progress + 10;
                    horSpacingText.setText(spacing + "px");
                    gridDrawable.setCellHeight(spacing);
                    if (fromUser) {
                        gridSettings.thumbnailHeight = spacing;
                    }
                    break;
                case R.id.verLineSpacing:
                    spacing = progress + 10;
                    verSpacingText.setText(spacing + "px");
                    gridDrawable.setCellWidth(spacing);
                    if (fromUser) {
                        gridSettings.thumbnailWidth = spacing;
                    }
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startProgress = seekBar.getProgress();
            // Touching any seekbar turns the grid on, which also sets gridEnabled through
            // checkedListener.
            enableSwitch.setChecked(true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private TextView opacityText;
    private TextView verSpacingText;
    private TextView horSpacingText;

    /**
     * Rejects null settings because the seek listener and onViewCreated read them without checks.
     * The values live in fields rather than in arguments, so a recreated fragment gets them only
     * from saved state.
     */
    public static GridSettingsFragment newInstance(boolean gridEnabled, PlaybackSettings settings) {
        if (settings == null) {
            throw new InvalidParameterException("GridSettings can't be null!");
        }

        GridSettingsFragment fragment = new GridSettingsFragment();
        fragment.gridEnabled = gridEnabled;
        fragment.gridSettings = settings;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Fc_DialogWhenLarge);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_grid_settings, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)  {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Ignore all touches on the dialog
                return true;
            }
        });

        enableSwitch = view.findViewById(R.id.actionSwitch);
        ImageView gridPreview = view.findViewById(R.id.canvasGridView);
        opacityText = view.findViewById(R.id.lineOpacityText);
        verSpacingText = view.findViewById(R.id.verLineSpacingText);
        horSpacingText = view.findViewById(R.id.horLineSpacingText);
        SeekBar opacitySeek = view.findViewById(R.id.lineOpacity);
        SeekBar verSpacingSeek = view.findViewById(R.id.verLineSpacing);
        SeekBar horSpacingSeek = view.findViewById(R.id.horLineSpacing);

        gridDrawable = new GridDrawable(getContext());
        gridPreview.setImageDrawable(gridDrawable);

        // These maxima fix the ranges decoded in seekListener: 0 to 100 percent for opacity and 0
        // to 90 progress for spacing.
        opacitySeek.setMax(100);
        verSpacingSeek.setMax(90);
        horSpacingSeek.setMax(90);

        SimpleToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setOnSimpleToolbarListener(new SimpleToolbar.ToolbarListener() {
            @Override
            public void onOptionSelected(int option) {
                dismiss();
            }
        });

        // Listeners are attached before any value is set, so the setChecked call below updates
        // gridEnabled through checkedListener.
        enableSwitch.setOnCheckedChangeListener(checkedListener);
        opacitySeek.setOnSeekBarChangeListener(seekListener);
        verSpacingSeek.setOnSeekBarChangeListener(seekListener);
        horSpacingSeek.setOnSeekBarChangeListener(seekListener);

        // After recreation the fields set by newInstance are unset, so the settings are rebuilt
        // from the keys written in onSaveInstanceState. This happens before any value is pushed to
        // the widgets.
        if (savedInstanceState != null) {
            boolean enabled = savedInstanceState.getBoolean("gridEnabled");
            PlaybackSettings settings = new PlaybackSettings();
            settings.thumbnailScale = savedInstanceState.getFloat("opacity");
            settings.thumbnailHeight = savedInstanceState.getInt("hSpacing");
            settings.thumbnailWidth = savedInstanceState.getInt("vSpacing");
            gridEnabled = enabled;
            gridSettings = settings;
        }

        enableSwitch.setChecked(gridEnabled);

        // Each setProgress is followed by a direct listener call with fromUser false, because
        // setProgress does not notify when the value is unchanged. This fills the labels and the
        // preview without writing back; for example, a width of 30 becomes progress 20 and the
        // label 30px.
        opacitySeek.setProgress((int) (gridSettings.thumbnailScale * 100));
        seekListener.onProgressChanged(opacitySeek, opacitySeek.getProgress(), false);
        verSpacingSeek.setProgress(gridSettings.thumbnailWidth - 10);
        seekListener.onProgressChanged(verSpacingSeek, verSpacingSeek.getProgress(), false);
        horSpacingSeek.setProgress(gridSettings.thumbnailHeight - 10);
        seekListener.onProgressChanged(horSpacingSeek, horSpacingSeek.getProgress(), false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gridSettings != null) {
            // The flag is read from the switch, which checkedListener keeps in step with
            // gridEnabled.
            boolean isEnabled = enableSwitch.isChecked();

            outState.putBoolean("gridEnabled", isEnabled);
            outState.putFloat("opacity", gridSettings.thumbnailScale);
            outState.putInt("hSpacing", gridSettings.thumbnailHeight);
            outState.putInt("vSpacing", gridSettings.thumbnailWidth);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        FragmentActivity activity = getActivity();
        // Changes reach the project only under a StageActivity with non-null settings; otherwise
        // nothing is applied beyond the in-place edits to gridSettings.
        if (activity instanceof StageActivity) {
            StageActivity stageActivity = (StageActivity) activity;
            if (gridSettings != null) {
                boolean enabled = gridEnabled;
                PlaybackSettings settings = gridSettings;

                stageActivity.project.gridEnabled = enabled;
                stageActivity.project.gridSettings = settings;
                stageActivity.canvasView.applyGridSettings(settings, true);
                stageActivity.canvasView.setGridEnabled(enabled);

                UserSettings.setGridEnabled(enabled);
                UserSettings.setGridSettings(settings, false);
            }
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Re-inflates the layout under the new configuration and copies its layout state onto the
        // live view. It then sets the divider's visibility to match the fresh layout.
        ViewGroup root = (ViewGroup) inflater
                .inflate(R.layout.fragment_grid_settings, null);
        View view = getView();
        StageActivity.copyLayoutState(getView(), root);
        view.findViewById(R.id.divider).setVisibility(root.findViewById(R.id.divider).getVisibility());
    }
}
