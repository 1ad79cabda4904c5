/*
 * Ends preview playback on the activity: every 100 ms it stops once the video reaches the trim out
 * point, and it also stops when the countdown for the selection length runs out.
 */
package com.raltaria.animator.videocreator;

import android.os.CountDownTimer;

final class PlaybackTimer extends CountDownTimer {

    final ActivityImportVideo video;

    PlaybackTimer(ActivityImportVideo video, long millisInFuture, long countDownInterval) {
        super(millisInFuture, 100);
        this.video = video;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        if (video.videoView.getCurrentPosition() >= video.trimControls.getOutPosition()) {
            video.stopPlayback();
        }
    }

    @Override
    public final void onFinish() {
        video.stopPlayback();
    }
}
