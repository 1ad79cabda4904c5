/*
 * Lets the user preview an audio source and pick a range of it, then reports results, progress and
 * errors to the host activity. The source Uri comes from the arguments. A file Uri is played in
 * place. Any other scheme is first copied into the temp dir by UriToFileTask. A MediaPlayer is
 * prepared asynchronously, and onPrepared enables the play toggle and gives the duration to
 * AudioTrimView. During playback, PlaybackHandler ticks every 20 ms to move the scrub handle and
 * stops at the right handle. Transcoder callbacks are posted through the same handler, so
 * OnAudioTrimListener is called on the thread that created it.
 */
package com.raltaria.animator.videocreator;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.editor.UriToFileTask;
import com.raltaria.animator.videocreator.util.StringUtils;
import com.raltaria.animator.videocreator.util.ViewUtils;
import com.raltaria.animator.videocreator.widget.AudioTrimView;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.Common;
import com.bravetro.fclib.audio.AudioTranscoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class AudioTrimFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

    AudioTrimView trimView;
    private TextView timeView;
    private ImageButton toggleButton;

    /**
     * The file the player actually reads: either the caller's own file or a temp copy made by
     * UriToFileTask, which onDestroy deletes.
     */
    File audioFile;
    /**
     * A fixed temp path that is deleted on every view creation and handed to onTrimComplete when a
     * msgComplete message arrives.
     */
    File outputFile;
    MediaPlayer player;
    AudioTranscoder transcoder;

    private UriToFileTask audioConverter;
    private PlaybackHandler playbackHandler;

    /**
     * Set only in onPrepared and reset before each new player is made; it gates the play toggle
     * and decides whether onError reports an open failure.
     */
    private boolean prepared;

    String title;
    OnAudioTrimListener listener;

    /**
     * Implemented by the host activity. On failure, onTrimComplete is called with a null title and
     * file and an error value in its int argument; on completion, that argument carries the
     * transcoder result.
     */
    public interface OnAudioTrimListener {
        void onTrimComplete(String title, File audioFile, int trimOffset);

        void onProgress(int progress);

        void onPlaybackStopped();

        void onTitleChanged(String newTitle);
    }

    /**
     * Source and title go into the argument bundle so that onViewCreated can read them again after
     * the fragment is recreated.
     */
    public static AudioTrimFragment newInstance(Uri sourceFile, String title) {
        Bundle args = new Bundle();
        args.putParcelable("sourceFile", sourceFile);
        args.putString("sourceTitle", title);
        AudioTrimFragment fragment = new AudioTrimFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the listener; otherwise the cast failure is rethrown with a
        // message that names the activity.
        try {
            listener = (OnAudioTrimListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnAudioTrimFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes; onViewCreated runs again on rotation and
        // replaces the player and the copy task.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_trim, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        timeView = (TextView) view.findViewById(R.id.time);
        trimView = (AudioTrimView) view.findViewById(R.id.audioTrimView);
        toggleButton = (ImageButton) view.findViewById(R.id.toggleAction);

        trimView.setMinDuration(10);
        trimView.setOnAudioTrimViewListener(trimListener);
        toggleButton.setOnClickListener(toggleClickListener);
        // The toggle stays disabled until onPrepared, because playing needs a prepared player.
        ViewUtils.setEnabledWithDimming(toggleButton, false);

        Bundle args = getArguments();
        Uri sourceFile = args.getParcelable("sourceFile");
        title = args.getString("sourceTitle");

        outputFile = new File(FileManager.getTempDir(getContext()), "audio_trim.m4a");
        // Removes output left over from an earlier trim so that it is never reported as the new
        // result.
        if (outputFile.exists()) {
            outputFile.delete();
        }

        playbackHandler = new PlaybackHandler();

        // Because the instance is retained, a player and a pending copy from the previous view can
        // still exist here; both are dropped before new ones are made.
        if (player != null) {
            player.release();
        }
        if (audioConverter != null) {
            audioConverter.release();
            audioConverter = null;
        }
        prepared = false;
        player = new MediaPlayer();
        player.setOnInfoListener(this);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // A title from the arguments goes to the host at once; without one, TitleLoader fills it
        // in later from metadata.
        if (title != null) {
            updateTitle(title);
        }

        // File Uris are played directly with no copy, which is also why onDestroy keeps such
        // files.
        if ("file".equalsIgnoreCase(sourceFile.getScheme())) {
            audioFile = new File(sourceFile.getPath());
            if (title == null) {
                TitleLoader loader = new TitleLoader();
                loader.loadTitle(sourceFile.toString());
            }

            try {
                audioFile = new File(sourceFile.getPath());
                player.setDataSource(sourceFile.toString());
                player.prepareAsync();
            } catch (IOException e) {
                Log.e("AudioTrimFragment", "Init MediaPlayer failed!", e);
                // A data source that cannot be set is reported as an open failure, with a null
                // title and file.
                listener.onTrimComplete(null, null, Common.ERROR_FILE_OPEN_FAILED);
            }

            // Returning here skips the copy path below, which is only for non-file schemes.
            return;
        }

        File tempDir = FileManager.getTempDir(getActivity());
        // A null temp dir means there is nowhere to copy the source, so the host gets a storage
        // error instead.
        if (null == tempDir) {
            listener.onTrimComplete(null, null, Common.ERROR_STORAGE_NOT_ACCESSIBLE);
            return;
        }

        audioConverter = new UriToFileTask(getActivity());
        audioConverter.start(sourceFile, tempDir, new UriToFileTask.OnFileReadyListener() {
            @Override
            public void onFileReady(boolean success, File file) {
                // Dropping the reference once the copy finishes keeps onDestroy from releasing a
                // task that is already done.
                audioConverter = null;

                if (success) {
                    audioFile = file;
                    if (title == null) {
                        new TitleLoader().loadTitle(file.getAbsolutePath());
                    }

                    try {
                        player.setDataSource(audioFile.getAbsolutePath());
                        player.prepareAsync();
                    } catch (IOException e) {
                        Log.e("AudioTrimFragment", "Init MediaPlayer failed!", e);
                        listener.onTrimComplete(null, null, Common.ERROR_FILE_OPEN_FAILED);
                    }
                } else {
                    // The copy failed, so the host gets an error and no file.
                    listener.onTrimComplete(null, null, -32);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen stops playback, which also moves the scrub handle back to the left
        // handle.
        if (playbackHandler.playing) {
            playbackHandler.stopPlayback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (audioConverter != null) {
            audioConverter.release();
            audioConverter = null;
        }

        if (trimView != null) {
            // The waveform task belongs to the trim view but is released here, so it does not
            // outlive the fragment.
            if (trimView.waveformTask != null) {
                trimView.waveformTask.release();
                trimView.waveformTask = null;
            }
        }

        // audioFile is deleted on destroy only when it is a temp copy; for a file Uri it is the
        // caller's own file and is kept.
        if (audioFile != null) {
            Uri sourceFile = getArguments().getParcelable("sourceFile");
            if (audioFile.exists() && !"file".equalsIgnoreCase(sourceFile.getScheme())) {
                audioFile.delete();
            }

            audioFile = null;
        }

        if (player != null) {
            // Listeners are cleared before stop and release so that no callback reaches a
            // destroyed fragment.
            player.setOnInfoListener(null);
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Pressing a handle stops playback; while a handle is dragged, the time label shows its
     * position, and on release it shows the selected duration.
     */
    AudioTrimView.TrimListener trimListener = new AudioTrimView.TrimListener() {
        @Override
        public void onHandlePressed() {
            if (playbackHandler.playing) {
                playbackHandler.stopPlayback();
            }
        }

        @Override
        public void onPositionChanged(int durationMs) {
            timeView.setText(StringUtils.formatClockMillis(durationMs));
        }

        @Override
        public void onHandleReleased() {
            timeView.setText(StringUtils.formatClockMillis(trimView.getSelectedDuration()));
        }
    };

    /**
     * Progress and the final result are wrapped into handler messages, with the value in arg1, and
     * routed to the host by handleMessage.
     */
    AudioTranscoder.AudioTranscoderListener transcoderListener = new AudioTranscoder.AudioTranscoderListener() {
        @Override
        public void onProgress(int progress) {
            playbackHandler.sendMessage(playbackHandler.obtainMessage(playbackHandler.msgProgress, progress, 0));
        }

        @Override
        public void onComplete(int result) {
            playbackHandler.sendMessage(playbackHandler.obtainMessage(playbackHandler.msgComplete, result, 0));
        }
    };

    public void updateTitle(String newTitle) {
        // TitleLoader can finish after the fragment is detached; in that case the new title is
        // dropped rather than sent to the host.
        if (isAdded()) {
            title = newTitle;
            listener.onTitleChanged(newTitle);
        }
    }

    /**
     * Reads the title tag in the background and falls back to the file name; onPostExecute applies
     * only non-null titles.
     */
    final class TitleLoader extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {
            return extractTitle(params);
        }

        protected void onPostExecute(String result) {
            final String newTitle = result;
            if (newTitle != null) {
                updateTitle(newTitle);
            }
        }

        public void loadTitle(String file) {
            // Uses the thread pool rather than the default serial executor, so a load does not
            // wait behind other AsyncTasks.
            executeOnExecutor(THREAD_POOL_EXECUTOR, file);
        }

        private String extractTitle(String... params) {
            File audioFile = new File(params[0]);

            String title = null;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(audioFile);

                retriever.setDataSource(fis.getFD());

                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                // A missing or empty title tag falls back to the file name without its extension.
                if (TextUtils.isEmpty(title)) {
                    title = stripExtension(audioFile.getName());
                }
            } catch (IllegalArgumentException e) {
                // Any failure to read metadata leaves the title null, so onPostExecute changes
                // nothing.
                Log.e("AudioTrimFragment", "MediaMetadataReader()", e);
            } catch (FileNotFoundException e) {
                Log.e("AudioTrimFragment", "MediaMetadataReader()", e);
            } catch (IOException e) {
                Log.e("AudioTrimFragment", "MediaMetadataReader()", e);
            } catch (RuntimeException e) {
                Log.e("AudioTrimFragment", "MediaMetadataReader()", e);
            } finally {
                try {
                    // The retriever and the stream are closed in finally, so they are freed on
                    // success and failure alike.
                    retriever.release();
                } catch (IOException e) {
                    Log.e("AudioTrimFragment", "updateMediaCache()", e);
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e("AudioTrimFragment", "updateMediaCache()", e);
                    }
                }
            }

            return title;
        }

        /**
         * Drops the last four characters and then URL-decodes, e.g. "My%20Song.m4a" gives
         * "My%20Song" and then "My Song".
         */
        private String stripExtension(String title) {
            title = title.substring(0, title.length() - 4);

            try {
                title = URLDecoder.decode(title, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return title;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        ViewUtils.setEnabledWithDimming(toggleButton, true);
        // The trim view learns the full length and starts its scrub handle at the player's current
        // position.
        trimView.setDuration(mp.getDuration());
        trimView.setScrubHandlePosition(mp.getCurrentPosition());
        trimView.audioFile = audioFile;
        // Any waveform task from an earlier file is released before the view is laid out again for
        // the new audioFile.
        if (trimView.waveformTask != null) {
            trimView.waveformTask.release();
            trimView.waveformTask = null;
        }
        trimView.requestLayout();
        timeView.setText(StringUtils.formatClockMillis(trimView.getSelectedDuration()));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // An error before preparation means the source could not be opened; later errors only end
        // playback, since returning false makes MediaPlayer call onCompletion.
        if (!prepared) {
            listener.onTrimComplete(null, null, Common.ERROR_FILE_OPEN_FAILED);
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reached when the file ends before the tick loop sees the right handle.
        playbackHandler.stopPlayback();
    }

    /**
     * Runs the playback tick loop and passes transcoder progress and completion on to the host.
     */
    final class PlaybackHandler extends Handler {
        private final int msgTick = 100;
        private final int msgProgress = 101;
        private final int msgComplete = 102;

        /**
         * Shared by the toggle, the trim listener, onPause and onCompletion; it is only true
         * between a start and the next stopPlayback.
         */
        boolean playing;

        private void stopPlayback() {
            // The playing flag makes repeated calls harmless, e.g. when onCompletion follows a
            // stop caused by the right handle.
            if (playing) {
                playing = false;

                if (player != null && player.isPlaying()) {
                    player.pause();
                    // Seeking back to the left handle means the next start plays from the start of
                    // the selection.
                    player.seekTo(trimView.getLeftHandlePosition());
                }

                trimView.setScrubHandlePosition(trimView.getLeftHandlePosition());
                timeView.setText(StringUtils.formatClockMillis(trimView.getSelectedDuration()));
                toggleButton.setImageResource(R.drawable.ic_play_48dp);
                // Pending ticks are removed so that a stopped session does not move the scrub
                // handle again.
                removeMessages(msgTick);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgTick: {
                    if (playing) {
                        boolean keepGoing = false;

                        if (player != null) {
                            int position = player.getCurrentPosition();
                            // Playback continues while the position is within the selection, e.g.
                            // with the right handle at 5000 ms a tick reading 4990 continues and
                            // one reading 5012 stops.
                            if (position <= trimView.getRightHandlePosition()) {
                                keepGoing = true;
                                timeView.setText(StringUtils.formatClockMillis(position));
                                trimView.setScrubHandlePosition(position);
                            } else {
                                stopPlayback();
                            }
                        }

                        if (keepGoing) {
                            // 20 ms between ticks gives about 50 updates of the handle and label
                            // per second.
                            sendEmptyMessageDelayed(msgTick, 20);
                        }
                    }
                    break;
                }

                case msgComplete: {
                    listener.onTrimComplete(title, outputFile, msg.arg1);
                    break;
                }

                case msgProgress: {
                    listener.onProgress(msg.arg1);
                    break;
                }
            }
        }
    }

    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            // Clicks before preparation are ignored, which matches the dimmed, disabled button.
            if (id == R.id.toggleAction && prepared) {
                if (playbackHandler.playing) {
                    playbackHandler.stopPlayback();
                } else if (!playbackHandler.playing) {
                    playbackHandler.playing = true;
                    toggleButton.setImageResource(R.drawable.ic_stop_48dp);

                    if (player != null && !player.isPlaying()) {
                        // Play resumes from the scrub handle, which stopPlayback has reset to the
                        // left handle.
                        player.seekTo(trimView.getScrubHandlePosition());
                        player.start();
                    }

                    // The first tick starts the polling loop, which then schedules itself until it
                    // stops.
                    playbackHandler.sendEmptyMessage(playbackHandler.msgTick);
                }
            }
        }
    };

    /**
     * Always returns false.
     */
    public static boolean isDone() {
        return false;
    }
}
