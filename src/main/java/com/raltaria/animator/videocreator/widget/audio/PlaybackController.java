/*
 * Ties playback to the MultiTrackView. The constructor registers a touch listener that stops
 * playback when a finger goes down or interception is disallowed. stopPlayback tears down the
 * canvas playback held by the StageActivity: it cancels the tick task, waits for its executor,
 * releases audio when in use and joins the loader thread. It then seeks the frame cursor to the
 * audio position, scrolls the track view to the MultiTrack playback position and re-attaches the
 * timeline through TimelineScrollSourceImpl. The playing flag guards stopPlayback, so repeated
 * calls do nothing.
 */
package com.raltaria.animator.videocreator.widget.audio;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.StageActivity;
import com.raltaria.animator.videocreator.widget.timeline.TimelineSyncController;
import com.bravetro.fclib.audio.MultiTrack;

import java.util.concurrent.TimeUnit;

public final class PlaybackController {
    /** Owning StageActivity, also holding the canvas playback. */
    public StageActivity stageActivity;
    /** Current activity's timeline sync manager. */
    public TimelineSyncController timeline;
    /** Current activity's MultiTrackView instance. */
    MultiTrackView trackView;
    /** Current activity's MultiTrack instance. */
    MultiTrack multiTrack;

    /** Callbacks used when playback state changes. */
    public interface PlaybackListener {
        void onPlaybackStarted();

        void onPlaybackStopped();
    }
    /** MultiTrackView playback listener. */
    public PlaybackListener playbackListener;
    /** Tracks playback state. If true a playback is in progress. */
    public boolean playing;
    /** This timeline sync source. */
    public TimelineScrollSourceImpl timelineScrollSource;
    public boolean autoScrollEnabled;

    /** Handler driving playback-synced scrolling. */
    public PlaybackHandler scrollHandler;

    /** Handles MultiTrackView touches and takes action if playback is in progress. */
    private RecyclerView.OnItemTouchListener touchListener =
            new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Masked action, so a second finger going down is not ACTION_DOWN and does not stop
            // playback.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stop playback if a touch down is detected (when playing)
                    if (playing) {
                        stopPlayback();
                    }
                    break;
            }

            // Never intercepts, so the other item touch listeners on the view still receive the
            // gesture.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // stopPlayback returns early when not playing, so this is harmless while idle.
            if (disallowIntercept) {
                stopPlayback();
            }
        }
    };

    /** Handler used to provide playback triggered scroll animations. */
    public final class PlaybackHandler extends Handler {
        /**
         * Message code for one scroll step; stopPlayback removes pending messages with this code.
         */
        private final int scrollMessage = 100;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case scrollMessage:
                    // Pixel offset is the sample position divided by samples per pixel, floored:
                    // position 88200 at 441 samples per pixel scrolls to x = 200.
                    trackView.scrollTo(
                            (int) Math.floor(multiTrack.getPlaybackPosition() / trackView.getSamplesPerPixel()),
                            0);

                    // A zero delay re-posts the step at once, so scrolling repeats on every looper
                    // pass until removeMessages cancels it.
                    sendEmptyMessageDelayed(scrollMessage, 0);
                    break;
            }
        }
    }

    public PlaybackController(StageActivity stageActivity, TimelineSyncController timeline, MultiTrackView trackView, MultiTrack multiTrack,
        PlaybackListener playbackListener) {

        this.stageActivity = stageActivity;
        this.timeline = timeline;
        this.trackView = trackView;
        this.multiTrack = multiTrack;


        this.playbackListener = playbackListener;
        // Registered once here; the listener reads the playing flag each time it runs, so it needs
        // no re-registration.
        this.trackView.addOnItemTouchListener(touchListener);

        // Sample rate is captured once; the scale source will not see a later rate change on the
        // MultiTrack.
        this.timelineScrollSource = new TimelineScrollSourceImpl(trackView, multiTrack.getSampleRate());

        scrollHandler = new PlaybackHandler();


    }

    /**
     * Stop MultiTrack and Canvas playback.
     */

    public void stopPlayback() {
        // Nothing to tear down, and the listener is not notified again.
        if (!playing) {
            return;
        }

        final com.raltaria.animator.videocreator.canvas.bitmap.PlaybackController canvasPlayback = stageActivity.playbackController;
        // Canvas teardown runs only when the canvas is playing; the scroll and timeline reset
        // below run either way.
        if (canvasPlayback.isPlaying) {
            // Stop canvas playback (if playing)
            canvasPlayback.tickFuture.cancel(true);
            canvasPlayback.tickExecutor.shutdown();
            try {
                // Blocks until the cancelled tick task has fully stopped, so the fields cleared
                // below are no longer used by it.
                canvasPlayback.tickExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                Log.w(canvasPlayback.TAG, "stopPlayback()", e);
            }
            canvasPlayback.tickExecutor = null;
            canvasPlayback.tickFuture = null;
            if (canvasPlayback.isPlayingWithAudio) {
                canvasPlayback.audioTrack.pausePlayback();
                canvasPlayback.audioTrack.releaseAudioResources();
            }
            // Interrupt then join, so the loader thread has exited before its frame queues are
            // cleared.
            canvasPlayback.loaderThread.interrupt();
            try {
                canvasPlayback.loaderThread.join();
            } catch (InterruptedException e) {
                Log.w(canvasPlayback.TAG, "stopPlayback()", e);
            }
            canvasPlayback.loaderThread = null;
            canvasPlayback.pendingFrames.clear();
            canvasPlayback.playedFrames.clear();
            canvasPlayback.handler.clearPending();

            // Seek the frames cursor to the frame matching the audio playback position
            int framePosition = (int) Math.floor((double) (canvasPlayback.fps * canvasPlayback.audioTrack.getPlaybackPosition()) / canvasPlayback.sampleRate);
            // Clamps past the last frame: 36 with 30 frames becomes 29; an empty cursor gives -1,
            // and the failed seek is logged.
            if (canvasPlayback.frameCursor.getCount() <= framePosition) {
                framePosition = canvasPlayback.frameCursor.getCount() - 1;
            }
            if (canvasPlayback.frameCursor.moveToPosition(framePosition)) {
                // Leaves the preview and shows the frame on the canvas and the timeline.
                canvasPlayback.canvasHelper.setPreviewMode(false);
                stageActivity.loadFrame(framePosition);
            } else {
                Log.e(canvasPlayback.TAG,
                        "pausePlayback() -> Failed to seek cursor into position!");
            }
            canvasPlayback.isPlaying = false;
            canvasPlayback.listener.onPlaybackStopped();
        }

        // Pending scroll steps are dropped first so none can move the view after this final
        // scroll.
        scrollHandler.removeMessages(scrollHandler.scrollMessage);
        trackView.scrollTo(
                (int) Math.floor(multiTrack.getPlaybackPosition() / trackView.getSamplesPerPixel()),
                0);
        timeline.attachMultiTrackView(timelineScrollSource, TimelineSyncController.SyncMode.SYNC_FRAMES_TIMELINE_TO_MULTITRACKVIEW);
        // Cleared before the callback so the listener already sees the stopped state.
        playing = false;
        playbackListener.onPlaybackStopped();
    }

    /**
     * Main scroll synchronization source used to synchronize (sync) MultiTrackView and Timeline.
     */
    public static final class TimelineScrollSourceImpl extends TimelineSyncController.MultiTrackSyncTarget {
        MultiTrackView trackView;
        int sampleRate;

        TimelineScrollSourceImpl(MultiTrackView trackView, int sampleRate) {
            this.trackView = trackView;
            this.sampleRate = sampleRate;
        }

        @Override
        public float getScale() {
            return trackView.getSamplesPerPixel() / sampleRate;
        }

        @Override
        public RecyclerView getRecyclerView() {
            return trackView;
        }
    }
}
