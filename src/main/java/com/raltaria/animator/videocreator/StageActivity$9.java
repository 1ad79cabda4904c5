package com.raltaria.animator.videocreator;

import android.view.View;

final class StageActivity$9
    implements Runnable
{

    final StageActivity this$0;

    @Override
    public final void run()
    {
        // Hides the cover image and drops its bitmap so the memory can be freed.
        this$0.coverImage.setVisibility(View.GONE);
        this$0.coverImage.setImageBitmap(null);
    }

    StageActivity$9(StageActivity stageactivity)
    {
        this$0 = stageactivity;
    }
}
