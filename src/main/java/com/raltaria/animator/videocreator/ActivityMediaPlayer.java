/*
 * Plays one media item full screen, either a GIF through GifView or anything else through
 * VideoView, depending on whether the MIME type is exactly image/gif. createIntent packs the name,
 * URI, cover URI and MIME type into extras. onCreate reads them, wires the listeners and starts
 * loading, and the prepared listener then starts video playback. startPlayback, pausePlayback and
 * stopPlayback keep the play button, the seek bar and the auto-hiding toolbar and controls in
 * step. A Handler drives a 500 ms progress refresh and delayed hide messages, and mediaType and
 * controlsVisible decide which branch each of these takes.
 */
package com.raltaria.animator.videocreator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.raltaria.animator.videocreator.widget.gif.GifView;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public class ActivityMediaPlayer extends BaseActivity {

    /**
     * Extra keys written by createIntent and read back in onCreate; both sides must use the same
     * keys.
     */
    private static final String EXTRA_MEDIA_NAME = "media_name";
    private static final String EXTRA_MEDIA_URI = "media_uri";
    private static final String EXTRA_MEDIA_COVER_URI = "media_cover_uri";
    private static final String EXTRA_MEDIA_MIME = "media_mime";

    /**
     * Message codes for the handler: MSG_UPDATE_PROGRESS re-posts itself while video plays, and
     * MSG_HIDE_CONTROLS is sent with a delay by scheduleHideControls.
     */
    private static final int MSG_HIDE_CONTROLS = 100;
    private static final int MSG_UPDATE_PROGRESS = 101;
    private static final int MSG_PLAYBACK_TOGGLE = 102;

    private VideoView videoView;
    private FrameLayout videoControls;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageView playbackToggle;
    private ImageButton repeatButton;
    private GifView gifView;

    // 1 = gif, 2 = video
    private int mediaType;
    private Uri mediaUri;
    private String mediaName;
    private String mediaMime;
    private Uri coverUri;

    private Animation fadeOutAnimation;

    /**
     * Toggled by the repeat button and read by the completion listener; onCreate switches it on,
     * so videos loop by default.
     */
    private boolean repeatEnabled = false;
    /**
     * True while the action bar (and, for video, the control bar) is shown; it lets showControls
     * and scheduleHideControls act only on a real change.
     */
    private boolean controlsVisible;

    /**
     * Runs once the VideoView has loaded the media: rewinds to the start, shows the total length,
     * then starts playback, which also schedules the controls to hide after 2 s.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer mp) {
            int totalDuration = videoView.getDuration();
            videoView.seekTo(0);
            totalTimeView.setText(formatTime(totalDuration));
            startPlayback();
        }
    };

    /**
     * With repeat on, the same player restarts from the beginning; otherwise stopPlayback resets
     * the button to play and brings the controls back.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mp) {
            if (repeatEnabled) {
                mp.start();
            } else {
                stopPlayback();
            }
        }
    };

    /**
     * Shows the MediaPlayer what/extra codes in the toast and closes the player; returning true
     * marks the error as handled, so MediaPlayer does not go on to call the completion listener.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            Toast.makeText(ActivityMediaPlayer.this,
                    getString(R.string.toast_error_unable_to_play_video) + " w" + what + " e" + extra,
                    Toast.LENGTH_LONG).show();
            finish();
            return true;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {

            int viewId = v.getId();

            if (viewId == R.id.playbackToggle) {

                boolean shouldPause = true;

                // Only video has a play state to query; for a GIF shouldPause stays true, and
                // pausePlayback acts only on video.
                if (2 == mediaType) {
                    shouldPause = videoView.isPlaying();
                }

                if (shouldPause) {
                    pausePlayback();
                } else {
                    startPlayback();
                }

            } else if (viewId == R.id.videoLayout || viewId == R.id.gifPlayer) {
                // Tapping the media area toggles the overlay: it hides at once if shown, otherwise
                // it appears, and showControls also cancels any pending hide.
                if (controlsVisible) {
                    scheduleHideControls(0);
                } else {
                    showControls();
                }
            } else if (viewId == R.id.btnRepeat) {
                setRepeatEnabled(!repeatEnabled);
            }
        }
    };

    /**
     * Links the seek bar, whose scale is thousandths of the duration, to the video position;
     * dragging pauses playback so the progress loop stops moving the thumb, and releasing resumes
     * it.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // Whole seconds of the video, refreshed on every progress change.
        int durationSeconds;

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            startPlayback();
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
            pausePlayback();
        }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (videoView != null) {

                durationSeconds = videoView.getDuration() / 1000;
                // Progress is in thousandths of the duration, so progress times whole seconds
                // gives milliseconds: for a 90 500 ms video at progress 500, 500 × 90 = 45 000 ms,
                // shown as 00:45; the leftover 500 ms is lost to integer division.
                long newPosition = progress * durationSeconds;

                // Only user drags seek; progress set by the handler just updates the time label.
                if (fromUser) {
                    videoView.seekTo((int) newPosition);
                }

                currentTimeView.setText(formatTime(newPosition));
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {

            // Once the activity is finishing, every message is dropped, which also ends the
            // self-reposting progress loop.
            if (isFinishing()) {
                Log.w(ActivityMediaPlayer.class.getName(), "Activity is finishing...");
                return;
            }

            int progress;
            switch (msg.what) {
            case MSG_UPDATE_PROGRESS: {
                progress = 0;
                if (videoView.getDuration() > 0) {
                    // Maps the position onto the seek bar's 0..1000 scale, so 30 000 ms into 120
                    // 000 ms gives 250; while the duration is not yet known (zero or less),
                    // progress stays 0 and no division happens.
                    progress = (videoView.getCurrentPosition()) * 1000 / videoView.getDuration();
                }
                seekBar.setProgress(progress);
                // Re-posts itself every 500 ms; pausePlayback and stopPlayback break the loop with
                // removeMessages.
                sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 500);
                break;
            }
            case MSG_HIDE_CONTROLS: {
                // A delay of 0 makes scheduleHideControls hide the controls immediately.
                scheduleHideControls(0);
                break;
            }
            case MSG_PLAYBACK_TOGGLE: {
                if (2 == mediaType) {
                    if (videoView.isPlaying()) {
                        playbackToggle.setImageResource(R.drawable.ic_media_play);
                        videoView.pause();
                        removeMessages(MSG_UPDATE_PROGRESS);
                    } else {
                        playbackToggle.setImageResource(R.drawable.ic_media_pause);
                        videoView.start();
                        sendEmptyMessage(MSG_UPDATE_PROGRESS);
                    }
                }
                break;
            }
            default:
                super.handleMessage(msg);
            }

        }
    };


    /**
     * Builds the launch intent; FLAG_ACTIVITY_NEW_TASK allows starting it from a context that is
     * not an activity.
     */
    public static Intent createIntent(Context context, String title, Uri mediaUri, Uri coverUri, String mimeType) {
        Intent intent = new Intent(context, ActivityMediaPlayer.class);
        intent.putExtra(EXTRA_MEDIA_NAME, title);
        intent.putExtra(EXTRA_MEDIA_URI, mediaUri);
        intent.putExtra(EXTRA_MEDIA_COVER_URI, coverUri);
        intent.putExtra(EXTRA_MEDIA_MIME, mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Immersive sticky full screen: the status and navigation bars are hidden, and the layout
        // is drawn behind them and kept stable when they reappear on a swipe.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        setContentView(R.layout.activity_media_player);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        View videoLayout = findViewById(R.id.videoLayout);
        videoLayout.setOnClickListener(clickListener);

        videoControls = findViewById(R.id.videoControls);

        seekBar = findViewById(R.id.videoProgress);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setMax(1000);

        currentTimeView = findViewById(R.id.currTime);
        totalTimeView = findViewById(R.id.totalTime);

        playbackToggle = findViewById(R.id.playbackToggle);
        playbackToggle.setOnClickListener(clickListener);

        repeatButton = findViewById(R.id.btnRepeat);
        repeatButton.setOnClickListener(clickListener);
        // Repeat starts on, so the button is drawn fully opaque.
        setRepeatEnabled(true);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        // When the fade-out ends, the listener sets the control bar's visibility, so a faded bar
        // does not linger in the layout.
        fadeOutAnimation.setAnimationListener(new VisibilityAnimationListener(View.GONE));

        videoView = findViewById(R.id.videoPlayer);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);

        gifView = findViewById(R.id.gifPlayer);
        gifView.setOnClickListener(clickListener);

        Bundle arguments = getIntent().getExtras();
        // Stays false only when the intent carried no extras at all; any extras, even with missing
        // values, count as playable.
        boolean canPlayMedia = false;
        if (arguments != null) {
            String mediaName = arguments.getString(EXTRA_MEDIA_NAME);
            Uri mediaUri = arguments.getParcelable(EXTRA_MEDIA_URI);
            Uri coverUri = arguments.getParcelable(EXTRA_MEDIA_COVER_URI);
            String mimeType = arguments.getString(EXTRA_MEDIA_MIME);
            getSupportActionBar().setTitle(mediaName);
            this.mediaName = mediaName;
            this.mediaUri = mediaUri;
            this.coverUri = coverUri;
            this.mediaMime = mimeType;

            // Only the exact string image/gif selects the GIF player; any other or null MIME type
            // is treated as video.
            if ("image/gif".equals(mimeType)) {
                mediaType = 1;
            } else {
                mediaType = 2;
            }
            canPlayMedia = true;

            // controlsVisible is still false here, so this shows the action bar and, for video,
            // the control bar.
            showControls();

            if (1 != mediaType) {
                videoView.setVisibility(View.VISIBLE);
                // Loading is asynchronous: playback begins in preparedListener, and failures
                // arrive in errorListener.
                videoView.setVideoURI(mediaUri);
            } else {
                gifView.setVisibility(View.VISIBLE);
                // GIFs have no seek bar or play button, so the video control bar is removed and
                // only the action bar toggles.
                gifView.setGifPath(mediaUri.getPath());
                videoControls.setVisibility(View.GONE);
            }
        }

        if (!canPlayMedia) {
            Toast.makeText(this, R.string.toast_warn_invalid_media, Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public final void onStorageStateChanged(boolean sdCardAvailable) {
        // nothing to do here
    }

    @Override
    public void onBackPressed() {
        // Stops the video and clears pending progress messages before the default back handling
        // runs.
        stopPlayback();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_media_player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // Pauses the video before opening the share screen, which receives the same name, URI,
            // MIME type and cover this player was opened with.
            pausePlayback();
            Context appContext = App.getAppContext();
            Intent intent = ShareMediaActivity.newIntent(appContext, mediaName, mediaUri, mediaMime, coverUri);
            startActivity(intent);
            return true;
        }
        return false;

    }

    /**
     * Up navigation just closes the player with RESULT_CANCELED; returning null gives the support
     * library no parent intent to navigate to.
     */
    @Override
    public final Intent getSupportParentActivityIntent() {
        setResult(RESULT_CANCELED);
        finish();
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View newRoot = getLayoutInflater().inflate(R.layout.activity_media_player, null);
        View oldRoot = findViewById(R.id.mediaPlayer);
        // Carries the current view state into a freshly inflated copy of the same layout.
        StageActivity.copyLayoutState(oldRoot, newRoot);
        // restart gif rendering after the layout change
        GifView gifView = this.gifView;
        // Restarts GIF rendering: cancels the pending redraw, clears the current frame reference
        // and schedules a redraw after 100 ms.
        gifView.handler.removeCallbacks(gifView.redrawRunnable);
        gifView.frame = null;
        gifView.handler.postDelayed(gifView.redrawRunnable, 100L);
    }

    /**
     * A positive delay replaces any pending hide with one delayed hide message. Zero or less hides
     * at once: the action bar goes, the video control bar fades out and its listener then removes
     * it, and the flag is cleared. The method does nothing while the controls are already hidden.
     */
    private void scheduleHideControls(long delayMillis) {
        if (controlsVisible) {
            handler.removeMessages(MSG_HIDE_CONTROLS);
            if (0 < delayMillis) {
                handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, delayMillis);
            } else {
                getSupportActionBar().hide();
                if (2 == mediaType) {
                    videoControls.startAnimation(fadeOutAnimation);
                }
                controlsVisible = false;
            }
        }
    }

    /**
     * Cancels any pending hide even when the controls are already visible, so after a pause they
     * stay up until playback restarts.
     */
    private void showControls() {
        handler.removeMessages(MSG_HIDE_CONTROLS);
        if (!controlsVisible) {
            getSupportActionBar().show();
            if (2 == mediaType) {
                videoControls.setVisibility(View.VISIBLE);
            }
            controlsVisible = true;
        }
    }

    /**
     * Acts only for video that is not already playing: switches the icon to pause, starts
     * playback, begins the progress loop and hides the controls after 2 s.
     */
    private void startPlayback() {
        if (2 == mediaType && !videoView.isPlaying()) {
            playbackToggle.setImageResource(R.drawable.ic_media_pause);
            videoView.start();
            handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            scheduleHideControls(2000);
        }
    }

    /**
     * Counterpart of startPlayback: sets the icon to play, stops the progress loop, and shows the
     * controls and keeps them up.
     */
    private void pausePlayback() {
        if (2 == mediaType && videoView.isPlaying()) {
            playbackToggle.setImageResource(R.drawable.ic_media_play);
            videoView.pause();
            handler.removeMessages(MSG_UPDATE_PROGRESS);
            showControls();
        }
    }

    /**
     * Calls VideoView.stopPlayback only while playing, but resets the icon, the progress loop and
     * the controls in every video case.
     */
    private void stopPlayback() {
        if (2 == mediaType) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            playbackToggle.setImageResource(R.drawable.ic_media_play);
            handler.removeMessages(MSG_UPDATE_PROGRESS);
            showControls();
        }
    }

    /**
     * Repeat state is shown through opacity: full when on, 0.3 when off.
     */
    private void setRepeatEnabled(boolean enabled) {
        repeatEnabled = enabled;
        repeatButton.setAlpha(enabled ? 1.0F : 0.3F);
    }

    /**
     * Formats milliseconds as MM:SS, so 125 000 ms gives 2 min 5 s, "02:05". Negative input is
     * clamped to "00:00", and 100 minutes or more print with three digits.
     */
    private static String formatTime(long millis) {
        millis = Math.max(millis, 0);
        int min = (int) (millis / 60000);
        int sec = (int) ((millis % 60000) / 1000);
        return (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;
    }

    /**
     * Applies a visibility to the video control bar when an animation ends; used with the fade-out
     * so the faded bar leaves the layout.
     */
    private final class VisibilityAnimationListener implements Animation.AnimationListener {

        private int visibility = View.GONE;

        public VisibilityAnimationListener(int visibility) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            videoControls.setVisibility(visibility);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
            // nothing to do here
        }

        @Override
        public final void onAnimationStart(Animation animation) {
            // nothing to do here
        }
    }


}
