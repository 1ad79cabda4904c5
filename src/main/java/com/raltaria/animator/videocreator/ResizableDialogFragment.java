package com.raltaria.animator.videocreator;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.DialogFragment;

import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * ResizableDialogFragment sizes its dialog from the fragment_dialog_width and
 * fragment_dialog_height dimensions of the current resources.
 */
public class ResizableDialogFragment extends DialogFragment {

    /**
     * Sizes its dialog from the fragment_dialog_width and fragment_dialog_height dimensions on
     * resume and on configuration changes, so it can pick up values for the new configuration.
     */
    public ResizableDialogFragment() {
        super();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDialogSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDialogSize();
    }

    /** Sets the dialog width and height from the current resources, if both are positive */
    private void updateDialogSize() {
        final Dialog dialog = getDialog();
        if (null != dialog && null != dialog.getWindow()) {
            Resources r = getResources();
            int newWidth = (int)r.getDimension(R.dimen.fragment_dialog_width);
            int newHeight = (int)r.getDimension(R.dimen.fragment_dialog_height);
            // When either dimension is zero or negative the window keeps its own size; this allows
            // full screen on some configurations.
            if (0 < newWidth && 0 < newHeight) {
                dialog.getWindow().setLayout(newWidth, newHeight);
            }
        }
    }
}
