package com.raltaria.animator.videocreator.widget.timeline;

/**
 * A task that aligns the audio to the selected frame when it runs.
 */
public final class TimelineSyncController$1 implements Runnable {
    final TimelineSyncController controller;

    public TimelineSyncController$1(TimelineSyncController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        this.controller.syncAudioToFrames(true);
    }
}
