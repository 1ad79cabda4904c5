/*
 * Loads, saves, refreshes and inserts animation frames on a drawing canvas, and runs a looping
 * playback preview of the project's frames. Rendering work is posted to CanvasHandler on a
 * background HandlerThread, which draws into the renderer's layer bitmaps while holding
 * renderer.drawLock. It reports each finished job as a FrameResult to ResultHandler, which
 * re-enables touch input and notifies the FrameListener. CanvasFrameState holds the active frame,
 * layer, onion frames and dirtiness. Queued refreshes are merged through pendingState, which is
 * guarded by stateLock, and busyCount pairs each lockTouchInput call with one completion message.
 */
package com.raltaria.animator.videocreator.canvas.bitmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.SparseArray;

import com.raltaria.animator.videocreator.c.BitmapClipboardItem;
import com.raltaria.animator.videocreator.c.ClipboardItem;
import com.raltaria.animator.videocreator.c.FramesClipboardItem;
import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasView;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.util.TimestampWindow;
import com.bravetro.fclib.canvas.CanvasFrameState;
import com.bravetro.fclib.canvas.OnionSettings;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.io.ImageInfo;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CanvasHelper {

    private static final String TAG = "CanvasHelper";

    final LayersManager layers;
    final FramesManager frames;
    public final CanvasFrameState frameState;
    public CanvasView canvasView;

    public final CanvasHandler canvasHandler;
    final ResultHandler resultHandler;
    public final PlaybackThread playback;

    /**
     * Id carried by the last load or refresh completion. ResultHandler calls onFrameLoaded only
     * when a completion carries a different id, so repeated refreshes of one frame notify once.
     */
    long lastFrameId;
    /**
     * Number of posted load and refresh jobs that have not yet completed. It is only read and
     * written from the thread that owns ResultHandler and calls lockTouchInput.
     */
    int busyCount = 0;

    public long projectId;
    public File projectDir;
    public int frameRate;

    /**
     * Index of the frame being edited. loadFrame and insert completion write it, and
     * PlaybackThread.run starts from it.
     */
    public int currentFrame;
    boolean previewMode;
    /**
     * Set by callers to force the bottom images to be reloaded on the next refresh or insert. Each
     * of those clears it once it has been consumed.
     */
    public boolean bottomLayerDirty;

    /**
     * State of the queued MSG_REFRESH_CANVAS that the background thread has not yet taken, or null
     * when there is none. The caller thread and the handler thread both touch it, so every access
     * happens under stateLock.
     */
    FrameState pendingState;
    final Object stateLock = new Object();

    public FrameListener frameListener;

    /**
     * ResultHandler and PlaybackThread's handler are built with the no-argument Handler
     * constructor, so they bind to the looper of the thread running this constructor. That thread
     * must therefore have a Looper, and all completions and playback callbacks are delivered on
     * it.
     */
    public CanvasHelper(CanvasView canvasView, LayersManager layers, FramesManager frames) {
        super();

        this.layers = layers;
        this.layers.addOnLayersManagerListener(layersListener);

        this.frames = frames;

        this.frameState = new CanvasFrameState();

        this.canvasView = canvasView;

        HandlerThread handlerThread = new HandlerThread("BackgroundHandler",
                Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.setDaemon(false);
        // The thread is started before getLooper is called, because getLooper waits for a started
        // thread to prepare its looper.
        handlerThread.start();
        this.canvasHandler = new CanvasHandler(handlerThread.getLooper());
        this.resultHandler = new ResultHandler();

        this.playback = new PlaybackThread();

        this.canvasView.addListener(canvasListener);
    }

    /**
     * Entering preview mode saves the current drawing first, so edits are not lost while preview
     * frames overwrite the canvas. Leaving preview mode queues a refresh with refreshAll set, so
     * every canvas layer is rebuilt from stored images. The frames cache is cleared on both
     * transitions, and a call with an unchanged value does nothing.
     */
    public final void setPreviewMode(final boolean enabled) {

        if (previewMode == enabled) {
            return;
        }

        if (enabled) {
            frames.clearFramesCache();
            saveCanvas();

            canvasView.setPreviewModeEnabled(true);

        } else {
            frames.clearFramesCache();
            canvasView.setPreviewModeEnabled(false);


            // refresh all
            canvasHandler.refreshCanvas(true);
        }

        previewMode = enabled;
    }

    /**
     * Refused while playback runs. In edit mode the current frame is saved first, because the
     * canvas is about to be replaced. setFrameId returns false when the id is already active, and
     * then nothing is queued. Note that currentFrame is updated before that check, so it changes
     * even then. Preview mode posts only the visible images to be composited. Edit mode posts a
     * full load in which every part is dirty, and it keeps touch locked until
     * MSG_LOAD_FRAME_COMPLETE arrives.
     */
    public final void loadFrame(final long frameId, final int frameIndex) {
        if (playback.isPlaying()) {
            Log.e(TAG,"loadFrame() -> ACTIVE PLAYBACK! CAN'T LOAD!");
            return;
        }

        final CanvasHandler handler = canvasHandler;
        final CanvasFrameState state = frameState;

        if (!previewMode) {
            saveCanvas();
        }

        currentFrame = frameIndex;

        if (!state.setFrameId(frameId)) {
            Log.w(TAG,"loadFrame() -> Frame already loaded!");
            return;
        }

        if (previewMode) {
            new StringBuilder()
                    .append("loadFrame() -> [M] PREVIEW frameId=")
                    .append(frameId);

            // remove messages
            handler.removeMessages(CanvasHandler.MSG_LOAD_PREVIEW_FRAME);

            // preview messages
            handler.sendMessage(handler.obtainMessage(
                    CanvasHandler.MSG_LOAD_PREVIEW_FRAME,
                    state.getVisibleImages(true)));
        } else {
            new StringBuilder()
                    .append("loadFrame() -> [M] LOAD frameId=")
                    .append(frameId);

            // remove messages
            handler.removeMessages(CanvasHandler.MSG_LOAD_PREVIEW_FRAME);

            // no need to save this frame
            frameState.setSaved(true);

            // set history
            canvasView.setCanvasHistoryId(state.getHistoryStackId());
            // Cleared here because the message built below already marks the bottom images dirty.
            bottomLayerDirty = false;

            // A snapshot of CanvasFrameState values, so the background thread never reads the
            // shared state object.
            final FrameState msgState = new FrameState();

            // save state
            msgState.frameId = state.getActiveFrameId();
            msgState.frameIndex = currentFrame;

            // draw layer
            msgState.layerId = state.getActiveLayerId();
            msgState.layerOpacity = state.getActiveLayerOpacity();
            msgState.layerVisible = state.isActiveLayerVisible();

            // flags
            msgState.drawLayerDirty = true;

            // refresh messages
            msgState.bottomDirty = true;
            msgState.bottomImages = state.getBottomImages(true);

            msgState.topDirty = true;
            msgState.topImages = state.getTopImages();

            // MSG_LOAD_FRAME does not go through pendingState, so refresh merging never drops it.
            // Its completion is MSG_LOAD_FRAME_COMPLETE.
            handler.sendMessage(handler.obtainMessage(CanvasHandler.MSG_LOAD_FRAME, msgState));

            // NOTE: touch input will be enabled when MSG_LOAD_FRAME_COMPLETE message is arrived
            lockTouchInput();
        }
    }

    /**
     * Does not touch PlaybackThread. It posts a plain FrameRequest with frame index -1 through
     * queueInsertFrame, which saves the canvas, resets the active frame id to 0 and queues
     * MSG_INSERT_FRAME.
     */
    public final void stopPlayback() {
        final FrameRequest request = new FrameRequest();
        request.frameIndex = -1;

        canvasHandler.queueInsertFrame(request);
    }

    /**
     * Returns false only when there is nothing unsaved. It returns true once a save was attempted,
     * even when lock acquisition is interrupted or the write fails. The frame is marked saved
     * before the write, so it is written again only after onHistoryChanged marks it unsaved.
     */
    public final boolean saveCanvas() {
        final CanvasFrameState state = frameState;
        final CanvasRenderer renderer = canvasView.getCanvasSync();

        if (state.isSaved()) {
            Log.w(TAG,"saveCanvas() -> Nothing to save!");
            return false;
        }

        Log.w(TAG,"saveCanvas() -> Saving canvas!");
        frameState.setSaved(true);

        try {
            // The lock keeps the background thread from drawing into layerBase while it is being
            // written out.
            renderer.drawLock.acquire();

        } catch (InterruptedException ie) {
            Log.e(TAG,"saveCanvas() -> Failed to acquire lock!");
            return true;
        }

        boolean saved = false;
        try {
            // check layer folder
            final File layerFile = FileManager.getLayerFile(
                    projectDir, state.getActiveLayerId());
            // The layer directory must exist before saveFrameLayer writes the frame image into it.
            if (!layerFile.exists()) {
                layerFile.mkdirs();
            }

            // save layer image
            saved = frames.saveFrameLayer(
                    state.getActiveFrameId(),
                    state.getActiveLayerId(),
                    renderer.layerBase);
            if (!saved) {
                Log.e(TAG,"Save canvas failed!");
            }
        } finally {
            renderer.drawLock.release();
        }

        // Only a successful write notifies, and frameListener is used without a null check, so it
        // must be set by then.
        if (saved) {
            final long activeFrameId = state.getActiveFrameId();
            state.getActiveLayerId();
            frameListener.onFrameSaved(currentFrame, activeFrameId);
        }
        return true;
    }

    /**
     * A refresh is queued only when the enabled flag actually changed and saveState is true.
     */
    public final void setOnionEnabled(final boolean enabled, final boolean saveState) {

        if (!frameState.setOnionEnabled(enabled)
                || !saveState) {
            return;
        }

        canvasHandler.refreshCanvas(false);
    }

    /**
     * Only stores the settings. setOnionFrames reads them on its next call to choose the onion
     * frames.
     */
    public final void setOnionSettings(final OnionSettings settings, final boolean refresh) {
        frameState.setOnionSettings(settings);
    }

    /**
     * Column 0 of the cursor is read as the frame id. For example, take currentFrameIndex 10,
     * skipFrames 2 and frameCount 3 before. Then maxBefore = min(10/2 = 5, 3*2 = 6) = 5, and
     * positions 8, 6, 4, 2 and 0 fill before[4] down to before[0], so the nearest frame is last.
     * With 20 frames, skipFrames 1 and frameCount 2 after, maxAfter = min(9, 2) = 2, giving
     * positions 11 and 12 in that order. A frameCount of 1 caps the side at one frame. A null or
     * empty cursor leaves both arrays null.
     */
    public final void setOnionFrames(final int currentFrameIndex,
                                  final Cursor framesCursor,
                                  final boolean refresh) {
        final int framesCount = (framesCursor == null) ? 0 : framesCursor.getCount();
        final OnionSettings settings = frameState.getOnionSettings();

        long[] before = null;
        long[] after = null;

        final int optBeforeFrameCount = settings.before.frameCount;
        final int optAfterFrameCount = settings.after.frameCount;
        final int optSkipBefore = settings.before.skipFrames;
        final int optSkipAfter = settings.after.skipFrames;

        if (framesCount > 0) {

            // max frames
            int maxBefore = currentFrameIndex / optSkipBefore;
            maxBefore = Math.max(0, Math.min(maxBefore,
                    (optBeforeFrameCount == 1 ? 1 : (optBeforeFrameCount * optSkipBefore))));

            int maxAfter = (framesCount - currentFrameIndex - 1) / optSkipAfter;
            maxAfter = Math.max(0, Math.min(maxAfter,
                    (optAfterFrameCount == 1 ? 1 : (optAfterFrameCount * optSkipAfter))));

            // before images
            if (maxBefore > 0) {
                before = new long[maxBefore];
                for (int i = 1; i <= maxBefore; ++i) {
                    // A position the cursor cannot reach leaves 0 in that slot.
                    if (framesCursor.moveToPosition(currentFrameIndex - (i * optSkipBefore))) {
                        before[maxBefore - i] = framesCursor.getLong(0);
                    }
                }
            }

            // after images
            if (maxAfter > 0) {
                after = new long[maxAfter];
                for (int i = 1; i <= maxAfter; ++i) {
                    if (framesCursor.moveToPosition(currentFrameIndex + (i * optSkipAfter))) {
                        after[i - 1] = framesCursor.getLong(0);
                    }
                }
            }
        }

        // The canvas is refreshed only when setOnionFrameIds reports a change and refresh was
        // requested.
        if (frameState.setOnionFrameIds(before, after)) {
            if (refresh) {
                canvasHandler.refreshCanvas(false);
            }
        }
    }

    /**
     * Counts one outstanding job per call and disables touch on the first. ResultHandler counts
     * each completion down and enables touch again when busyCount returns to 0.
     */
    final void lockTouchInput() {
        // Only the first increment disables touch. Later jobs add to the count, so touch stays off
        // until every job completes.
        busyCount += 1;
        if (busyCount == 1) {
            canvasView.setTouchInputDisabled(true);
        }
    }

    /**
     * Only onHistoryChanged acts. Any unsaved history with an undo or redo step marks the frame
     * unsaved, so the next saveCanvas writes it.
     */
    public CanvasView.CanvasListener canvasListener = new CanvasView.CanvasListener() {
        @Override
        public void onReady() {

        }

        @Override
        public void onError(int errorCode) {

        }

        @Override
        public void onTouchStateChanged(boolean down) {

        }

        @Override
        public void onHistoryChanged(boolean saved, boolean canUndo, boolean canRedo) {
            // non saved state
            if (!saved && (canUndo || canRedo)) {
                frameState.setSaved(false);
            }
        }

        @Override
        public void onLayerChanged(int layerId, int index, int id) {

        }
    };

    /**
     * Called on the thread that built this helper. onPlaybackFrame receives msg.arg2, which run()
     * fills with the measured frames per second, while arg1 holds the frame number.
     */
    public interface FrameListener {
        void onFrameLoaded(long id, int index);
        void onFrameSaved(int index, long id);
        void onFrameChanged(int index);
        void onPlaybackStopped();
        void onPlaybackFrame(int index);
    }

    /**
     * Renders the project's frames in a loop into layerSecond at frameRate. isPlaying reports
     * whether thread is set, and stopPlayback signals and joins that thread.
     */
    public final class PlaybackThread implements Runnable {

        Thread thread;
        boolean stopRequested;

        private int frameIndex;
        private int fps;

        /**
         * Bound to the looper of the thread that constructs CanvasHelper. A message with what 1000
         * is dropped if playback has already stopped when it is delivered.
         */
        Handler handler = new android.os.Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (1000 == msg.what) {
                    if (PlaybackThread.this.isPlaying() && frameListener != null) {
                        frameListener.onPlaybackFrame(msg.arg2);
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        };

        @SuppressLint("HandlerLeak")
        public PlaybackThread() {
        }

        /**
         * stopRequested is set and the thread interrupted so that a sleeping run() wakes. Joining
         * before setPreviewMode(false) means the refresh it queues cannot race a playback frame
         * drawing into the renderer. Calling this from the playback thread itself would block in
         * join.
         */
        public final void stopPlayback() {
            if (null != thread) {
                stopRequested = true;
                thread.interrupt();
                try {
                    thread.join();

                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                } finally {
                    thread = null;
                }

                setPreviewMode(false);

                if (frameListener != null) {
                    frameListener.onPlaybackStopped();
                }
            }
        }

        public final boolean isPlaying() {
            return (null != thread);
        }

        /**
         * The frame rate and the visible layers are captured once at start, so changes made during
         * playback are not picked up. The cursor starts at currentFrame and wraps to the first
         * frame after the last. If currentFrame is past the end, nothing is drawn and the cursor
         * is closed.
         */
        @Override
        public final void run() {
            this.fps = frameRate;
            final int fps = this.fps;
            // The window holds fps * 5 loop durations. At 12 fps that is 60 samples, about five
            // seconds at the nominal rate.
            final TimestampWindow calcFpsWindow = new TimestampWindow(fps * 5);

            int calcFpsCycleCounter;
            long lastLoopTimestamp = 0;


            long frameNumber;
            long frameId;


            final FramesManager framesManager = frames;
            final CanvasRenderer canvasRenderer = canvasView.getCanvasSync();
            final Handler handler = this.handler;

            final List<Layer> activeLayers = layers.getVisibleLayers();
            final int activeLayersSize = activeLayers.size();
            final ImageInfo[] images = new ImageInfo[activeLayersSize + 1];
            // base layer entry
            images[0] = new ImageInfo(0, -1, 1);
            for (int i = 0; i < activeLayersSize; ++i) {
                images[i + 1] = new ImageInfo(0,
                        activeLayers.get(i).id,
                        activeLayers.get(i).opacity);
            }

            long loopStartTimestamp;


            frameIndex = currentFrame;

            final Cursor framesCursor = UserDataContract.FrameDataStore.queryFrames(
                    canvasView.getContext(),
                    new String[] {
                            "_id",
                            "frameNumber"
                    },
                    projectId,
                    true);

            if (framesCursor.moveToPosition(frameIndex)) {

                // The counter starts at fps and is decremented after its check, so the first
                // report comes on loop fps + 1 and later ones every fps loops, roughly once per
                // second.
                calcFpsCycleCounter = fps;

                for (;;) {

                    // measure loop
                    loopStartTimestamp = System.currentTimeMillis();

                    frameNumber = framesCursor.getLong(1);
                    frameId = framesCursor.getLong(0);

                    for (int i = 0; i < activeLayersSize; ++i) {
                        images[i+1].frameId = frameId;
                    }

                    final CanvasRenderer renderer = canvasRenderer;
                    try {
                        // The lock is held only while loading and drawing, not while sleeping, so
                        // other draws can run between playback frames. An interrupt while waiting
                        // ends playback.
                        renderer.drawLock.acquire();

                    } catch (InterruptedException ie) {
                        Log.e(TAG,"startMoviePreview() -> Interrupted!");
                        break;
                    }

                    try {
                        framesManager.loadImages(images, renderer.layerSecond, true);
                        renderer.drawFrame(renderer.layerSecond, false);

                    } finally {
                        renderer.drawLock.release();
                    }


                    if (!framesCursor.moveToNext()) {
                        framesCursor.moveToFirst();
                    }


                    // calculate fps
                    if (calcFpsCycleCounter <= 0) {
                        // The average is the mean loop period in milliseconds. An 80 ms average
                        // gives 1000 / 80 = 12 fps, because the long division truncates before
                        // Math.round sees it.
                        final long avgDuration = calcFpsWindow.timestamps.isEmpty()
                                ? 0
                                : calcFpsWindow.sum / calcFpsWindow.timestamps.size();
                        // Nothing is sent while the window is empty or the average rounds down to
                        // 0 ms.
                        if (0 < avgDuration) {
                            handler.sendMessage(handler.obtainMessage(
                                    1000,
                                    (int) frameNumber,
                                    Math.round(1000L / avgDuration)
                            ));
                        }

                        // reset cycle
                        calcFpsCycleCounter = fps;
                    }
                    --calcFpsCycleCounter;



                    // calculate frame duration
                    final long timestampNow = System.currentTimeMillis();

                    // The first loop has no earlier timestamp, so it adds no sample. Later samples
                    // run from one loop's timestamp to the next, so they include the sleep and
                    // measure the full frame period.
                    if (lastLoopTimestamp > 0) {
                        final long elapsed = (timestampNow - lastLoopTimestamp);

                        calcFpsWindow.sum += elapsed;
                        calcFpsWindow.timestamps.add(elapsed);
                        // Evicting the oldest sample also subtracts it, so sum always equals the
                        // total of the retained samples.
                        if (calcFpsWindow.timestamps.size() > calcFpsWindow.capacity) {
                            calcFpsWindow.sum -= calcFpsWindow.timestamps.poll().longValue();
                        }
                    }

                    final long frameEndExecution = timestampNow - loopStartTimestamp;
                    // At 12 fps the budget is 1000 / 12 = 83 ms, so a frame that took 30 ms sleeps
                    // 53 ms. Sleeps under 5 ms are skipped.
                    final long frameSleep = (1000L / fps - frameEndExecution);

                    if (frameSleep >= 5) {
                        try {
                            // Catching the exception clears the interrupt flag, so
                            // Thread.interrupted() below returns false. stopRequested, which
                            // stopPlayback sets before interrupting, still ends the loop.
                            TimeUnit.MILLISECONDS.sleep(frameSleep);

                        } catch (InterruptedException ie) {
                            // no issue
                        }
                    }

                    // Checked after the sleep, so at most the frame in progress finishes after a
                    // stop request.
                    if (stopRequested || Thread.interrupted()) {
                        break;
                    }

                    lastLoopTimestamp = timestampNow;
                }
            }

            framesCursor.close();
        }

    }

    /**
     * Before any layer change the active layer is saved, so pending edits are written under the
     * old layer id. After the change the active layer and visible layers are pushed into
     * CanvasFrameState, the canvas UI is synced to the active layer, and a refresh is queued.
     */
    private final LayersManager.OnLayersManagerListener layersListener = new LayersManager.OnLayersManagerListener() {
        @Override
        public void onPreLayerChanges(LayersManager manger) {
            saveCanvas();
        }

        @Override
        public void onPostLayerChanges(LayersManager manager, int flags) {

            // Only flag bits 0x1f trigger an update. FLAG_LAYER_MERGED is passed to updateLayers as
            // its first argument.
            if ((flags & 0x1f) > 0) {

                // The active layer is resolved by its position. If it is null, nothing is updated
                // or refreshed.
                final Layer activeLayer = manager.getLayerByPosition(manager.getActiveLayerNumber());
                if (null == activeLayer) {
                    Log.w(TAG,"No valid active layer!");
                    return;
                }

                final Layer[] visibleLayers = layers.getVisibleLayersArray();

                // A null visible-layer array is passed as an empty array.
                frameState.updateLayers(
                        (flags & LayersManager.FLAG_LAYER_MERGED) != 0,
                        activeLayer,
                        (null != visibleLayers) ? visibleLayers : new Layer[0]);

                // update canvas ui state
                canvasView.setCanvasHistoryId(frameState.getHistoryStackId());
                canvasView.setFrameLayerLocked(activeLayer.locked);
                canvasView.setFrameLayerInvisible(!activeLayer.visible);


                canvasHandler.refreshCanvas(false);
            }
        }

        // The layer looked up by id is dereferenced without a null check, so layerId must exist. A
        // visibility change rebuilds the visible-layer set, and an opacity change updates one
        // layer's opacity. Other properties only sync the lock and visibility UI for the active
        // layer. A refresh is queued only when CanvasFrameState reports that something changed.
        @Override
        public void onLayerPropertyChanged(LayersManager manger, int layerId, int property) {
            boolean layersUpdated = false;

            final Layer layer = manger.getLayerById(layerId);
            final int currentLayerId = frameState.getActiveLayerId();

            if (layerId == currentLayerId) {
                canvasView.setFrameLayerLocked(layer.locked);
                canvasView.setFrameLayerInvisible(!layer.visible);
            }

            switch (property) {
                case LayersManager.LAYER_VISIBILITY_PROPERTY:
                {
                    final Layer activeLayer = manger.getLayerByPosition(manger.getActiveLayerNumber());
                    if (null == activeLayer) {
                        Log.w(TAG,"No valid active layer!");
                        break;
                    }

                    final Layer[] visibleLayers = layers.getVisibleLayersArray();

                    layersUpdated = frameState.updateLayers(
                            false,
                            activeLayer,
                            (null != visibleLayers) ? visibleLayers : new Layer[0]);
                }
                break;

                case LayersManager.LAYER_OPACITY_PROPERTY:
                {
                    layersUpdated = frameState.updateLayerOpacity(layer.id, layer.opacity);
                }
                break;
            }

            if (layersUpdated) {
                canvasHandler.refreshCanvas(false);
            }
        }
    };

    /**
     * frameIndex is passed to FrameDataStore.getFrameIds to create the new frame. queueInsertFrame
     * fills layers and state on the caller thread. A plain FrameRequest only creates the frame and
     * refreshes, copying no layer data.
     */
    public static class FrameRequest {
        public int frameIndex;
        List<Layer> layers;

        FrameState state;

        FrameRequest() {
        }
    }

    /**
     * internalInsertFrame copies every layer in the snapshot from the frame at position frameCount
     * - 2 into the new frame.
     */
    public static final class InsertRequest extends FrameRequest {

    }

    /**
     * Owns its clipboard item. releaseClipboard nulls the field after releasing, so repeated calls
     * release only once. It runs when preview mode rejects the request and at the end of
     * internalInsertFrame, and finalize catches a request that never reached either.
     */
    public static final class PasteRequest extends FrameRequest {
        public ClipboardItem clipboard;

        public final void releaseClipboard() {
            if (clipboard != null) {
                clipboard.release();
                clipboard = null;
            }
        }

        @Override
        protected final void finalize() throws Throwable {

            releaseClipboard();

            super.finalize();
        }
    }

    /**
     * Payload of refresh, load and insert messages. Each dirty flag selects one part for
     * internalRefreshCanvas to reload. A dirty top part with null topImages clears that layer
     * instead. A merged refresh keeps every flag once it has been set.
     */
    static final class FrameState {
        // global
        long frameId;
        int frameIndex;

        // draw layer
        boolean drawLayerDirty;
        int layerId;
        float layerOpacity;
        boolean layerVisible;

        // -- refresh ui
        boolean refreshAll;

        boolean bottomDirty;
        ImageInfo[] bottomImages;

        boolean topDirty;
        ImageInfo[] topImages;
    }

    static final class FrameResult {
        long frameId;
        int frameIndex;

        public FrameResult(long frameId, int frameIndex) {
            this.frameId = frameId;
            this.frameIndex = frameIndex;
        }
    }

    /**
     * handleMessage runs on the background HandlerThread. refreshCanvas and queueInsertFrame run
     * on the caller's thread, read frameState and canvasView there, and hand the background thread
     * only snapshots.
     */
    public final class CanvasHandler extends Handler {
        public static final int MSG_REFRESH_CANVAS = 100;
        public static final int MSG_LOAD_PREVIEW_FRAME = 101;

        public static final int MSG_LOAD_FRAME = 103;
        public static final int MSG_INSERT_FRAME = 104;

        public CanvasHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_REFRESH_CANVAS:
                case MSG_LOAD_FRAME:
                {
                    // A refresh message is consumed only while pendingState is still set.
                    // refreshCanvas may have merged its state into a newer message, and then this
                    // older one returns here without drawing or posting a completion.
                    if (MSG_REFRESH_CANVAS == msg.what) {
                        // skip if the pending refresh was already consumed
                        synchronized (stateLock) {
                            if (null == pendingState) {
                                return;
                            }
                            // Clearing pendingState under the lock marks this refresh as taken, so
                            // a later refreshCanvas starts a fresh FrameState instead of mutating
                            // the one being drawn.
                            pendingState = null;
                        }
                    }

                    // MSG_LOAD_FRAME skips the pendingState check above, so each load is drawn and
                    // completed.
                    final FrameState state = (FrameState) msg.obj;
                    internalRefreshCanvas(state);

                    // The completion is posted even when internalRefreshCanvas returned early, so
                    // each lockTouchInput still gets a matching decrement.
                    final FrameResult result = new FrameResult(state.frameId, state.frameIndex);
                    resultHandler.sendMessage(resultHandler.obtainMessage(
                            MSG_LOAD_FRAME == msg.what
                                    ? ResultHandler.MSG_LOAD_FRAME_COMPLETE
                                    : ResultHandler.MSG_REFRESH_CANVAS_COMPLETE,
                            result));
                }
                break;

                case MSG_INSERT_FRAME:
                {
                    // A null result means the frame could not be created, and then no completion
                    // is posted.
                    final FrameResult result = internalInsertFrame((FrameRequest) msg.obj);
                    if (null != result) {
                        resultHandler.sendMessage(resultHandler.obtainMessage(
                                ResultHandler.MSG_INSERT_FRAME_COMPLETE,
                                result));
                    }
                }
                break;

                // Preview images are composited into layerSecond. Drawing still happens when
                // loading fails, and an interrupted lock wait skips the frame.
                case MSG_LOAD_PREVIEW_FRAME:
                {
                    final ImageInfo[] images = (ImageInfo[]) msg.obj;
                    final CanvasRenderer renderer = canvasView.getCanvasSync();
                    try {
                        renderer.drawLock.acquire();

                    } catch (InterruptedException ie) {
                        Log.e(TAG,"loadPreviewFrame() -> Failed to acquire lock!");
                        break;
                    }

                    try {
                        if (!frames.loadImages(images, renderer.layerSecond, false)) {
                            Log.e(TAG,"PreviewHandler() -> failed to load images");
                        }

                        renderer.drawFrame(renderer.layerSecond, false);
                    } finally {
                        renderer.drawLock.release();
                    }
                }
                break;
            }
        }

        /**
         * Repeated calls merge into one background draw. For example, a first call creates state
         * A, stores it in pendingState, posts it and locks touch, making busyCount 1. A second
         * call before A is handled removes that message, takes A back, adds the new dirtiness,
         * re-posts it and does not lock again, so one completion returns busyCount to 0. If the
         * background thread had already taken A, the second call starts state B and locks again.
         */
        public final void refreshCanvas(final boolean refreshAll) {
            final CanvasFrameState state = frameState;
            // An id of 0 or less means no active frame, as during an insert, so there is nothing
            // to draw.
            if (0 >= state.getActiveFrameId()) {
                Log.w(TAG,"refreshCanvas() -> Invalid state");
                return;
            }

            // remove messages
            removeMessages(MSG_REFRESH_CANVAS);

            // rebase refresh state
            FrameState refreshState = null;
            synchronized (stateLock) {
                if (null != pendingState) {
                    refreshState = pendingState;
                    pendingState = null;
                }
            }
            final boolean merged = (null != refreshState);
            if (null == refreshState) {
                refreshState = new FrameState();
            }


            // -- update state

            refreshState.refreshAll |= refreshAll;

            // BOTTOM LAYER DIRTINESS
            if (state.isBottomLayerDirty(true) || bottomLayerDirty) {
                bottomLayerDirty = false;
                refreshState.bottomDirty = true;
                refreshState.bottomImages = state.getBottomImages(true);
            }

            // TOP LAYER DIRTINESS
            if (state.isTopLayerDirty(true)) {
                refreshState.topDirty = true;
                refreshState.topImages = state.getTopImages();
            }

            // DRAW LAYER DIRTINESS
            if (state.isDrawLayerDirty(true)) {
                // frameId and the layer fields are filled only when the draw layer is dirty. A
                // fresh state otherwise keeps frameId 0.
                refreshState.drawLayerDirty = true;
                refreshState.frameId = state.getActiveFrameId();
                refreshState.layerId = state.getActiveLayerId();
                refreshState.layerOpacity = state.getActiveLayerOpacity();
                refreshState.layerVisible = state.isActiveLayerVisible();
            }

            new StringBuilder()
                    .append("refreshCanvas() -> [M] frameId=")
                    .append(refreshState.frameId);

            // update draw layer opacity
            canvasView.canvasSync.setOverlayAlpha(state.getActiveLayerOpacity(), false);

            // remove pending preview frames
            removeMessages(MSG_LOAD_PREVIEW_FRAME);

            // queue refresh
            synchronized (stateLock) {
                // pendingState is published before the message is sent, so the background thread
                // finds it set when it handles this message.
                pendingState = refreshState;
            }

            // refresh pendingState
            sendMessage(obtainMessage(MSG_REFRESH_CANVAS, refreshState));


            // NOTE: touch input will be enabled when MSG_REFRESH_CANVAS_COMPLETE message arrive
            if (!merged) {
                // Only a new state adds a busy count. A merged state reuses the count taken when
                // it was first queued.
                lockTouchInput();
            }
        }

        /**
         * In preview mode the request is rejected and a paste clipboard is released. Otherwise the
         * canvas is saved before the active frame id is reset. The layer snapshot and dirty states
         * are captured here on the caller thread, and the background thread points them at the new
         * frame id once the frame exists. Inserts do not lock touch input, and their completion
         * does not decrement busyCount.
         */
        public final void queueInsertFrame(final FrameRequest request) {
            final CanvasFrameState state = frameState;
            if (previewMode) {
                Log.e(TAG,"Unable to insert frame! We are in preview mode!");
                if (request instanceof PasteRequest) {
                    ((PasteRequest) request).releaseClipboard();
                }
                return;
            }

            saveCanvas();
            // Frame id 0 marks "no active frame". MSG_INSERT_FRAME_COMPLETE adopts the new frame
            // only while the id is still at most 0, and refreshCanvas refuses to run meanwhile.
            state.setFrameId(0);


            // obtain layers snapshot
            request.layers = layers.getLayers();

            // impose a canvas refresh
            request.state = new FrameState();

            // BOTTOM LAYER DIRTINESS
            if (state.isBottomLayerDirty(true) || bottomLayerDirty) {
                bottomLayerDirty = false;
                request.state.bottomDirty = true;
                request.state.bottomImages = state.getBottomImages(true);
            }

            // TOP LAYER DIRTINESS
            if (state.isTopLayerDirty(true)) {
                request.state.topDirty = true;
                request.state.topImages = state.getTopImages();
            }

            // DRAW LAYER DIRTINESS
            if (state.isDrawLayerDirty(true)) {
                request.state.drawLayerDirty = true;
                request.state.layerId = state.getActiveLayerId();
                request.state.layerOpacity = state.getActiveLayerOpacity();
                request.state.layerVisible = state.isActiveLayerVisible();
            }

            // Insert messages are not merged or removed by refreshCanvas, so every queued insert
            // runs.
            sendMessage(obtainMessage(MSG_INSERT_FRAME, request));
        }

        /**
         * Draws in a fixed order while holding the lock: an optional full clear, then bottom
         * images into layerTop, then top images into layerThird (or a clear), then the frame layer
         * into layerBase, and finally a scheduled redraw. An interrupted lock wait returns without
         * drawing.
         */
        private void internalRefreshCanvas(FrameState state) {
            final CanvasRenderer renderer = canvasView.getCanvasSync();

            new StringBuilder()
                    .append("internalRefresh() -> [B] frameId=")
                    .append(state.frameId);

            boolean ready = false;

            try {
                renderer.drawLock.acquire();
                ready = true;
            } catch (InterruptedException ie) {
                Log.e(TAG,"internalLoadFrame() -> Failed to acquire lock!", ie);
            }

            if (!ready) {
                return;
            }

            try {

                // reset all
                if (state.refreshAll) {
                    renderer.clearLayer(3, null, false);
                }

                // bottom layer
                if (state.bottomDirty && null != state.bottomImages) {
                    // load images
                    if (!frames.loadImages(state.bottomImages, renderer.layerTop, true)) {
                        Log.e(TAG,"internalRefresh() -> REFRESH BOTTOM LAYER");
                    }
                }

                // top layer
                if (state.topDirty) {

                    // refresh top layer
                    if (null != state.topImages) {
                        if (!frames.loadImages(state.topImages, renderer.layerThird, true)) {
                            Log.e(TAG,"internalRefresh() -> REFRESH TOP LAYER");
                        }

                    } else {
                        // reset top layer
                        renderer.clearLayer(1, null, false);
                    }
                }

                // draw layer
                if (state.drawLayerDirty) {
                    // load frame layer
                    boolean loaded = false;
                    // An invisible layer is not loaded, so a hidden layer and a failed load both
                    // reach clearLayer below.
                    if (state.layerVisible) {
                        loaded = frames.loadFrameLayer(state.frameId,
                                state.layerId, renderer.layerBase);
                    }

                    if (!loaded) {
                        renderer.clearLayer(2, null, false);
                    }

                    // update opacity
                    renderer.setOverlayAlpha(state.layerOpacity, false);
                }

                // redraw canvas
                renderer.scheduleRefresh((Rect)null, true);

            } finally {
                renderer.drawLock.release();
            }
        }

        /**
         * getFrameIds is asked for one frame at request.frameIndex and returns a SparseArray keyed
         * by frame index, with frame ids as values. Null means the frame was not created. After
         * any layer data is copied or pasted, the frame id is written into the request's state and
         * image lists, and the canvas is redrawn from them. A paste clipboard is released on every
         * path.
         */
        private FrameResult internalInsertFrame(final FrameRequest request) {
            final Context context = canvasView.getContext();

            final FrameResult result;

            // insert frame
            final SparseArray<Long> frameIds = UserDataContract.FrameDataStore.getFrameIds(
                    context, projectId, request.frameIndex, 1);
            if (null != frameIds) {

                // result
                result = new FrameResult(frameIds.valueAt(0), frameIds.keyAt(0));

                if (request instanceof InsertRequest) {

                    final InsertRequest firstRequest = (InsertRequest) request;

                    // With 5 frames after the insert, the source is the frame at position 3.
                    final int frameCount = UserDataContract.FrameDataStore.getFrameCount(context, projectId);
                    final long insertFrameId = UserDataContract.FrameDataStore.getFrameId(context,
                            projectId, frameCount - 2);


                    // copy frame data to inserted frame
                    for (Layer layer : firstRequest.layers) {
                        if (!frames.cloneFrameLayer(insertFrameId, layer.id,
                                result.frameId, layer.id)) {
                            Log.e(TAG,"internalInsertFrame() -> Unable to clone frame layer!");
                        }
                    }

                } else if (request instanceof PasteRequest) {
                    final PasteRequest secondRequest = (PasteRequest) request;

                    if (secondRequest.clipboard instanceof BitmapClipboardItem) {

                        final BitmapClipboardItem item = (BitmapClipboardItem) secondRequest.clipboard;

                        // getBitmap hands out a reference that is released once the pixels have
                        // been saved.
                        final RefCountedBitmap refCounted = item.getBitmap();
                        if (null != refCounted) {
                            final RectF rect = item.getRect();
                            final Matrix matrix = item.getMatrix();

                            // With no rect, the bitmap is drawn at its own size from the origin.
                            // With a rect, it is scaled into that rect, and the matrix transforms
                            // the whole drawing.
                            final RectF bounds = (rect != null)
                                    ? rect
                                    : new RectF(0,0,
                                    refCounted.getBitmap().getWidth(),
                                    refCounted.getBitmap().getHeight());

                            final CanvasRenderer renderer = canvasView.getCanvasSync();

                            // Bitmap filtering smooths the image when it is scaled into bounds.
                            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                            try {
                                renderer.drawLock.acquire();

                            } catch (InterruptedException ie) {
                                Log.e(TAG,"internalRefreshCanvas() -> Failed to acquire lock!");
                            }
                            try {
                                final Canvas canvas = new Canvas(renderer.layerSecond);
                                // layerSecond is shared with preview and playback drawing, so it
                                // is cleared before the paste and again after the save so no
                                // leftover image shows.
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                                canvas.save();
                                if (matrix != null) {
                                    canvas.setMatrix(matrix);
                                }
                                canvas.drawBitmap(refCounted.getBitmap(), null, bounds, paint);
                                canvas.restore();

                                // The pasted image is written to the new frame under the layer id
                                // captured in request.state.
                                if (!frames.saveFrameLayer(result.frameId,
                                        request.state.layerId, renderer.layerSecond)) {
                                    Log.e(TAG,"Unable to save frame layer!");
                                }

                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                            } finally {
                                renderer.drawLock.release();

                            }

                            refCounted.release();

                        } else {
                            Log.w(TAG,"internalInsertFrame() -> Failed to read image from clipboard!");
                        }

                    } else if (secondRequest.clipboard instanceof FramesClipboardItem) {

                        final FramesClipboardItem item = (FramesClipboardItem) secondRequest.clipboard;

                        // Only clipboard frame 0 is pasted, whatever the number of copied frames.
                        if (1 < item.data.frameIds.size()) {
                            Log.w(TAG,"internalInsertFrame() -> There are more than one frames... We will only paste the first frame!");
                        }

                        // A clipboard whose data.timestamp differs from projectId takes the
                        // cross-project path.
                        if (item.data.timestamp != projectId) {

                            // paste from another project
                            final int[] sizes = item.getSizes();
                            final int sizesLen = sizes.length;

                            Log.w(TAG,"internalInsertFrame() -> Pasting frame from another project.");

                            // Cross-project entries are matched by position: entry s goes to the
                            // layer at position s, and the loop stops when this project has fewer
                            // layers.
                            for (int s = 0; s < sizesLen; ++s) {
                                final int layerId = layers.getLayerId(s);
                                if (layerId < 0) {
                                    // no more layers in current project
                                    break;
                                }

                                final File layerCacheFrame = item.getFrameFile(0, sizes[s]);
                                final File frameFile = FileManager.getFrameFile(
                                        projectDir, layerId, result.frameId, frameRate);

                                if (FramesManager.copyImage(layerCacheFrame.getAbsolutePath(),
                                        frameFile.getAbsolutePath())) {
                                    Log.w(TAG,"internalInsertFrame() -> Paste failed to copy frame layer image!");
                                }
                            }

                        } else {
                            // paste from same project

                            final int[] sizes = item.getSizes();

                            Log.w(TAG,"internalInsertFrame() -> Pasting frame from same project.");

                            // Same-project entries are treated as layer ids, and ids that no
                            // longer exist are skipped.
                            for (int layerId : sizes) {
                                if (layers.getLayerPosition(layerId) < 0) {
                                    // layer no longer exists in current project
                                    continue;
                                }

                                final File layerCacheFrame = item.getFrameFile(0, layerId);
                                final File frameFile = FileManager.getFrameFile(
                                        projectDir, layerId, result.frameId, frameRate);

                                if (FramesManager.copyImage(layerCacheFrame.getAbsolutePath(),
                                        frameFile.getAbsolutePath())) {
                                    Log.w(TAG,"internalInsertFrame() -> Paste failed to copy frame layer image!");
                                }
                            }
                        }
                    }
                }

                // The image lists were captured after the active id was set to 0, so each entry is
                // pointed at the new frame here before drawing.
                request.state.frameId = result.frameId;

                if (null != request.state.bottomImages) {
                    for (ImageInfo info : request.state.bottomImages) {
                        info.frameId = result.frameId;
                    }
                }
                if (null != request.state.topImages) {
                    for (ImageInfo info : request.state.topImages) {
                        info.frameId = result.frameId;
                    }
                }

                // refresh canvas
                internalRefreshCanvas(request.state);

            } else {
                Log.e(TAG,"Failed to insert frame!");
                result = null;
            }

            // Released whether or not the frame was created, so the clipboard item is never held
            // after the request.
            if (request instanceof PasteRequest) {
                ((PasteRequest) request).releaseClipboard();
            }

            return result;
        }

    }

    /**
     * Runs on the thread that constructed CanvasHelper, so touch state, busyCount and listener
     * calls stay on one thread.
     */
    final class ResultHandler extends Handler {

        public static final int MSG_REFRESH_CANVAS_COMPLETE = 200;
        public static final int MSG_LOAD_FRAME_COMPLETE = 202;
        public static final int MSG_INSERT_FRAME_COMPLETE = 203;

        public ResultHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_CANVAS_COMPLETE:
                case MSG_LOAD_FRAME_COMPLETE:
                {
                    final FrameResult result = (FrameResult) msg.obj;

                    if (MSG_LOAD_FRAME_COMPLETE == msg.what) {
                        new StringBuilder()
                                .append("MSG_LOAD_FRAME_COMPLETE() -> [M] frameId=")
                                .append(result.frameId);
                    } else {
                        new StringBuilder()
                                .append("MSG_REFRESH_CANVAS_COMPLETE() -> [M] frameId=")
                                .append(result.frameId);
                    }

                    // After each load or refresh the canvas history is re-synced to the active
                    // frame and layer.
                    canvasView.setCanvasHistoryId(frameState.getHistoryStackId());

                    // enable touch input
                    --busyCount;
                    // Touch is re-enabled only when every outstanding load and refresh has
                    // completed.
                    if (busyCount == 0) {
                        canvasView.setTouchInputDisabled(false);
                    }

                    long frameId = result.frameId;
                    int frameIndex = result.frameIndex;

                    // frameListener is dereferenced without a null check, so it must be set before
                    // any frame completes.
                    if (lastFrameId != frameId) {
                        // save frame changed data
                        lastFrameId = frameId;

                        // notify listener
                        frameListener.onFrameLoaded(frameId, frameIndex);
                    }
                }
                break;

                case MSG_INSERT_FRAME_COMPLETE:
                {
                    final FrameResult result = (FrameResult) msg.obj;
                    final CanvasFrameState state = frameState;

                    // The inserted frame is adopted only while no other frame has become active,
                    // which is when the id is still 0 or less. If loadFrame set a frame first,
                    // this result is dropped. onFrameChanged receives 0 rather than
                    // result.frameIndex.
                    if (0 >= state.getActiveFrameId()) {
                        // update state on insert frame
                        state.setFrameId(result.frameId);
                        currentFrame = result.frameIndex;

                        // canvas UI has changed state
                        canvasView.setCanvasHistoryId(state.getHistoryStackId());

                        frameListener.onFrameChanged(0);
                    }
                }
                break;

                // Unknown message codes fall through to the base Handler.
                default:
                {
                    super.handleMessage(msg);
                }
            }
        }
    }
}
