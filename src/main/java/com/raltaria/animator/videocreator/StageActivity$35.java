package com.raltaria.animator.videocreator;

import android.content.DialogInterface;

import com.raltaria.animator.videocreator.features.AppFeature;

final class StageActivity$35
    implements android.content.DialogInterface.OnClickListener
{

    final StageActivity this$0;

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // Runs the import-audio feature check with the flag set to true when the user confirms.
        this$0.checkFeatureAvailable(AppFeature.FEATURE_IMPORT_AUDIO, true);
    }

    StageActivity$35(StageActivity stageactivity)
    {
        this$0 = stageactivity;
    }
}
