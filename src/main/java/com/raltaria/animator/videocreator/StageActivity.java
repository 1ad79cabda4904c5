/*
 * Runs the editing screen of one project. onCreate reads the project row into ProjectState and
 * builds the layers, frames and audio managers from it. It wires them into the CanvasHelper, the
 * PlaybackController and the timelines; without a row or directory it shows only a close dialog
 * and leaves them all null. The frames cursor in framesAdapter holds the frame ids and count, so
 * frame edits end by reloading it, applying the timeline constraints, then loading a frame. State
 * changes reach the autosave handler through saveLater, whose writer runs on its own thread, and
 * onPause and onDestroy flush it.
 */
package com.raltaria.animator.videocreator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.Toast;

import com.bravetro.fclib.audio.MultiTrack;
import com.bravetro.fclib.canvas.OnionSettings;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltaria.animator.videocreator.c.BitmapClipboardItem;
import com.raltaria.animator.videocreator.c.Clipboard;
import com.raltaria.animator.videocreator.c.ClipboardItem;
import com.raltaria.animator.videocreator.c.FramesClipboardItem;
import com.raltaria.animator.videocreator.canvas.CanvasView;
import com.raltaria.animator.videocreator.canvas.ToolManager;
import com.raltaria.animator.videocreator.canvas.bitmap.CanvasHelper;
import com.raltaria.animator.videocreator.canvas.bitmap.PlaybackSettings;
import com.raltaria.animator.videocreator.canvas.tool.DrawTool;
import com.raltaria.animator.videocreator.canvas.tool.EyeDropperTool;
import com.raltaria.animator.videocreator.canvas.tool.Paintable;
import com.raltaria.animator.videocreator.canvas.tool.TextTool;
import com.raltaria.animator.videocreator.canvas.tool.Tool;
import com.raltaria.animator.videocreator.canvas.tool.Transformable;
import com.raltaria.animator.videocreator.editor.FrameTask;
import com.raltaria.animator.videocreator.editor.ProjectAutoSaveHandler;
import com.raltaria.animator.videocreator.features.AppFeature;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.popup.InsertTextDialog;
import com.raltaria.animator.videocreator.prefs.UserSettings;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.widget.LayersButton;
import com.raltaria.animator.videocreator.widget.QuickSelectTouchHandler;
import com.raltaria.animator.videocreator.widget.RatioFrameLayout;
import com.raltaria.animator.videocreator.widget.RulersFloatingMenu;
import com.raltaria.animator.videocreator.widget.StageToolsMenu;
import com.raltaria.animator.videocreator.widget.TimelineActionMode;
import com.raltaria.animator.videocreator.widget.TransformFloatingMenu;
import com.raltaria.animator.videocreator.widget.adapter.LayerQuickSelectAdapter;
import com.raltaria.animator.videocreator.widget.adapter.StageMoreMenuAdapter;
import com.raltaria.animator.videocreator.widget.adapter.TimelineAdapter;
import com.raltaria.animator.videocreator.widget.adapter.WaveformPagerAdapter;
import com.raltaria.animator.videocreator.widget.menu.ActionMenu;
import com.raltaria.animator.videocreator.widget.timeline.TimelineSyncController;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;

/**
 * The drawing screen of one project: the canvas with its tools, the frames and audio timelines,
 * the layers, playback, the audio editor, and the autosave of the project state.
 * Anonymous classes are not used here: their generated names would clash with the
 * StageActivity$N classes kept beside this file.
 */
public class StageActivity extends StageFeaturePanel implements
        AudioEditorFragment.AudioEditorListener,
        LayersFragment.LayersHost,
        FramesViewerFragment.FramesViewerHost,
        ColorPickerPopup.ColorPickerListener,
        CanvasView.CanvasListener,
        CanvasHelper.FrameListener,
        com.raltaria.animator.videocreator.canvas.bitmap.PlaybackController.AvSyncListener,
        TimelineAdapter.TimelineListener,
        TimelineSyncController.TimelineScrollListener,
        StageToolsMenu.OnStageToolsListener,
        StageMoreMenuAdapter.OnStageMenuItemListener,
        View.OnClickListener {

    static final String TAG = "StageActivity";
    public static final String EXTRA_PROJECT_ID = "projectId";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the pick codes chain
     * on, so a picked audio returns through REQUEST_TRIM_AUDIO and a picked video through
     * REQUEST_IMPORT_VIDEO.
     */
    static final int REQUEST_RECORD_AUDIO = 100;
    static final int REQUEST_AUDIO_LIBRARY = 101;
    static final int REQUEST_PICK_AUDIO = 102;
    static final int REQUEST_TRIM_AUDIO = 103;
    static final int REQUEST_PICK_VIDEO = 104;
    static final int REQUEST_EDIT_PROJECT = 105;
    static final int REQUEST_IMPORT_VIDEO = 106;

    /**
     * Used both as the fragment tag and, through showFragment, as the back-stack name, so the
     * editor can be found with findFragmentByTag and popped by name in onEditorHidden.
     */
    static final String TAG_AUDIO_EDITOR = "audio_editor";

    /**
     * The project's stage state: the stored project row, plus the grid and onion settings that
     * start from the user's defaults.
     */
    public static final class ProjectState {
        /**
         * load reads these columns by index, so their order here is the order read there: name is
         * 0 and tracksState is 8; a new column must be appended and read at the next index.
         */
        static final String[] PROJECTION = {
                "name", "canvasWidth", "canvasHeight", "fps", "format", "activeFrameNumber",
                "toolsState", "layersState", "tracksState"
        };

        /**
         * Taken from the id passed to load, not from a column.
         */
        public long id;
        public String name;
        public int canvasWidth;
        public int canvasHeight;
        public int fps;
        public int format;
        public int activeFrameNumber;
        public String toolsState;
        public String layersState;
        public String tracksState;

        /**
         * These four are not in the project row: load reads them from UserSettings, and
         * onItemToggled writes the toggles back both here and to UserSettings.
         */
        public boolean gridEnabled;
        public PlaybackSettings gridSettings;
        public boolean onionEnabled;
        public OnionSettings onionSettings;

        /** Returns null when the project can't be read. */
        static ProjectState load(Context context, long projectId) {
            // A null cursor and an empty result both make load return null, which onCreate treats
            // as a project that can't be opened.
            final Cursor cursor = UserDataContract.ProjectContract.queryProject(context, projectId, PROJECTION);
            if (cursor == null) {
                return null;
            }
            // The finally closes the cursor on every path, the empty-result return included.
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                final ProjectState state = new ProjectState();
                state.id = projectId;
                state.name = cursor.getString(0);
                state.canvasWidth = cursor.getInt(1);
                state.canvasHeight = cursor.getInt(2);
                state.fps = cursor.getInt(3);
                state.format = cursor.getInt(4);
                state.activeFrameNumber = cursor.getInt(5);
                state.toolsState = cursor.getString(6);
                state.layersState = cursor.getString(7);
                state.tracksState = cursor.getString(8);
                state.gridEnabled = UserSettings.isGridEnabled(false);
                state.gridSettings = UserSettings.getGridSettings(false);
                state.onionEnabled = UserSettings.isOnionEnabled(false);
                state.onionSettings = UserSettings.getOnionSettings(false);
                return state;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The id from the intent extra, or -1 when the extra is missing.
     */
    public long projectId;
    public ProjectState project;
    File projectDir;

    public CanvasView canvasView;
    public LayersManager layersManager;
    public FramesManager framesManager;
    public MultiTrack audioTrack;
    /** Moves the canvas between frames and keeps the onion skins. */
    public CanvasHelper frameController;
    /** Plays the frames on the canvas, with the audio. */
    public com.raltaria.animator.videocreator.canvas.bitmap.PlaybackController playbackController;
    public TimelineSyncController timeline;
    public TimelineAdapter framesAdapter;
    WaveformPagerAdapter waveformAdapter;
    public ProjectAutoSaveHandler autoSave;
    /**
     * Background thread whose looper runs the autosave writer, so project writes stay off the main
     * thread.
     */
    HandlerThread saveThread;

    /** Set once the loading setup has finished. */
    public boolean loadComplete;
    /** Set once the audio tracks are loaded. */
    public boolean tracksReady;
    /**
     * Mirrors the last setPanelLocked call; while it is true the frames timeline is disabled.
     */
    boolean panelLocked;
    /**
     * Set first thing in onDestroy, so isActivityAlive turns false before the rest of the teardown
     * runs.
     */
    boolean destroyed;

    /**
     * Created on the first frame long press and reused after that.
     */
    public TimelineActionMode frameMenu;
    public ImageView coverImage;
    public View recordAudioButton;
    public View libraryAudioButton;
    public View importAudioButton;
    View addAudioButton;
    StageToolsMenu toolsMenu;
    TransformFloatingMenu transformMenu;
    RulersFloatingMenu rulersMenu;
    LayersButton layersButton;
    RecyclerView layersQuickSelect;
    QuickSelectTouchHandler quickSelect;
    ImageButton undoButton;
    ImageButton redoButton;
    ImageButton playButton;
    View moreButton;
    ListPopupWindow moreMenu;
    StageMoreMenuAdapter moreMenuAdapter;

    /**
     * Made with the activity on the main thread; the unlock dialog and the add-clip task are
     * posted to it so they run after the current callback returns.
     */
    final Handler handler = new Handler();

    public static Intent createIntent(Context context, long projectId) {
        final Intent intent = new Intent(context, StageActivity.class);
        // onCreate reads this long back with -1 as its default.
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        return intent;
    }

    /**
     * Copies visibility, layout params and aspect ratios from a freshly inflated layout onto the
     * live views with the same ids, so a configuration change keeps the views and their state.
     */
    public static void copyLayoutState(View src, View dst) {
        // Only a pair of ViewGroups is walked; any other pair is left as it is. Values are read
        // from each dstChild and written onto the srcChild with the same id.
        if (src instanceof ViewGroup && dst instanceof ViewGroup) {
            final ViewGroup srcGroup = (ViewGroup) src;
            final ViewGroup dstGroup = (ViewGroup) dst;
            for (int i = 0; i < srcGroup.getChildCount(); i++) {
                final View srcChild = srcGroup.getChildAt(i);
                final int id = srcChild.getId();
                // A child with no id can't be matched, so it and its whole subtree are skipped.
                if (View.NO_ID == id) {
                    continue;
                }
                // findViewById searches all of dstGroup's descendants, so the match need not sit
                // at the same depth; with duplicate ids the first one found is used.
                final View dstChild = dstGroup.findViewById(id);
                if (dstChild != null) {
                    srcChild.setVisibility(dstChild.getVisibility());
                    // The same LayoutParams object is set on srcChild, not a copy of it.
                    srcChild.setLayoutParams(dstChild.getLayoutParams());
                    // The aspect ratio is carried over only when both views are RatioFrameLayouts.
                    if (srcChild instanceof RatioFrameLayout && dstChild instanceof RatioFrameLayout) {
                        ((RatioFrameLayout) srcChild).setAspectRatio(((RatioFrameLayout) dstChild).getAspectRatio());
                    }
                    // Recurses into the matched pair so nested children are matched the same way.
                    copyLayoutState(srcChild, dstChild);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage);

        projectId = getIntent().getLongExtra(EXTRA_PROJECT_ID, -1);
        project = ProjectState.load(this, projectId);
        projectDir = FileManager.getProjectDir(this, projectId);
        // A missing row or project directory stops setup here. The dialog can't be cancelled, and
        // every field set below stays null, which is why saveProject, stopPlayback, saveLater and
        // onDestroy check for null first.
        if (project == null || projectDir == null) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.toast_warn_unable_to_open_project)
                    .setPositiveButton(R.string.dialog_action_close, new StageActivity$8(this))
                    .setCancelable(false)
                    .show();
            return;
        }

        canvasView = (CanvasView) findViewById(R.id.canvasView);
        coverImage = (ImageView) findViewById(R.id.coverImage);
        toolsMenu = (StageToolsMenu) findViewById(R.id.toolsMenu);
        layersButton = (LayersButton) findViewById(R.id.actionLayers);
        layersQuickSelect = (RecyclerView) findViewById(R.id.layersQuickSelect);
        undoButton = (ImageButton) findViewById(R.id.actionUndo);
        redoButton = (ImageButton) findViewById(R.id.actionRedo);
        playButton = (ImageButton) findViewById(R.id.actionPlaybackToggle);
        moreButton = findViewById(R.id.actionMore);
        addAudioButton = findViewById(R.id.actionAddAudio);
        recordAudioButton = findViewById(R.id.actionRecordAudio);
        libraryAudioButton = findViewById(R.id.actionAudioLibrary);
        importAudioButton = findViewById(R.id.actionImportAudio);

        // project data
        final String projectPath = projectDir.getAbsolutePath();
        layersManager = new LayersManager();
        layersManager.setProjectPath(projectPath);
        // With no saved layers state the manager keeps whatever it starts with.
        if (!TextUtils.isEmpty(project.layersState)) {
            layersManager.loadState(project.layersState);
        }
        framesManager = new FramesManager();
        framesManager.setProjectPath(projectPath);
        // The frames manager gets the project path, the image format and the layers manager before
        // it reads any frame.
        framesManager.setImageFileFormat(project.format);
        framesManager.setLayersManager(layersManager);
        framesManager.setTraditionalOnionEnabled(project.onionSettings.traditionalColorEnabled);

        audioTrack = new MultiTrack();
        audioTrack.setProjectId(projectId);
        // The listener is set before prepare and loadState so their loading callbacks already
        // reach tracksListener.
        audioTrack.setOnMultiTrackListener(tracksListener);
        // The frame count comes from the data store because framesAdapter, which holds it later,
        // is not built yet.
        prepareAudioTrack(UserDataContract.FrameDataStore.getFrameCount(this, projectId));
        if (!TextUtils.isEmpty(project.tracksState)) {
            audioTrack.loadState(project.tracksState);
        }
        // Set once loadState has been called; TracksListener also sets it false and back to true
        // as loading callbacks arrive.
        tracksReady = true;

        // canvas
        final ToolManager toolManager = canvasView.getToolManager();
        if (!TextUtils.isEmpty(project.toolsState)) {
            // Tool state is restored before ToolsListener is added, so the restore queues no tools
            // save; showToolMenus is called by hand further down for the same reason.
            toolManager.restoreState(project.toolsState);
        }
        toolManager.addListener(new ToolsListener());
        canvasView.addListener(this);
        canvasView.dispatchMotion(project.canvasWidth, project.canvasHeight);
        canvasView.applyGridSettings(project.gridSettings, true);
        canvasView.setGridEnabled(project.gridEnabled);

        frameController = new CanvasHelper(canvasView, layersManager, framesManager);
        frameController.projectId = projectId;
        frameController.projectDir = projectDir;
        frameController.frameRate = project.fps;
        frameController.frameListener = this;
        frameController.setOnionSettings(project.onionSettings, false);
        frameController.setOnionEnabled(project.onionEnabled, false);
        // Layer positions are zero-based. The frame state is updated only when the active position
        // holds a layer, and a null visible array becomes an empty one.
        final Layer activeLayer = layersManager.getLayerByPosition(layersManager.getActiveLayerNumber());
        if (activeLayer != null) {
            final Layer[] visibleLayers = layersManager.getVisibleLayersArray();
            frameController.frameState.updateLayers(false, activeLayer,
                    visibleLayers != null ? visibleLayers : new Layer[0]);
        }
        // Added only after the saved layers are loaded, so the restore schedules no save.
        layersManager.addOnLayersManagerListener(layersListener);

        // The activity is passed in as the AvSync listener of the playback.
        playbackController = new com.raltaria.animator.videocreator.canvas.bitmap.PlaybackController(
                frameController, framesManager, audioTrack, this);

        // autosave, written on its own thread
        saveThread = new HandlerThread("SaveWorker");
        // The thread must be started before getLooper, which returns null for a thread that hasn't
        // started.
        saveThread.start();
        autoSave = new ProjectAutoSaveHandler(this);
        autoSave.projectId = projectId;
        // SaveWorker is an inner class of ProjectAutoSaveHandler, so it is created through
        // autoSave; it runs on the save thread's looper.
        autoSave.writer = autoSave.new SaveWorker(saveThread.getLooper());

        // tools
        toolsMenu.setToolManager(toolManager);
        toolsMenu.setOnStageToolsListener(this);
        ((TextTool) toolManager.getTool(10)).listeners.add(new TextInputListener());
        ((EyeDropperTool) toolManager.getTool(6)).colorListener = new EyeDropperListener();
        transformMenu = (TransformFloatingMenu) findViewById(R.id.transformMenu);
        transformMenu.setToolManager(toolManager);
        rulersMenu = (RulersFloatingMenu) findViewById(R.id.rulersMenu);
        rulersMenu.setToolManager(toolManager);
        // Shows the menus for the restored active tool, which ToolsListener did not see.
        showToolMenus(toolManager.activeTool);

        // layers
        layersButton.setActiveLayerNumber(layersManager.getActiveLayerNumber() + 1);
        layersButton.setOnClickListener(this);
        final LayerQuickSelectAdapter quickSelectAdapter = new LayerQuickSelectAdapter(framesManager,
                layersManager, getCanvasRatio());
        quickSelectAdapter.setProjectId(projectId);
        // Reverse layout puts adapter position 0 at the bottom of the vertical list.
        layersQuickSelect.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));
        layersQuickSelect.setAdapter(quickSelectAdapter);
        // The quick-select handler takes over the layers button's touches, with the button as its
        // click view, and adds its item decoration to the list.
        quickSelect = new QuickSelectTouchHandler(this, layersManager);
        quickSelect.recyclerView = layersQuickSelect;
        quickSelect.clickView = layersButton;
        layersQuickSelect.addItemDecoration(quickSelect.itemDecoration);
        layersButton.setOnTouchListener(quickSelect.touchListener);

        // timelines
        timeline = new TimelineSyncController(this, this);
        framesAdapter = new TimelineAdapter(framesManager, this);
        framesAdapter.setLayers(layersManager.getVisibleLayers());
        framesAdapter.swapCursor(queryFrames(), false);
        timeline.framesAdapter = framesAdapter;
        // A tap on a waveform page opens the audio editor.
        waveformAdapter = new WaveformPagerAdapter(audioTrack, this::showAudioEditor);
        timeline.trackData = waveformAdapter;
        timeline.audioTimeline.setAdapter(waveformAdapter);

        // buttons
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        addAudioButton.setOnClickListener(this);
        recordAudioButton.setOnClickListener(this);
        libraryAudioButton.setOnClickListener(this);
        importAudioButton.setOnClickListener(this);
        findViewById(R.id.actionClose).setOnClickListener(this);
        // Undo and redo start disabled until the canvas reports its history through
        // onHistoryChanged.
        updateUndoRedo(false, false);

        // The rest of the setup needs the timeline laid out.
        timeline.framesTimeline.post(new StageActivity$10(this));
    }

    /** Sizes the audio tracks (44.1 kHz stereo) to the length of frameCount frames. */
    void prepareAudioTrack(int frameCount) {
        // Depends on project.fps, so project must be loaded; the sample count comes from
        // MultiTrack's frame-to-sample conversion, truncated to int.
        audioTrack.prepare(44100, 2, (int) MultiTrack.getAudioPositionFromFramePosition(frameCount, 44100, project.fps));
    }

    float getCanvasRatio() {
        // Float division keeps the fraction: 1920 by 1080 gives about 1.78, where int division
        // would give 1.
        return (float) project.canvasWidth / (float) project.canvasHeight;
    }

    Cursor queryFrames() {
        // Rows follow TimelineAdapter.PROJECTION; loadFrame and the layers button read column 0 of
        // a row as its frame id.
        return UserDataContract.FrameDataStore.queryFrames(this, TimelineAdapter.PROJECTION, projectId, true);
    }

    /**
     * Sizes the timeline cells for the canvas ratio, lets one second of frames (the project's fps)
     * span one second of audio, and prepares the audio tracks for the frames the project has now;
     * when scrollToActive is set the timeline is moved to the active frame.
     */
    public final void applyTimelineConstraints(boolean scrollToActive) {
        // A zero fps is passed as 1 here, and it divides as 1 in itemCount below.
        timeline.setZoomLevel(getCanvasRatio(), Math.max(1, project.fps));
        // Re-prepares the tracks so the audio length follows the frame count after frames are
        // added or removed.
        prepareAudioTrack(framesAdapter.frameCount);
        // The adapter is set only the first time, so later calls don't reset the timeline's views
        // and scroll.
        if (timeline.framesTimeline.getAdapter() != framesAdapter) {
            timeline.framesTimeline.setAdapter(framesAdapter);
        }

        // audio pages of one second each
        final float pixelsPerSecond = 1f / timeline.audioScale;
        waveformAdapter.viewWidth = Math.round(pixelsPerSecond);
        waveformAdapter.samplesPerPixel = 44100f / pixelsPerSecond;
        waveformAdapter.samplesPerItem = 44100f;
        // Integer division floors, and the extra page covers the part-second at the end: 30 frames
        // at 12 fps gives 30 / 12 + 1 = 3 pages, and a project with no frames still gets one.
        waveformAdapter.itemCount = framesAdapter.frameCount / Math.max(1, project.fps) + 1;
        waveformAdapter.notifyDataSetChanged();

        if (scrollToActive) {
            // Scrolling comes after the zoom and page sizes change, so the position uses the new
            // scale.
            timeline.scrollToFrame(getActiveFrameNumber());
        }
    }

    /**
     * Loads the project's active frame and lifts the cover that hid the loading.
     */
    public final void finishLoadingSetup() {
        int frame = project.activeFrameNumber;
        // A stored frame outside the current frames, as after frames were removed, falls back to
        // 0; with no frames at all loadFrame then does nothing.
        if (frame < 0 || frame >= framesAdapter.frameCount) {
            frame = 0;
        }
        loadFrame(frame);
        // Marked complete before the fade starts.
        loadComplete = true;
        coverImage.animate().alpha(0f).setDuration(195L).withEndAction(new StageActivity$9(this));
    }

    public final int getActiveFrameNumber() {
        // frameController.currentFrame is the only record of the active frame; the rest of this
        // class reads it through here.
        return frameController.currentFrame;
    }

    /** Shows the frame at position on the canvas and on the timeline. */
    public final void loadFrame(int position) {
        final Cursor cursor = framesAdapter.cursor;
        // A missing cursor or a position past the last row changes nothing and queues no save.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        // The id is read before the same cursor is handed to setOnionFrames.
        final long frameId = cursor.getLong(0);
        frameController.loadFrame(frameId, position);
        frameController.setOnionFrames(position, cursor, true);
        timeline.scrollToFrame(position);
        // Code 102 records the new active frame.
        saveLater(102);
    }

    /** Queues a save of one project state field: 101 tools, 102 active frame, 103 tracks. */
    final void saveLater(int what) {
        // autoSave is null when onCreate stopped on a project it couldn't open.
        if (autoSave == null) {
            return;
        }
        // Removing the pending message first merges repeated requests: ten calls 100 ms apart lead
        // to one write, 500 ms after the last call.
        autoSave.removeMessages(what);
        autoSave.sendEmptyMessageDelayed(what, 500L);
        autoSave.pendingWhat.add(what);
    }

    void reloadFrames() {
        // The adapter gets the new cursor before the old one is closed, so it never holds a closed
        // cursor.
        final Cursor old = framesAdapter.swapCursor(queryFrames(), false);
        framesAdapter.notifyDataSetChanged();
        if (old != null) {
            old.close();
        }
    }

    /** Called once new frames are stored at frame; the first of them is shown. */
    public final void onFramesAdded(int frame, int count) {
        // The reload comes first so frameCount is current for the constraints and the clamp. For 5
        // frames with one added at 5, the count becomes 6 and frame 5 is shown; count itself is
        // not read.
        reloadFrames();
        applyTimelineConstraints(false);
        loadFrame(Math.min(frame, framesAdapter.frameCount - 1));
    }

    /** Called once frames are removed from storage; the frame now at that place is shown. */
    public final void deleteFrame(int frame, int count) {
        reloadFrames();
        applyTimelineConstraints(false);
        // Clamped at both ends: removing frame 2 of 3 leaves 2 frames and shows frame 1, and an
        // empty result falls back to 0.
        loadFrame(Math.max(0, Math.min(frame, framesAdapter.frameCount - 1)));
    }

    void insertNewFrame(int frame) {
        // The canvas is written first so the stored frames the task works on include the latest
        // drawing; copyFrame, pasteFrame and removeFrame do the same.
        frameController.saveCanvas();
        new FrameTask(this, new StageActivity$2(this, frame, 1), true).insertFrames(projectId, frame);
    }

    void copyFrame(int frame) {
        frameController.saveCanvas();
        final SparseArray<Long> frames = new SparseArray<>();
        // The single frame is keyed by its position, with its row id from the adapter.
        frames.put(frame, framesAdapter.getItemId(frame));
        new FrameTask(this, new StageActivity$3(this), true).copyFrames(projectId, frames, getLayerIds(), project.format);
    }

    void pasteFrame(int frame) {
        final ClipboardItem item = Clipboard.getItem();
        // Two clipboard kinds are pasted here; any other item, or an empty clipboard, does
        // nothing.
        if (item instanceof BitmapClipboardItem) {
            // a copied selection becomes a new frame, drawn where it was copied from
            final CanvasHelper.PasteRequest request = new CanvasHelper.PasteRequest();
            request.frameIndex = frame;
            request.clipboard = item;
            // A copied selection goes through the canvas handler's queue instead of a FrameTask.
            frameController.canvasHandler.queueInsertFrame(request);
            return;
        }
        if (!(item instanceof FramesClipboardItem)) {
            return;
        }
        frameController.saveCanvas();
        final FramesClipboardItem frames = (FramesClipboardItem) item;
        // The count passed on is the number of copied frame ids.
        new FrameTask(this, new StageActivity$4(this, frame, frames.data.frameIds.size()), true)
                .pasteFrames(projectId, frame, getLayerIds(), project.format, frames);
    }

    /** Copies the lasso selection on the canvas; false when there is none. */
    boolean copySelection() {
        // Only tool 8 yields a selection copy; any other tool returns false, so the caller copies
        // the whole frame instead.
        if (canvasView.getToolManager().getActiveToolId() != 8) {
            return false;
        }
        final ClipboardItem item = canvasView.copyToBundle(new Bundle());
        if (item == null) {
            Toast.makeText(this, R.string.toast_error_copy_failed, Toast.LENGTH_SHORT).show();
            // Returns true even on failure, so the caller shows this error instead of falling back
            // to copying the frame.
            return true;
        }
        Clipboard.setItem(item);
        item.release();
        if (frameMenu != null) {
            // An open frame menu refreshes so its paste item can follow the new clipboard item.
            frameMenu.refresh();
        }
        return true;
    }

    void removeFrame(int frame) {
        // The last frame is never removed; the frame menu also disables delete when only one frame
        // is left.
        if (framesAdapter.frameCount <= 1) {
            return;
        }
        frameController.saveCanvas();
        final SparseArray<Long> frames = new SparseArray<>();
        frames.put(frame, framesAdapter.getItemId(frame));
        // The removal runs as a RemoveFramesTask on FrameTask's thread pool.
        new FrameTask(this, new StageActivity$5(this, frame, 1), true).executeOnExecutor(
                FrameTask.THREAD_POOL_EXECUTOR, new FrameTask.RemoveFramesTask(this, projectId, frames, false));
    }

    int[] getLayerIds() {
        // Ids come in layer position order, 0 to count - 1.
        final int count = layersManager.getLayersCount();
        final int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = layersManager.getLayerId(i);
        }
        return ids;
    }

    public final void openBuildMovie() {
        // Saving first lets the movie builder read the current frames and state.
        saveProject();
        startActivity(BuildMovieActivity.newIntent(this, projectId));
    }

    /** Writes the open frame and every pending state field. */
    void saveProject() {
        // frameController is null when onCreate stopped early; it and autoSave are set on the same
        // path.
        if (frameController == null) {
            return;
        }
        frameController.saveCanvas();
        autoSave.flush();
    }

    void stopPlayback() {
        // Only a running playback is stopped, so callers need no check of their own.
        if (playbackController != null && playbackController.isPlaying) {
            playbackController.stopPlayback();
        }
    }

    void showFragment(Fragment fragment, String tag) {
        // Any playback stops before a panel covers the stage. The tag serves as both the fragment
        // tag and the back-stack name.
        stopPlayback();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    void showAudioEditor() {
        // An editor already on screen is not added a second time.
        if (getSupportFragmentManager().findFragmentByTag(TAG_AUDIO_EDITOR) == null) {
            showFragment(new AudioEditorFragment(), TAG_AUDIO_EDITOR);
        }
    }

    void showFramesViewer() {
        // Saved first so the viewer sees the latest drawing; visible layer ids and their opacities
        // go in parallel arrays by index.
        frameController.saveCanvas();
        final java.util.List<Layer> visible = layersManager.getVisibleLayers();
        final int[] visibleIds = new int[visible.size()];
        final float[] opacities = new float[visible.size()];
        for (int i = 0; i < visibleIds.length; i++) {
            visibleIds[i] = visible.get(i).id;
            opacities[i] = visible.get(i).opacity;
        }
        showFragment(FramesViewerFragment.newInstance(projectId, project.format, getCanvasRatio(),
                getActiveFrameNumber(), getLayerIds(), visibleIds, opacities), "frames_viewer");
    }

    /** Toggles the record, library and import audio buttons. */
    void toggleAudioButtons() {
        final View[] buttons = {recordAudioButton, libraryAudioButton, importAudioButton};
        // The record button's visibility stands for all three. Hiding is immediate; showing only
        // fades alpha from 0 to 1 over 195 ms, and nothing in this method sets the buttons
        // visible, which is left to the animator listener.
        if (recordAudioButton.getVisibility() == View.VISIBLE) {
            for (View button : buttons) {
                button.setVisibility(View.GONE);
            }
            return;
        }
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(recordAudioButton, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(libraryAudioButton, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(importAudioButton, "alpha", 0f, 1f));
        set.setDuration(195L);
        set.addListener(new StageActivity$6(this));
        set.start();
    }

    void importAudio() {
        // Passing false keeps checkFeatureAvailable from opening the premium screen, so the unlock
        // dialog below asks first.
        if (checkFeatureAvailable(AppFeature.FEATURE_IMPORT_AUDIO, false)) {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            startActivityForResult(intent, REQUEST_PICK_AUDIO);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.stage_feature_import_audio_locked)
                    .setNegativeButton(R.string.dialog_action_cancel, new StageActivity$34(this))
                    .setPositiveButton(R.string.stage_action_unlock, new StageActivity$35(this))
                    .show();
        }
    }

    void showAddFrameActionDialog() {
        // The current setting is preselected; onAddFrameClick reads it, and value 1 copies the
        // active frame.
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(R.array.stage_add_frame_actions, UserSettings.getAddFrameAction(),
                        new StageActivity$33(this))
                .setNegativeButton(R.string.dialog_action_cancel, new StageActivity$34(this))
                .show();
    }

    void updateUndoRedo(boolean canUndo, boolean canRedo) {
        undoButton.setEnabled(canUndo);
        // Disabled buttons are dimmed to 30% alpha.
        undoButton.setAlpha(canUndo ? 1f : 0.3f);
        redoButton.setEnabled(canRedo);
        redoButton.setAlpha(canRedo ? 1f : 0.3f);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.actionClose) {
            onBackPressed();
        } else if (id == R.id.actionUndo) {
            canvasView.historyManager.undo();
        } else if (id == R.id.actionRedo) {
            canvasView.historyManager.redo();
        } else if (id == R.id.actionPlaybackToggle) {
            if (playbackController.isPlaying) {
                playbackController.stopPlayback();
            } else {
                // The canvas is saved before playback so the frames played include the latest
                // strokes.
                frameController.saveCanvas();
                playbackController.startPlayback(getActiveFrameNumber(), project.fps, framesAdapter.cursor, false);
            }
        } else if (id == R.id.actionLayers) {
            stopPlayback();
            frameController.saveCanvas();
            final Cursor cursor = framesAdapter.cursor;
            // Frame id 0 is passed when the cursor can't reach the active position.
            final long frameId = cursor != null && cursor.moveToPosition(getActiveFrameNumber()) ? cursor.getLong(0) : 0;
            showFragment(LayersFragment.newInstance(projectId, frameId, getCanvasRatio()), "layers");
        } else if (id == R.id.actionMore) {
            showMoreMenu();
        } else if (id == R.id.actionAddAudio) {
            toggleAudioButtons();
        } else if (id == R.id.actionRecordAudio) {
            startActivityForResult(AudioToolsActivity.createIntent(this), REQUEST_RECORD_AUDIO);
        } else if (id == R.id.actionAudioLibrary) {
            startActivityForResult(AudioLibraryActivity.createIntent(this, null), REQUEST_AUDIO_LIBRARY);
        } else if (id == R.id.actionImportAudio) {
            importAudio();
        }
    }

    void showMoreMenu() {
        // The popup is built once and reused; the toggle states are copied from project on every
        // show.
        if (moreMenu == null) {
            moreMenuAdapter = new StageMoreMenuAdapter(this, this);
            moreMenu = new ListPopupWindow(this);
            moreMenu.setAdapter(moreMenuAdapter);
            moreMenu.setAnchorView(moreButton);
            moreMenu.setContentWidth(getResources().getDimensionPixelSize(R.dimen.stage_more_menu_width));
            moreMenu.setModal(true);
            moreMenu.setOnItemClickListener(this);
        }
        moreMenuAdapter.onionEnabled = project.onionEnabled;
        moreMenuAdapter.gridEnabled = project.gridEnabled;
        moreMenuAdapter.notifyDataSetChanged();
        moreMenu.show();
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        moreMenu.dismiss();
        // Positions: 0 edit project, 1 frames viewer, 2 onion settings, 3 grid settings, 4 import
        // a video as a layer, 5 build movie.
        switch (position) {
            case 0: {
                // Saved before the edit screen opens so it reads the current project.
                saveProject();
                final Intent intent = new Intent(this, EditProjectActivity.class);
                intent.setAction(EditProjectActivity.ACTION_EDIT_PROJECT);
                intent.putExtra(EditProjectActivity.EXTRA_EDIT_PROJECT_ID, projectId);
                startActivityForResult(intent, REQUEST_EDIT_PROJECT);
                break;
            }
            case 1:
                showFramesViewer();
                break;
            case 2:
                OnionSettingsDialog.newInstance(project.onionEnabled, project.onionSettings).show(getSupportFragmentManager(), "onion_settings");
                break;
            case 3:
                GridSettingsFragment.newInstance(project.gridEnabled, project.gridSettings).show(getSupportFragmentManager(), "grid_settings");
                break;
            case 4: {
                // the imported pictures become a new layer
                if (!canAddLayer()) {
                    break;
                }
                saveProject();
                final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                startActivityForResult(intent, REQUEST_PICK_VIDEO);
                break;
            }
            case 5:
                openBuildMovie();
                break;
        }
    }

    @Override
    public void onItemToggled(int position, boolean checked) {
        // Positions 2 and 3 are the onion and grid rows; each toggle updates project, the canvas
        // side and the user's defaults.
        if (position == 2) {
            project.onionEnabled = checked;
            frameController.setOnionEnabled(checked, true);
            UserSettings.setOnionEnabled(checked);
        } else if (position == 3) {
            project.gridEnabled = checked;
            canvasView.setGridEnabled(checked);
            UserSettings.setGridEnabled(checked);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, missing data, or a screen that failed to load its project are
        // ignored.
        if (resultCode != RESULT_OK || data == null || project == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_RECORD_AUDIO:
            case REQUEST_TRIM_AUDIO:
                // Recorded and trimmed clips come as source type 0 under audio_sample_file;
                // library clips come as type 1 under audio_sample_filename.
                addAudioClip(0, data.getStringExtra("audio_sample_file"), data.getStringExtra("audio_sample_title"));
                break;
            case REQUEST_AUDIO_LIBRARY:
                addAudioClip(1, data.getStringExtra("audio_sample_filename"), data.getStringExtra("audio_sample_title"));
                break;
            case REQUEST_PICK_AUDIO:
                if (data.getData() != null) {
                    // A picked file goes through the audio tools first; the trimmed clip returns
                    // as REQUEST_TRIM_AUDIO and is added then.
                    startActivityForResult(AudioToolsActivity.createIntentWithUri(this, data.getData()), REQUEST_TRIM_AUDIO);
                }
                break;
            case REQUEST_PICK_VIDEO: {
                final Uri videoUri = data.getData();
                if (videoUri != null) {
                    // The picked video goes to the import screen, whose result returns as
                    // REQUEST_IMPORT_VIDEO.
                    startActivityForResult(ActivityImportVideo.createIntent(this, projectId, videoUri), REQUEST_IMPORT_VIDEO);
                }
                break;
            }
            case REQUEST_IMPORT_VIDEO:
                addImportedLayer(new File(data.getStringExtra(ActivityImportVideo.tempLayerDirName)));
                break;
        }
    }

    /**
     * The import decoded the video into dir, one image per frame id, adding frames where the
     * project had too few: the images become a new top layer, shown once they are in place.
     */
    void addImportedLayer(File dir) {
        // The new layer goes at the position equal to the current count; with 3 layers it takes
        // position 3 and the name number 4.
        final int position = layersManager.getLayersCount();
        layersManager.addLayer(getString(R.string.popup_layers_item_layer, position + 1), false, false, 1f);
        final int layerId = layersManager.getLayerId(position);
        // The decoded folder is moved into the layer's place by rename; a failure is only logged
        // and the layer stays added.
        if (!dir.renameTo(FileManager.getLayerFile(projectDir, layerId))) {
            Log.e(TAG, "addImportedLayer() -> moving " + dir + " failed");
        }
        // Cached frame images are dropped so later loads read the new layer's images.
        framesManager.clearCachedImages();
        layersManager.setLayerVisible(layerId, true);
        // onFramesAdded with count 0 reloads the frames and reloads the active frame, so the
        // canvas shows the layer.
        onFramesAdded(getActiveFrameNumber(), 0);
    }

    /** Opens the audio editor and adds the clip to it once it is shown. */
    void addAudioClip(int sourceType, String path, String name) {
        // A result without a path adds nothing.
        if (path == null) {
            return;
        }
        showAudioEditor();
        // Runs the commit now so findFragmentByTag finds the editor; a plain commit is applied
        // later and the lookup would return null.
        getSupportFragmentManager().executePendingTransactions();
        final AudioEditorFragment editor = (AudioEditorFragment) getSupportFragmentManager().findFragmentByTag(TAG_AUDIO_EDITOR);
        // Posted so the clip is added after the current callback returns; the editor found may
        // also be one that was already open.
        handler.post(new AddAudioClipTask(editor, sourceType, path, name, projectId, true));
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A fragment that handles back gets the first chance; only if it declines does the
        // activity go back.
        if (fragment instanceof BackHandlingFragment && ((BackHandlingFragment) fragment).consumesBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops before saving so the canvas is not changing while it is written.
        stopPlayback();
        saveProject();
    }

    @Override
    protected void onDestroy() {
        // Set first so isActivityAlive is false for anything called during the teardown.
        destroyed = true;
        if (autoSave != null) {
            // Pending state fields are written before the handler is sent message 104.
            autoSave.flush();
            autoSave.sendEmptyMessage(104);
        }
        if (frameMenu != null && frameMenu.popupWindow.isShowing()) {
            frameMenu.popupWindow.dismiss();
        }
        if (framesAdapter != null) {
            // The adapter is detached from its cursor before the cursor is closed.
            final Cursor cursor = framesAdapter.swapCursor(null, false);
            if (cursor != null) {
                cursor.close();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean isActivityAlive() {
        return !destroyed && super.isActivityAlive();
    }

    // Layers

    @Override
    public LayersManager getLayersManager() {
        return layersManager;
    }

    @Override
    public FramesManager getFramesManager() {
        return framesManager;
    }

    /** More than the free layers need the feature; without it the user is offered to unlock it. */
    @Override
    public boolean canAddLayer() {
        // At MAX_LAYERS no layer is added at all, and no dialog is shown.
        if (layersManager.getLayersCount() >= LayersManager.MAX_LAYERS) {
            return false;
        }
        // Below the free limit any user may add a layer; at or above it the feature is needed,
        // checked without opening the premium screen.
        if (layersManager.getLayersCount() < LayersManager.FREE_VERSION_MAX_LAYERS
                || checkFeatureAvailable(AppFeature.FEATURE_MORE_LAYERS, false)) {
            return true;
        }
        // The unlock offer is posted so the dialog shows after the caller has finished with the
        // false result.
        handler.post(new StageActivity$29(this));
        return false;
    }

    /**
     * Built at construction, so it already exists when onCreate registers it.
     */
    final LayersManager.OnLayersManagerListener layersListener = new LayersSaveListener();

    /** Keeps the layers button and the timeline in step with the layers, and saves them. */
    final class LayersSaveListener implements LayersManager.OnLayersManagerListener {
        @Override
        public void onPreLayerChanges(LayersManager manager) {
        }

        @Override
        public void onPostLayerChanges(LayersManager manager, int flags) {
            // The button shows the active layer one-based, as in onCreate.
            layersButton.setActiveLayerNumber(manager.getActiveLayerNumber() + 1);
            // The timeline redraws with the new visible layers.
            framesAdapter.setLayers(manager.getVisibleLayers());
            // Layer changes are saved through scheduleSave, not through saveLater's codes.
            autoSave.scheduleSave();
        }

        @Override
        public void onLayerPropertyChanged(LayersManager manager, int layerId, int property) {
            framesAdapter.setLayers(manager.getVisibleLayers());
            autoSave.scheduleSave();
        }
    }

    /** Shows the menus of the selected tool, and saves the tools state when a tool or its settings change. */
    final class ToolsListener extends ToolManager.ToolManagerListener {
        @Override
        public void onToolSelected(Tool tool) {
            showToolMenus(tool);
            // Selecting or leaving a tool queues a tools state save, code 101.
            saveLater(101);
        }

        @Override
        public void onToolDeselected(Tool tool) {
            saveLater(101);
        }
    }

    /** The transform menu stands with the tools that flip and remove their content, the rulers with the draw tool. */
    void showToolMenus(Tool tool) {
        transformMenu.setVisibility(tool instanceof Transformable ? View.VISIBLE : View.GONE);
        rulersMenu.setVisibility(tool instanceof DrawTool ? View.VISIBLE : View.GONE);
    }

    // Frames viewer

    @Override
    public void onFramesChanged(int frameNumberToDisplay, boolean contentChanged) {
        // The viewer is closed by popping the back stack before the stage reacts.
        getSupportFragmentManager().popBackStack();
        if (contentChanged) {
            reloadFrames();
            applyTimelineConstraints(false);
        }
        // A negative number keeps the current frame, reloading it only when content changed;
        // otherwise the given frame is shown, clamped to the last one.
        if (frameNumberToDisplay >= 0) {
            loadFrame(Math.min(frameNumberToDisplay, framesAdapter.frameCount - 1));
        } else if (contentChanged) {
            loadFrame(Math.min(getActiveFrameNumber(), framesAdapter.frameCount - 1));
        }
    }

    // Canvas

    @Override
    public void onReady() {
    }

    @Override
    public void onLayerChanged(int layerId, int width, int height) {
    }

    @Override
    public void onHistoryChanged(boolean isInitialized, boolean canUndo, boolean canRedo) {
        updateUndoRedo(canUndo, canRedo);
    }

    @Override
    public void onError(int errorCode) {
    }

    @Override
    public void onTouchStateChanged(boolean isDown) {
        // Touching the canvas folds away the open audio buttons.
        if (isDown && recordAudioButton.getVisibility() == View.VISIBLE) {
            toggleAudioButtons();
        }
    }

    @Override
    public void onFrameLoaded(long id, int index) {
    }

    /** The drawing of a frame was written: its thumbnail is redrawn and the project marked changed. */
    @Override
    public void onFrameSaved(int index, long id) {
        // Both image caches are cleared so the thumbnail at index is redrawn from the new file,
        // and code 102 queues a save.
        framesManager.clearCachedImages();
        ImageLoader.getInstance().clearMemoryCache();
        framesAdapter.notifyItemChanged(index);
        saveLater(102);
    }

    /** The canvas inserted a frame (a copy of the active frame or a pasted selection) and shows it. */
    @Override
    public void onFrameChanged(int index) {
        reloadFrames();
        // Passing true scrolls the timeline to the active frame after the reload.
        applyTimelineConstraints(true);
        saveLater(102);
    }

    @Override
    public void onPlaybackStopped() {
        playButton.setImageResource(R.drawable.ic_multitrack_play);
        // Tools are disabled during playback and enabled again when it stops.
        toolsMenu.setEnabled(true);
    }

    @Override
    public void onPlaybackFrame(int index) {
    }

    @Override
    public void onPlaybackStarted() {
        playButton.setImageResource(R.drawable.ic_multitrack_pause);
        toolsMenu.setEnabled(false);
    }

    @Override
    public void onFpsUpdate(int fps) {
    }

    // Timeline

    @Override
    public void onFrameClick(View v, int position, long id) {
        // A tap stops playback and shows the tapped frame.
        stopPlayback();
        loadFrame(position);
    }

    @Override
    public boolean onFrameLongClick(View v, int position, long id) {
        stopPlayback();
        loadFrame(position);
        final Bundle extras = new Bundle();
        // The position travels in the extras and comes back in onItemSelected.
        extras.putInt("position", position);
        if (frameMenu == null) {
            frameMenu = new TimelineActionMode(this);
        }
        frameMenu.show(v, frameMenuListener, extras);
        return true;
    }

    @Override
    public boolean onAddFrameLongClick() {
        showAddFrameActionDialog();
        return true;
    }

    @Override
    public void onAddFrameClick() {
        stopPlayback();
        // Setting 1 appends a copy of the active frame through the canvas handler, after saving
        // the canvas; any other value appends a new frame through insertNewFrame.
        if (UserSettings.getAddFrameAction() == 1) {
            // a copy of the active frame
            frameController.saveCanvas();
            final CanvasHelper.InsertRequest request = new CanvasHelper.InsertRequest();
            // Index frameCount places the frame after the last one: with 8 frames it becomes frame
            // 8.
            request.frameIndex = framesAdapter.frameCount;
            frameController.canvasHandler.queueInsertFrame(request);
        } else {
            insertNewFrame(framesAdapter.frameCount);
        }
    }

    @Override
    public void onScrollStart(TimelineSyncController.ScrollType scrollType) {
        stopPlayback();
    }

    @Override
    public void onFramesOffsetChanged(TimelineSyncController.ScrollType scrollType, int framesOffset) {
    }

    @Override
    public void onAudioOffsetChanged(TimelineSyncController.ScrollType scrollType, long audioOffset) {
    }

    @Override
    public void onScrollEnd(TimelineSyncController.ScrollType scrollType) {
        // After the scroll settles the selected cell becomes the active frame, but only if it
        // changed and is a real frame rather than a position past the last.
        final int position = timeline.framesLayoutManager.selectedPosition;
        if (position != getActiveFrameNumber() && position < framesAdapter.frameCount) {
            loadFrame(position);
        }
    }

    final TimelineActionMode.TimelineActionModeListener frameMenuListener = new FrameMenuListener();

    /** Copy, paste, insert and remove on the long-pressed frame. */
    final class FrameMenuListener implements TimelineActionMode.TimelineActionModeListener {
        @Override
        public boolean onCreate(ActionMenu menu, Bundle bundle) {
            return true;
        }

        @Override
        public boolean onShow(TimelineActionMode mode) {
            // The menu is rebuilt on each show, so the paste and delete states follow the
            // clipboard and frame count of that moment.
            mode.menu.clear();
            mode.menuContainer.removeAllViews();
            mode.menu.inflate(R.menu.stage_frame_action_mode);
            for (int i = 0; i < mode.menu.size(); i++) {
                final ActionMenu.Item item = mode.menu.getItem(i);
                final ImageButton itemView = new ImageButton(mode.context);
                itemView.setBackgroundDrawable(null);
                itemView.setId(item.id);
                itemView.setImageResource(item.icon);
                itemView.setOnClickListener(mode.itemClickListener);
                if (item.id == R.id.action_paste) {
                    itemView.setEnabled(Clipboard.containsType(3)); // a selection (1) or frames (2)
                } else if (item.id == R.id.action_delete) {
                    itemView.setEnabled(framesAdapter.frameCount > 1);
                }
                // Disabled items are dimmed like the undo and redo buttons.
                itemView.setAlpha(itemView.isEnabled() ? 1f : 0.3f);
                mode.menuContainer.addView(itemView, mode.itemSize, mode.itemSize);
                item.view = itemView;
            }
            return true;
        }

        @Override
        public boolean onItemSelected(TimelineActionMode mode, ActionMenu.Item item, Bundle bundle) {
            final int position = bundle.getInt("position");
            if (item.id == R.id.action_copy) {
                // Copy leaves the popup open by returning before the dismiss; with a selection
                // active only the selection is copied, otherwise the whole frame.
                if (!copySelection()) {
                    copyFrame(position);
                }
                return true;
            }
            mode.popupWindow.dismiss();
            if (item.id == R.id.action_paste) {
                // Paste and add place the new frames after the pressed frame.
                pasteFrame(position + 1);
            } else if (item.id == R.id.action_add) {
                insertNewFrame(position + 1);
            } else if (item.id == R.id.action_delete) {
                removeFrame(position);
            }
            return true;
        }
    }

    // Tools

    @Override
    public void onToolSelected(int tool) {
        final ToolManager toolManager = canvasView.getToolManager();
        final Tool active = toolManager.activeTool;
        // 1 opens the colour picker for a paintable tool, 3 the brush dialog of tool 9, 4 the font
        // picker; other values do nothing.
        switch (tool) {
            case 1: {
                if (active instanceof Paintable) {
                    final Paintable paintable = (Paintable) active;
                    ColorPickerPopup.newInstance(paintable.getColor(), paintable.getColor(), paintable.getOpacity(), 0)
                            .show(getSupportFragmentManager(), "color_picker");
                }
                break;
            }
            case 3: {
                final DrawTool drawTool = (DrawTool) toolManager.getTool(9);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.stage_tool_brush)
                        .setSingleChoiceItems(R.array.stage_brushes, drawTool.primaryBrush - 1, new BrushChoiceListener())
                        .show();
                break;
            }
            case 4:
                showFragment(FontPickerFragment.newInstance(), "font_picker");
                break;
        }
    }

    /** Item i of the brush dialog is the draw tool's brush i + 1: pen, pencil, airbrush, highlighter. */
    final class BrushChoiceListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((DrawTool) canvasView.getToolManager().getTool(9)).selectBrush(which + 1, true);
            dialog.dismiss();
        }
    }

    /** The colour sampled by the eye dropper goes to the tool that was active before it, and shows in the picker. */
    final class EyeDropperListener implements EyeDropperTool.ColorPickListener {
        @Override
        public void onColorPicked(int color) {
            final Tool active = canvasView.getToolManager().activeTool;
            if (!(active instanceof Paintable)) {
                return;
            }
            final Paintable paintable = (Paintable) active;
            // The colour from before the pick is kept so the picker opens showing both the new and
            // the old colour.
            final int previous = paintable.getColor();
            onColorApplied(color);
            ColorPickerPopup.newInstance(color, previous, paintable.getOpacity(), 0)
                    .show(getSupportFragmentManager(), "color_picker");
        }
    }

    /**
     * A tap with the text tool asks for a text, placed centred where the canvas was tapped; a tap
     * on the text being edited asks for its new wording.
     */
    final class TextInputListener implements TextTool.TextToolListener, InsertTextDialog.TextEnteredListener {
        int x;
        int y;

        @Override
        public void onTapped(int x, int y) {
            // The tap point is kept for onTextEntered, which runs later when the dialog is
            // confirmed.
            this.x = x;
            this.y = y;
            new InsertTextDialog(StageActivity.this, R.string.dialog_action_insert, "", this);
        }

        @Override
        public void onTextChanged(String text) {
            new InsertTextDialog(StageActivity.this, R.string.dialog_action_update, text, this);
        }

        @Override
        public void onTextEntered(String text) {
            final TextTool textTool = (TextTool) canvasView.getToolManager().getTool(10);
            // A text that is not being edited starts a new one; an empty new text is dropped,
            // while an edit accepts any text.
            if (!textTool.editing) {
                if (text.isEmpty()) {
                    return;
                }
                // a new text: the layer as it is now is kept to draw the text over while it moves
                textTool.createTextures();
                // Bounds are cleared so setText measures the box afresh.
                textTool.textStyle.bounds.setEmpty();
                textTool.setText(text);
                final RectF box = textTool.transformer.getBounds();
                // An identity matrix drops any earlier move, scale or rotation.
                textTool.transformer.setMatrix(new Matrix());
                // The box is centred on the tap: a 60 by 20 box tapped at 100, 200 spans 70, 190
                // to 130, 210.
                textTool.transformer.setBounds(new RectF(x - box.width() / 2f,
                        y - box.height() / 2f, x + box.width() / 2f, y + box.height() / 2f));
                textTool.editing = true;
                textTool.notifyEditStarted();
            }
            // Runs for both a new and an edited text, so a new text is set a second time.
            textTool.setText(text);
        }

        @Override
        public void onEditStarted() {
        }

        @Override
        public void onEditStopped() {
        }

        @Override
        public void onMoved(int offsetX, int offsetY) {
        }

        @Override
        public void onScaled(int deltaW, int deltaH) {
        }

        @Override
        public void onOpacityChanged(float opacity) {
        }
    }

    @Override
    public void onColorApplied(int selectedColor) {
        final Tool active = canvasView.getToolManager().activeTool;
        if (active instanceof Paintable) {
            ((Paintable) active).setColor(selectedColor);
            // The tools menu refreshes to show the new colour or opacity.
            toolsMenu.refreshSelectedTool();
        }
    }

    @Override
    public void onColorConfirmed(int selectedColor, boolean saveColor) {
        onColorApplied(selectedColor);
        // Only a confirmed colour queues a tools state save; colours applied while picking do not.
        saveLater(101);
    }

    @Override
    public void onEyeDropperRequested() {
        // Tool 6 is the one cast to EyeDropperTool in onCreate.
        canvasView.getToolManager().setActiveTool(6);
    }

    @Override
    public void onAlphaChanged(float alpha) {
        final Tool active = canvasView.getToolManager().activeTool;
        if (active instanceof Paintable) {
            ((Paintable) active).setOpacity(alpha);
            toolsMenu.refreshSelectedTool();
        }
    }

    // Audio

    final MultiTrack.OnMultiTrackListener tracksListener = new TracksListener();

    /** Follows the loading of the tracks until the audio editor takes the listener over. */
    final class TracksListener implements MultiTrack.OnMultiTrackListener {
        @Override
        public void onLoadTracksStarted() {
            // Loading marks the tracks not ready until onLoadTracksEnded.
            tracksReady = false;
        }

        @Override
        public void onLoadTracksProgress(int progress) {
        }

        @Override
        public void onLoadTracksEnded() {
            tracksReady = true;
        }

        @Override
        public void onHistoryChanged(boolean canUndo, boolean canRedo) {
        }

        @Override
        public void onTracksChanged(int[] trackIds) {
        }
    }

    @Override
    public void setPanelLocked(boolean locked) {
        panelLocked = locked;
        // The frames timeline takes no input while the panel is locked.
        timeline.framesTimeline.setEnabled(!locked);
    }

    @Override
    public void onEditorChanged() {
        // Audio edits queue a tracks state save, code 103.
        saveLater(103);
    }

    @Override
    public void onEditorShowing() {
        // The tools and add-audio buttons are hidden while the editor is on screen and shown again
        // when it starts hiding.
        toolsMenu.setVisibility(View.INVISIBLE);
        addAudioButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onEditorShown() {
    }

    @Override
    public void onEditorHiding() {
        toolsMenu.setVisibility(View.VISIBLE);
        addAudioButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEditorHidden() {
        final FragmentManager fm = getSupportFragmentManager();
        // Popping inclusively removes the editor's back-stack entry and any entries above it.
        if (fm.findFragmentByTag(TAG_AUDIO_EDITOR) != null) {
            fm.popBackStack(TAG_AUDIO_EDITOR, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The activity takes the tracks listener back, and the waveforms redraw with the edited
        // tracks.
        audioTrack.setOnMultiTrackListener(tracksListener);
        waveformAdapter.notifyDataSetChanged();
    }
}
