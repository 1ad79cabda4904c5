/*
 * Imports a video into an animation project as frame images. On a fresh start the incoming URI is
 * copied to a temp file and loaded into a video view. The user then picks an in and out point with
 * trim controls, while a horizontal strip shows thumbnails decoded on a background HandlerThread.
 * Starting the import runs ProjectImportTask, which reads the project's canvas size, fps and
 * format, grows the frame list to fit the selection and prepares a temp layer directory. It then
 * hands off to MediaImport, whose callbacks drive the progress view and finishImport. isExporting
 * gates the whole export phase: back presses are ignored and finishImport acts only while it is
 * set.
 */
package com.raltaria.animator.videocreator;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltaria.animator.videocreator.features.AppFeature;
import com.raltaria.animator.videocreator.files.CursorFramesCursor;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.editor.UriToFileTask;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.util.FileUtils;
import com.raltaria.animator.videocreator.util.TimeFormat;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.raltaria.animator.videocreator.widget.LinearItemDecoration;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.raltaria.animator.videocreator.widget.TrimControlsView;
import com.raltaria.animator.videocreator.widget.VideoProgressView;
import com.protextcustom.android.widget.TextureVideoView;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.MediaImport;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Registers itself as the MediaImport listener in ProjectImportTask.onPostExecute, so progress and
 * end callbacks come back here.
 */
public class ActivityImportVideo extends BaseStorageActivity implements MediaImport.MediaImportListener {

    private static final String TAG = "ActivityImportVideo";
    /**
     * Project the frames are added to, restored from saved state or the intent extra; 0 when
     * absent.
     */
    private long projectId;
    /**
     * File URI of the local temp copy of the video, not the incoming URI; it is saved across
     * recreation and deleted in onDestroy.
     */
    private Uri mediaUri;

    private SimpleToolbar toolbar;
    private View importScreen;
    TextureVideoView videoView;
    TrimControlsView trimControls;
    private TextView timeText;
    ImageButton playbackButton;
    private VideoProgressView progressView;

    /**
     * IDs of frames added to the project by the current import run, null when none were needed.
     * Used only to delete them again when the import fails or is cancelled.
     */
    private SparseArray<Long> frameIds;
    /**
     * The "tempLayer" directory inside the project dir that MediaImport writes frame images into;
     * its path is returned to the caller on success.
     */
    private File tempLayerDir;
    /**
     * Extra key under which the result intent carries tempLayerDir's path.
     */
    public static String tempLayerDirName = "temp_project_layer_dir";

    // Frame strip
    private FrameAdapter frameAdapter;
    // Media import
    private MediaImport mediaImport;
    private ProjectImportTask importTask;
    /**
     * True from startImport until finishImport; blocks back presses and repeated starts.
     */
    private boolean isExporting;
    /**
     * Non-null only while the incoming URI is still being copied, so onDestroy can release a copy
     * that has not finished.
     */
    private UriToFileTask videoImporter;

    /**
     * Builds the launch intent; the extra keys must match those read in onCreate.
     */
    public static Intent createIntent(Context context, long projectId, Uri videoUri) {
        Intent intent = new Intent(context, ActivityImportVideo.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("videoUri", videoUri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import_video);

        toolbar = (SimpleToolbar) findViewById(R.id.toolbar);
        importScreen = findViewById(R.id.importScreen);
        videoView = (TextureVideoView) findViewById(R.id.videoView);
        trimControls = (TrimControlsView) findViewById(R.id.trimControls);
        timeText = (TextView) findViewById(R.id.time);
        playbackButton = (ImageButton) findViewById(R.id.playbackToggle);
        progressView = (VideoProgressView) findViewById(R.id.videoProgress);
        RecyclerView mediaFrames = (RecyclerView) findViewById(R.id.mediaFrames);

        progressView.setProgressMessage(R.string.dialog_progress_importing_video);

        toolbar.setOnSimpleToolbarListener(new SimpleToolbar.ToolbarListener() {
            @Override
            public void onOptionSelected(int option) {
                // Without the feature only 6 seconds are imported: the dialog trims or unlocks.
                if (trimControls.getOutPosition() - trimControls.getInPosition() > 6000
                        && !checkFeatureAvailable(AppFeature.FEATURE_IMPORT_VIDEO, false)) {
                    // Both dialog buttons share this handler, through which they reach the trim
                    // controls and either start the import or open the unlock flow.
                    final TrimDialogHandler handler = new TrimDialogHandler(ActivityImportVideo.this);
                    new AlertDialog.Builder(ActivityImportVideo.this)
                            .setMessage(R.string.import_video_limit)
                            .setNegativeButton(R.string.import_video_action_trim, new ExtendTrimListener(handler))
                            .setPositiveButton(R.string.stage_action_unlock, new OpenFeatureListener(handler))
                            .show();
                } else {
                    startImport();
                }
            }

        });

        mediaFrames.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mediaFrames.addItemDecoration(new LinearItemDecoration(0, (int) getResources().getDisplayMetrics().density));
        // Creating the adapter also starts its frame loader thread, which onDestroy later releases
        // through frameAdapter.frameLoader.
        frameAdapter = new FrameAdapter();
        mediaFrames.setAdapter(frameAdapter);

        // Video view
        videoView.setOnPreparedListener(onPreparedListener);
        // Trim controls
        trimControls.setTrimControlsListener(trimListener);
        // Playback controls
        playbackButton.setOnClickListener(playbackClickListener);

        // After recreation the temp copy made earlier is reused directly instead of copying the
        // source again; onDestroy keeps that file during configuration changes.
        if (savedInstanceState != null) {
            projectId = savedInstanceState.getLong("projectId", 0);
            mediaUri = savedInstanceState.getParcelable("mediaUri");
            setVideoUri(mediaUri);
        } else {
            Intent intent = getIntent();
            projectId = intent.getLongExtra("projectId", 0);
            final Uri incomingUri = intent.getParcelableExtra("videoUri");
            // Without a temp dir there is nowhere to copy the video, so the screen closes as
            // cancelled.
            final File destDir = FileManager.getTempDir(this);
            if (null == destDir) {
                ToastUtils.showLong(R.string.toast_warn_external_storage_unavailable);
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // Copies the incoming content into a local file, since the frame loader and
            // MediaImport both read the video by file path.
            videoImporter = new UriToFileTask(this);
            videoImporter.start(incomingUri, destDir, new UriToFileTask.OnFileReadyListener() {
                @Override
                public void onFileReady(boolean success, File outputFile) {
                    // Cleared first so onDestroy does not release a task that has already
                    // reported.
                    videoImporter = null;
                    if (success) {
                        setVideoUri(Uri.fromFile(outputFile));
                    } else {
                        ToastUtils.showLong(R.string.toast_error_load_video_file_failed);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // While frames are being written, back is ignored; the screen closes only through
        // finishImport.
        if (isExporting) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        stopPlayback();
        if (null != videoImporter) {
            videoImporter.release();
            videoImporter = null;
        }
        // cancelImport ends with finishImport, which acts only while an import is running, so
        // destroying an idle screen leaves the result untouched.
        cancelImport();
        // Release frame loader
        frameAdapter.frameLoader.removeMessages(FrameLoaderHandler.MSG_LOAD_METADATA);
        frameAdapter.frameLoader.removeMessages(FrameLoaderHandler.MSG_LOAD_FRAME);
        frameAdapter.frameLoader.sendEmptyMessage(FrameLoaderHandler.MSG_RELEASE);
        // Clean up temp video file in background, unless the screen is recreated and reuses it
        if (mediaUri != null && !isChangingConfigurations()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File tempFile = new File(mediaUri.getPath());
                    if (tempFile.exists() && !tempFile.delete()) {
                        Log.e(TAG, "Clean up temp media file failed!");
                    }
                }
            }).start();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("projectId", projectId);
        outState.putParcelable("mediaUri", mediaUri);
    }

    /**
     * Stores the URI before loading because onPreparedListener reads mediaUri to start thumbnail
     * loading.
     */
    final void setVideoUri(Uri uri) {
        mediaUri = uri;
        videoView.setVideoURI(uri);
    }

    /**
     * Cancels the timer, pauses, rewinds to the trim in point and restores the play icon. Called
     * from the play toggle, PlaybackTimer and onDestroy.
     */
    final void stopPlayback() {
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }
        videoView.pause();
        videoView.seekTo(trimControls.getInPosition());
        playbackButton.setImageResource(R.drawable.ic_stage_play);
    }

    // Video Player

    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        // Once the video is prepared, the trim range is reset to the full length with a minimum
        // selection of 500 ms. The label shows the full duration, and thumbnail loading starts for
        // the same file.
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.seekTo(0);
            int duration = mp.getDuration();
            trimControls.setMinSelection(500);
            trimControls.setDuration(duration);
            trimControls.setInPosition(0);
            trimControls.setOutPosition(duration);
            timeText.setText(TimeFormat.formatTimecodeMillis(duration));
            frameAdapter.loadMedia(mediaUri, duration);
        }
    };

    /**
     * Switches to stopPlayback or startPlayback depending on whether the video view is currently
     * playing.
     */
    View.OnClickListener playbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int id = view.getId();
            if (id == R.id.playbackToggle) {
                if (videoView.isPlaying()) {
                    stopPlayback();
                } else {
                    startPlayback();
                }
            }
        }
    };

    /**
     * While a handle is dragged the video seeks to the offset being dragged, so the user sees that
     * frame; when the drag ends it returns to the in point. Both update the label with the
     * selection length, e.g. in 1500 and out 4000 show 2500 ms.
     */
    TrimControlsView.TrimControlsListener trimListener = new TrimControlsView.TrimControlsListener() {
        @Override
        public void onTrimPositionChanged(TrimControlsView tcv, int offset) {
            videoView.seekTo(offset);
            timeText.setText(TimeFormat.formatTimecodeMillis(tcv.getOutPosition() - tcv.getInPosition()));
        }

        @Override
        public void onTrimFinished(TrimControlsView tcv) {
            videoView.seekTo(tcv.getInPosition());
            timeText.setText(TimeFormat.formatTimecodeMillis(tcv.getOutPosition() - tcv.getInPosition()));
        }
    };

    /**
     * Non-null only while playback runs; each start cancels the previous one, so two timers never
     * run at once.
     */
    CountDownTimer playbackTimer;

    /**
     * Playback starts at the current video position, which stopPlayback and onTrimFinished leave
     * at the in point. The timer length is the selection length, e.g. 2000 to 7000 gives 5000 ms.
     */
    private void startPlayback() {
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }
        long duration = trimControls.getOutPosition() - trimControls.getInPosition();
        playbackTimer = new PlaybackTimer(this, duration, 100);
        playbackTimer.start();
        videoView.start();
        // Clearing the image hides the play icon while playing; stopPlayback puts it back.
        playbackButton.setImageBitmap(null);
    }

    // ---------------------------------------------------------------------------------------------
    // Frames Loader
    // ---------------------------------------------------------------------------------------------

    static final class FrameLoaderHandler extends Handler {

        /**
         * Request codes handled on the loader thread; the same codes are reused for results sent
         * to uiHandler.
         */
        private static final int MSG_LOAD_METADATA = 100;
        private static final int MSG_LOAD_FRAME = 101;
        private static final int MSG_RELEASE = 102;

        final FrameLoadListener listener;
        /**
         * Touched only by handleMessage on the loader thread, so decoding never blocks the UI.
         */
        private final MediaMetadataRetriever retriever;
        /**
         * Set once the data source is opened. Frame requests before that are logged and dropped,
         * and later metadata requests are ignored.
         */
        private boolean metadataReady;

        /**
         * Starts a dedicated HandlerThread and binds the handler to its looper; the thread ends
         * when MSG_RELEASE quits that looper. uiHandler binds to the calling thread's looper,
         * which is the main thread when called from FrameAdapter's constructor.
         */
        public static FrameLoaderHandler create(FrameLoadListener listener) {
            HandlerThread handlerThread = new HandlerThread("FrameLoaderHandler");
            handlerThread.start();
            return new FrameLoaderHandler(handlerThread.getLooper(), listener);
        }

        private FrameLoaderHandler(Looper looper, FrameLoadListener listener) {
            super(looper);
            this.listener = listener;
            metadataReady = false;
            retriever = new MediaMetadataRetriever();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_METADATA: {
                    Uri mediaUri = (Uri) msg.obj;
                    if (!metadataReady) {
                        try {
                            // The video is opened by path, so mediaUri must be a file URI such as
                            // the local temp copy.
                            FileInputStream fis = new FileInputStream(new File(mediaUri.getPath()));
                            FileDescriptor fd = fis.getFD();
                            retriever.setDataSource(fd);
                            metadataReady = true;
                            // Reports readiness to the main thread, where the adapter rebinds its
                            // items and so requests their frames.
                            uiHandler.sendEmptyMessage(MSG_LOAD_METADATA);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "updateMediaCache()", e);
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "updateMediaCache()", e);
                        } catch (IOException e) {
                            Log.e(TAG, "updateMediaCache()", e);
                        } catch (RuntimeException e) {
                            Log.e(TAG, "updateMediaCache()", e);
                        }
                    }
                    break;
                }
                case MSG_LOAD_FRAME:
                    // Milliseconds to microseconds
                    final long timeOffset = msg.arg2 * 1000L;
                    if (metadataReady) {
                        // getFrameAtTime takes microseconds; e.g. 2500 ms becomes 2500000.
                        Bitmap bitmap = retriever.getFrameAtTime(timeOffset);
                        if (null != bitmap) {
                            // Scaled to width 480 keeping the aspect ratio: a 1920x1080 frame has
                            // a ratio of about 1.78 and becomes 480x270.
                            float srcAspectRatio = bitmap.getWidth() / (float) bitmap.getHeight();
                            int destWidth = 480; // Thumbnail width
                            int destHeight = (int) (destWidth / srcAspectRatio);
                            Bitmap scaledVersion = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
                            // createScaledBitmap can return the source itself when the size
                            // already matches, so only a distinct source is recycled.
                            if (bitmap != scaledVersion) {
                                bitmap.recycle();
                            }
                            // arg1 carries the adapter position back so the bitmap lands on the
                            // item that asked for it.
                            Message resultMsg = Message.obtain(uiHandler, MSG_LOAD_FRAME, scaledVersion);
                            resultMsg.arg1 = msg.arg1;
                            uiHandler.sendMessage(resultMsg);
                        }
                    } else {
                        Log.w(TAG, "MSG_LOAD_FRAME :: Media metadata not ready!");
                    }
                    break;
                case MSG_RELEASE:
                    try {
                        // Released on the loader thread; the looper then quits and the thread
                        // ends, so later messages are no longer handled.
                        retriever.release();
                    } catch (IOException e) {
                        Log.e(TAG, "MSG_RELEASE", e);
                    }
                    getLooper().quit();
                    metadataReady = false;
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * Built during construction on the creating thread's looper, so these callbacks run on the
         * main thread and may update the adapter.
         */
        Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD_FRAME:
                        Bitmap bitmap = (Bitmap) msg.obj;
                        listener.onFrameLoaded(msg.arg1, bitmap);
                        break;
                    case MSG_LOAD_METADATA:
                        listener.onMetadataReady();
                        break;
                    case MSG_RELEASE:
                        // nothing
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };

        interface FrameLoadListener {

            void onMetadataReady();

            void onFrameLoaded(int position, Bitmap frameBitmap);

        }
    }

// ---------------------------------------------------------------------------------------------
    // Frames Loader Adapter
    // ---------------------------------------------------------------------------------------------

    static final class FrameViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        public FrameViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    /**
     * Shows a fixed strip of 100 thumbnails. Each bound item asks the loader for one frame, and
     * the result comes back as a change payload.
     */
    static final class FrameAdapter extends RecyclerView.Adapter implements FrameLoaderHandler.FrameLoadListener {
        FrameLoaderHandler frameLoader;
        private int frameWidth;
        private int frameHeight;
        int duration;

        public FrameAdapter() {
            frameLoader = FrameLoaderHandler.create(this);
        }

        @Override
        public int getItemCount() {
            // Always 100 slots, whether or not media is loaded.
            return 100;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Remembers the strip's measured size, which onBindViewHolder uses to spread time
            // offsets.
            frameWidth = parent.getMeasuredWidth();
            frameHeight = parent.getMeasuredHeight();
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_media_frame, parent, false);
            return new FrameViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Trigger frame load
            final int timeOffset = (int) (((long) frameHeight * position * duration) / (float) frameWidth);
            Message loadMsg = Message.obtain(frameLoader, FrameLoaderHandler.MSG_LOAD_FRAME, position, timeOffset);
            frameLoader.sendMessage(loadMsg);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            final FrameViewHolder itemHolder = (FrameViewHolder) holder;
            // An empty payload means a full bind, which the base class routes to the two-argument
            // onBindViewHolder to request the frame. A payload is a finished bitmap and is applied
            // without a new request.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                // Apply payload
                Bitmap frameBitmap = (Bitmap) payloads.get(0);
                itemHolder.thumbnail.setImageBitmap(frameBitmap);
            }
        }

        @Override
        public void onMetadataReady() {
            // Rebuild frame list
            notifyDataSetChanged();
        }

        @Override
        public void onFrameLoaded(int position, Bitmap frameBitmap) {
            // Trigger adapter's item update, setup image
            notifyItemChanged(position, frameBitmap);
        }

        /**
         * Duration feeds the offset formula in onBindViewHolder, and the metadata message opens
         * the file on the loader thread.
         */
        public void loadMedia(Uri mediaUri, int playerDuration) {
            duration = playerDuration;
            Message loadMsg = Message.obtain(frameLoader, FrameLoaderHandler.MSG_LOAD_METADATA, mediaUri);
            frameLoader.sendMessage(loadMsg);
        }
    }
    // ---------------------------------------------------------------------------------------------
    // Media Import
    // ---------------------------------------------------------------------------------------------

    final void startImport() {
        // Keeps a second toolbar tap or dialog choice from starting another task.
        if (!isExporting) {
            isExporting = true;

            progressView.playVideo();
            importScreen.setVisibility(View.GONE);
            toolbar.setTitle(null);
            toolbar.setRightOptionType(0);

            importTask = new ProjectImportTask();
            // setup stores the trim range and clears frameIds before the task runs on the thread
            // pool; doInBackground receives the project ID as its parameter.
            importTask.setup(projectId, trimControls.getInPosition(), trimControls.getOutPosition()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, projectId);
        }
    }

    /**
     * Stops whichever stage is active, either the preparation task or the media import, then
     * reports a user cancel; with nothing running, finishImport does nothing.
     */
    final void cancelImport() {
        if (null != importTask) {
            importTask.cancel(true);
            importTask = null;
        }
        if (null != mediaImport) {
            mediaImport.stopImport();
            mediaImport = null;
        }
        finishImport(Common.ERROR_USER_CANCELED);
    }

    /**
     * Single exit for an import, reached from onMediaImportEnd, a failed onPostExecute or
     * cancelImport. Error code 0 returns the temp layer path. Any other code rolls back in the
     * background, deleting frames this run added and clearing the temp layer directory, and ends
     * as cancelled.
     */
    final void finishImport(final int errorCode) {
        if (isExporting) {
            importTask = null;
            mediaImport = null;
            if (errorCode == 0) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(tempLayerDirName,tempLayerDir.toString());
                setResult(RESULT_OK,returnIntent);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (frameIds != null && frameIds.size() > 0) {
                            UserDataContract.FrameDataStore.deleteFrames(
                                    getApplicationContext(), projectId, frameIds, true, true, null);
                        }
                        if (tempLayerDir != null) {
                            FileUtils.clearFiles(tempLayerDir, true);
                        }
                    }

                }

                ).

                        start();

                // A user cancel is silent; other codes appear in the toast.
                if (Common.ERROR_USER_CANCELED != errorCode) {
                    ToastUtils.showLong(getString(R.string.error_import_media_failed, errorCode));
                }
                setResult(RESULT_CANCELED);
            }

            Bundle bundle=new Bundle();
            bundle.putString("format","MP4");
            bundle.putString("error",errorCode+"");

            // Cleared before finish so a later cancelImport from onDestroy finds nothing to do.
            isExporting=false;
            finish();
        }
    }

    @Override
    public void onMediaImportStart() {

    }

    @Override
    public void onMediaImportProgress(final int progress) {
        // Progress is moved onto the main thread before the view is touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(progress);
            }
        });
    }

    @Override
    public void onMediaImportEnd(final int errorCode) {
        // finishImport runs on the main thread, like its other callers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishImport(errorCode);
            }
        });
    }

    /**
     * Prepares the project for MediaImport off the main thread: it reads project settings, readies
     * the temp layer directory, adds frames to cover the selection and opens a cursor of frame
     * IDs. onPostExecute then builds and starts MediaImport or goes to finishImport with the
     * error.
     */
    final class ProjectImportTask extends AsyncTask<Long, Void, Integer> {

        CursorFramesCursor framesCursor;
        int canvasWidth;
        int canvasHeight;
        int fps;
        int targetFormat;

        int mediaStart;
        int mediaEnd;

        @Override
        protected Integer doInBackground(Long... params) {
            Long id = params[0];
            Context context = getApplicationContext();
            File projectDir = FileManager.getProjectDir(context, projectId);
            if (null == projectDir) {
                return Common.ERROR_STORAGE_NOT_ACCESSIBLE;
            }

            final String[] projection = new String[]{
                    "canvasWidth",
                    "canvasHeight",
                    "fps",
                    "layersState",
                    "format"
            };
            Cursor projectCursor = UserDataContract.ProjectContract.queryProject(context, id, projection);
            // Stays "project not found" when the query returns null or no row.
            int errorCode = Common.ERROR_PROJECT_NOT_FOUND;
            if (projectCursor != null) {
                if (projectCursor.moveToFirst()) {
                    // Columns are read by their position in projection.
                    canvasWidth = projectCursor.getInt(0);
                    canvasHeight = projectCursor.getInt(1);
                    fps = projectCursor.getInt(2);
                    targetFormat = projectCursor.getInt(4);

                    tempLayerDir = new File(projectDir, "tempLayer");

                    // An existing directory from an earlier run is passed to FileUtils.clearFiles
                    // and reused; otherwise it is created.
                    if (tempLayerDir.exists()) {
                        FileUtils.clearFiles(tempLayerDir, false);
                        errorCode = 0;
                    } else {
                        if (!tempLayerDir.mkdir()) {
                            errorCode = Common.ERROR_DIR_CREATE_FAILED;
                        } else {
                            errorCode = 0;
                        }
                    }
                }

                projectCursor.close();
            }
            if (0 == errorCode) {
                // Frames needed for the selection: 6000 ms at 24 fps gives 6000*24/1000 = 144. If
                // the project has 100 frames, 44 are appended and their IDs kept in frameIds; a
                // project with enough frames gets none.
                final int framesCount = (mediaEnd - mediaStart) * fps / 1000;
                final int projectFramesCount = UserDataContract.FrameDataStore.getFrameCount(context, id);
                if (framesCount > projectFramesCount) {
                    int framesRequired = framesCount - projectFramesCount;
                    frameIds = UserDataContract.FrameDataStore.addFrames(context, id, -1, framesRequired);
                }

                final String[] framesProjection = new String[]{
                        "_id"
                };
                // IDs of all project frames, wrapped for MediaImport; a null cursor ends with "no
                // frames available".
                Cursor framesCursorSrc = UserDataContract.FrameDataStore.queryFrames(context, framesProjection, id , false);

                if (framesCursorSrc != null) {
                    framesCursor = new CursorFramesCursor(framesCursorSrc);
                } else {
                    errorCode = Common.ERROR_NO_FRAMES_AVAILABLE;
                }
            }

            return errorCode;
        }

        /**
         * Call before execution; resetting frameIds ensures a failed run deletes only frames it
         * added itself.
         */
        public ProjectImportTask setup(long id, int startMedia, int endMedia) {
            // media trim
            mediaStart = startMedia;
            mediaEnd = endMedia;
            frameIds = null;

            return this;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            // Runs on the main thread, so mediaImport and its listener are set there.
            if (errorCode == 0) {
                // Start import
                MediaImport.Builder b = new MediaImport.Builder();
                // MediaImport reads the temp copy by path and writes frame images into
                // tempLayerDir at the project's canvas size, fps and format.
                b.setMediaSource(mediaUri.getPath());
                b.setFramesCursor(framesCursor);
                b.setTargetImageFormat(targetFormat);
                b.setTargetOutputPath(tempLayerDir.getAbsolutePath());
                b.setTargetSize(canvasWidth, canvasHeight);
                b.setTargetFps(fps);
                b.setMediaOffset(mediaStart, mediaEnd);

                mediaImport = b.build();
                if (mediaImport != null) {
                    mediaImport.setMediaImportListener(ActivityImportVideo.this);
                    errorCode = mediaImport.startImport();
                    // A negative start result means nothing runs, so the reference is dropped; any
                    // non-zero result ends through finishImport.
                    if (errorCode < 0) {
                        mediaImport = null;
                    }
                } else {
                    errorCode = Common.ERROR_JNI_FATAL;
                }
            }
            if (errorCode != 0) {
                finishImport(errorCode);
            }
        }

    }
}
