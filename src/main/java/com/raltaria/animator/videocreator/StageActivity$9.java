package com.raltaria.animator.videocreator;

import android.view.View;

final class StageActivity$9
    implements Runnable
{

    final StageActivity activity;

    @Override
    public final void run()
    {
        // Hides the cover image and drops its bitmap so the memory can be freed.
        activity.coverImage.setVisibility(View.GONE);
        activity.coverImage.setImageBitmap(null);
    }

    StageActivity$9(StageActivity stageactivity)
    {
        activity = stageactivity;
    }
}
