/*
 * Runs one frame-editing operation (insert, move, remove, copy to the clipboard, paste or export)
 * on AsyncTask's thread pool and reports its integer result to a TaskListener on the main thread.
 * Each operation is a FrameOperation whose compute does the storage and file work inside
 * doInBackground. Insert, move, remove and paste also build an UndoEntry, which the listener can
 * read from the operation handed back in onTaskFinished. The optional progress dialog gets its
 * message from the insert, copy and paste helpers before execution, is shown in onPreExecute, and
 * is dismissed on completion or cancellation. Like any AsyncTask, an instance runs once, so every
 * operation needs a new FrameTask.
 */
package com.raltaria.animator.videocreator.editor;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.raltaria.animator.videocreator.c.ClipboardItem;
import com.raltaria.animator.videocreator.c.FramesClipboardItem;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.provider.UserDataContract.FrameDataStore;
import com.raltaria.animator.videocreator.provider.UserDataContract.ProjectContract;
import com.raltaria.animator.videocreator.util.Dimensions;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.FramesManager;

import java.io.File;
import java.io.IOException;

public final class FrameTask extends AsyncTask<FrameTask.FrameOperation, Void, Integer> {

    /**
     * Receives 0 on success or an error code; after cancellation, operation is null and result is
     * ERROR_USER_CANCELED.
     */
    public interface TaskListener {
        void onTaskFinished(int result, FrameOperation operation);
    }

    public static abstract class FrameOperation {
        /**
         * Final entry point used by doInBackground, so subclasses only supply compute.
         */
        final int run() {
            return compute();
        }

        protected abstract int compute();

        /**
         * Defaults mean no undo and zero frames; subclasses return values that compute fills in,
         * so reading them before compute has run gives null or 0.
         */
        public UndoEntry getUndoEntry() {
            return null;
        }

        public int getFrameCount() {
            return 0;
        }
    }

    /**
     * Describes how to replay one frame operation for undo or redo. state starts as UNDO_STATE,
     * and perform moves it to EXPIRED_STATE, so each entry acts at most once.
     */
    public static final class UndoEntry {

        public enum UndoState {
            UNDO_STATE, REDO_STATE, EXPIRED_STATE
        }

        public enum UndoOperation {
            REMOVE_FRAMES, MOVE_FRAMES, INSERT_FRAMES
        }

        public UndoState state;
        public UndoOperation operation;

        public long projectId;
        public long frameId;
        /**
         * Only MoveFramesTask sets targetPosition; other entries leave it at 0.
         */
        public int targetPosition;

        /**
         * Maps positions to frame ids, in the form FrameDataStore returns and accepts.
         */
        public SparseArray<Long> frames;

        /**
         * An insert entry leaves frameId and targetPosition at 0, so perform uses only frames for
         * it.
         */
        static UndoEntry createInsertEntry(long projectId, SparseArray<Long> frames) {
            final UndoEntry entry = new UndoEntry();
            entry.operation = UndoOperation.INSERT_FRAMES;
            entry.projectId = projectId;
            entry.frames = frames;
            return entry;
        }

        UndoEntry() {
            state = UndoState.UNDO_STATE;
        }

        /**
         * In UNDO_STATE only REMOVE_FRAMES does work, copying the removed frames back. In
         * REDO_STATE, REMOVE_FRAMES copies the single frameId and INSERT_FRAMES copies its frames.
         * Every other pairing, including any MOVE_FRAMES entry and an already expired one, only
         * sets the state.
         */
        public final void perform(Context context) {
            if (UndoState.UNDO_STATE == state) {
                if (UndoOperation.REMOVE_FRAMES == operation) {
                    UserDataContract.FrameDataStore.copyFrames(context, projectId, frames);
                }
            } else if (UndoState.REDO_STATE == state) {
                if (UndoOperation.REMOVE_FRAMES == operation) {
                    // frameId stays 0 unless the removal stored a positive id, and a non-positive
                    // id skips the copy.
                    if (0 < frameId) {
                        // Wraps the single id at key 0 so copyFrames gets the same map type it
                        // takes elsewhere.
                        final SparseArray<Long> ids = new SparseArray<>(1);
                        ids.put(0, frameId);
                        UserDataContract.FrameDataStore.copyFrames(context, projectId, ids);
                    }
                } else if (UndoOperation.INSERT_FRAMES == operation) {
                    UserDataContract.FrameDataStore.copyFrames(context, projectId, frames);
                }
            }
            state = UndoState.EXPIRED_STATE;
        }
    }

    /**
     * Asks FrameDataStore for the ids of new frames and records them for undo.
     */
    public static final class InsertFramesTask extends FrameOperation {

        private Context context;
        private long projectId;
        private int insertMode;
        private int frameNumber;
        private int layer;

        private int count;
        private UndoEntry undoEntry;

        public InsertFramesTask(
                Context context, long projectId, int mode, int targetFrame, int frameCount) {
            this.context = context;
            this.projectId = projectId;
            this.insertMode = mode;
            this.frameNumber = targetFrame;
            // The constructor's frameCount is kept in layer and passed as the last argument of
            // both store calls.
            this.layer = frameCount;
            this.count = 0;
            this.undoEntry = null;
        }

        @Override
        public final int getFrameCount() {
            return this.count;
        }

        @Override
        public final UndoEntry getUndoEntry() {
            return undoEntry;
        }

        @Override
        protected final int compute() {

            int result = Common.ERROR_ADD_FRAME_FAILED;
            final SparseArray<Long> frames;

            // Mode 0 passes frameNumber and layer to getFrameIds; any other mode ignores
            // frameNumber and calls getFrameTimes. insertFrames always uses mode 0 with a value of
            // 1.
            if (insertMode == 0) {
                frames = FrameDataStore.getFrameIds(
                        context, projectId, frameNumber, layer);
            } else {
                frames = FrameDataStore.getFrameTimes(
                        context, projectId, layer);
            }

            // A null map leaves ERROR_ADD_FRAME_FAILED; an empty non-null map still succeeds, with
            // count 0.
            if (frames != null) {
                result = 0;
                this.count = frames.size();
                this.undoEntry = UndoEntry.createInsertEntry(projectId, frames);
            }

            return result;
        }
    }

    public static final class MoveFramesTask extends FrameOperation {

        private Context context;
        private long projectId;
        private SparseArray<Long> frames;
        private int targetPosition;

        private int count;
        private UndoEntry undoEntry;

        public MoveFramesTask(Context context, long projectId, SparseArray<Long> frames,
                              int targetPosition) {
            this.context = context;
            this.projectId = projectId;
            // The clone keeps later edits to the caller's array from changing what this task saves
            // or records for undo.
            this.frames = frames.clone();
            this.targetPosition = targetPosition;

            this.count = 0;
            this.undoEntry = null;
        }

        @Override
        public final int getFrameCount() {
            return count;
        }

        @Override
        public final UndoEntry getUndoEntry() {
            return undoEntry;
        }

        @Override
        protected final int compute() {

            int result = Common.ERROR_MOVE_FRAMES_FAILED;

            // If saveFrames returns false, count stays 0 and no undo entry exists.
            if (FrameDataStore.saveFrames(this.context, projectId, frames, targetPosition)) {

                count = frames.size();

                final UndoEntry entry = new UndoEntry();
                entry.operation = UndoEntry.UndoOperation.MOVE_FRAMES;
                entry.projectId = projectId;
                entry.targetPosition = targetPosition;
                // The entry shares this task's cloned map rather than the caller's.
                entry.frames = frames;

                undoEntry = entry;
                result = 0;
            }

            return result;
        }
    }

    public static final class RemoveFramesTask extends FrameOperation {

        private Context context;
        private long projectId;
        /**
         * Passed straight to saveFramesWithLayers, and also decides whether compute builds an
         * UndoEntry.
         */
        boolean recordUndo;
        private SparseArray<Long> frames;

        private int count;
        private UndoEntry undoEntry;

        public RemoveFramesTask(Context context, long projectId, SparseArray<Long> frames,
                                boolean record) {
            this.context = context;
            this.projectId = projectId;
            this.frames = frames.clone();
            this.recordUndo = record;

            this.count = 0;
            this.undoEntry = null;
        }

        @Override
        public final int getFrameCount() {
            return count;
        }

        @Override
        public final UndoEntry getUndoEntry() {
            return undoEntry;
        }

        @Override
        protected final int compute() {

            int result = Common.ERROR_REMOVE_FRAME_FAILED;
            // One-element array that the store call can write a frame id into, read back below for
            // the undo entry.
            final long[] nextFrameId = new long[1];

            if (FrameDataStore.saveFramesWithLayers(context, projectId, frames,
                    recordUndo, false, nextFrameId)) {
                result = 0;
                count = frames.size();

                // An UndoEntry is built only when recordUndo is false; with true, getUndoEntry
                // stays null even on success.
                if (!this.recordUndo) {
                    final UndoEntry entry = new UndoEntry();
                    entry.operation = UndoEntry.UndoOperation.REMOVE_FRAMES;
                    entry.projectId = projectId;
                    // Stays 0 if the store wrote nothing, which perform treats as no frame to
                    // redo.
                    entry.frameId = nextFrameId[0];
                    entry.frames = frames;
                    undoEntry = entry;
                }
            }

            return result;
        }
    }

    /**
     * Copies the layer files of selected frames into a new clipboard directory and wraps them in a
     * FramesClipboardItem.
     */
    public static final class CopyFramesTask extends FrameOperation {

        public ClipboardItem clipboardItem;
        private Context context;
        private int frameCount;
        private FramesClipboardItem.FramesData builder;

        /**
         * this.frameCount is the number of selected frames, while the frameCount argument goes
         * into the clipboard data; a value of 1 picks the ".fci" extension and anything else picks
         * ".png".
         */
        CopyFramesTask(Context context, long timestamp, SparseArray<Long> frames, int[] sizes, int frameCount) {
            this.context = context;
            this.frameCount = frames.size();
            builder = new FramesClipboardItem.FramesData();
            builder.timestamp = timestamp;
            builder.frameIds = frames.clone();
            builder.sizes = sizes;
            builder.frameCount = frameCount;
            builder.extension = (1 == frameCount) ? ".fci" : ".png";
        }

        @Override
        public final int getFrameCount() {
            return this.frameCount;
        }

        /**
         * Releases the item only if compute created one; finalize also calls this.
         */
        public final void release() {
            if (null != clipboardItem)
                clipboardItem.release();
        }

        @Override
        protected final int compute() {

            int result;
            try {
                final FramesClipboardItem.FramesData data = builder;
                // Requires a positive timestamp and non-empty ids and sizes; otherwise result is
                // -2 and getFrameCount becomes 0.
                if (0L >= data.timestamp || data.frameIds == null || data.frameIds.size() <= 0
                        || data.sizes == null || data.sizes.length <= 0) {
                    throw new IllegalArgumentException("Incomplete frame data");
                }

                final int frames = data.frameIds.size();
                final File projectsDir = FileManager.getProjectsDir(context);
                final File clipboardDir = FileManager.getClipboardDir(context);
                if (projectsDir == null || clipboardDir == null) {
                    // A null projects or clipboard directory yields ERROR_STORAGE_NOT_ACCESSIBLE
                    // and zeroes frameCount.
                    throw new IOException("External storage not accessible!");
                }

                // Each copy goes into a fresh directory named by ClipboardItem.nextId(). A failed
                // mkdir is only logged, and copies into it then fail one by one.
                data.directory = new File(clipboardDir, ClipboardItem.nextId());
                if (!data.directory.mkdir()) {
                    Log.w("FramesClipboardItem", "Failed to create clipboard frames directory!");
                }

                // Copy every existing layer file of the selected frames into the clipboard folder.
                for (int i = 0; i < data.sizes.length; i++) {
                    // The outer loop is over sizes and the inner loop over frames; for example, 2
                    // sizes and 3 frames check 6 source files, and missing sources are skipped
                    // silently.
                    for (int j = 0; j < frames; j++) {
                        final long frameId = data.frameIds.valueAt(j);
                        final File source = FileManager.getLayerFileInProject(projectsDir,
                                data.timestamp, data.sizes[i], frameId, data.frameCount);
                        if (source.exists()) {
                            // The name combines timestamp, size, frame id and extension, so every
                            // size and frame pair gets its own file.
                            final File target = new File(data.directory, "frame_" + data.timestamp
                                    + "_" + data.sizes[i] + "_" + frameId + data.extension);
                            if (!FramesManager.copyImage(source.getAbsolutePath(), target.getAbsolutePath())) {
                                Log.w("FramesClipboardItem", "build() -> Failed to copy frame layer!");
                                // break leaves only the inner loop, so the remaining frames of
                                // this size are skipped while the next size is still tried, and
                                // result remains 0.
                                break;
                            }
                        }
                    }
                }

                // The item is built from whatever was copied, even if some files were skipped.
                clipboardItem = new FramesClipboardItem(data, (byte) 0);
                result = 0;
            } catch (IllegalArgumentException ie) {
                result = -2;
                Log.e("FrameUtils", "CopyTask()", ie);
                frameCount = 0;
            } catch (IOException ex) {
                result = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
                Log.e("FrameUtils", "CopyTask()", ex);
                frameCount = 0;
            }

            return result;
        }

        /**
         * Releasing on garbage collection covers callers that never call release themselves.
         */
        @Override
        protected final void finalize() throws Throwable {
            super.finalize();
            release();
        }

        @Override
        public final UndoEntry getUndoEntry() {
            return null;
        }
    }

    /**
     * Copies clipboard layer files onto newly obtained target frames of a project.
     */
    private static final class PasteFrameTask extends FrameOperation {

        private Context context;
        private long projectId;
        private int frameNumber;
        private int[] layers;
        private int fileType;
        private FramesClipboardItem clipboard;

        private int count;
        private UndoEntry undoEntry;

        /**
         * pasteFrames passes its frameCount argument in as fileType, which becomes the last
         * argument of getLayerFileInProject.
         */
        PasteFrameTask(Context context, long projectId, int targetFrame, int[] layers, int fileType,
                       FramesClipboardItem clipboard) {
            this.context = context;
            this.projectId = projectId;
            this.frameNumber = targetFrame;
            this.layers = layers;
            this.fileType = fileType;
            // compute releases this duplicate, not the caller's item.
            this.clipboard = (FramesClipboardItem) clipboard.duplicate();

            this.count = 0;
            this.undoEntry = null;
        }

        @Override
        public final UndoEntry getUndoEntry() {
            return undoEntry;
        }

        @Override
        public final int getFrameCount() {
            return count;
        }

        @Override
        protected final int compute() {

            int result = 0;

            final SparseArray<Long> clipFrames = clipboard.data.frameIds;
            final int[] clipLayers = clipboard.getSizes();
            final int frameCount = clipFrames.size();
            final int[] projectLayers = layers;

            final File projectDir = FileManager.getProjectsDir(context);
            if (null == projectDir)
                return Common.ERROR_STORAGE_NOT_ACCESSIBLE;

            // Requests one target frame id per clipboard frame at frameNumber; clipboard frame f
            // is written to ids.valueAt(f).
            final SparseArray<Long> ids = FrameDataStore.getFrameIds(context, projectId, frameNumber,
                    clipFrames.size());
            if (null != ids) {

                // Same project: paste each layer onto the layer with the same id.
                if (clipboard.data.timestamp == projectId) {

                    // A clipboard layer is pasted only if the project's layer array holds the same
                    // value; for example, clip {3,5} with project {5,7} pastes only layer 5.
                    for (int i = 0; i < clipLayers.length; i++) {

                        final int clipLayer = clipLayers[i];
                        boolean matched = false;

                        for (int j = 0; j < projectLayers.length; j++) {
                            if (clipLayer == projectLayers[j]) {
                                matched = true;
                                break;
                            }
                        }

                        if (matched) {

                            for (int f = 0; f < frameCount; f++) {

                                final File clipFrameFile = clipboard.getFrameFile(f, clipLayer);
                                // Missing clipboard files are skipped, and copy failures are only
                                // logged, so result stays 0.
                                if (!clipFrameFile.exists()) continue;
                                final File frameFile = FileManager.getLayerFileInProject(projectDir,
                                        projectId, clipLayer, ids.valueAt(f), fileType);

                                if (!FramesManager.copyImage(clipFrameFile.getAbsolutePath(),
                                        frameFile.getAbsolutePath())) {
                                    Log.e("FrameUtils", "PasteTask() -> Failed to copy image!");
                                }
                            }
                        }
                    }
                } else {

                    // Other project: paste layers by position.
                    final int layersCount = Math.min(clipLayers.length, projectLayers.length);

                    // Layers are paired by index up to the shorter array; for example, clip
                    // {3,5,9} with project {1,2} maps 3 to 1 and 5 to 2, and drops 9.
                    for (int i = 0; i < layersCount; i++) {
                        for (int f = 0; f < frameCount; f++) {

                            final File clipFrameFile = clipboard.getFrameFile(f, clipLayers[i]);
                            if (!clipFrameFile.exists()) continue;
                            final File frameFile = FileManager.getLayerFileInProject(projectDir,
                                    projectId, projectLayers[i], ids.valueAt(f), fileType);

                            if (!FramesManager.copyImage(clipFrameFile.getAbsolutePath(),
                                    frameFile.getAbsolutePath())) {
                                Log.e("FrameUtils", "PasteTask() -> Failed to copy image!");
                            }
                        }
                    }
                }
            } else {
                result = Common.ERROR_INSERT_FRAMES_FAILED;
            }

            clipboard.release();

            // result stays 0 only when ids was non-null, so ids is safe to use here.
            if (0 == result) {
                count = ids.size();
                undoEntry = UndoEntry.createInsertEntry(projectId, ids);
            }

            return result;
        }
    }

    /**
     * Null unless the constructor was asked to show progress.
     */
    public ProgressDialog progressDialog;
    public Context context;
    /**
     * Set in doInBackground and read in onPostExecute, so the listener receives the operation that
     * actually ran.
     */
    private FrameOperation operation;
    private TaskListener listener;

    public FrameTask(Context context, TaskListener callback, boolean showProgress) {
        this.context = context;
        this.listener = callback;
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            // Not cancelable, so the dialog stays up until the task finishes or is cancelled in
            // code.
            progressDialog.setCancelable(false);
        }
    }

    @Override
    protected final void onPreExecute() {
        if (null != progressDialog) {
            progressDialog.show();
        }
    }

    @Override
    protected final Integer doInBackground(FrameOperation... params) {
        // Only the first operation is run; any extra arguments are ignored.
        operation = params[0];
        return operation.run();
    }

    @Override
    protected final void onPostExecute(Integer result) {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (null != listener) {
            listener.onTaskFinished(result, operation);
        }
    }

    public final void insertFrames(long projectId, int where) {
        if (null != progressDialog) {
            progressDialog.setMessage(context.getString(R.string.dialog_progress_inserting_new_frame));
        }
        // THREAD_POOL_EXECUTOR lets several FrameTasks run at the same time instead of one after
        // another, and nothing here orders them.
        executeOnExecutor(THREAD_POOL_EXECUTOR, new InsertFramesTask(context, projectId, 0, where, 1));
    }

    public final void copyFrames(long timestamp, SparseArray<Long> frames, int[] layers, int frameCount) {
        if (null != progressDialog) {
            progressDialog.setMessage(context.getString(R.string.dialog_progress_copying));
        }
        // The layers array becomes the clipboard sizes, one set of files per entry.
        executeOnExecutor(THREAD_POOL_EXECUTOR, new CopyFramesTask(context, timestamp, frames, layers,
                frameCount));
    }

    public final void pasteFrames(
            long projectId, int targetFrame, int[] layers,
            int frameCount, FramesClipboardItem clipboard) {
        if (null != progressDialog) {
            progressDialog.setMessage(context.getString(R.string.dialog_progress_pasting_frame));
        }

        executeOnExecutor(THREAD_POOL_EXECUTOR,
                new PasteFrameTask(context, projectId, targetFrame, layers, frameCount, clipboard));
    }

    /**
     * Reports cancellation with a null operation, so listeners must handle null before asking for
     * undo data.
     */
    @Override
    protected final void onCancelled(Integer integer) {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (null != listener) {
            listener.onTaskFinished(Common.ERROR_USER_CANCELED, null);
        }
    }

    /**
     * Flattens the background and the given layers of one frame into a PNG file and exposes it
     * through outputFile.
     */
    public final static class ExportFrameTask extends FrameOperation {

        private Context context;
        private long projectId;
        private long frameNumber;
        private int frameIndex;
        private int[] layers;
        private float[] opacities;
        private int fileType;
        public File outputFile;

        public ExportFrameTask(Context context, long projectId, long frameNumber, int frameIndex, int[] layers, float[] opacities, int fileType) {
            this.context = context;
            this.projectId = projectId;
            this.frameNumber = frameNumber;
            this.frameIndex = frameIndex;
            this.layers = layers;
            this.opacities = opacities;
            this.fileType = fileType;
        }

        @Override
        protected final int compute() {

            final File projectDir = FileManager.getProjectDir(context, projectId);
            Cursor cursor = ProjectContract.queryProject(context, projectId,
                    new String[]{"canvasWidth", "canvasHeight"});

            // Stays ERROR_PROJECT_NOT_FOUND when the query returns no cursor or no row.
            int result = Common.ERROR_PROJECT_NOT_FOUND;

            if (null != cursor) {
                if (cursor.moveToFirst()) {

                    // Read by index in projection order: 0 is canvasWidth and 1 is canvasHeight.
                    final int width = cursor.getInt(0);
                    final int height = cursor.getInt(1);
                    final Dimensions.Size projectSize = new Dimensions.Size(width, height);

                    // ARGB_8888 takes 4 bytes per pixel, so a 1920x1080 canvas needs 8,294,400
                    // bytes.
                    final Bitmap target = Bitmap.createBitmap(
                            projectSize.width, projectSize.height, Bitmap.Config.ARGB_8888);

                    // The arrays are offset by one so that index 0 is the background and
                    // opacities[i] pairs with layers[i]; for example, layers {2,4} with opacities
                    // {0.5,1} give files [bg, 2, 4] and opacities [1, 0.5, 1].
                    final String[] files = new String[layers.length + 1];
                    final String projectDirPath = projectDir.getAbsolutePath();

                    // The background is drawn first at full opacity, followed by the layers.
                    final float[] allOpacities = new float[opacities.length + 1];
                    allOpacities[0] = 1.0f;
                    if (opacities.length > 0) {
                        System.arraycopy(opacities, 0, allOpacities, 1, opacities.length);
                    }

                    files[0] = projectDirPath + "/" + FileManager.getBackgroundFileName(fileType);
                    for (int i = 0; i < layers.length; i++) {
                        files[i + 1] = projectDirPath +
                                "/" + FileManager.getLayerFileName(layers[i], frameNumber, fileType);
                    }

                    if (FramesManager.loadFrame(files, allOpacities, target)) {

                        // The share folder under external storage is created when it is missing; a
                        // failure is logged and moviesDir becomes null.
                        File moviesDir = new File(Environment.getExternalStorageDirectory(), "animstudio/share");
                        if (!moviesDir.exists() && !moviesDir.mkdirs()) {
                            Log.e("FileManager",
                                    "getMoviesDir() -> Unabled to create movies folder! canWrite=" + moviesDir.canWrite());
                            moviesDir = null;
                        }
                        // The millisecond timestamp gives each export a new file name.
                        final String fileName = "frame_" + System.currentTimeMillis() + ".png";

                        File outputFile = new File(moviesDir, fileName);
                        result = FileManager.saveAsPng(outputFile, target);
                        // outputFile is set only when saveAsPng returns 0; otherwise it stays null
                        // and saveAsPng's code is returned.
                        if (0 == result)
                            this.outputFile = outputFile;

                    } else {
                        result = Common.ERROR_LOAD_IMAGE_FAILED;
                    }

                    // The bitmap is recycled after both success and load failure.
                    target.recycle();
                }
                cursor.close();
            }

            return result;
        }
    }
}
