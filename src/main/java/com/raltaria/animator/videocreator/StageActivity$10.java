/*
 * Runnable that applies the timeline constraints (passing true) and then finishes the loading
 * setup, but only while loadComplete is false on the activity.
 */
package com.raltaria.animator.videocreator;

final class StageActivity$10 implements Runnable
{
    final StageActivity activity;

    StageActivity$10(StageActivity stageactivity)
    {
        activity = stageactivity;
    }

    @Override
    public final void run()
    {
        if (!activity.loadComplete)
        {
            activity.applyTimelineConstraints(true);
            activity.finishLoadingSetup();
        }
    }
}
