/*
 * Click handler that ignores the click entirely, so any effect of pressing the button comes from
 * the dialog itself.
 */
package com.raltaria.animator.videocreator;

import android.content.DialogInterface;

final class StageActivity$34
    implements android.content.DialogInterface.OnClickListener
{

    final StageActivity activity;

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
    }

    StageActivity$34(StageActivity stageactivity)
    {
        activity = stageactivity;
    }
}
