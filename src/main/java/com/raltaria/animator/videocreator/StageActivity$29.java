/*
 * Builds the dialog offered when a layer is refused for lack of the more-layers feature: cancel
 * goes to StageActivity$34 and unlock to StageActivity$29$1, which is handed this runnable.
 */
package com.raltaria.animator.videocreator;

import android.app.AlertDialog;

import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * Offers to unlock more layers when the free layers are used up.
 */
final class StageActivity$29
    implements Runnable
{

    final StageActivity activity;

    @Override
    public final void run()
    {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.stage_feature_more_layers_locked)
                .setNegativeButton(R.string.dialog_action_cancel, new StageActivity$34(activity))
                .setPositiveButton(R.string.stage_action_unlock, new StageActivity$29$1(this))
                .show();
    }

    /**
     * Keeps the activity that the dialog is built on.
     */
    StageActivity$29(StageActivity stageactivity)
    {
        activity = stageactivity;
    }
}
