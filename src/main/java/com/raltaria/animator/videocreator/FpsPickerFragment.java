/*
 * Dialog for choosing a frames-per-second value from 1 to 30, with a looping animation preview.
 * The starting value comes from the currentFps argument set by newInstance and defaults to 12.
 * Each change of the number picker goes through updateFps, which swaps the preview animation, the
 * number label and the plural preview message. The toolbar's confirm option writes the picked
 * value into the host EditProjectActivity's fps button and project state. The other handled option
 * simply closes the dialog.
 */
package com.raltaria.animator.videocreator;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.sketch3d.animationmaker.paint.draw.creator.R;

@SuppressWarnings("WeakerAccess")
public final class FpsPickerFragment extends DialogFragment {

    /**
     * Last value shown by updateFps. It starts at 0, so the first call always loads a preview
     * animation.
     */
    private int fps;

    private NumberPicker fpsPicker;
    private TextView fpsText;
    private TextView previewMessage;
    private ImageView fpsPreview;

    /**
     * Forwards each new picker value to updateFps.
     */
    NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
            updateFps(newVal);
        }
    };

    public static FpsPickerFragment newInstance(int currentFps) {
        Bundle arguments = new Bundle();
        arguments.putInt("currentFps", currentFps);

        FpsPickerFragment fragment = new FpsPickerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fps_picker, container, false);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the dialog's default frame, so the layout and the given theme
        // control its look.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Fc_Dialog_FpsPicker);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Ignore all touches on the dialog
                return true;
            }
        });

        fpsText = view.findViewById(R.id.activeFps);
        previewMessage = view.findViewById(R.id.fpsPreviewMessage);

        SimpleToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setOnSimpleToolbarListener(new SimpleToolbar.ToolbarListener() {
            @Override
            public void onOptionSelected(int option) {
                // Option 0 closes without saving and option 2 applies the value and closes. Any
                // other option is ignored and leaves the dialog open.
                switch (option) {
                    case 0:
                        dismiss();
                        break;
                    case 2:
                        FragmentActivity activity = getActivity();
                        // The picked value is applied only when the host is an
                        // EditProjectActivity; under any other host, option 2 just closes. For
                        // example, a pick of 24 sets the button text to "24 fps" and calls
                        // setFps(24).
                        if (activity instanceof EditProjectActivity) {
                            EditProjectActivity projectActivity = (EditProjectActivity) activity;
                            int picked = fpsPicker.getValue();
                            projectActivity.fpsButton.setText(picked + " fps");
                            projectActivity.projectState.setFps(picked);
                        }
                        dismiss();
                        break;
                    default:
                        break;
                }

            }
        });

        fpsPreview = view.findViewById(R.id.fpsAnimationPreview);
        // Starts with the 12 fps animation; the updateFps call at the end of this method replaces
        // it with the one for the initial value.
        AnimationDrawable drawable = (AnimationDrawable) ResourcesCompat.getDrawable(getContext().getResources(),
                R.drawable.fps_preview_animation_12, null);
        fpsPreview.setImageDrawable(drawable);
        drawable.start();

        // Kept in a local while it is configured, then stored in the field that the toolbar
        // listener reads.
        NumberPicker fpsPicker = view.findViewById(R.id.fpsPicker);
        fpsPicker.setMinValue(1);
        fpsPicker.setMaxValue(30);
        // With wrapping off, scrolling stops at 1 and 30 instead of jumping from 30 back to 1.
        fpsPicker.setWrapSelectorWheel(false);
        fpsPicker.setOnValueChangedListener(valueChangeListener);
        this.fpsPicker = fpsPicker;

        Bundle arguments = getArguments();
        // Falls back to 12 when the argument is missing.
        int initialFps = arguments.getInt("currentFps", 12);
        fpsPicker.setValue(initialFps);
        // setValue does not fire the change listener, so this direct call fills in the labels and
        // the preview.
        updateFps(initialFps);
    }

    /**
     * Maps the value to its preview animation and reloads the preview only when the value differs
     * from the last one shown. It then updates the number label and the plural message.
     */
    private void updateFps(int fps) {
        @DrawableRes int preview;
        switch(fps) {
            case 1: preview= R.drawable.fps_preview_animation_01; break;
            case 2: preview= R.drawable.fps_preview_animation_02; break;
            case 3: preview= R.drawable.fps_preview_animation_03; break;
            case 4: preview= R.drawable.fps_preview_animation_04; break;
            case 5: preview= R.drawable.fps_preview_animation_05; break;
            case 6: preview= R.drawable.fps_preview_animation_06; break;
            case 7: preview= R.drawable.fps_preview_animation_07; break;
            case 8: preview= R.drawable.fps_preview_animation_08; break;
            case 9: preview= R.drawable.fps_preview_animation_09; break;
            case 10: preview= R.drawable.fps_preview_animation_10; break;
            case 11: preview= R.drawable.fps_preview_animation_11; break;
            case 12: preview= R.drawable.fps_preview_animation_12; break;
            case 13: preview= R.drawable.fps_preview_animation_13; break;
            case 14: preview= R.drawable.fps_preview_animation_14; break;
            case 15: preview= R.drawable.fps_preview_animation_15; break;
            case 16: preview= R.drawable.fps_preview_animation_16; break;
            case 17: preview= R.drawable.fps_preview_animation_17; break;
            case 18: preview= R.drawable.fps_preview_animation_18; break;
            case 19: preview= R.drawable.fps_preview_animation_19; break;
            case 20: preview= R.drawable.fps_preview_animation_20; break;
            case 21: preview= R.drawable.fps_preview_animation_21; break;
            case 22: preview= R.drawable.fps_preview_animation_22; break;
            case 23: preview= R.drawable.fps_preview_animation_23; break;
            case 24: preview= R.drawable.fps_preview_animation_24; break;
            case 25: preview= R.drawable.fps_preview_animation_25; break;
            case 26: preview= R.drawable.fps_preview_animation_26; break;
            case 27: preview= R.drawable.fps_preview_animation_27; break;
            case 28: preview= R.drawable.fps_preview_animation_28; break;
            case 29: preview= R.drawable.fps_preview_animation_29; break;
            case 30: preview= R.drawable.fps_preview_animation_30; break;
            // Any value outside 1 to 30 falls back to the 1 fps animation.
            default: preview = R.drawable.fps_preview_animation_01;
        }

        // Skipping the reload when the value is unchanged avoids restarting an animation that is
        // already playing.
        if (this.fps != fps) {
            AnimationDrawable drawable = (AnimationDrawable) ResourcesCompat.getDrawable(getContext()
                    .getResources(), preview, null);
            fpsPreview.setImageDrawable(drawable);
            drawable.start();
        }
        this.fps = fps;

        String fpsString = Integer.toString(fps);
        fpsText.setText(fpsString);

        // The value is both the quantity that picks the plural form and the format argument, so 1
        // and 12 can select different wording.
        previewMessage.setText(getResources().
                getQuantityString(R.plurals.fps_preview_message, fps, fps));
    }
}
