package com.raltaria.animator.videocreator;

import android.animation.Animator;
import android.view.View;

final class StageActivity$6
    implements android.animation.Animator.AnimatorListener
{

    final StageActivity activity;

    @Override
    public final void onAnimationCancel(Animator animator)
    {
    }

    @Override
    public final void onAnimationEnd(Animator animator)
    {
    }

    @Override
    public final void onAnimationRepeat(Animator animator)
    {
    }

    /**
     * The three audio buttons become visible as soon as the reveal animation
     * starts, so they show while it plays.
     */
    @Override
    public final void onAnimationStart(Animator animator)
    {
        activity.recordAudioButton.setVisibility(View.VISIBLE);
        activity.libraryAudioButton.setVisibility(View.VISIBLE);
        activity.importAudioButton.setVisibility(View.VISIBLE);
    }

    StageActivity$6(StageActivity stageactivity)
    {
        activity = stageactivity;
    }
}
