/*
 * Plays animation frames from a cursor, optionally kept in step with audio from a MultiTrack. A
 * loader thread walks the cursor, preloads each frame through FramesManager and waits while two or
 * more are queued in pendingFrames. A single-thread scheduler runs the ticker once per frame
 * interval. Each tick takes the next frame, drops or waits on frames to match the audio position
 * when audio plays, loads the frame into the canvas layer and draws it. Both threads share the
 * queues and frame indices under lock and recycle QueuedFrame objects through playedFrames. FPS
 * reports and loader failures go to PlaybackHandler, which notifies the AvSyncListener or stops
 * playback.
 */
package com.raltaria.animator.videocreator.canvas.bitmap;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasViewport;
import com.raltaria.animator.videocreator.util.RingBuffer;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.bravetro.fclib.audio.MultiTrack;
import com.bravetro.fclib.io.FramesManager;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PlaybackController {

    public static final String TAG = "a";

    // Lock guarding the frame queues.
    final Object lock = new Object();

    // 帧队列。
    public Queue<QueuedFrame> pendingFrames;
    /**
     * Frames already shown; the loader takes entries from here before allocating new ones.
     */
    public Queue<QueuedFrame> playedFrames;

    // 帧率控制与时间跟踪器。
    public ScheduledThreadPoolExecutor tickExecutor;
    public ScheduledFuture<?> tickFuture;
    long startTimestamp;
    /**
     * Seconds per frame; for example, 24 fps gives about 0.0417.
     */
    double frameDuration;
    /**
     * Loop length in seconds; for example, 48 frames at 24 fps is 2.0. An audio position at or
     * beyond this restarts the loop.
     */
    double durationSeconds;
    public int fps;
    int frameCount;
    /**
     * The next cursor position the loader will queue; the ticker may move it forward to keep up
     * with the audio.
     */
    int nextFrameIndex;
    /**
     * The loop that nextFrameIndex belongs to, increased each time the index wraps to 0.
     */
    int lastLoopIndex;
    /**
     * The number of times the audio position has looped back to the start.
     */
    int currentLoop;
    int reportCounter;   // frames left until the next FPS report

    public CanvasHelper canvasHelper;

    public boolean isPlaying;
    public AvSyncListener listener;
    public PlaybackHandler handler;

    FramesManager framesManager;

    public MultiTrack audioTrack;
    public boolean isPlayingWithAudio;
    /**
     * The audio position before playback, restored by stopPlayback.
     */
    long audioStartPosition;
    public int sampleRate;

    public Thread loaderThread;

    public Cursor frameCursor;

    int startFrame;

    /**
     * The preload size is the canvas size read when playback starts.
     */
    int preloadWidth;

    int preloadHeight;


    public PlaybackController(CanvasHelper canvasHelper,
                              FramesManager framesManager,
                              MultiTrack audioTrack,
                              AvSyncListener listener) {

        if (null == canvasHelper) {
            throw new NullPointerException("CanvasHelper can't be null!");
        }

        if (null == framesManager) {
            throw new NullPointerException("FramesManager can't be null!");
        }

        if (null == listener) {
            throw new NullPointerException("AvSyncListener can't be null!");
        }

        this.canvasHelper = canvasHelper;
        this.framesManager = framesManager;
        this.audioTrack = audioTrack;
        this.listener = listener;
        this.pendingFrames = new LinkedList<>();
        this.playedFrames = new LinkedList<>();
        // A Handler built with no arguments posts to the looper of the thread that creates the
        // controller, so messages are handled there.
        this.handler = new PlaybackHandler();
    }

    /**
     * 开始播放和音频与动画的帧。
     *
     * @param startFrame  Frame position to start the playback.
     * @param fps         Animation FPS.
     * @param frameCursor A cursor with frames.
     * @param forceAudio  Set {@code true} to play the audio even when it is muted or empty.
     */
    public final void startPlayback(int startFrame, int fps, Cursor frameCursor, boolean forceAudio) {
        // A second start while playing is ignored.
        if (isPlaying) {
            return;
        }

        // Moving the cursor checks that the start frame exists; on failure, nothing has changed
        // yet.
        if (!frameCursor.moveToPosition(startFrame)) {
            Log.w(TAG, "Failed to start playback! Unable to move frame cursor!");
            return;
        }

        this.startFrame = startFrame;
        this.nextFrameIndex = startFrame;
        this.fps = fps;
        // The first FPS report comes after fps measured ticks.
        this.reportCounter = fps;
        this.frameCursor = frameCursor;

        frameDuration = 1.0 / (double) fps;
        frameCount = frameCursor.getCount();
        durationSeconds = (double) frameCount / (double) fps;

        currentLoop = 0;
        lastLoopIndex = 0;

        CanvasViewport.CanvasSize size = canvasHelper.canvasView.getCanvasSync().canvasState.canvasSize;
        preloadWidth = size.width;
        preloadHeight = size.height;

        startTimestamp = frameCursor.getLong(0);

        canvasHelper.setPreviewMode(true);

        listener.onPlaybackStarted();


        if (!forceAudio && (audioTrack.isMasterMuted() || audioTrack.isEmpty())) {
            isPlayingWithAudio = false;
        } else {

            isPlayingWithAudio = true;
            sampleRate = audioTrack.getSampleRate();
            audioStartPosition = audioTrack.getPlaybackPosition();

            // The start frame is converted to an audio sample with integer arithmetic. For
            // example, frame 12 at 24 fps and 44100 Hz seeks to sample 22050, which is 0.5 s.
            audioTrack.seek((startFrame * audioTrack.getSampleRate()) / fps, false);
            audioTrack.acquireAudioResources();
            audioTrack.startPlayback();
        }
        new StringBuilder("startPlayback() -> mIsPlayingWithAudio=").append(isPlayingWithAudio);


        // The loader starts before the ticker; a tick that finds no frame waits on lock until the
        // loader queues one.
        loaderThread = new Thread(new FrameLoader(), "Frames queue thread");
        loaderThread.start();

        tickExecutor = new ScheduledThreadPoolExecutor(1);
        // The period is 1e9 / fps nanoseconds in integer division; 24 fps gives 41666666 ns, and
        // the first tick runs with no delay.
        tickFuture = tickExecutor.scheduleAtFixedRate(new PlaybackTicker(), 0,
                1000000000 / fps, TimeUnit.NANOSECONDS);

        // isPlaying is set last, after both threads are running.
        isPlaying = true;
    }

    /**
     * Stop the playback.
     */
    public final void stopPlayback() {
        if (!isPlaying) {
            return;
        }

        // cancel(true) interrupts a tick that is blocked in wait or sleep, and that tick then
        // returns early.
        tickFuture.cancel(true);
        tickExecutor.shutdown();
        try {
            // Blocks until any running tick has finished, so no tick draws after this point.
            tickExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            Log.w(TAG, "stopPlayback()", ex);
        }

        tickExecutor = null;
        tickFuture = null;
        // Audio is paused, released and sought back to where it was before playback began.
        if (isPlayingWithAudio) {
            audioTrack.pausePlayback();
            audioTrack.releaseAudioResources();
            audioTrack.seek(audioStartPosition, false);
        }

        // The interrupt wakes the loader from lock.wait, and its loop then ends.
        loaderThread.interrupt();
        try {
            loaderThread.join();
        } catch (InterruptedException ex) {
            Log.w(TAG, "stopPlayback()", ex);
        }
        loaderThread = null;


        playedFrames.clear();
        pendingFrames.clear();
        // Drops FPS reports and crash messages still queued, so none arrive after the stop.
        handler.clearPending();

        canvasHelper.setPreviewMode(false);
        isPlaying = false;
        listener.onPlaybackStopped();
    }

    //
    // === 类
    //

    public interface AvSyncListener {

        void onPlaybackStarted();

        /**
         * Receives the measured rate, capped at the requested fps.
         */
        void onFpsUpdate(int fps);

        void onPlaybackStopped();
    }

    /**
     * time is the frame's offset in seconds within one loop, index / fps; timestamp is the first
     * cursor column, used as the frame key for FramesManager.
     */
    final class QueuedFrame {

        double time;

        long timestamp;

        int frameIndex;
    }

    final class FrameLoader implements Runnable {

        @Override
        public final void run() {
            QueuedFrame queuedFrame = null;
            boolean crashed = false;

            while (!Thread.interrupted() && !crashed) {

                //
                // Take the next frame entry from the cursor.
                //

                synchronized (lock) {
                    // The loader waits while two or more frames are queued; each tick notifies the
                    // lock after taking one.
                    if (2 <= pendingFrames.size()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ex) {
                            break;
                        }
                        // After waking, the loop checks the interrupt flag and the queue size
                        // again before loading.
                        continue;
                    }

                    try {

                        // A failed move ends the loop, and a crash message is sent after it.
                        if (!frameCursor.moveToPosition(nextFrameIndex)) {
                            crashed = true;
                        } else {
                            queuedFrame = playedFrames.poll();
                            if (null == queuedFrame) {
                                queuedFrame = new QueuedFrame();
                            }
                            queuedFrame.frameIndex = nextFrameIndex;
                            queuedFrame.timestamp = frameCursor.getLong(0);
                            // For example, index 36 at 24 fps gives a time of 1.5 s.
                            queuedFrame.time = (double) nextFrameIndex / (double) fps;

                            nextFrameIndex += 1;

                            // 检查循环回路。
                            if (frameCount <= nextFrameIndex) {
                                nextFrameIndex = 0;
                                lastLoopIndex += 1;
                            }


                        }


                    } catch (IllegalStateException ex) {
                        Log.e(TAG, "FramesQueueRunnable() -> Unable to moveToPosition!", ex);
                        crashed = true;
                    }
                }

                // Preload the frame, then queue it.
                if (null != queuedFrame) {
                    // The preload runs outside lock, so the ticker can keep taking frames while it
                    // works.
                    framesManager.preLoadPlaybackFrame(queuedFrame.timestamp, preloadWidth, preloadHeight);

                    synchronized (lock) {
                        // notify wakes a tick waiting for an empty queue to fill.
                        pendingFrames.add(queuedFrame);
                        lock.notify();
                    }

                    // Clearing the reference keeps the next pass from queuing the same entry
                    // again.
                    queuedFrame = null;
                }

            }


            if (crashed) {
                handler.sendEmptyMessage(PlaybackHandler.MSG_CRASH);
            }
        }
    }


    final class PlaybackTicker implements Runnable {

        long previousNanos;

        long currentNanos;

        long deltaNanos;

        long averageNanos;

        final long frameIntervalNanos;

        /**
         * Holds fps * 5 frame intervals, about five seconds at the target rate.
         */
        RingBuffer deltaWindow;

        PlaybackTicker() {
            previousNanos = 0;
            currentNanos = 0;
            deltaNanos = 0;
            averageNanos = 0;

            // The interval is rounded from frameDuration; 24 fps gives 41666667 ns.
            frameIntervalNanos = Math.round(frameDuration * 1E9);

            deltaWindow = new RingBuffer(fps * 5);
        }

        @Override
        public final void run() {
            CanvasRenderer canvas = canvasHelper.canvasView.getCanvasSync();
            FramesManager framesManager = PlaybackController.this.framesManager;
            PlaybackHandler handler = PlaybackController.this.handler;
            Bitmap layer = canvas.layerSecond;
            long timestamp;
            QueuedFrame queuedFrame;
            double position;

            synchronized (lock) {
                // A tick blocks here until the loader queues a frame; an interrupt from
                // stopPlayback ends the tick.
                while (pendingFrames.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                        return;
                    }
                }

                queuedFrame = pendingFrames.poll();

                // Without audio, frames are drawn one per tick in queue order, with no dropping or
                // waiting.
                if (isPlayingWithAudio) {

                    // The audio position in seconds; for example, 66150 samples at 44100 Hz is 1.5
                    // s.
                    position = (double) audioTrack.getPlaybackPosition() / (double) sampleRate;

                    // Drop the frames that are already late.
                    while (!pendingFrames.isEmpty()) {
                        // A frame is dropped while the next queued frame's time is at most 30 ms
                        // behind the audio. For example, at 1.5 s with frames 1.40 and 1.45
                        // queued, 1.45 is not above 1.47, so 1.40 is dropped and 1.45 is shown.
                        // The last queued frame is never dropped.
                        if (pendingFrames.peek().time > (position - 0.030)) {
                            break;
                        }
                        playedFrames.add(queuedFrame);
                        queuedFrame = pendingFrames.poll();
                    }

                    // 等待,直到当前框架可以渲染。
                    if (queuedFrame.time > (position + 0.005)) {
                        try {
                            Thread.sleep((long) ((queuedFrame.time - (position + 0.005)) * 1000));
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }

                    // 检测循环。
                    if (position >= durationSeconds) {

                        currentLoop += 1;
                        position = 0;
                        audioTrack.seek(0, false);
                        audioTrack.startPlayback();
                    }

                    // 将循环下一个框架队列。
                    {
                        // 找出下一个框架来排队。
                        int index = (int) Math.ceil(position * (double) fps);
                        // If the audio has started a new loop the loader has not reached, the
                        // loader jumps to the frame after index. Within the same loop, the loader
                        // skips ahead only if it has fallen behind. For example, at position 1.0
                        // and 24 fps, index is 24, so a nextFrameIndex of 20 becomes 25.
                        if (currentLoop > lastLoopIndex) {
                            lastLoopIndex = currentLoop;
                            nextFrameIndex = index + 1;
                            // This wraps the same way the loader does when the jump passes the
                            // last frame.
                            if (frameCount <= nextFrameIndex) {
                                nextFrameIndex = 0;
                                lastLoopIndex += 1;
                            }
                        } else {
                            if (currentLoop == lastLoopIndex && index >= nextFrameIndex) {
                                nextFrameIndex = index + 1;
                                if (frameCount <= nextFrameIndex) {
                                    nextFrameIndex = 0;
                                    lastLoopIndex += 1;
                                }
                            }
                        }
                    }
                }

                // The timestamp is copied under lock because the entry can be reused by the loader
                // once it is in playedFrames.
                timestamp = queuedFrame.timestamp;
                playedFrames.add(queuedFrame);
                // Wakes the loader if it was waiting on a full queue.
                lock.notify();
            }

            // Loading into the layer bitmap happens outside lock, so the loader can keep
            // preloading meanwhile.
            framesManager.loadPlaybackFrame(timestamp, layer);

            // 计算实际的帧速率。

            currentNanos = System.nanoTime();

            // The first tick only records the time; intervals are measured from the second tick
            // on.
            if (0 < previousNanos) {
                deltaNanos = currentNanos - previousNanos;
                previousNanos = currentNanos;

                deltaWindow.addValue(deltaNanos);
                averageNanos = deltaWindow.getAverage();

                // A report is sent every fps ticks, roughly once a second at the target rate.
                if ((reportCounter -= 1) <= 0) {

                    reportCounter = fps;

                    // For example, an average interval of 50 ms gives 20 fps.
                    int actualFps = (int) Math.ceil(1E9 / (double) averageNanos);


                    // The rate travels in arg1, capped at the requested fps.
                    handler.sendMessage(handler.obtainMessage(PlaybackHandler.MSG_FPS_REPORT,
                            Math.min(fps, actualFps), 0));
                }

            } else {
                previousNanos = currentNanos;
            }

            // The frame is drawn after the timing work, using the layer just loaded.
            canvas.drawFrame(layer, false);
        }
    }

    public final class PlaybackHandler extends Handler {

        static final int MSG_FPS_REPORT = 100;

        static final int MSG_CRASH = 101;

        PlaybackHandler() {
        }

        public void clearPending() {
            removeMessages(MSG_FPS_REPORT);
            removeMessages(MSG_CRASH);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after playback has stopped are ignored.
            if (!isPlaying) {
                return;
            }

            switch (msg.what) {
                case MSG_FPS_REPORT:
                    listener.onFpsUpdate(msg.arg1);
                    break;
                case MSG_CRASH:
                    ToastUtils.showLong("Yikes! There was an issue with the animation playback...");
                    // The loader has already left its loop before sending this message, so the
                    // join inside stopPlayback returns.
                    stopPlayback();
                    break;
            }
        }
    }
}
