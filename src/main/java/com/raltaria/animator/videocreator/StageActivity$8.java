/*
 * Click handler that finishes the activity whichever dialog button was pressed.
 */
package com.raltaria.animator.videocreator;

import android.content.DialogInterface;

final class StageActivity$8
    implements android.content.DialogInterface.OnClickListener
{

    final StageActivity activity;

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.finish();
    }

    StageActivity$8(StageActivity stageactivity)
    {
        activity = stageactivity;
    }
}
