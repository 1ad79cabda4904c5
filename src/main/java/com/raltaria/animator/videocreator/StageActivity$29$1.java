/*
 * Dialog click handler that opens the FEATURE_MORE_LAYERS premium feature through the activity of
 * the enclosing StageActivity$29. It does this whichever button index it receives.
 */
package com.raltaria.animator.videocreator;

import android.content.DialogInterface;

import com.raltaria.animator.videocreator.features.AppFeature;

final class StageActivity$29$1
    implements android.content.DialogInterface.OnClickListener
{

    final StageActivity$29 this$1;

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        this$1.activity.openPremiumFeature(AppFeature.FEATURE_MORE_LAYERS);
    }

    StageActivity$29$1(StageActivity$29 outer)
    {
        this$1 = outer;
    }
}
