package com.raltaria.animator.videocreator;

/**
 * Runs the deferred end of loading, but only while the activity has not yet marked loading as
 * complete.
 */
final class StageActivity$10 implements Runnable
{
    final StageActivity this$0;

    StageActivity$10(StageActivity stageactivity)
    {
        this$0 = stageactivity;
    }

    @Override
    public final void run()
    {
        if (!this$0.loadComplete)
        {
            // Timeline constraints are applied before the loading setup is finished.
            this$0.applyTimelineConstraints(true);
            this$0.finishLoadingSetup();
        }
    }
}
