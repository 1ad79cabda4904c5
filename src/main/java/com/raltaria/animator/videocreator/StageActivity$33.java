/*
 * Click handler for a choice dialog that saves the index of the clicked entry as the add-frame
 * action and then closes the dialog.
 */
package com.raltaria.animator.videocreator;

import android.content.DialogInterface;

import com.raltaria.animator.videocreator.prefs.UserSettings;

final class StageActivity$33
    implements android.content.DialogInterface.OnClickListener
{

    final StageActivity activity;

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // The index i is stored exactly as received, with no check on its range.
        UserSettings.setAddFrameAction(i);
        dialoginterface.dismiss();
    }

    StageActivity$33(StageActivity stageactivity)
    {
        activity = stageactivity;
    }
}
