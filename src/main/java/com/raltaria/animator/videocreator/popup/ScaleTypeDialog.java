/*
 * Builds a dialog with two toggle views, fit and crop, but shows it only when show() is called.
 * Clicking either view activates it and deactivates the other. Save reports 1 to the listener if
 * fit is active and 0 otherwise, and cancel closes without a callback. Neither view starts active,
 * so saving without a choice reports 0.
 */
package com.raltaria.animator.videocreator.popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.view.LayoutInflater;
import android.view.View;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class ScaleTypeDialog {
    public interface ScaleTypeListener {
        void onScaleTypeSelected(int scaleType);
    }

    private AlertDialog dialog;
    /**
     * Shared by the click listener and the Save handler, which both read the views' activated
     * state.
     */
    View fitButton;
    View cropButton;

    /**
     * One listener serves both views and tells them apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any id other than fit counts as crop.
            boolean fit = v.getId() == R.id.fit;

            // Clearing both before setting one keeps at most one view active.
            fitButton.setActivated(false);
            cropButton.setActivated(false);

            // Toggle back-and forth the buttons' activation state - only one can be active.
            if (fit) {
                fitButton.setActivated(true);
            } else {
                cropButton.setActivated(true);
            }
        }
    };

    public ScaleTypeDialog(Activity activity, ScaleTypeListener listener) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.popup_scale_type, null);

        // The layout must contain views with the ids fit and crop, or the next lines throw.
        fitButton = view.findViewById(R.id.fit);
        cropButton = view.findViewById(R.id.crop);

        fitButton.setOnClickListener(clickListener);
        cropButton.setOnClickListener(clickListener);

        Builder builder = new Builder(activity);

        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_action_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 1 = fit, 0 = crop
                int scaleType = fitButton.isActivated() ? 1 : 0;

                // Called on every Save, so the listener must not be null.
                listener.onScaleTypeSelected(scaleType);
            }
        });

        builder.setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes without calling the listener.
                dialog.cancel();
            }
        });

        // The dialog is built here and shown by show().
        dialog = builder.create();
    }

    /**
     * Can be called again. It reuses the same dialog, which keeps its previous activation state.
     */
    public void show() {
        dialog.show();
    }

}
