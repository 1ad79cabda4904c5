/*
 * Runs the audio import flow: depending on the "requestType" extra it starts either on a recording
 * screen or directly on a trimming screen for a given Uri. A finished recording moves the flow to
 * the trim fragment. A toolbar press then feeds that fragment's files, trim handle positions and
 * title into an AudioTranscoder. While it runs, progress shows on the progress view until
 * onTrimComplete sets a result with the title and output path, or a cancel result, and finishes.
 * The activeScreen and requestType fields decide the toolbar options and how back and toolbar
 * presses behave, and both are kept across recreation in the saved state bundle.
 */
package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltaria.animator.videocreator.util.ToastUtils;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.raltaria.animator.videocreator.widget.VideoProgressView;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.Common;
import com.bravetro.fclib.audio.AudioTranscoder;

import java.io.File;

public class AudioToolsActivity extends FragmentActivity implements
        AudioRecordFragment.RecordListener,
        AudioTrimFragment.OnAudioTrimListener
{
    /**
     * Values of the "requestType" extra: picker mode begins on the recording screen, while trim
     * mode begins on a supplied Uri and skips recording.
     */
    private static final int TYPE_MUSIC_PICKER = 0;
    private static final int TYPE_AUDIO_TRIM = 1;

    /**
     * Which stage is showing; updateToolbar and the back and toolbar handlers switch on it, and it
     * is saved across recreation.
     */
    private static final int SCREEN_PICKER = 0;
    private static final int SCREEN_TRIM = 1;
    private static final int SCREEN_TRANSCODE = 2;

    /**
     * Static, so it keeps counting across activity instances in the same process and is not part
     * of the saved bundle; each finished recording takes the next number for its default title.
     */
    private static int recordingCounter = 0;

    private SimpleToolbar toolbar;
    private VideoProgressView progressView;
    /**
     * Path of the last recording, kept so the discard dialog can delete it.
     */
    private String recordOutputFile;

    private int requestType;
    private int activeScreen;

    /**
     * Picker mode intent; the result extras for the caller are set in onTrimComplete.
     */
    public static Intent createIntent(Activity context) {
        Intent intent = new Intent(context, AudioToolsActivity.class);
        intent.putExtra("requestType", TYPE_MUSIC_PICKER);
        return intent;
    }

    /**
     * Trim mode intent; the Uri is handed to the trim fragment with no title.
     */
    public static Intent createIntentWithUri(Activity context, Uri audioUri) {
        Intent intent = new Intent(context, AudioToolsActivity.class);
        intent.putExtra("requestType", TYPE_AUDIO_TRIM);
        intent.putExtra("sourceUri", audioUri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_tools);

        toolbar = findViewById(R.id.toolbar);
        progressView = findViewById(R.id.videoProgress);
        toolbar.setOnSimpleToolbarListener(toolbarListener);

        // On recreation the fragment manager restores the showing fragment, so only the fields and
        // toolbar are rebuilt, and returning here stops a fresh fragment from replacing the
        // restored one.
        if (savedInstanceState != null) {
            requestType = savedInstanceState.getInt("requestType");
            activeScreen = savedInstanceState.getInt("activeScreen");
            recordOutputFile = savedInstanceState.getString("mRecordOutputFile");
            updateToolbar();
            return;
        }

        final Intent intent = getIntent();
        // A missing extra reads as -1, which falls to the default branch, shows a toast and
        // finishes.
        requestType = intent.getIntExtra("requestType", -1);
        switch (requestType) {
            case TYPE_MUSIC_PICKER: {
                showPickerScreen();
                break;
            }
            case TYPE_AUDIO_TRIM: {
                Uri audioUri = intent.getParcelableExtra("sourceUri");
                showTrimScreen(audioUri, null);
                break;
            }
            default: {
                ToastUtils.showLong("Invalid request type!");
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("requestType", requestType);
        outState.putInt("activeScreen", activeScreen);
        outState.putString("mRecordOutputFile", recordOutputFile);
    }

    @Override
    public void onBackPressed() {
        // Back is handled entirely here and super is never called, so the back stack entries added
        // by the show methods are not popped by the back key.
        if (SCREEN_TRIM == activeScreen) {
            getTrimFragment();
            AudioTrimFragment.isDone();
            // In trim mode there is no recording to lose, so back just finishes; in picker mode it
            // asks before discarding the recording.
            if (requestType != TYPE_MUSIC_PICKER) {
                finish();
            }
            else {
                confirmDiscardRecording();
            }
        }
        else if (activeScreen == SCREEN_PICKER) {
            finish();
        }
        else {
            // Back during the transcode cancels it and finishes, like toolbar option 0.
            AudioTrimFragment f = getTrimFragment();
            if (f != null && f.transcoder != null) {
                f.transcoder.cancelTranscoding();
            }
            finish();
        }
    }

    /**
     * The trim case sets no title text; onTitleChanged supplies it.
     */
    private void updateToolbar() {
        switch (activeScreen) {
            case SCREEN_PICKER: {
                toolbar.setLeftOptionType(0);
                toolbar.setRightOptionType(0);
                toolbar.setTitle("");
                toolbar.setOnTitleClickListener(null);
                break;
            }
            case SCREEN_TRIM: {
                if (requestType == TYPE_MUSIC_PICKER) {
                    toolbar.setLeftOptionType(1);
                    toolbar.setRightOptionType(1);
                }
                else {
                    toolbar.setLeftOptionType(0);
                    toolbar.setRightOptionType(1);
                }
                toolbar.setOnTitleClickListener(titleClickListener);
                break;
            }
            // Clearing the title listener stops renaming while the transcoder runs.
            case SCREEN_TRANSCODE: {
                toolbar.setOnTitleClickListener(null);
                toolbar.setLeftOptionType(0);
                toolbar.setRightOptionType(0);
                break;
            }
        }
    }

    /**
     * Replaces whatever fragment is in the container, then records the screen before updateToolbar
     * reads it.
     */
    private void showPickerScreen() {
        final Fragment f = AudioRecordFragment.newInstance();
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, f);
        ft.addToBackStack(null);
        ft.commit();
        activeScreen = SCREEN_PICKER;
        updateToolbar();
    }

    private void showTrimScreen(Uri audioUri, String title) {
        final Fragment f = AudioTrimFragment.newInstance(audioUri, title);
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, f);
        ft.addToBackStack(null);
        ft.commit();
        activeScreen = SCREEN_TRIM;
        updateToolbar();
    }

    /**
     * Asks the user to confirm discarding the recorded audio before
     * going back to the record screen.
     */
    private void confirmDiscardRecording() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_warn_discard_recording);
        builder.setNegativeButton(R.string.dialog_action_dismiss, null);
        builder.setPositiveButton(R.string.dialog_action_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The path is cleared only when the file was found; either way the flow returns to
                // a new recording screen.
                File f = new File(recordOutputFile);
                if (f.exists()) {
                    f.delete();
                    recordOutputFile = null;
                }
                showPickerScreen();
            }
        });
        builder.show();
    }

    @Override
    public void onRecordingFinished(String outputFile, int recordTimeMs) {
        recordOutputFile = outputFile;
        // Pre-increment makes the first recording's default name use 1, the second 2, and so on.
        final String title = getString(R.string.audio_recording_default_name, ++recordingCounter);
        // The recorded path becomes a file Uri, so the trim fragment receives the same kind of
        // input as in trim mode.
        showTrimScreen(Uri.fromFile(new File(outputFile)), title);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Event Listeners
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Called when audio title changes. Must update title on
     * top-bar.
     *
     * @param title String containing audio title
     */
    @Override
    public void onTitleChanged(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public void onPlaybackStopped() {
        // Reached after transcoding has started: switching to the transcode stage makes back and
        // toolbar option 0 cancel the transcoder, and the progress view takes over.
        activeScreen = SCREEN_TRANSCODE;
        updateToolbar();
        progressView.setProgressMessage(R.string.dialog_progress_importing_audio);
        progressView.playVideo();
    }

    @Override
    public void onProgress(int progress) {
        progressView.setProgress(progress);
    }

    @Override
    public void onTrimComplete(String title, File file, int errorCode) {
        // An error code of 0 means success, and the title and absolute output path go back as
        // result extras.
        if (errorCode == 0) {
            final Intent data = new Intent();
            data.putExtra("audio_sample_title", title);
            data.putExtra("audio_sample_file", file.getAbsolutePath());
            setResult(RESULT_OK, data);
        }
        else {
            // Decoding and format errors share one toast that shows the code, a failed file open
            // has its own message, and any other code gets a generic import failure toast with the
            // code.
            switch (errorCode) {
                case Common.ERROR_INVALID_AUDIO_DATA:
                case Common.ERROR_SWR_INIT_FAILED:
                case Common.ERROR_AUDIO_INFO_NOT_FOUND:
                case Common.ERROR_AUDIO_STREAM_NOT_FOUND:
                case Common.ERROR_OPEN_CODEC_FAILED:
                case Common.ERROR_DECODER_NOT_FOUND: {
                    ToastUtils.showLong(getString(R.string.toast_warn_audio_format_not_supported, errorCode));
                    break;
                }
                case Common.ERROR_FILE_OPEN_FAILED: {
                    ToastUtils.showLong(R.string.toast_warn_open_audio_file_failed);
                    break;
                }
                default: {
                    ToastUtils.showLong(getString(R.string.toast_warn_import_audio_failed, errorCode));
                    break;
                }
            }

            // delete output file.
            if (file != null && file.exists()) {
                file.delete();
            }

            setResult(RESULT_CANCELED);
        }
        // Both outcomes end the activity right after the result is set.
        finish();
    }

    /**
     * Returns null when the container holds the recording fragment or nothing, so every caller
     * checks before use.
     */
    final AudioTrimFragment getTrimFragment() {
        final Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f instanceof AudioTrimFragment) {
            return (AudioTrimFragment) f;
        }
        return null;
    }

    private SimpleToolbar.ToolbarListener toolbarListener = new SimpleToolbar.ToolbarListener() {
        @Override
        public void onOptionSelected(int option) {
            switch (option) {
                // Option 2 starts the export: playback is stopped first, a transcoder is created
                // once per fragment and wired to the fragment's listener, and the trim handle
                // positions bound the output.
                case 2: {
                    // extract selection and pass it back to
                    // caller activity.
                    final AudioTrimFragment f = getTrimFragment();
                    if (f != null) {
                        if (f.player.isPlaying()) {
                            f.player.stop();
                        }
                        if (f.transcoder == null) {
                            f.transcoder = new AudioTranscoder();
                            f.transcoder.setAudioTranscoderListener(f.transcoderListener);
                        }
                        AudioTranscoder.OutputSpecs specs = new AudioTranscoder.OutputSpecs();
                        specs.setOutputFile(f.outputFile.getAbsolutePath());
                        specs.setTrimStartPosition(f.trimView.getLeftHandlePosition());
                        specs.setTrimEndPosition(f.trimView.getRightHandlePosition());
                        if (f.title != null) {
                            specs.setMetadata(AudioTranscoder.OutputSpecs.TITLE_META, f.title);
                        }
                        f.transcoder.setInputFile(f.audioFile.getAbsolutePath());
                        // A nonzero start result goes to the fragment's listener as a completion
                        // with that error code; only a zero result goes on to onPlaybackStopped.
                        int result = f.transcoder.startTranscoding(specs);
                        if (result != 0) {
                            f.listener.onTrimComplete(f.title, f.outputFile, result);
                            break;
                        }
                        f.listener.onPlaybackStopped();
                    }
                    break;
                }
                case 0: {
                    // Only during the transcode stage is there a running job to cancel before
                    // finishing.
                    if (activeScreen == SCREEN_TRANSCODE) {
                        AudioTrimFragment f = getTrimFragment();
                        if (f != null && f.transcoder != null) {
                            f.transcoder.cancelTranscoding();
                        }
                    }
                    finish();
                    break;
                }
                case 1: {
                    confirmDiscardRecording();
                    break;
                }
            }
        }
    };

    /**
     * Main toolbar title click listener.
     */
    View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The view is cast to TextView, so the toolbar must pass its title TextView, whose
            // text prefills the rename box.
            final TextView v = (TextView) view;

            final View input = getLayoutInflater().inflate(R.layout.dialog_input_text, null);
            final EditText text = (EditText) input.findViewById(R.id.input);
            text.setText(v.getText());

            final AlertDialog.Builder builder = new AlertDialog.Builder(AudioToolsActivity.this);
            builder.setView(input);
            builder.setPositiveButton(R.string.dialog_action_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The fragment is looked up when Save is pressed, and the new name is dropped
                    // if the trim fragment is no longer showing.
                    final AudioTrimFragment f = getTrimFragment();
                    if (f != null) {
                        f.updateTitle(text.getText().toString());
                    }
                }
            });
            builder.setNegativeButton(R.string.dialog_action_cancel, null);
            builder.show();
        }
    };
}
