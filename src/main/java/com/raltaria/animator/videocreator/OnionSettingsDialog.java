/*
 * Lets the user edit onion skinning settings in a dialog with a live preview, and applies them to
 * the host StageActivity when the dialog closes. newInstance stores the enabled flag and an
 * OnionSettings reference, which the switch and seek bar listeners then change in place. Every
 * seek bar change goes through applyBeforeSeek or applyAfterSeek, which update the settings, the
 * value label and the preview. onViewCreated binds the views, restores any state saved by
 * onSaveInstanceState, pushes the current values into the bars, and only then attaches the
 * listeners. onDismiss writes the result to the project, the frame controller and the saved user
 * defaults.
 */
package com.raltaria.animator.videocreator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltaria.animator.videocreator.com.animation.animator.videocreator.widget.OnionPreviewView;
import com.raltaria.animator.videocreator.features.AppFeature;
import com.raltaria.animator.videocreator.prefs.UserSettings;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.canvas.OnionSettings;

import java.security.InvalidParameterException;

/**
 * Dialog used to edit project onion skinning settings.
 */
public final class OnionSettingsDialog extends ResizableDialogFragment {

    // view references

    private OnionPreviewView previewView;
    /**
     * Value labels for the before panel; applyBeforeSeek rewrites them on each progress change, so
     * they are kept as fields.
     */
    private TextView beforeFramesText;
    private TextView beforeStartOpacityText;
    private TextView beforeEndOpacityText;
    private TextView beforeSkipFramesText;
    private TextView afterFramesText;
    private TextView afterStartOpacityText;
    private TextView afterEndOpacityText;
    private TextView afterSkipFramesText;

    /**
     * Collapsible panel bodies and the header views that toggle them; the activated state of a
     * header records whether its panel is open, and onSaveInstanceState saves it.
     */
    private View beforeFramesContent;
    private View afterFramesContent;
    private View beforeFramesExpand;
    private View afterFramesExpand;

    // init data

    private boolean onionEnabled;

    /**
     * Edited in place by the listeners. It is the object passed to newInstance until a state
     * restore replaces it with a fresh instance.
     */
    private OnionSettings settings;

    /**
     * Throws when settings is null, because every listener and onDismiss dereference it without a
     * check.
     */
    public static OnionSettingsDialog newInstance(boolean onionEnabled, OnionSettings settings) {
        if (settings == null)
            throw new InvalidParameterException("OnionSettings can't be null!");

        OnionSettingsDialog dialog = new OnionSettingsDialog();
        dialog.onionEnabled = onionEnabled;
        dialog.settings = settings;
        return dialog;
    }

    // listeners

    private CompoundButton.OnCheckedChangeListener traditionalColorListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // The main switch and the traditional colours toggle share this listener, so the view
            // id decides which value changes.
            switch (compoundButton.getId()) {
                case R.id.actionSwitch:
                    onionEnabled = checked;
                    break;

                case R.id.traditionalColorsToggle:
                    // The settings and the preview change only when the feature check passes;
                    // otherwise the toggle is set back to its previous state.
                    if (isOnionFeatureAvailable()) {
                        settings.traditionalColorEnabled = checked;
                        previewView.setTraditionColorEnabled(checked);
                    } else {
                        compoundButton.setChecked(!checked);
                    }
                    break;
            }
        }
    };

    /**
     * The before and after panels inflate the same sub-layout, so their bars share ids such as
     * R.id.framesSeek. A separate listener per panel is what tells the two sides apart.
     */
    private SeekBar.OnSeekBarChangeListener beforeSeekListener = new SeekBar.OnSeekBarChangeListener() {
        // Progress at the start of a drag. All four bars of the panel share this field, which
        // works because only one bar is dragged at a time.
        private int startProgress;

        @SuppressLint("SetTextI18n")
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            applyBeforeSeek(seekBar.getId(), progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // During the drag, onProgressChanged has already written each new value into settings,
            // so an unavailable feature needs an explicit rollback here.
            if (!isOnionFeatureAvailable()) {
                // revert change

                seekBar.setProgress(startProgress);
                // The setProgress call above reports fromUser as false, which refreshes the label
                // and preview but not settings. This second call with true writes the original
                // value back into settings.
                applyBeforeSeek(seekBar.getId(), startProgress, true);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener afterSeekListener = new SeekBar.OnSeekBarChangeListener() {
        private int startProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            applyAfterSeek(seekBar.getId(), progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!isOnionFeatureAvailable()) {
                // revert change

                seekBar.setProgress(startProgress);
                applyAfterSeek(seekBar.getId(), startProgress, true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_Fc_DialogWhenLarge);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onion_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        previewView = (OnionPreviewView) view.findViewById(R.id.onionPreview);
        SwitchCompat actionSwitch = (SwitchCompat) view.findViewById(R.id.actionSwitch);
        SwitchCompat traditionalColorsToggle = (SwitchCompat) view.findViewById(R.id.traditionalColorsToggle);
        View item;

        // setup before frames options content

        item = view.findViewById(R.id.beforeFramesOptions);
        // Both panels use one layout, so the heading text is set here to tell the before panel
        // from the after panel.
        TextView beforeFramesLabel = (TextView) item.findViewById(R.id.labelFrames);
        beforeFramesLabel.setText(R.string.label_onion_frames_before);
        SeekBar beforeFramesSeek = (SeekBar) item.findViewById(R.id.framesSeek);
        SeekBar beforeStartOpacitySeek = (SeekBar) item.findViewById(R.id.startOpacitySeek);
        SeekBar beforeEndOpacitySeek = (SeekBar) item.findViewById(R.id.endOpacitySeek);
        SeekBar beforeSkipFramesSeek = (SeekBar) item.findViewById(R.id.skipFramesSeek);

        beforeFramesText = (TextView) item.findViewById(R.id.framesText);
        beforeStartOpacityText = (TextView) item.findViewById(R.id.startOpacityText);
        beforeEndOpacityText = (TextView) item.findViewById(R.id.endOpacityText);
        beforeSkipFramesText = (TextView) item.findViewById(R.id.skipFramesText);

        beforeFramesContent = item.findViewById(R.id.framesExpandContent);
        beforeFramesExpand = item.findViewById(R.id.framesExpand);

        // setup after frames options content

        item = view.findViewById(R.id.afterFramesOptions);
        TextView afterFramesLabel = (TextView) item.findViewById(R.id.labelFrames);
        afterFramesLabel.setText(R.string.label_onion_frames_after);
        SeekBar afterFramesSeek = (SeekBar) item.findViewById(R.id.framesSeek);
        SeekBar afterStartOpacitySeek = (SeekBar) item.findViewById(R.id.startOpacitySeek);
        SeekBar afterEndOpacitySeek = (SeekBar) item.findViewById(R.id.endOpacitySeek);
        SeekBar afterSkipFramesSeek = (SeekBar) item.findViewById(R.id.skipFramesSeek);

        afterFramesText = (TextView) item.findViewById(R.id.framesText);
        afterStartOpacityText = (TextView) item.findViewById(R.id.startOpacityText);
        afterEndOpacityText = (TextView) item.findViewById(R.id.endOpacityText);
        afterSkipFramesText = (TextView) item.findViewById(R.id.skipFramesText);

        afterFramesContent = item.findViewById(R.id.framesExpandContent);
        afterFramesExpand = item.findViewById(R.id.framesExpand);

        SimpleToolbar toolbar = (SimpleToolbar) view.findViewById(R.id.toolbar);

        // setup.

        beforeFramesSeek.setMax(5);
        beforeStartOpacitySeek.setMax(100);
        beforeEndOpacitySeek.setMax(100);
        // Bar progress 0..9 maps to skipFrames 1..10 through the +1 in the apply methods.
        beforeSkipFramesSeek.setMax(9);

        afterFramesSeek.setMax(5);
        afterStartOpacitySeek.setMax(100);
        afterSkipFramesSeek.setMax(100);
        afterSkipFramesSeek.setMax(9);

        // setup toolbar

        toolbar.setOnSimpleToolbarListener(new SimpleToolbar.ToolbarListener() {
            @Override
            public void onOptionSelected(int optionId) {
                dismiss();
            }
        });

        // setup options panels

        beforeFramesExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening one panel always closes the other, so at most one panel body is visible.
                view.setActivated(!view.isActivated());
                animateSection(beforeFramesContent, view.isActivated());
                afterFramesExpand.setActivated(false);
                animateSection(afterFramesContent, false);
            }
        });

        afterFramesExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setActivated(!view.isActivated());
                animateSection(afterFramesContent, view.isActivated());
                beforeFramesExpand.setActivated(false);
                animateSection(beforeFramesContent, false);
            }
        });

        // restore instance state

        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState exactly, including
            // "traditionColorEnabled".
            onionEnabled = savedInstanceState.getBoolean("onionEnabled");

            // A new OnionSettings is built from the bundle, so after a restore the dialog no
            // longer edits the object given to newInstance. onDismiss still hands the restored
            // object to the project.
            settings = new OnionSettings();
            settings.traditionalColorEnabled = savedInstanceState.getBoolean("traditionColorEnabled");
            settings.before.frameCount = savedInstanceState.getInt("beforeFrameCount");
            settings.before.skipFrames = savedInstanceState.getInt("beforeSkipFrames");
            settings.before.startOpacity = savedInstanceState.getFloat("beforeStartOpacity");
            settings.before.endOpacity = savedInstanceState.getFloat("beforeEndOpacity");
            settings.after.frameCount = savedInstanceState.getInt("afterFrameCount");
            settings.after.skipFrames = savedInstanceState.getInt("afterSkipFrames");
            settings.after.startOpacity = savedInstanceState.getFloat("afterStartOpacity");
            settings.after.endOpacity = savedInstanceState.getFloat("afterEndOpacity");

            // When neither flag is set, both panels keep the visibility given by the layout.
            if (savedInstanceState.getBoolean("beforeOptionsExpanded")) {
                beforeFramesExpand.setActivated(true);
                afterFramesExpand.setActivated(false);

                beforeFramesContent.setVisibility(View.VISIBLE);
                afterFramesContent.setVisibility(View.GONE);
            } else if (savedInstanceState.getBoolean("afterOptionsExpanded")) {
                beforeFramesExpand.setActivated(false);
                afterFramesExpand.setActivated(true);

                beforeFramesContent.setVisibility(View.GONE);
                afterFramesContent.setVisibility(View.VISIBLE);
            }
        }

        // setup initial settings.

        actionSwitch.setChecked(onionEnabled);
        // The switches are set before their listener is attached, so these calls skip the feature
        // check.
        traditionalColorsToggle.setChecked(settings.traditionalColorEnabled);
        previewView.setTraditionColorEnabled(settings.traditionalColorEnabled);

        // No listener is attached yet, so each setProgress is followed by a manual
        // onProgressChanged to fill the label and preview. Passing true also writes the bar value
        // back into settings; for example, a startOpacity of 0.357 becomes progress 35 and is
        // stored as 0.35.
        beforeFramesSeek.setProgress(settings.before.frameCount);
        beforeSeekListener.onProgressChanged(beforeFramesSeek, beforeFramesSeek.getProgress(), true);
        // skipFrames is 1-based while the bar is 0-based; skipFrames 3 becomes progress 2.
        beforeSkipFramesSeek.setProgress(settings.before.skipFrames - 1);
        beforeSeekListener.onProgressChanged(beforeSkipFramesSeek, beforeSkipFramesSeek.getProgress(), true);
        beforeStartOpacitySeek.setProgress((int) (settings.before.startOpacity * 100));
        beforeSeekListener.onProgressChanged(beforeStartOpacitySeek, beforeStartOpacitySeek.getProgress(), true);
        beforeEndOpacitySeek.setProgress((int) (settings.before.endOpacity * 100));
        beforeSeekListener.onProgressChanged(beforeEndOpacitySeek, beforeEndOpacitySeek.getProgress(), true);

        afterFramesSeek.setProgress(settings.after.frameCount);
        afterSeekListener.onProgressChanged(afterFramesSeek, afterFramesSeek.getProgress(), true);
        afterSkipFramesSeek.setProgress(settings.after.skipFrames - 1);
        afterSeekListener.onProgressChanged(afterSkipFramesSeek, afterSkipFramesSeek.getProgress(), true);
        afterStartOpacitySeek.setProgress((int) (settings.after.startOpacity * 100));
        afterSeekListener.onProgressChanged(afterStartOpacitySeek, afterStartOpacitySeek.getProgress(), true);
        afterEndOpacitySeek.setProgress((int) (settings.after.endOpacity * 100));
        afterSeekListener.onProgressChanged(afterEndOpacitySeek, afterEndOpacitySeek.getProgress(), true);

        // setup listeners

        actionSwitch.setOnCheckedChangeListener(traditionalColorListener);
        traditionalColorsToggle.setOnCheckedChangeListener(traditionalColorListener);

        // From here on, user edits reach the apply methods and the feature-check rollback in
        // onStopTrackingTouch.
        beforeFramesSeek.setOnSeekBarChangeListener(beforeSeekListener);
        beforeStartOpacitySeek.setOnSeekBarChangeListener(beforeSeekListener);
        beforeEndOpacitySeek.setOnSeekBarChangeListener(beforeSeekListener);
        beforeSkipFramesSeek.setOnSeekBarChangeListener(beforeSeekListener);
        afterFramesSeek.setOnSeekBarChangeListener(afterSeekListener);
        afterStartOpacitySeek.setOnSeekBarChangeListener(afterSeekListener);
        afterEndOpacitySeek.setOnSeekBarChangeListener(afterSeekListener);
        afterSkipFramesSeek.setOnSeekBarChangeListener(afterSeekListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every value that onViewCreated reads back is saved here, including which panel is open.
        outState.putBoolean("onionEnabled", onionEnabled);

        outState.putBoolean("traditionColorEnabled", settings.traditionalColorEnabled);
        outState.putInt("beforeFrameCount", settings.before.frameCount);
        outState.putInt("beforeSkipFrames", settings.before.skipFrames);
        outState.putFloat("beforeStartOpacity", settings.before.startOpacity);
        outState.putFloat("beforeEndOpacity", settings.before.endOpacity);
        outState.putInt("afterFrameCount", settings.after.frameCount);
        outState.putInt("afterSkipFrames", settings.after.skipFrames);
        outState.putFloat("afterStartOpacity", settings.after.startOpacity);
        outState.putFloat("afterEndOpacity", settings.after.endOpacity);

        outState.putBoolean("beforeOptionsExpanded", beforeFramesExpand.isActivated());
        outState.putBoolean("afterOptionsExpanded", afterFramesExpand.isActivated());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast requires the host to be a StageActivity. If the dialog is no longer attached,
        // the edits are dropped and only the superclass dismissal runs.
        final StageActivity activity = (StageActivity) getActivity();
        if (activity != null) {
            final boolean onionEnabled = OnionSettingsDialog.this.onionEnabled;
            final OnionSettings onionSettings = settings;

            // update project

            activity.project.onionEnabled = onionEnabled;
            // The project takes the same settings object the dialog edited, not a copy.
            activity.project.onionSettings = onionSettings;

            // update caches

            activity.framesManager.setTraditionalOnionEnabled(onionSettings.traditionalColorEnabled);

            // update controller

            activity.frameController.setOnionEnabled(onionEnabled, false);
            // The false flag is passed to both setters because a single setOnionFrames call follows.
            activity.frameController.setOnionSettings(onionSettings, false);

            // refresh onion skins

            activity.frameController.setOnionFrames(activity.frameController.currentFrame,
                    activity.framesAdapter.cursor, true);

            // save as default

            UserSettings.setOnionEnabled(onionEnabled);
            // The settings are stored as the user default, so later projects start from them.
            UserSettings.setOnionSettings(onionSettings, false);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // detect layout state based on new configuration

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A throwaway copy of the layout is inflated under the new configuration, so that
        // resource-qualified layout differences can be read from it without rebuilding the live
        // view.
        ViewGroup dummyLayout = (ViewGroup) inflater.inflate(R.layout.fragment_onion_settings, null);

        View root = getView();
        // The live root and the fresh layout are passed to StageActivity.copyLayoutState; the
        // divider visibility below is copied separately.
        StageActivity.copyLayoutState(root, dummyLayout);

        // update divider visibility
        root.findViewById(R.id.divider).setVisibility(dummyLayout.findViewById(R.id.divider).getVisibility());
    }

    /**
     * Expand/collapse "View" with animation effect.
     *
     * @param view   View to expand/collapse.
     * @param expand Expand if true, collapse if false.
     */
    private void animateSection(final View view, boolean expand) {
        boolean isCollapsed = 8 == view.getVisibility();
        if (isCollapsed && !expand || view.getVisibility() == View.VISIBLE && expand) {
            // already done...
            return;
        }

        if (expand) {
            // get target height
            view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The duration later in this method is this height divided by display density, which
            // is about 1 ms per dp; for example, 300 px at density 2 gives a 150 ms animation.
            final int targetHeight = view.getMeasuredHeight();

            // Height is zeroed before the view becomes visible, so the panel grows from nothing
            // instead of flashing at full height.
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);

            // configure animation
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // On the final frame the height returns to WRAP_CONTENT, so the open panel can
                    // still resize to its content later.
                    view.getLayoutParams().height = interpolatedTime == 1
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int) (targetHeight * interpolatedTime);
                    view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // adjust duration based on target height
            a.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
            view.startAnimation(a);
        } else {
            // Uses the height from the last measure pass as the starting point for the collapse.
            final int initialHeight = view.getMeasuredHeight();

            // configure animation
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        view.setVisibility(View.GONE);
                    } else {
                        // Height shrinks linearly; with 200 px at interpolatedTime 0.25 it is 200
                        // - 50 = 150 px. On the final frame the view is hidden instead.
                        view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        view.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // adjust duration based on initial height
            a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
            view.startAnimation(a);
        }
    }

    private boolean isOnionFeatureAvailable() {
        // Used by the traditional colours toggle and on drag release; the main enable switch is
        // not gated by it.
        return ((StageActivity) getActivity()).checkFeatureAvailable(AppFeature.FEATURE_ONION_SETTINGS, true);
    }

    /**
     * fromUser controls only whether settings is written; labels and the preview always follow the
     * bar. The skip bar updates its label but not the preview.
     */
    private void applyBeforeSeek(int seekBarId, int progress, boolean fromUser) {
        switch (seekBarId) {
            case R.id.framesSeek:
                if (fromUser) {
                    settings.before.frameCount = progress;
                }
                // The frame count range is 0..5, set by setMax in onViewCreated.
                beforeFramesText.setText("" + progress);
                previewView.setFramesBeforeCount(progress);
                break;

            case R.id.skipFramesSeek:
                if (fromUser) {
                    // Progress 0 is stored as skipFrames 1, so the stored value is never below 1.
                    settings.before.skipFrames = progress + 1;
                }

                beforeSkipFramesText.setText("" + (progress + 1));
                break;

            case R.id.startOpacitySeek:
                if (fromUser) {
                    // Progress is a whole percent; 35 becomes an opacity of 0.35 and the label
                    // "35%".
                    settings.before.startOpacity = progress / 100f;
                }
                beforeStartOpacityText.setText(progress + "%");
                previewView.setBeforeOpacityStart(progress / 100f);
                break;

            case R.id.endOpacitySeek:
                if (fromUser) {
                    settings.before.endOpacity = progress / 100f;
                }
                beforeEndOpacityText.setText(progress + "%");
                previewView.setBeforeOpacityEnd(progress / 100f);
                break;
        }
    }

    /**
     * Mirrors applyBeforeSeek for the after panel, writing settings.after and the preview's
     * after-frame setters.
     */
    private void applyAfterSeek(int seekBarId, int progress, boolean fromUser) {
        switch (seekBarId) {
            case R.id.framesSeek:
                if (fromUser) {
                    settings.after.frameCount = progress;
                }
                afterFramesText.setText("" + progress);
                previewView.setFramesAfterCount(progress);
                break;

            case R.id.skipFramesSeek:
                if (fromUser) {
                    settings.after.skipFrames = progress + 1;
                }
                afterSkipFramesText.setText("" + (progress + 1));
                break;

            case R.id.startOpacitySeek:
                if (fromUser) {
                    settings.after.startOpacity = progress / 100f;
                }
                afterStartOpacityText.setText(progress + "%");
                previewView.setAfterOpacityStart(progress / 100f);
                break;

            case R.id.endOpacitySeek:
                if (fromUser) {
                    settings.after.endOpacity = progress / 100f;
                }
                afterEndOpacityText.setText(progress + "%");
                previewView.setAfterOpacityEnd(progress / 100f);
                break;
        }
    }
}
