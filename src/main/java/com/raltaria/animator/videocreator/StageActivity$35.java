/*
 * Click handler that calls checkFeatureAvailable for FEATURE_IMPORT_AUDIO with true as its second
 * argument. It does this whichever button index it receives.
 */
package com.raltaria.animator.videocreator;

import android.content.DialogInterface;

import com.raltaria.animator.videocreator.features.AppFeature;

final class StageActivity$35
    implements android.content.DialogInterface.OnClickListener
{

    final StageActivity activity;

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.checkFeatureAvailable(AppFeature.FEATURE_IMPORT_AUDIO, true);
    }

    StageActivity$35(StageActivity stageactivity)
    {
        activity = stageactivity;
    }
}
