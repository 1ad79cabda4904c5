package com.raltaria.animator.videocreator;

final class StageActivity$9
    implements Runnable
{

    final StageActivity this$0;

    @Override
    public final void run()
    {
        // Hides the cover image (8 is GONE) and drops its bitmap so the memory can be freed.
        this$0.coverImage.setVisibility(8);
        this$0.coverImage.setImageBitmap(null);
    }

    StageActivity$9(StageActivity stageactivity)
    {
        this$0 = stageactivity;
    }
}
