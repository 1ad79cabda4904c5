/*
 * Records audio while the record button is held and passes the finished file to the host activity.
 * A touch down checks the record permission, configures and starts a MediaRecorder writing to
 * recording.m4a in the temp directory, then starts RecordTimer, which every 100 ms updates the
 * elapsed-time label and the level meter from the recorder's amplitude. Release stops and reports
 * the file, cancel stops and deletes it, and the recorder's error and max-duration callbacks also
 * end the take through stopRecording. The recorder and timer fields are non-null only while a
 * recording runs.
 */
package com.raltaria.animator.videocreator;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.permission.PermissionHelper;
import com.raltaria.animator.videocreator.util.StringUtils;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.raltaria.animator.videocreator.widget.RecordAudioLevelView;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class AudioRecordFragment extends Fragment implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    /**
     * 600000 ms, ten minutes: the countdown length of RecordTimer and the base for its elapsed
     * time; the recorder itself is capped at 300000 ms, so its own limit ends a take first.
     */
    private static final long MAX_RECORDING_TIME = 600000;
    private RecordAudioLevelView levelView;
    private TextView timeLabel;
    private TextView hintLabel;
    private ImageButton recordButton;
    private RecordTimer timer;
    private MediaRecorder recorder;
    private File outputFile;
    private RecordListener listener;
    /**
     * Wall-clock time taken right after recorder.start succeeds; stopRecording compares against it
     * to reject takes under 500 ms.
     */
    private long recordStartTime;

    public AudioRecordFragment() {
    }

    public static AudioRecordFragment newInstance() {
        AudioRecordFragment fragment = new AudioRecordFragment();
        return fragment;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RecordListener; otherwise attaching fails with a
        // ClassCastException carrying the activity's description.
        try {
            this.listener = (RecordListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnAudioRecordFragmentListener");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_record, container, false);
    }

    @Override
    public final void onViewCreated(View root, Bundle savedInstanceState) {
        this.timeLabel = (TextView) root.findViewById(R.id.time);
        this.levelView = (RecordAudioLevelView) root.findViewById(R.id.recordAudioLevel);
        this.recordButton = (ImageButton) root.findViewById(R.id.recordAction);
        this.hintLabel = (TextView) root.findViewById(R.id.recordHintLabel);
        this.recordButton.setOnTouchListener(this.touchListener);

        // Every take writes to this same path, so deleting any leftover file keeps a previous
        // recording from being picked up.
        File dir = FileManager.getTempDir(getContext());
        this.outputFile = new File(dir, "recording.m4a");
        if (this.outputFile.exists()) {
            this.outputFile.delete();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 10002 is the request code passed to PermissionHelper on touch down; a grant does nothing
        // further, so the user must press again to record, and a denial also returns without
        // action.
        if (10002 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing unless a recording is running, so an ACTION_UP with no active recorder is
     * harmless; the timer is cancelled first so onTick never reads amplitude from a released
     * recorder.
     */
    private void stopRecording(boolean fileShouldBeDeleted) {
        if (this.recorder != null) {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }

            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example on a very short press; it is swallowed so reset and release still
                // run.
                this.recorder.stop();
            } catch (RuntimeException e) {
                // ignore
            }

            this.recorder.reset();
            this.recorder.release();
            this.recorder = null;
            // Fades the button from 0.3 back to full alpha and the hint back in over 225 ms,
            // reversing the 195 ms start animation.
            ObjectAnimator animator = ObjectAnimator.ofFloat(this.recordButton, "alpha", new float[]{0.3f, 1.0f});

            android.support.v4.view.animation.FastOutSlowInInterpolator interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();
            ObjectAnimator hintAnimator = ObjectAnimator.ofFloat(this.hintLabel, "alpha", new float[]{0.0f, 1.0f});
            AnimatorSet playTogether = new AnimatorSet();
            playTogether.setDuration(225);
            playTogether.setInterpolator(interpolator);
            playTogether.playTogether(animator, hintAnimator);
            playTogether.start();
            // A discarded take is deleted without notifying the listener.
            if (fileShouldBeDeleted) {
                if (this.outputFile.exists()) {
                    this.outputFile.delete();
                    return;
                }
                return;
            } else if (500 > System.currentTimeMillis() - this.recordStartTime) {
                ToastUtils.showLong(R.string.error_audio_recording_too_short);
                if (this.outputFile.exists()) {
                    this.outputFile.delete();
                    return;
                }
                return;
            } else {
                // Reports the absolute path with mode 0; the file stays in the temp directory for
                // the listener to use.
                this.listener.onRecordingFinished(this.outputFile.getAbsolutePath(), 0);
                return;
            }
        }

    }

    @Override
    public final void onError(MediaRecorder mr, int what, int extra) {
        new StringBuilder("onError() -> what=").append(what).append(" extra=").append(extra);
        // The partial file is deleted.
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN || what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
            ToastUtils.showLong(getString(R.string.error_audio_recorder_generic_error, Integer.valueOf(extra)));
            stopRecording(true);
        }
    }

    @Override
    public final void onInfo(MediaRecorder mr, int what, int extra) {
        new StringBuilder("onInfo() -> what=").append(what).append(" extra=").append(extra);
        // What was recorded up to that point is kept.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            ToastUtils.showLong(R.string.error_audio_recorder_max_duration_reached);
            stopRecording(false);
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Recording starts only when PermissionHelper.requestPermission returns true
                    // and no recorder is already running; otherwise the press is ignored and the
                    // later up or cancel finds recorder null.
                    if (PermissionHelper.requestPermission(AudioRecordFragment.this.getActivity(), 10002, "android.permission.RECORD_AUDIO", R.string.permission_explanation_record_audio) && AudioRecordFragment.this.recorder == null) {
                        ToastUtils.cancel();
                        MediaRecorder recorder = new MediaRecorder();
                        recorder.setOnInfoListener(AudioRecordFragment.this);
                        recorder.setOnErrorListener(AudioRecordFragment.this);
                        recorder.setAudioSource(1);
                        recorder.setOutputFormat(2);
                        recorder.setAudioEncoder(3);
                        recorder.setAudioChannels(2);
                        recorder.setAudioSamplingRate(44100);
                        recorder.setAudioEncodingBitRate(256000);
                        // 300000 ms is five minutes; reaching it fires onInfo with
                        // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which keeps the file.
                        recorder.setMaxDuration(300000);
                        recorder.setOutputFile(AudioRecordFragment.this.outputFile.getAbsolutePath());
                        // Any failure in prepare or start leaves success false, so the recorder is
                        // not stored, no timer starts and a toast is shown instead.
                        boolean success = true;
                        try {
                            recorder.prepare();
                        } catch (FileNotFoundException e) {
                            success = false;
                            Log.e("AudioToolsActivity", "startRecording()", e);
                        } catch (IOException e2) {
                            success = false;
                            Log.e("AudioToolsActivity", "startRecording()", e2);
                        }
                        if (success) {
                            try {
                                recorder.start();
                                // Taken only after start succeeds, so the 500 ms check measures
                                // actual recording time.
                                AudioRecordFragment.this.recordStartTime = System.currentTimeMillis();
                            } catch (IllegalStateException e3) {
                                success = false;
                                Log.e("AudioToolsActivity", "startRecording()", e3);
                            }
                        }

                        if (success) {
                            // Stored only on success, which keeps the recorder null checks in
                            // stopRecording and ACTION_DOWN meaningful.
                            AudioRecordFragment.this.recorder = recorder;
                            AudioRecordFragment.this.timer = new RecordTimer(AudioRecordFragment.this.timeLabel);
                            AudioRecordFragment.this.timer.start();

                            // UI state change
                            ObjectAnimator next = ObjectAnimator.ofFloat(AudioRecordFragment.this.recordButton, "alpha", new float[]{1.0f, 0.3f});

                            android.support.v4.view.animation.FastOutSlowInInterpolator interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();
                            ObjectAnimator anim = ObjectAnimator.ofFloat(AudioRecordFragment.this.hintLabel, "alpha", new float[]{1.0f, 0.0f});
                            AnimatorSet playTogether = new AnimatorSet();
                            playTogether.setDuration(195);
                            playTogether.setInterpolator(interpolator);
                            playTogether.playTogether(next, anim);
                            playTogether.start();
                        } else {
                            ToastUtils.showLong(R.string.toast_record_start_failed);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    AudioRecordFragment.this.stopRecording(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    AudioRecordFragment.this.stopRecording(true);
                    break;
                default:
                    break;
            }
            // Consuming every event keeps this view receiving the matching ACTION_UP or
            // ACTION_CANCEL.
            return true;
        }
    };

    /**
     * Counts down from MAX_RECORDING_TIME in 100 ms ticks; it drives only the display and never
     * stops the recorder.
     */
    final class RecordTimer extends CountDownTimer {
        private TextView label;
        private int peakAmplitude;

        public RecordTimer(TextView label) {
            super(AudioRecordFragment.MAX_RECORDING_TIME, 100);
            this.label = label;
            // Starting the peak at 16383 keeps the meter's scale from shrinking on quiet input: an
            // amplitude of 8000 shows against 16383, while a burst of 20000 raises the scale to
            // 20000 for the rest of the take.
            this.peakAmplitude = 16383;
        }

        @Override
        public final void onTick(long millisUntilFinished) {
            // Elapsed time comes from the remaining time, e.g. 598500 ms left gives 1500 ms
            // recorded.
            long time = AudioRecordFragment.MAX_RECORDING_TIME - millisUntilFinished;
            int amplitude = AudioRecordFragment.this.recorder.getMaxAmplitude();
            if (amplitude > this.peakAmplitude) {
                this.peakAmplitude = amplitude;
            }
            RecordAudioLevelView levelView = AudioRecordFragment.this.levelView;
            int maxAudioLevel = this.peakAmplitude;
            // The level view is redrawn only when the level or the scale changed since the last
            // tick.
            if (!(levelView.audioLevel == amplitude && levelView.maxAudioLevel == maxAudioLevel)) {
                levelView.audioLevel = amplitude;
                levelView.maxAudioLevel = maxAudioLevel;
                levelView.updateLevels();
            }
            this.label.setText(StringUtils.formatClockMillis(time));
        }

        @Override
        public final void onFinish() {
            // Reached only if the recorder runs past MAX_RECORDING_TIME, which its 300000 ms cap
            // normally prevents.
            this.label.setText("MAX DURATION EXCEEDED!");
        }
    }

    /**
     * onRecordingFinished receives the absolute file path; this fragment always passes 0 as the
     * mode.
     */
    public interface RecordListener {
        void onRecordingFinished(String filePath, int pickModeId);
    }
}
