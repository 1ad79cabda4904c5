/*
 * Loads one animation project's export settings and shows them in a form where the user can change
 * the output canvas and format, the watermark and the transparent background, then starts a render
 * through a bound BuildMovieService. A LoadProjectTask reads the project row and frame count off
 * the main thread and hands a MovieSettings to showProject, which is the only place that enables
 * the build button. startBuild copies those settings into a ProjectExport and starts it on the
 * service, but only while serviceBound is true. Render progress, state and result code live in
 * static fields of BuildMovieService, so this screen reads them again on every bind and saves them
 * with the instance state. Progress and completion arrive through the listener installed on
 * connect, and a zero result code opens the share screen.
 */
package com.raltaria.animator.videocreator;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.raltaria.animator.videocreator.canvas.CanvasPreset;
import com.raltaria.animator.videocreator.features.AppFeature;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.permission.PermissionHelper;
import com.raltaria.animator.videocreator.prefs.UserSettings;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.service.BuildMovieService;
import com.raltaria.animator.videocreator.util.StringUtils;
import com.raltaria.animator.videocreator.util.TimeFormat;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.ProjectExport;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BuildMovieActivity extends BaseStorageActivity {
    private static String TAG = "BuildMovieActivity";
    /**
     * Holds the current movie settings; null until a project load or a state restore reaches
     * showProject, and startBuild, the format dialog and onSaveInstanceState all read it.
     */
    MovieSettings settings;
    Button formatButton;
    View transparentBgSetting;
    /**
     * Set true only at the end of onServiceConnected, after the listener is installed, and cleared
     * in onServiceDisconnected and onStop; startBuild and the abort dialog check it before they
     * touch service.
     */
    private boolean serviceBound;
    private BuildMovieService service;
    private LoadProjectTask loadTask;
    private MaterialEditText movieNameEdit;
    private TextView durationView;
    private TextView totalFramesView;
    private TextView fpsView;
    private SwitchCompat watermarkSwitch;
    private SwitchCompat transparentBgSwitch;
    private Button buildButton;
    private View progressLayout;
    private VideoView progressVideo;
    private ProgressBar progressBar;
    /**
     * Set by showProject; onSaveInstanceState writes the settings and render keys only when this
     * is true, and onCreate reads them back only when the saved flag is true.
     */
    private boolean projectLoaded;
    /**
     * Receives the service's progress and finish callbacks once onServiceConnected assigns it to
     * service.listener.
     */
    private BuildMovieService.MovieProgressListener renderListener = new BuildMovieService.MovieProgressListener() {
        @Override
        public final void onProgress(int progress) {
            progressBar.setProgress(progress);
        }

        @Override
        public final void onFinished(int resultCode) {
            // isDestroyed exists only from API 17, so older devices rely on isFinishing alone; if
            // the activity is going away, the result is dropped and no screen is started.
            boolean alive = !isFinishing();
            if (Build.VERSION.SDK_INT >= 17) {
                alive &= !isDestroyed();
            }
            if (alive) {
                // A result code of 0 means success: the share screen gets the output title, uri,
                // mime type and cover file uri from the service's static getters, and this
                // activity then finishes.
                if (resultCode == 0) {
                    Intent shareIntent = ShareMediaActivity.newIntent(getBaseContext(), BuildMovieService.getOutputTitle(), BuildMovieService.getOutputUri(), BuildMovieService.getMimeType(), Uri.fromFile(new File(BuildMovieService.getCoverPath())));
                    startActivity(shareIntent);
                    finish();
                } else {
                    showErrorState(resultCode);
                }

            }
        }
    };
    /**
     * The render may have run or ended while this activity was stopped, so every bind checks the
     * service's static state again: RENDERING brings back the progress overlay at the current
     * progress, COMPLETE is routed the same way as onFinished, and any other state leaves the form
     * untouched.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            BuildMovieService.LocalBinder localBinder = (BuildMovieService.LocalBinder) binder;
            service = localBinder.service;
            BuildMovieService.BuildStatus state = BuildMovieService.getState();
            Intent shareIntent;
            if (BuildMovieService.BuildStatus.RENDERING == state) {
                showProgress();
                progressBar.setProgress(BuildMovieService.getProgress());
            } else if (BuildMovieService.BuildStatus.COMPLETE == state) {
                int resultCode = BuildMovieService.getResultCode();
                if (resultCode == 0) {
                    shareIntent = ShareMediaActivity.newIntent(getBaseContext(), BuildMovieService.getOutputTitle(), BuildMovieService.getOutputUri(), BuildMovieService.getMimeType(), Uri.fromFile(new File(BuildMovieService.getCoverPath())));
                    startActivity(shareIntent);
                    finish();
                } else {
                    showErrorState(resultCode);
                }
            }

            // Each new binding points the service's callbacks at this instance's listener, and
            // only then does serviceBound allow builds and aborts.
            service.listener = renderListener;
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * The id of the selected option is not checked: while a render runs the user is asked to
     * confirm the abort, otherwise the screen just finishes.
     */
    private SimpleToolbar.ToolbarListener toolbarListener = new SimpleToolbar.ToolbarListener() {
        @Override
        public final void onOptionSelected(int id) {
            if (BuildMovieService.BuildStatus.RENDERING == BuildMovieService.getState()) {
                confirmAbort();
            } else {
                finish();
            }

        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.actionBuild:
                    startBuild();
                    break;
                case R.id.actionFormat:
                    // The dialog is seeded with the current canvas, output format, scale type and
                    // original canvas ratio. Any fragment already in the container is removed
                    // first so only one sits there, and the add goes on the back stack so back
                    // pops it.
                    CanvasSizeDialog dialog = CanvasSizeDialog.newInstance(settings.canvas, settings.outputFormat, settings.scaleType, settings.canvasRatio);
                    Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (current != null) {
                        getSupportFragmentManager().beginTransaction().remove(current).commit();
                    }

                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, dialog).addToBackStack((String)null).commit();
                    return;
            }

        }
    };
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Only changes made while the switch is pressed are acted on, so the setChecked calls
            // in showProject do not run the feature checks or write preferences.
            if (button.isPressed()) {
                switch (button.getId()) {
                    case R.id.transparentBgSwitch:
                        // Transparent background is gated by the PNG sequence feature. When it is
                        // unavailable the switch goes back to off, and the watermark switch goes
                        // back to on. When it is allowed the choice goes into both the current
                        // settings and UserSettings, which LoadProjectTask reads as the default
                        // for the next project loaded.
                        if (checkFeatureAvailable(AppFeature.FEATURE_BUILD_PNG_SEQUENCE, true)) {
                            settings.transparentBgEnabled = isChecked;
                            UserSettings.setBuildTransparentBgEnabled(isChecked);
                        } else {
                            button.setChecked(false);
                        }
                        break;
                    case R.id.watermarkSwitch:
                        if (checkFeatureAvailable(AppFeature.FEATURE_WATERMARK, true)) {
                            settings.watermarkEnabled = isChecked;
                            UserSettings.setWatermarkEnabled(isChecked);
                        } else {
                            button.setChecked(true);
                        }
                }
            }

        }
    };
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence text, int start, int before, int count) {
        }

        @Override
        public final void afterTextChanged(Editable editable) {
            // Clears the empty-name error that startBuild sets, as soon as the field holds any
            // text.
            if (editable.length() > 0) {
                movieNameEdit.setError(null);
            }

        }
    };

    /**
     * The projectId extra is read back in onCreate with a default of -1, and LoadProjectTask
     * rejects any id that is not positive, so a missing extra ends in the invalid-project toast
     * and finish.
     */
    public static Intent newIntent(Context context, long projectId) {
        Intent intent = new Intent(context, BuildMovieActivity.class);
        intent.putExtra("projectId", projectId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_build_movie);
        this.movieNameEdit = (MaterialEditText) this.findViewById(R.id.movieName);
        this.durationView = (TextView) this.findViewById(R.id.duration);
        this.totalFramesView = (TextView) this.findViewById(R.id.totalFrames);
        this.fpsView = (TextView) this.findViewById(R.id.fps);
        this.formatButton = (Button) this.findViewById(R.id.actionFormat);
        this.watermarkSwitch = (SwitchCompat) this.findViewById(R.id.watermarkSwitch);
        this.transparentBgSwitch = (SwitchCompat) this.findViewById(R.id.transparentBgSwitch);
        this.buildButton = (Button) this.findViewById(R.id.actionBuild);
        this.transparentBgSetting = this.findViewById(R.id.transparentBgSetting);
        this.progressLayout = this.findViewById(R.id.buildProgressLayout);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progress);
        ((SimpleToolbar) this.findViewById(R.id.toolbar)).setOnSimpleToolbarListener(this.toolbarListener);
        this.movieNameEdit.addTextChangedListener(this.nameWatcher);
        this.formatButton.setOnClickListener(this.clickListener);
        this.buildButton.setOnClickListener(this.clickListener);
        this.watermarkSwitch.setOnCheckedChangeListener(this.checkedListener);
        this.transparentBgSwitch.setOnCheckedChangeListener(this.checkedListener);
        // The build button stays disabled and dimmed until showProject has settings to build from.
        this.buildButton.setEnabled(false);
        this.buildButton.setAlpha(0.25F);
        // A fresh start always loads from the intent's project id.
        if (savedInstanceState == null) {
            Intent intent = this.getIntent();
            this.loadTask = new BuildMovieActivity.LoadProjectTask(this);
            this.loadTask.startLoad(intent.getLongExtra("projectId", -1L));
        } else {
            // The render keys are written only when a project was loaded, so without one
            // renderState is null and the code falls through to the project_loaded check, which is
            // then false and triggers a fresh load.
            BuildMovieService.BuildStatus renderState = (BuildMovieService.BuildStatus) savedInstanceState.getSerializable("render_state");
            if (BuildMovieService.BuildStatus.RENDERING == renderState) {
                this.showProgress();
                this.progressBar.setProgress(savedInstanceState.getInt("render_progress"));
            } else if (BuildMovieService.BuildStatus.COMPLETE == renderState) {
                // A completed build shows the error overlay with the saved result code; the
                // service connection made in onStart then reads the live state, and a zero result
                // code there opens the share screen instead.
                this.showErrorState(savedInstanceState.getInt("render_error"));
            } else if (savedInstanceState.getBoolean("project_loaded")) {
                // Rebuilds MovieSettings from the same keys onSaveInstanceState writes. When
                // presetId matches no preset, forPreset returns null and a custom canvas is made
                // from the saved width and height.
                this.movieNameEdit.onRestoreInstanceState(savedInstanceState.getParcelable("mMovieName"));
                this.settings = new MovieSettings();
                MovieSettings restored = this.settings;
                Resources resources = this.getResources();
                restored.projectId = savedInstanceState.getLong("projectId");
                restored.name = savedInstanceState.getString("name");
                restored.canvas = CanvasPreset.forPreset(savedInstanceState.getInt("presetId"));
                if (restored.canvas == null) {
                    restored.canvas = CanvasPreset.createCustom(resources, savedInstanceState.getInt("canvasWidth"), savedInstanceState.getInt("canvasHeight"));
                }

                restored.fps = savedInstanceState.getInt("fps");
                restored.format = savedInstanceState.getInt("format");
                restored.totalFrames = savedInstanceState.getInt("totalFrames");
                restored.transparentBgEnabled = savedInstanceState.getBoolean("isTransparentBgEnabled", false);
                // Missing keys fall back to watermark on, transparent background off, output
                // format and scale type 0, and no contest.
                restored.watermarkEnabled = savedInstanceState.getBoolean("isWatermarkEnabled", true);
                restored.outputFormat = savedInstanceState.getInt("outputFormatId", 0);
                restored.scaleType = savedInstanceState.getInt("scaleType", 0);
                restored.canvasRatio = savedInstanceState.getFloat("originalCanvasRatio");
                restored.coverFile = new File(savedInstanceState.getString("coverFile", ""));
                restored.contestType = savedInstanceState.getInt("contestType", 0);
                restored.contestId = savedInstanceState.getString("contestId", null);
                restored.contestHashtag = savedInstanceState.getString("contestHashtag", null);
                this.showProject(this.settings);
            } else {
                Intent intent = this.getIntent();
                this.loadTask = new BuildMovieActivity.LoadProjectTask(this);
                this.loadTask.startLoad(intent.getLongExtra("projectId", -1L));
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is started as well as bound, so a render survives this activity unbinding in
        // onStop.
        Intent intent = new Intent(this, BuildMovieService.class);
        this.startService(intent);
        this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public final void onStorageStateChanged(boolean available) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 10001 is handled here: a grant retries startBuild, a denial does
        // nothing, and any other code goes to the superclass.
        switch (requestCode) {
            case 10001:
                // Only the first result is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startBuild();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onStop() {
        // The flag is cleared here by hand because Android does not call onServiceDisconnected for
        // a deliberate unbind; the service itself keeps running because onStart also started it.
        super.onStop();
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling the AsyncTask means onPostExecute does not run, so neither showProject nor
        // finish is called on a destroyed activity; true also interrupts the worker thread.
        super.onDestroy();
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

    }

    @Override
    public void onBackPressed() {
        // While a render runs, back asks for confirmation instead of leaving.
        if (BuildMovieService.BuildStatus.RENDERING == BuildMovieService.getState()) {
            this.confirmAbort();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the flag is always saved. The name is taken from the edit field first so unsaved
        // typing survives, both presetId and the raw width and height are kept so restore can fall
        // back to a custom canvas, and the render state, progress and result code are snapshots of
        // the service's static fields at this moment.
        outState.putBoolean("project_loaded", this.projectLoaded);
        if (this.projectLoaded) {
            this.settings.name = this.movieNameEdit.getText().toString();
            MovieSettings current = this.settings;
            outState.putLong("projectId", current.projectId);
            outState.putString("name", current.name);
            outState.putInt("presetId", current.canvas.presetType);
            outState.putInt("canvasWidth", current.canvas.width);
            outState.putInt("canvasHeight", current.canvas.height);
            outState.putInt("fps", current.fps);
            outState.putInt("format", current.format);
            outState.putInt("totalFrames", current.totalFrames);
            outState.putBoolean("isTransparentBgEnabled", current.transparentBgEnabled);
            outState.putBoolean("isWatermarkEnabled", current.watermarkEnabled);
            outState.putInt("outputFormatId", current.outputFormat);
            outState.putInt("scaleType", current.scaleType);
            outState.putFloat("originalCanvasRatio", current.canvasRatio);
            outState.putString("coverFile", current.coverFile.getAbsolutePath());
            outState.putInt("contestType", current.contestType);
            outState.putString("contestId", current.contestId);
            outState.putString("contestHashtag", current.contestHashtag);
            outState.putParcelable("mMovieName", this.movieNameEdit.onSaveInstanceState());
            outState.putSerializable("render_state", BuildMovieService.getState());
            outState.putInt("render_progress", BuildMovieService.getProgress());
            outState.putInt("render_error", BuildMovieService.getResultCode());
        }

    }

    /**
     * The video view is set up lazily on first use. stopPlayback comes before setVideoURI so that
     * switching from the error clip restarts cleanly with the progress clip from this package's
     * raw resources.
     */
    private void showProgress() {
        if (this.progressVideo == null) {
            this.initVideoView();
        }

        Uri videoUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.build_progress);
        this.progressVideo.stopPlayback();
        this.progressVideo.setVideoURI(videoUri);
        this.progressVideo.start();
        this.progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps to the error clip, hides the progress bar and shows the error text.
     * ERROR_STORAGE_SPACE_LOW gets a localized message, while any other code is shown raw, so -225
     * appears as "Error: -225".
     */
    private void showErrorState(int errorCode) {
        if (this.progressVideo == null) {
            this.initVideoView();
        }

        Uri videoUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.build_error);
        this.progressVideo.stopPlayback();
        this.progressVideo.setVideoURI(videoUri);
        this.progressVideo.start();
        View progressView = this.findViewById(R.id.progress);
        progressView.setVisibility(View.GONE);
        View errorView = this.findViewById(R.id.errorText);
        errorView.setVisibility(View.VISIBLE);
        if (Common.ERROR_STORAGE_SPACE_LOW == errorCode) {
            ((TextView) this.findViewById(R.id.errorText)).setText(R.string.error_storage_space_low);
        } else {
            ((TextView) this.findViewById(R.id.errorText)).setText("Error: " + errorCode);
        }

        this.progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * When each clip is prepared, the view's background is set to color 0 (transparent) and the
     * player loops, so a clip keeps repeating until another replaces it.
     */
    private void initVideoView() {
        this.progressVideo = (VideoView) this.findViewById(R.id.progressVideo);
        this.progressVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer player) {
                progressVideo.setBackgroundColor(0);
                player.setLooping(true);
            }
        });
    }

    /**
     * When requestStoragePermission returns false nothing else happens here; a later grant
     * delivered to onRequestPermissionsResult with code 10001 calls this method again.
     */
    private void startBuild() {
        if (PermissionHelper.requestStoragePermission(this)) {
            MovieSettings current = this.settings;
            current.name = this.movieNameEdit.getText().toString();
            // An empty name stops the build and marks the field; nameWatcher clears the mark once
            // text is typed.
            if (StringUtils.isEmptyText(current.name)) {
                this.movieNameEdit.setError(this.getString(R.string.error_empty_movie_name));
            } else {
                // Copies the form into the render request. Note the inversions: watermarkDisabled
                // is the negation of the switch, and backgroundDisabled takes the transparent
                // background switch directly.
                BuildMovieService.RenderSettings render = new BuildMovieService.RenderSettings();
                render.projectId = current.projectId;
                render.imageFormat = current.format;
                render.title = current.name;
                render.watermarkDisabled = !current.watermarkEnabled;
                render.backgroundDisabled = current.transparentBgEnabled;
                render.width = current.canvas.width;
                render.height = current.canvas.height;
                render.outputFormat = current.outputFormat;
                render.fps = current.fps;
                render.scaleType = current.scaleType;
                // With no cover file the cover path is null.
                render.coverPath = current.coverFile != null ? current.coverFile.getPath() : null;
                // A contest query is built only for a nonzero contestType. For example, contestId
                // "abc", type 3 and hashtag "#x y" give "cid=abc&ct=3&ch=%23x+y". UTF-8 is always
                // supported, so the catch is not expected to run.
                if (current.contestType != 0) {
                    try {
                        render.contestQuery = "cid=" + URLEncoder.encode(current.contestId) + "&ct=" + current.contestType;
                        if (!TextUtils.isEmpty(current.contestHashtag)) {
                            render.contestQuery += "&ch=" + URLEncoder.encode(current.contestHashtag, "UTF-8");
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // transparent background only applies to the PNG sequence output
                switch (current.outputFormat) {
                    case 0: // video/mp4
                    case 1: // image/gif
                        render.backgroundDisabled = false;
                        break;
                    default:
                        break;
                }

                // The overlay is shown and reset to 0 before any checks, so a setup failure below
                // is reported through the service's handler rather than directly here.
                if (this.serviceBound) {
                    this.showProgress();
                    this.progressBar.setProgress(0);
                    // Stores the chosen output format fields back to the project row on the thread
                    // pool, in parallel with the export setup and whether or not the export
                    // starts. The byte argument only selects the constructor.
                    SaveFormatTask saveTask = new SaveFormatTask((byte) 0);
                    saveTask.context = this;
                    saveTask.settings = current;
                    saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    BuildMovieService buildService = this.service;
                    // If an export is already running, only a warning is logged and the progress
                    // overlay stays up.
                    if (buildService.exporter != null && buildService.exporter.isRunning()) {
                        Log.w("BuildMovieService", "startBuild() -> Already started");
                    } else {
                        // The static state is reset before setup so that a rebind or a saved state
                        // taken during setup sees a fresh render. resultExtras is refilled with
                        // fps and an output size string such as "1080x1920" for width 1080 and
                        // height 1920.
                        BuildMovieService.progress = 0;
                        BuildMovieService.resultCode = 0;
                        BuildMovieService.state = BuildMovieService.BuildStatus.RENDERING;
                        buildService.resultExtras.clear();
                        buildService.resultExtras.putString("fps", "" + render.fps);
                        buildService.resultExtras.putString("output_size", render.width + "x" + render.height);
                        Intent contentIntent = new Intent(buildService, BuildMovieActivity.class);
                        contentIntent.putExtra("projectId", render.projectId);
                        // FLAG_ACTIVITY_CLEAR_TOP plus FLAG_CANCEL_CURRENT, so tapping the
                        // notification returns to this screen for the same project and replaces
                        // the extras of any earlier pending intent.
                        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent pendingIntent = PendingIntent.getActivity(buildService, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        buildService.notificationBuilder.setContentIntent(pendingIntent);
                        // The title and cover path are stored on the service's static fields
                        // before the export starts.
                        BuildMovieService.outputTitle = render.title;
                        BuildMovieService.coverPath = render.coverPath;
                        // From here each step runs only while result is still 0, so the first
                        // failure code sticks: no project directory gives
                        // ERROR_STORAGE_NOT_ACCESSIBLE, a missing movies directory gives
                        // ERROR_DIRECTORY_NOT_FOUND, and low space gives ERROR_STORAGE_SPACE_LOW.
                        int result;
                        File projectDir = FileManager.getProjectDir(buildService, render.projectId);
                        if (null == projectDir) {
                            Log.e("BuildMovieService", "External storage not accessible!");
                            result = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
                        } else {
                            result = 0;
                        }

                        if (result == 0) {
                            File moviesDir = FileManager.getMoviesDir();
                            if (null == moviesDir) {
                                Log.e("BuildMovieService", "Failed to get movies dir!");
                                result = Common.ERROR_DIRECTORY_NOT_FOUND;
                            } else if (52428800L > moviesDir.getUsableSpace()) {
                                // less than 50 MB free
                                result = Common.ERROR_STORAGE_SPACE_LOW;
                            }
                        }

                        String layersState;
                        String tracksState;
                        // The project row supplies the layers and audio tracks state strings for
                        // the exporter. A null cursor or an empty one both give result -225, and
                        // the cursor is closed whenever it was opened.
                        if (result == 0) {
                            String[] columns = new String[]{"layersState", "tracksState"};
                            Cursor projectCursor = UserDataContract.ProjectContract.queryProject(buildService.getBaseContext(), render.projectId, columns);
                            if (projectCursor != null) {
                                if (projectCursor.moveToFirst()) {
                                    layersState = projectCursor.getString(0);
                                    tracksState = projectCursor.getString(1);
                                } else {
                                    layersState = null;
                                    tracksState = null;
                                    result = -225;
                                }

                                projectCursor.close();
                            } else {
                                layersState = null;
                                tracksState = null;
                                result = -225;
                            }
                        } else {
                            layersState = null;
                            tracksState = null;
                        }

                        BuildMovieService.CursorFrames frames;
                        // Wraps the project's frame id query in a CursorFrames that the exporter
                        // iterates; it is created only when every earlier check passed.
                        if (result == 0) {
                            frames = new BuildMovieService.CursorFrames(UserDataContract.FrameDataStore.queryFrames(buildService.getBaseContext(), new String[]{"_id"}, render.projectId, true));
                        } else {
                            frames = null;
                        }

                        if (result == 0) {
                            // The builder receives the project root, frames, layer and track
                            // state, output size, fps, title, watermark flag and background flag
                            // from the render request.
                            ProjectExport.Builder builder = new ProjectExport.Builder();
                            builder.setProjectRoot(projectDir.getAbsolutePath(), render.projectId, render.imageFormat);
                            builder.setFramesCursor(frames);
                            builder.setLayersState(layersState);
                            builder.setAudioTracksState(tracksState);
                            builder.setOutputSize(render.width, render.height);
                            builder.setFps(render.fps);
                            builder.setTitle(render.title);
                            builder.setWatermarkEnabled(!render.watermarkDisabled);
                            builder.setBackgroundDisabled(render.backgroundDisabled);

                            String fileName;
                            try {
                                // The title is trimmed and URL-encoded, and any contest query is
                                // appended after "?". For example, " My Film " with the query
                                // "cid=abc&ct=3" becomes "My+Film?cid=abc&ct=3".
                                if (!TextUtils.isEmpty(render.contestQuery)) {
                                    fileName = URLEncoder.encode(render.title.trim(), "UTF-8") + "?" + render.contestQuery;
                                } else {
                                    fileName = URLEncoder.encode(render.title.trim(), "UTF-8");
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.e("BuildMovieService", "Unable to encode filename!", e);
                                fileName = null;
                                result = Common.ERROR_INVALID_FILENAME;
                            }

                            if (result == 0) {
                                int outputType;
                                // The output format: 0 is MP4, 1 is GIF and 2 is a PNG sequence
                                // zipped. The mime type set here is what ShareMediaActivity later
                                // receives. Any other value passes -1 to the exporter.
                                switch (render.outputFormat) {
                                    case 0:
                                        BuildMovieService.mimeType = "video/mp4";
                                        buildService.resultExtras.putString("format", "MP4");
                                        outputType = ProjectExport.OUTPUT_FORMAT_MP4;
                                        break;
                                    case 1:
                                        BuildMovieService.mimeType = "image/gif";
                                        buildService.resultExtras.putString("format", "GIF");
                                        outputType = ProjectExport.OUTPUT_FORMAT_GIF;
                                        break;
                                    case 2:
                                        BuildMovieService.mimeType = "application/zip";
                                        buildService.resultExtras.putString("format", "SEQ");
                                        outputType = ProjectExport.OUTPUT_FORMAT_PNG_SEQ;
                                        break;
                                    default:
                                        Log.w("BuildMovieService", "Invalid output format!");
                                        outputType = -1;
                                }

                                // The movies directory is fetched again for the output path,
                                // together with the encoded file name and the chosen output type.
                                builder.setOutput(FileManager.getMoviesDir().getAbsolutePath(), fileName, outputType);
                                // build may return null, which gives -2. The export listener is
                                // attached before startExport so that no callback is missed, and a
                                // false return from startExport gives -21.
                                buildService.exporter = builder.build();
                                if (null != buildService.exporter) {
                                    buildService.exporter.setExportListener(buildService.exportListener);
                                    if (!buildService.exporter.startExport()) {
                                        result = -21;
                                    }

                                    // not closed here once handed to the exporter
                                    frames = null;
                                } else {
                                    Log.e("BuildMovieService", "Unable to create the projet export object!");
                                    result = -2;
                                }
                            }
                        }

                        // Frames are closed here only when no exporter was created, meaning a
                        // failure happened before build or build returned null; once an exporter
                        // exists the reference is dropped even if startExport failed.
                        if (null != frames) {
                            frames.close();
                        }

                        // Any negative result is posted to the service handler as message 1002,
                        // with the code in arg1.
                        if (result < 0) {
                            buildService.handler.sendMessage(buildService.handler.obtainMessage(1002, result, 0));
                        }

                    }
                } else {
                    ToastUtils.showShort("Build service not bound!");
                }
            }
        }
    }

    /**
     * Abort stops a running export, posts ERROR_USER_CANCELED through the same message 1002, drops
     * the exporter reference, then finishes whether or not the service is bound. Dismiss only
     * closes the dialog.
     */
    private void confirmAbort() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_message_abort_build);
        builder.setPositiveButton(R.string.dialog_action_abort, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (serviceBound) {
                    BuildMovieService buildService = service;
                    if (buildService.exporter != null) {
                        if (buildService.exporter.isRunning()) {
                            buildService.exporter.stopExport();
                            buildService.handler.sendMessage(buildService.handler.obtainMessage(1002, Common.ERROR_USER_CANCELED, 0));
                        }

                        buildService.exporter = null;
                    }
                }

                finish();
            }
        });
        builder.setNegativeButton(R.string.dialog_action_dismiss, (DialogInterface.OnClickListener)null);
        builder.show();
    }

    /**
     * Duration in milliseconds is totalFrames * 1000 / fps using integer division, so fps is
     * expected to be positive; for example, 50 frames at 12 fps gives 4166 ms.
     */
    final void showProject(MovieSettings movie) {
        this.settings = movie;
        this.movieNameEdit.setText(movie.name == null ? "" : movie.name);
        this.durationView.setText(TimeFormat.formatLengthShort(movie.totalFrames * 1000 / movie.fps));
        this.fpsView.setText(Integer.toString(movie.fps));
        this.totalFramesView.setText(Integer.toString(movie.totalFrames));
        // The format button label is the canvas label followed by the format suffix, such as "
        // [MP4]" for output format 0.
        this.formatButton.setText(movie.canvas.label + formatSuffix(movie.outputFormat));
        this.buildButton.setEnabled(true);
        this.buildButton.setAlpha(1.0F);
        this.watermarkSwitch.setChecked(movie.watermarkEnabled);
        this.transparentBgSwitch.setChecked(movie.transparentBgEnabled);
        // The transparent background row appears only for output format 2, the PNG sequence.
        if (2 == movie.outputFormat) {
            this.transparentBgSetting.setVisibility(View.VISIBLE);
        } else {
            this.transparentBgSetting.setVisibility(View.GONE);
        }

        // The flag is set last, after every view shows the new settings, so that
        // onSaveInstanceState writes a complete set.
        this.projectLoaded = true;
    }

    /**
     * Output formats 0, 1 and 2 map to MP4, GIF and PNG SEQ; any other value gives an empty
     * suffix.
     */
    static String formatSuffix(int outputFormat) {
        String suffix;
        switch (outputFormat) {
            case 0:
                suffix = " [MP4]";
                break;
            case 1:
                suffix = " [GIF]";
                break;
            case 2:
                suffix = " [PNG SEQ]";
                break;
            default:
                suffix = "";
        }

        return suffix;
    }

    /**
     * Plain holder passed between the load task, the form, the saved instance state,
     * SaveFormatTask and startBuild. format becomes the render's imageFormat, outputFormat uses 0,
     * 1 and 2 as in formatSuffix, canvasRatio is the project's canvas width divided by its height,
     * and a contestType of 0 means no contest query.
     */
    static final class MovieSettings {
        public long projectId;
        public String name;
        public CanvasPreset canvas;
        public int fps;
        public int format;
        public int totalFrames;
        public int outputFormat;
        public boolean transparentBgEnabled;
        public boolean watermarkEnabled;
        public int scaleType;
        public float canvasRatio;
        public File coverFile;
        public int contestType;
        public String contestId;
        public String contestHashtag;
    }

    /**
     * Writes the output size preset, output format, output width, output height and scale type
     * back to the project row off the main thread; doInBackground always returns null and nothing
     * runs afterwards.
     */
    private final class SaveFormatTask extends AsyncTask<Object, Integer, Object> {
        MovieSettings settings;
        Context context;

        private SaveFormatTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            MovieSettings movie = this.settings;
            ContentValues values = new ContentValues();
            values.put("outputSizePreset", movie.canvas.presetType);
            values.put("outputFormat", movie.outputFormat);
            values.put("outputWidth", movie.canvas.width);
            values.put("outputHeight", movie.canvas.height);
            values.put("outputScaleType", movie.scaleType);
            if (!UserDataContract.ProjectContract.updateProject(this.context, movie.projectId, values)) {
                String tag = BuildMovieActivity.TAG;
            }

            return null;
        }

        SaveFormatTask(byte ignored) {
            this();
        }
    }

    /**
     * Shows a modal dialog, reads the project row and frame count on the thread pool, then either
     * shows the project or finishes with a toast.
     */
    private final class LoadProjectTask extends AsyncTask<Long, Integer, Integer> {
        private MovieSettings settings;
        private ProgressDialog progressDialog;
        private BuildMovieActivity activity;

        public LoadProjectTask(BuildMovieActivity activity) {
            this.activity = activity;
        }

        public final void startLoad(long projectId) {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{projectId});
        }

        @Override
        protected final void onPreExecute() {
            ProgressDialog dialog = new ProgressDialog(BuildMovieActivity.this);
            // The dialog cannot be cancelled, so the form cannot be used before the settings
            // arrive.
            dialog.setCancelable(false);
            dialog.setMessage(BuildMovieActivity.this.getString(R.string.dialog_progress_loading));
            dialog.show();
            this.progressDialog = dialog;
        }

        @Override
        protected final Integer doInBackground(Long... ids) {
            long projectId = ids[0];
            int result;
            // Only positive ids are queried; zero or negative gives ERROR_INVALID_PROJECT_ID. The
            // cursor is read by index in the order of the columns array.
            if (0L < projectId) {
                String[] columns = new String[]{"name", "fps", "canvasWidth", "canvasHeight", "canvasSizePreset",
                        "format", "outputSizePreset", "outputFormat", "outputWidth", "outputHeight",
                        "outputScaleType", "contestType", "contestId", "contestHashtag"};
                Cursor cursor = UserDataContract.ProjectContract.queryProject(this.activity, projectId, columns);
                // Stays ERROR_PROJECT_NOT_FOUND when the cursor is null or has no row.
                result = Common.ERROR_PROJECT_NOT_FOUND;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        this.settings = new MovieSettings();
                        MovieSettings movie = this.settings;
                        movie.projectId = projectId;
                        movie.name = cursor.getString(0);
                        movie.fps = cursor.getInt(1);
                        // Float division of the project's canvas width by its height, so 1920 by
                        // 1080 gives about 1.778.
                        movie.canvasRatio = (float) cursor.getInt(2) / (float) cursor.getInt(3);
                        movie.format = cursor.getInt(5);
                        int value;
                        // The output size preset wins when it is zero or above, otherwise the
                        // canvas preset is used. If no preset matches, a custom canvas is made
                        // from the output width and height when both are positive, and from the
                        // canvas width and height otherwise; for example, preset -1 with output
                        // width 0 falls back to the canvas size.
                        if (cursor.getInt(6) >= 0) {
                            value = cursor.getInt(6);
                        } else {
                            value = cursor.getInt(4);
                        }

                        movie.canvas = CanvasPreset.forPreset(value);
                        if (movie.canvas == null) {
                            if (cursor.getInt(8) > 0 && cursor.getInt(9) > 0) {
                                movie.canvas = CanvasPreset.createCustom(BuildMovieActivity.this.getResources(), cursor.getInt(8), cursor.getInt(9));
                            } else {
                                movie.canvas = CanvasPreset.createCustom(BuildMovieActivity.this.getResources(), cursor.getInt(2), cursor.getInt(3));
                            }
                        }

                        // A negative stored output format is replaced by a code derived from the
                        // chosen canvas preset type.
                        if (cursor.getInt(7) >= 0) {
                            value = cursor.getInt(7);
                        } else {
                            value = CanvasPreset.tumblrCode(movie.canvas.presetType);
                        }

                        movie.outputFormat = value;
                        movie.scaleType = cursor.getInt(10);
                        // The cover file comes from the projects directory, and the frame count
                        // comes from a separate query, not from this cursor.
                        movie.coverFile = FileManager.getProjectCoverFile(FileManager.getProjectsDir(BuildMovieActivity.this), projectId);
                        movie.totalFrames = UserDataContract.FrameDataStore.getFrameCount(this.activity, projectId);
                        movie.contestType = cursor.getInt(11);
                        movie.contestId = cursor.getString(12);
                        movie.contestHashtag = cursor.getString(13);
                        result = 0;
                    }

                    cursor.close();
                } else {
                    Log.e(BuildMovieActivity.TAG, "Project not found returned null!");
                }

                // The two switches start from the saved preferences only after a successful read;
                // the argument true is passed to the transparent background lookup.
                if (result == 0) {
                    MovieSettings movie = this.settings;
                    movie.transparentBgEnabled = UserSettings.isBuildTransparentBgEnabled(true);
                    movie.watermarkEnabled = UserSettings.isWatermarkEnabled();
                }
            } else {
                result = Common.ERROR_INVALID_PROJECT_ID;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached; that is caught and logged so the result is still handled.
            try {
                if (this.progressDialog.isShowing())
                {
                    this.progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(BuildMovieActivity.TAG, "LoadProject", e);
            }

            // Any negative code, whether an invalid id or a project that was not found, shows the
            // same invalid-project toast and finishes. Otherwise showProject receives the loaded
            // settings.
            if (result.intValue() < 0) {
                result.intValue();
                ToastUtils.showLong(R.string.toast_error_invalid_project_id);
                this.activity.finish();
            } else {
                this.activity.showProject(this.settings);
            }
        }
    }
}
