/*
 * Creates a new animation project or edits an existing one's name, frame rate and background; the
 * canvas size can only be chosen while the project is new. onCreate fills one shared ProjectState
 * in one of three ways: from the saved instance state, from the project provider through
 * LoadProjectTask, or from defaults for a new project. Edits set bits in ProjectState.modFlags. On
 * save, SaveProjectTask writes only the flagged columns and renders a full-size background bitmap
 * when one is needed. It then either creates the record and opens StageActivity, or updates the
 * record and returns the changes as the activity result. BackgroundLoadTask draws a small preview
 * into the image view, and each new request cancels the one before it.
 */
package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.raltaria.animator.videocreator.canvas.CanvasPreset;
import com.raltaria.animator.videocreator.files.AssetBitmapLoader;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.util.BitmapUtils;
import com.raltaria.animator.videocreator.util.StringUtils;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.FramesManager;

import java.io.File;

/**
 * Of the color picker callbacks, only onColorConfirmed does anything; a confirmed color becomes
 * the project background.
 */
public class EditProjectActivity extends StageFeaturePanel implements ColorPickerPopup.ColorPickerListener {

    private static final String TAG = "EditProjectActivity";
    public static final String ACTION_NEW_PROJECT = "com.raltaria.animator.videocreator.ACTION_NEW_PROJECT";
    public static final String ACTION_EDIT_PROJECT = "com.raltaria.animator.videocreator.ACTION_EDIT_PROJECT";
    /**
     * Read with a default of -1, so a missing extra fails the positive-id check in onCreate and
     * ends in the invalid-id toast.
     */
    public static final String EXTRA_EDIT_PROJECT_ID = "projectId";

    /**
     * Becomes true only once projectState holds complete data. While it is false,
     * onSaveInstanceState stores nothing else, so a recreation during loading falls through to the
     * intent action and loads again instead of restoring half-filled state.
     */
    private boolean projectLoaded;
    ProjectState projectState;
    /**
     * Null when external storage is unavailable; LoadProjectTask also uses it to check that the
     * project's files exist.
     */
    private File projectDir;

    private Button saveButton;
    private MaterialEditText nameInput;
    private ImageView backgroundView;
    Button canvasSizeButton;
    Button fpsButton;

    /**
     * The single preview task in flight; it is replaced on each updateBackground and cancelled in
     * onDestroy.
     */
    private BackgroundLoadTask backgroundTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        projectDir = FileManager.getProjectsDir(this);
        // Returning here skips the layout and the state setup, so projectState stays null;
        // onSaveInstanceState checks for that before reading it. The dialog cannot be cancelled
        // and its only button closes the activity.
        if (projectDir == null) {
            Log.e(TAG, "External storage not accessible!");

            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_no_external_storage)
                    .setMessage(R.string.dialog_message_no_external_storage)
                    .setCancelable(false)
                    .setNeutralButton(R.string.dialog_action_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();

            new Bundle().putString("error_str", "no external storage");
            return;
        }

        setContentView(R.layout.activity_edit_project);

        // Load views
        saveButton = (Button) findViewById(R.id.actionSave);
        nameInput = (MaterialEditText) findViewById(R.id.projectName);
        backgroundView = (ImageView) findViewById(R.id.background);
        canvasSizeButton = (Button) findViewById(R.id.actionCanvasSize);
        fpsButton = (Button) findViewById(R.id.actionFps);

        // Set onClick listeners
        findViewById(R.id.actionClose).setOnClickListener(clickListener);
        findViewById(R.id.actionBackground).setOnClickListener(clickListener);
        findViewById(R.id.actionFps).setOnClickListener(clickListener);
        findViewById(R.id.actionCanvasSize).setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        nameInput.addTextChangedListener(nameWatcher);

        projectState = new ProjectState();
        // State is restored only if the previous instance had finished loading; otherwise the
        // intent is handled again below.
        if (savedInstanceState != null && savedInstanceState.getBoolean("project_loaded")) {
            // Restore project state
            projectLoaded = savedInstanceState.getBoolean("project_loaded");
            ProjectState state = projectState;

            Resources res = getResources();
            state.projectId = savedInstanceState.getLong("projectId");
            state.projectName = savedInstanceState.getString("projectName");
            // When the stored preset id maps to no preset (forPreset returns null), a custom
            // preset is rebuilt from the saved width and height.
            state.canvasPreset = CanvasPreset.forPreset(savedInstanceState.getInt("presetId"));
            if (state.canvasPreset == null) {
                state.canvasPreset = CanvasPreset.createCustom(res,
                        savedInstanceState.getInt("canvasWidth"),
                        savedInstanceState.getInt("canvasHeight"));
            }
            state.fps = savedInstanceState.getInt("fps");
            state.imageFormat = savedInstanceState.getInt("imageFormat");
            state.backgroundData = savedInstanceState.getString("backgroundData");
            state.backgroundType = savedInstanceState.getString("backgroundType");
            // Restoring modFlags keeps pending edits counted as changes after a configuration
            // change, so save still writes them.
            state.modFlags = savedInstanceState.getInt("modFlags");

            // Update UI
            if (0 < state.projectId) {
                saveButton.setText(R.string.action_save_changes);
                canvasSizeButton.setEnabled(false);
                canvasSizeButton.setAlpha(0.25f);
            } else {
                saveButton.setText(R.string.action_create_project);
            }
            if (!TextUtils.isEmpty(state.projectName)) {
                nameInput.setText(state.projectName);
            }
            canvasSizeButton.setText(state.canvasPreset.label);
            fpsButton.setText(state.fps + " fps");
            // The preview bitmap is not kept in the bundle, so it is rendered again from the
            // stored background values.
            updateBackground(state.backgroundData, state.backgroundType);
            return;
        }

        final String action = getIntent().getAction();
        if (ACTION_EDIT_PROJECT.equals(action)) {
            // Load project and exit on error
            long projectId = getIntent().getLongExtra(EXTRA_EDIT_PROJECT_ID, -1);
            if (0 < projectId) {
                saveButton.setText(R.string.action_save_changes);
                canvasSizeButton.setEnabled(false);
                canvasSizeButton.setAlpha(0.25f);
                // projectLoaded stays false here; LoadProjectTask.onPostExecute sets it once the
                // record has been read.
                new LoadProjectTask().executeOnExecutor(LoadProjectTask.THREAD_POOL_EXECUTOR, projectId);
                return;
            }

            Toast.makeText(this, R.string.toast_error_invalid_project_id, Toast.LENGTH_LONG)
                    .show();
            finish();
        }
        else if (ACTION_NEW_PROJECT.equals(action)) {
            // Reset project state
            projectState.setFps(12);
            projectState.imageFormat = 1;
            projectState.projectId = 0;
            projectState.projectName = null;
            projectState.canvasPreset = CanvasPreset.createDefault();
            // The asset name is relative to the bg_presets folder, and because it contains
            // "pattern" it is rendered as a tiled texture rather than cropped.
            projectState.setBackground("paper/light_fibers_paper_pattern.png", "preset");

            // Update UI
            saveButton.setText(R.string.action_create_project);
            nameInput.setText("");
            canvasSizeButton.setText(projectState.canvasPreset.label);

            fpsButton.setText(projectState.fps + " fps");
            updateBackground(projectState.backgroundData, projectState.backgroundType);
            projectLoaded = true;
        } else {
            Toast.makeText(this, R.string.toast_warn_unsupported_action, Toast.LENGTH_LONG)
                    .show();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The flag is always written, so onCreate can tell whether the rest of the bundle is
        // present.
        outState.putBoolean("project_loaded", projectLoaded);
        if (projectState != null && projectLoaded) {
            outState.putLong("projectId", projectState.projectId);
            outState.putString("projectName", projectState.projectName);
            // The preset id and the dimensions are both stored so that custom sizes, which have no
            // preset id mapping, can be rebuilt.
            outState.putInt("presetId", projectState.canvasPreset.presetType);
            outState.putInt("canvasWidth", projectState.canvasPreset.width);
            outState.putInt("canvasHeight", projectState.canvasPreset.height);
            outState.putInt("fps", projectState.fps);
            outState.putInt("imageFormat", projectState.imageFormat);
            outState.putString("backgroundData", projectState.backgroundData);
            outState.putString("backgroundType", projectState.backgroundType);
            outState.putInt("modFlags", projectState.modFlags);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling stops a pending preview from touching the image view after the activity is
        // gone.
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
    }

    /**
     * Records the background in the state, which sets MOD_BG so save will store it, and then
     * refreshes the preview.
     */
    public final void setProjectBackground(String data, String type) {
        projectState.setBackground(data, type);
        updateBackground(data, type);
    }

    /**
     * Only redraws the preview and never touches modFlags. Cancelling the previous task means an
     * older, slower decode cannot replace a newer preview, because a cancelled AsyncTask skips
     * onPostExecute.
     */
    final void updateBackground(String data, String type) {
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
        }

        backgroundTask = new BackgroundLoadTask(this);
        // The project id, image format and canvas size are needed because the path for an empty or
        // imported background reads a frame from the project's stored files.
        backgroundTask.setCanvasConfig(projectState.projectId, projectState.imageFormat,
                projectState.canvasPreset);
        backgroundTask.setImageView(backgroundView);
        backgroundTask.executeOnExecutor(BackgroundLoadTask.THREAD_POOL_EXECUTOR, data, type);
    }

    @Override
    public final void onColorApplied(int color) {
        // Not used
    }

    @Override
    public final void onEyeDropperRequested() {
        // Not used
    }

    @Override
    public final void onAlphaChanged(float alpha) {
        // Not used
    }

    /**
     * Only an applied color is used. The background picker is looked up by tag and closed, and the
     * color is stored as a decimal string; for example, opaque red 0xFFFF0000 becomes "-65536",
     * which Integer.parseInt reads back later.
     */
    @Override
    public final void onColorConfirmed(int color, boolean isApply) {
        if (isApply) {
            Fragment f = getSupportFragmentManager().findFragmentByTag("background_dialog");
            if (f instanceof BackgroundPickerFragment) {
                // Close the background picker
                ((BackgroundPickerFragment) f).dismiss();
            }

            setProjectBackground("" + color, "color");
        }
    }

    @Override
    public final void onStorageStateChanged(boolean accessible) {
    }

    /**
     * Shared by every button. Each picker case first removes whatever panel is in
     * fragment_container, so at most one picker is shown, then adds the new one on the back stack
     * so that Back closes it.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.actionClose:
                    finish();
                    break;

                case R.id.actionBackground: {
                    BackgroundPickerFragment f = BackgroundPickerFragment.newInstance(
                            (float) projectState.canvasPreset.width / projectState.canvasPreset.height);

                    Fragment panel = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (panel != null) {
                        getSupportFragmentManager().beginTransaction().remove(panel).commit();
                    }

                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, f)
                            .addToBackStack((String) null)
                            .commit();

                    break;
                }

                case R.id.actionCanvasSize: {
                    // Show canvas size picker
                    CanvasSizePickerFragment f = CanvasSizePickerFragment
                            .newInstance(projectState.canvasPreset);

                    Fragment panel = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (panel != null) {
                        getSupportFragmentManager().beginTransaction().remove(panel).commit();
                    }

                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, f)
                            .addToBackStack((String) null)
                            .commit();

                    break;
                }

                case R.id.actionFps: {
                    FpsPickerFragment f = FpsPickerFragment.newInstance(projectState.fps);

                    Fragment panel = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (panel != null) {
                        getSupportFragmentManager().beginTransaction().remove(panel).commit();
                    }

                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, f)
                            .addToBackStack((String) null)
                            .commit();

                    break;
                }

                case R.id.actionSave: {
                    ProjectState state = projectState;
                    // An empty name blocks the save and shows an error on the field; nameWatcher
                    // clears the error once text is entered.
                    if (StringUtils.isEmptyText(state.projectName)) {
                        nameInput.setError(getString(R.string.error_empty_project_name));
                        break;
                    }

                    // Project modified?
                    boolean isModified = !(0 < state.projectId && 0 == state.modFlags);
                    if (!isModified) {
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                    }

                    // The task receives the same ProjectState object, so a newly created id is
                    // written back into it.
                    new SaveProjectTask()
                            .setActivity(EditProjectActivity.this)
                            .setProjectConfig(state)
                            .executeOnExecutor(SaveProjectTask.THREAD_POOL_EXECUTOR);
                    break;
                }
            }

            // Hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusedView = EditProjectActivity.this.getCurrentFocus();
            if (focusedView != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    };

    /**
     * Sets MOD_NAME only when the text really differs from the stored name. LoadProjectTask stores
     * the name before calling setText, so loading leaves the flag clear. For a new project,
     * setText("") against a null name does differ, so projectName becomes "" and MOD_NAME is set.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Remover erros
            if (s.length() > 0) {
                nameInput.setError(null);
            }

            ProjectState state = EditProjectActivity.this.projectState;
            String newName = s.toString();

            // Update project state
            if (!TextUtils.equals(state.projectName, newName)) {
                state.projectName = newName;
                state.modFlags |= ProjectState.MOD_NAME;
            }
        }
    };

    /**
     * A mutable holder shared by the activity and all three tasks. modFlags records which fields
     * the user changed since the state was filled.
     */
    static final class ProjectState {
        public long projectId;
        public String projectName;
        public int fps;
        public CanvasPreset canvasPreset;
        public int imageFormat;
        public String backgroundData;
        public String backgroundType;

        /**
         * The bits combine; for example, a name change plus a background change gives 0x05.
         */
        public static final int MOD_NAME = 0x01;
        public static final int MOD_FPS = 0x02;
        public static final int MOD_BG = 0x04;

        public int modFlags;

        private ProjectState() {
        }

        /**
         * Flags only a real change. Direct assignments to fps, as in the restore and load paths,
         * set no flag.
         */
        public final void setFps(int value) {
            if (fps != value) {
                fps = value;
                modFlags |= MOD_FPS;
            }
        }

        /**
         * Always sets MOD_BG, even when the same data and type are set again.
         */
        public final void setBackground(String data, String type) {
            backgroundData = data;
            backgroundType = type;
            modFlags |= MOD_BG;
        }
    }

    /**
     * Static, so it holds the activity it was given. setActivity and setProjectConfig must both be
     * called before execute, because onPreExecute and doInBackground use both.
     */
    private static final class SaveProjectTask extends AsyncTask<Void, Void, Integer> {

        private Activity activity;
        private ProjectState state;
        private ProgressDialog progressDialog;

        /**
         * Collects only the changed values, plus the id, for the caller's result intent.
         */
        private Bundle resultExtras = new Bundle();

        /**
         * Set in doInBackground and read in onPostExecute to choose between opening StageActivity
         * and returning a result.
         */
        private boolean isNewProject;

        final SaveProjectTask setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public final SaveProjectTask setProjectConfig(ProjectState ps) {
            state = ps;
            return SaveProjectTask.this;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the user cannot interact with the screen while
            // the save runs.
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage(activity.getString(R.string.dialog_progress_saving));
            dialog.show();

            progressDialog = dialog;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Project data
            ContentValues values = new ContentValues();

            // Prepare project values
            ProjectState state = SaveProjectTask.this.state;
            // Only flagged fields go into the update values; unchanged columns are left out.
            if (0 != (state.modFlags & ProjectState.MOD_NAME)) {
                values.put("name", state.projectName);
                resultExtras.putString("projectName", state.projectName);
            }
            if (0 != (state.modFlags & ProjectState.MOD_FPS)) {
                values.put("fps", state.fps);
                resultExtras.putInt("projectFps", state.fps);
            }

            int result = 0;
            Bitmap bitmap = null;

            // Did we modify the project background?
            boolean mustUpdateBackground = 0 >= state.projectId
                    || 0 != (state.modFlags & ProjectState.MOD_BG);
            if (mustUpdateBackground) {
                String logMsg = "SaveProject() -> Project was modified! data=";
                logMsg += state.backgroundData;
                logMsg += " type=";
                logMsg += state.backgroundType;
                new StringBuilder(logMsg);

                // Update background values
                values.put("backgroundData", state.backgroundData);
                values.put("backgroundType", state.backgroundType);

                // Prepare background bitmap
                bitmap = Bitmap.createBitmap(state.canvasPreset.width, state.canvasPreset.height,
                        Bitmap.Config.ARGB_8888);
                // A nonzero code from rendering skips the database write entirely.
                result = prepareBackground(state.backgroundData, state.backgroundType, bitmap);

                // Save modification status
                resultExtras.putBoolean("projectBgModified", true);
            }

            // bitmap is still null here when the background did not change, and it is passed on
            // that way.
            if (0 == result) {
                if (0 < state.projectId) {
                    isNewProject = false;
                    boolean saved = UserDataContract.ProjectContract.updateProjectBackground(activity,
                            state.projectId,
                            values,
                            bitmap);
                    if (!saved) {
                        // Failed to update the project
                        result = Common.ERROR_UPDATE_PROJECT_FAILED;
                    }
                } else {
                    // Create a new project record
                    isNewProject = true;

                    // A positive returned id means the insert succeeded; it is stored in the
                    // shared state and put in the result extras.
                    state.projectId = UserDataContract.ProjectContract.createProject(activity,
                            state.projectName,
                            state.fps,
                            state.canvasPreset.width,
                            state.canvasPreset.height,
                            state.canvasPreset.presetType,
                            state.backgroundData,
                            state.backgroundType,
                            bitmap,
                            state.imageFormat);

                    if (0 >= state.projectId) {
                        // Failed to insert the project
                        result = Common.ERROR_ADD_NEW_PROJECT_FAILED;
                    }
                }

                // The id goes into the extras only when rendering succeeded, whether or not the
                // write itself failed.
                resultExtras.putLong("projectId", state.projectId);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Intent data = new Intent();

            int resultCode;
            if (0 == result) {
                resultCode = RESULT_OK;
                data.putExtras(resultExtras);
                if (isNewProject) {
                    Toast.makeText(activity, R.string.toast_project_create_success,
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(activity, R.string.toast_project_update_success,
                            Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                resultCode = RESULT_CANCELED;
                String msg = activity.getString(R.string.toast_project_generic_error);
                // The error message is a format string that receives the numeric result code.
                msg = String.format(msg, result);
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }

            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached, so the exception is caught and logged.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "SaveProject", e);
            }

            Bundle args = new Bundle();
            args.putString("error", "" + result);

            // A new project opens StageActivity with its id and sets no result; an existing one
            // hands back the result code and extras. Both paths finish this activity.
            if (isNewProject) {
                args.putString("canvas_size", state.canvasPreset.label);
                // Start StageActivity with the new project
                activity.startActivity(StageActivity.createIntent(activity, state.projectId));
            } else {
                // Just send result back
                activity.setResult(resultCode, data);
            }

            activity.finish();
        }

        @SuppressWarnings("SuspiciousNameCombination")
        private int prepareBackground(String data, String type, Bitmap out) {
            if ("preset".equals(type)) {
                Bitmap srcBitmap = AssetBitmapLoader.loadBitmap(activity,
                        "bg_presets",
                        data,
                        null);
                if (null == srcBitmap) {
                    Log.e(TAG, "prepareProjectBackground() -> Unable to load project bg");
                    return Common.ERROR_EMPTY_IMAGE_SOURCE;
                }

                // Asset names containing "pattern" are tiled as textures; all other presets are
                // center-cropped to fill the canvas.
                if(data.contains("pattern")){
                    // Necessary resizing and tiled background
                    Shader shader = new BitmapShader(srcBitmap,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    paint.setShader(shader);

                    // The tile is scaled as if the canvas were 720 pixels tall. For a 1920x1080
                    // canvas the scale is 1.5, and the rect of 1280x720 in scaled units covers the
                    // whole bitmap.
                    float scaleFactor = (float) out.getHeight() / 720F;
                    Canvas canvas = new Canvas(out);
                    canvas.scale(scaleFactor, scaleFactor);
                    canvas.drawRect(0,0, ((float)out.getWidth()/ scaleFactor), ((float)out.getHeight()/ scaleFactor), paint);
                }
                else {
                    BitmapUtils.drawCenterCrop(srcBitmap, out);
                }

                // The source image is recycled once it has been drawn, since only out is kept.
                srcBitmap.recycle();
            }
            else if ("color".equals(type)) {
                // Data that cannot be parsed falls back to white instead of failing the save.
                int color = Color.WHITE;
                try {
                    color = Integer.parseInt(data);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "prepareProjectBackground()", e);
                }
                out.eraseColor(color);
            }
            else if ("import".equals(type)) {
                // Only the path part of the URI is used, so imported data must name a file on
                // disk.
                Uri imageUri = Uri.parse(data);
                File imageFile = new File(imageUri.getPath());
                String imagePath = imageFile.getAbsolutePath();
                Bitmap srcBitmap = BitmapFactory.decodeFile(imagePath);
                if (null == srcBitmap) {
                    Log.e(TAG, "prepareProjectBackground() -> Failed to decode bitmap!");
                    return Common.ERROR_LOAD_IMAGE_FAILED;
                }

                BitmapUtils.drawCenterCrop(srcBitmap, out);
                srcBitmap.recycle();
            } else {
                // Unknown background type
                return -2;
            }

            return 0;
        }

    }

    /**
     * An inner class, so it fills the activity's projectState on the worker thread and reads it
     * back in onPostExecute on the UI thread.
     */
    private final class LoadProjectTask extends AsyncTask<Long, Void, Integer> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            ProgressDialog dialog = new ProgressDialog(EditProjectActivity.this);
            dialog.setCancelable(false);
            dialog.setMessage(EditProjectActivity.this.getString(R.string.dialog_progress_loading));
            dialog.show();

            progressDialog = dialog;
        }

        @Override
        protected Integer doInBackground(Long... params) {
            final long projectId = params[0];

            // Load project
            ProjectState state = projectState;
            // Invalid project id until the project is found
            int error = Common.ERROR_PROJECT_NOT_FOUND;

            // The cursor is read by index below, so this column order must match the getX calls
            // from 0 to 8.
            final String[] PROJECT = {
                    "_id",
                    "name",
                    "canvasWidth",
                    "canvasHeight",
                    "canvasSizePreset",
                    "fps",
                    "format",
                    "backgroundData",
                    "backgroundType",
            };

            Cursor projectItem = UserDataContract.ProjectContract.queryProject(getBaseContext(), projectId, PROJECT);

            if (null != projectItem) {
                if (projectItem.moveToFirst()) {
                    state.projectId = projectItem.getLong(0);
                    state.projectName = projectItem.getString(1);
                    // A stored preset id that does not map to a preset falls back to a custom
                    // preset built from columns 2 and 3.
                    state.canvasPreset = CanvasPreset.forPreset(projectItem.getInt(4));
                    if (state.canvasPreset == null) {
                        state.canvasPreset = CanvasPreset.createCustom(getResources(),
                                projectItem.getInt(2),
                                projectItem.getInt(3));
                    }
                    state.fps = projectItem.getInt(5);
                    state.imageFormat = projectItem.getInt(6);
                    state.backgroundData = projectItem.getString(7);
                    state.backgroundType = projectItem.getString(8);
                    error = 0;
                }

                // The cursor is closed whether or not a row was found.
                projectItem.close();
            }

            if (0 == error) {
                // A database record whose project folder is missing is still treated as an error,
                // so the editor never opens a project without files.
                File projectImages = FileManager.resolveProjectDir(projectDir,state.projectId);
                if (!projectImages.exists()) {
                    // Project dir is missing
                    error = Common.ERROR_PROJECT_FILES_MISSING;
                    Log.e(TAG, "Project dir is missing!");
                }
            }

            return error;
        }

        @Override
        protected void onPostExecute(Integer error) {
            ProjectState state = projectState;

            try {
                final ProgressDialog dialog = progressDialog;
                // The dialog is dismissed only while it is showing; the catch covers the case
                // where its window is already gone.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "LoadProject", e);
            }

            if (0 == error) {
                // Update UI
                nameInput.setText(state.projectName);
                canvasSizeButton.setText(state.canvasPreset.label);
                fpsButton.setText(state.fps + " fps");

                if ("import".equals(state.backgroundType)) {
                    // Imported backgrounds are previewed from the project frame
                    updateBackground(null, state.backgroundType);
                } else {
                    updateBackground(state.backgroundData, state.backgroundType);
                }

                // Set only on success, which lets onSaveInstanceState store the loaded state.
                projectLoaded = true;
            } else {
                Toast.makeText(EditProjectActivity.this, R.string.toast_warn_unable_to_open_project,
                        Toast.LENGTH_SHORT).show();
                // On any load error the user sees a toast and the activity ends without a result.
                setResult(RESULT_CANCELED);
                finish();
            }
        }

    }

    /**
     * Renders the preview off the UI thread. setCanvasConfig and setImageView must be called
     * before execute, and the params are the background data and type, in that order.
     */
    private static final class BackgroundLoadTask extends AsyncTask<String, Void, Boolean> {

        private Context context;

        private Bitmap bitmap;

        private ImageView imageView;
        /**
         * The preview size is taken from the view, not the canvas, so decoding stays small.
         */
        private int width;
        private int height;

        private String backgroundData;
        private String backgroundType;

        private long projectId;
        private int imageFormat;
        private int canvasWidth;
        private int canvasHeight;

        public BackgroundLoadTask(Context context) {
            this.context = context;
        }

        public final BackgroundLoadTask setCanvasConfig(long projectId, int imageFormat,
                                                        CanvasPreset canvasPreset) {
            this.projectId = projectId;
            this.imageFormat = imageFormat;
            this.canvasWidth = canvasPreset.width;
            this.canvasHeight = canvasPreset.height;
            return this;
        }

        public final BackgroundLoadTask setImageView(ImageView view) {
            this.imageView = view;

            // The measured size is 0 before the first layout, for example when this is called from
            // onCreate.
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();

            // Fall back to a 16:9 preview when the view is not measured yet
            if (0 >= width || 0 >= height) {
                width = 500;
                // 500 * 9 / 16 is 281 in integer division, so the fallback preview is 500x281.
                height = width * 9 / 16;
            }
            return this;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            backgroundData = params[0];
            backgroundType = params[1];

            // The result is kept in the bitmap field and handed to the view in onPostExecute.
            return decodeBackground();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On failure the view keeps whatever drawable it already had.
            if (success) {
                // Update view
                if (null != bitmap) {
                    imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                } else {
                    imageView.setImageDrawable(null);
                }
            }
        }

        private Boolean decodeBackground() {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            boolean success = false;
            // An empty type is handled like an imported one.
            if (TextUtils.isEmpty(backgroundType) || TextUtils.equals("import",
                    backgroundType)) {
                // Without data, the image comes from the saved project frame; with data, it is
                // decoded from the file path in the URI.
                if (TextUtils.isEmpty(backgroundData)) {
                    success = loadProjectBackground(bitmap);
                } else {
                    Uri uri = Uri.parse(backgroundData);
                    String path = new File(uri.getPath()).getAbsolutePath();
                    Bitmap asset = BitmapFactory.decodeFile(path);
                    if (null != asset) {
                        BitmapUtils.drawCenterCrop(asset, bitmap);
                        asset.recycle();
                        success = true;
                    }
                }
            }
            else if (TextUtils.equals("preset", backgroundType)) {
                // The folder prefix is added here, whereas SaveProjectTask passes the folder and
                // the name separately.
                String path = "bg_presets/" + backgroundData;
                Bitmap asset = AssetBitmapLoader.loadBitmap(context, path, null);
                if (null != asset) {
                    // Resize background image to fit ImageView
                    if(backgroundData.contains("pattern")){
                        // Necessary resizing and tiled background
                        Shader shader = new BitmapShader(asset, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                        paint.setShader(shader);

                        // The same 720-pixel rule as the full render, applied at preview size; a
                        // 281-pixel-tall view gives a scale of about 0.39.
                        float scaleFactor = (float) height / 720F;
                        Canvas canvas = new Canvas(bitmap);
                        canvas.scale(scaleFactor, scaleFactor);
                        canvas.drawRect(0, 0, ((float) width /scaleFactor), ((float) height / scaleFactor), paint);
                    }
                    else {
                        BitmapUtils.drawCenterCrop(asset, bitmap);
                    }
                    asset.recycle();

                    success = true;
                }else {
                    // Failed to find bg from presets, lets try load a project frame instead.
                    Log.w(TAG, "Unable to find bg preset!");
                    // A missing preset asset falls back to the frame stored for the project, which
                    // works only for a saved project.
                    success = loadProjectBackground(bitmap);
                }
            }
            else if (TextUtils.equals("color", backgroundType)) {
                // Invalid color data silently falls back to white, and the preview still counts as
                // a success.
                int color = Color.WHITE;
                try {
                    color = Integer.parseInt(backgroundData);
                } catch (NumberFormatException e) {
                    // Do nothing
                }
                bitmap.eraseColor(color);
                success = true;
            }

            // Any other type returns false, so the view stays unchanged.
            return success;
        }

        /**
         * Only a saved project (id above 0) has a frame on disk. The frame is decoded at the full
         * canvas size and then center-cropped into the preview; otherwise this returns false.
         */
        private boolean loadProjectBackground(Bitmap dstBitmap) {
            boolean success;

            // Load project background
            if (0 < projectId) {
                Bitmap src = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

                final File projectsDir = FileManager.getProjectsDir(context);
                // The layer folder is resolved from the project id and the image format that
                // LoadProjectTask read.
                final File imageDir = FileManager.getLayerDirInProject(projectsDir,
                        projectId,
                        imageFormat);
                if (null != imageDir) {
                    final String framePath = imageDir.getAbsolutePath();

                    // The boolean returned by loadFrame decides whether the decoded frame is drawn
                    // into the preview.
                    success = FramesManager.loadFrame(new String[]{framePath}, null, src);
                    if (success) {
                        BitmapUtils.drawCenterCrop(src, dstBitmap);
                    } else {
                        Log.w(TAG, "Unable to load project background image!");
                        success = false;
                    }
                } else {
                    Log.w(TAG, "Unable to get project background image!");
                    success = false;
                }
            } else {
                success = false;
            }

            return success;
        }

    }

}
