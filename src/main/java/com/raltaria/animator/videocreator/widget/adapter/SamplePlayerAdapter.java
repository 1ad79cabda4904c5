/*
 * Lists audio samples from a Cursor and plays at most one at a time through a single shared
 * MediaPlayer. playingPosition (-1 when idle) and playbackState are shared between the adapter and
 * its holders. Only the row at playingPosition shows the stored state; every other row shows
 * stopped. Tapping play stops any current sample, points the player at a local file or a remote
 * URL, and prepares it asynchronously. onPrepared then starts playback, and onCompletion clears
 * the state. Row icons change through "playbackState" partial rebinds, and release must be the
 * last call, since it leaves player null.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.product.ProductApi;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class SamplePlayerAdapter extends RecyclerView.Adapter
        implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {
    /**
     * Read by index: 1 sampleName, 2 sampleFile, 3 duration in milliseconds, 4 productId.
     */
    public static final String[] PROJECTION_COLUMNS = {"_id",
            "sampleName",
            "sampleFile",
            "duration",
            "productId"};

    /**
     * Root folder for downloaded samples; a sample's file is sampleDir joined with productId and
     * fileName via FileManager.joinPath.
     */
    File sampleDir;
    MediaPlayer player;
    Cursor cursor;
    PlaybackState playbackState;
    /**
     * Cursor position of the row being prepared or played, or -1 when none.
     */
    int playingPosition;
    SampleActionListener listener;

    public SamplePlayerAdapter(File file, SampleActionListener listener) {
        this.sampleDir = file;
        this.listener = listener;
        this.playingPosition = -1;
        this.playbackState = PlaybackState.STOPPED_STATE;
        // One player serves every row; this adapter receives all of its prepare, buffering,
        // completion and error events.
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnBufferingUpdateListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
    }

    /**
     * Only the fields and the player change here; no row is notified. The null check lets this run
     * after release.
     */
    public final void stopPlayback() {
        this.playingPosition = -1;
        this.playbackState = PlaybackState.STOPPED_STATE;
        if (this.player != null && this.player.isPlaying()) {
            this.player.stop();
        }
    }

    /**
     * Stops playback before switching, because playingPosition refers to the old cursor's rows.
     * Returns the previous cursor unclosed, or null when the same cursor is passed again, in which
     * case nothing is reset.
     */
    public final Cursor swapCursor(Cursor cursor, boolean z) {
        if (cursor == this.cursor) {
            return null;
        }
        this.playingPosition = -1;
        this.playbackState = PlaybackState.STOPPED_STATE;
        if (this.player != null && this.player.isPlaying()) {
            this.player.stop();
        }
        Cursor c = this.cursor;
        this.cursor = cursor;
        notifyDataSetChanged();
        return c;
    }

    /**
     * Stops playback and frees the player; the host calls it when its list goes away, and the
     * adapter plays nothing afterwards.
     */
    public final void release() {
        stopPlayback();
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public final int getItemCount() {
        return this.cursor != null ? this.cursor.getCount() : 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int i) {
        return new SampleViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.audio_product_sample_item,
                        parent, false), this);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder,
                                       int i) {
        SampleViewHolder sampleViewHolder = (SampleViewHolder) holder;
        if (this.cursor.moveToPosition(i)) {
            sampleViewHolder.title.setText(
                    this.cursor.getString(1));
            // The add button is enabled only when the listener reports the sample's product as
            // downloaded.
            sampleViewHolder.addButton.setEnabled(
                    this.listener.isSampleDownloaded(
                            this.cursor.getString(4)));
            sampleViewHolder.setPlaybackState(
                    this.playingPosition == i ? this.playbackState :
                            PlaybackState.STOPPED_STATE);
            // Picks a format by size: one minute or more gives m:ss, at least one second gives
            // whole plural seconds, above zero gives fractional seconds, and zero or negative
            // gives the unknown text.
            int duration = this.cursor.getInt(3);
            String str;
            if (60000 <= duration) {
                Resources resources = sampleViewHolder.itemView.getResources();
                Object[] formatArgs = new Object[1];
                // Round to whole seconds first so the seconds part never reaches 60
                long duration2 = Math.round(duration / 1000.0f) * 1000L;
                // For 119600 ms, rounding gives 120000, so minutesDiff is 0, minutes 2 and seconds
                // 0, shown as 2:00.
                long minutesDiff = duration2 % 60000L;
                long minutes = (duration2 - minutesDiff) / 60000L;
                long seconds = Math.round(((float) minutesDiff) / 1000.0f);
                formatArgs[0] = String.format(Locale.US,
                        "%d:%02d",
                        new Object[]{minutes, seconds});
                str = resources.getString(
                        R.string.duration_minutes, formatArgs);
            } else if (1000 <= duration) {
                // 1499 ms shows 1 second and 1500 ms shows 2. 59600 ms stays in this branch and
                // shows 60 seconds.
                int roundedSeconds = Math.round(((float) duration) / 1000.0f);
                str = sampleViewHolder.itemView.getResources().getQuantityString(
                        R.plurals.duration_seconds, roundedSeconds, new Object[]{Integer.valueOf(roundedSeconds)});
            } else if (duration > 0) {
                // For example, 250 ms is passed as 0.25.
                str = sampleViewHolder.itemView.getResources().getString(
                        R.string.duration_fraction_seconds, new Object[]{Float.valueOf(((float) duration) / 1000.0f)});
            } else {
                str = sampleViewHolder.itemView.getResources().getString(
                        R.string.duration_unknown);
            }
            sampleViewHolder.duration.setText(str);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder,
                                       int position, List payloads) {
        SampleViewHolder sampleViewHolder = (SampleViewHolder) holder;
        if (!payloads.isEmpty()) {
            Object payLoad = payloads.get(0);
            // Only a "playbackState" first payload updates the icon; other payloads leave the row
            // as it is.
            if ("playbackState".equals(payLoad)) {
                sampleViewHolder.setPlaybackState(
                        this.playingPosition == position ?
                                this.playbackState : PlaybackState.STOPPED_STATE);
                return;
            }
            return;
        }
        super.onBindViewHolder(sampleViewHolder, position, payloads);
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mediaPlayer,
                                        int i) {
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // playingPosition is set before prepareAsync, so this normally holds. If it was cleared
        // while preparing, the player is not started and only a toast appears.
        if (-1 != this.playingPosition) {
            this.playbackState = PlaybackState.PLAYING_STATE;
            // Partial rebind, so only the play button and spinner of that row change.
            notifyItemChanged(this.playingPosition, "playbackState");
            mediaPlayer.start();
            return;
        }
        ToastUtils.showLong(
                "Ahh... Something is wrong! Prepare called with no active playback position!");
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // The old position is saved before clearing, so the row that just finished is the one
        // refreshed.
        int previousPlaybackPosition = this.playingPosition;
        this.playingPosition = -1;
        this.playbackState = PlaybackState.STOPPED_STATE;
        notifyItemChanged(previousPlaybackPosition, "playbackState");
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        ToastUtils.showLong("Failed to play sample! w" + what + " e" + extra);
        // Returning false makes MediaPlayer call onCompletion next, which resets the row to
        // stopped.
        return false;
    }

    public interface SampleActionListener {
        void onSampleOpened(String productId);

        void onSamplePlaybackStarted(String dirName, String fileName);

        void onAddSample(String dirName, String sampleName, String fileName);

        boolean isSampleDownloaded(String productId);
    }

    /**
     * The playbackState field is only ever set to STOPPED_STATE or PLAYING_STATE; BUFFERING_STATE
     * is applied directly to the tapped holder.
     */
    private enum PlaybackState {
        STOPPED_STATE,
        BUFFERING_STATE,
        PLAYING_STATE
    }

    public final static class SampleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageButton addButton;
        private SamplePlayerAdapter owner;
        private TextView title;
        private TextView duration;
        private ImageButton playbackButton;
        private ContentLoadingProgressBar bufferProgress;

        public SampleViewHolder(View view, SamplePlayerAdapter owner) {
            super(view);
            this.owner = owner;
            this.title = (TextView) view.findViewById(R.id.sampleTitle);
            this.duration = (TextView) view.findViewById(R.id.sampleDuration);
            this.playbackButton = (ImageButton) view.findViewById(R.id.playbackButton);
            this.addButton = (ImageButton) view.findViewById(R.id.addSampleButton);
            this.bufferProgress = (ContentLoadingProgressBar) view.findViewById(R.id.bufferProgress);
            view.setOnClickListener(this);
            this.playbackButton.setOnClickListener(this);
            // Row body, play button and add button share onClick, which branches on the clicked
            // view's id; the row body falls to the default case.
            this.addButton.setOnClickListener(this);
        }

        public final void setPlaybackState(PlaybackState playbackState) {
            switch (playbackState) {
                case STOPPED_STATE:
                    this.playbackButton.setImageResource(
                            R.drawable.ic_play_24dp);
                    this.playbackButton.setVisibility(View.VISIBLE);
                    this.bufferProgress.hide();
                    return;
                case BUFFERING_STATE:
                    this.playbackButton.setVisibility(View.GONE);
                    // Show the buffering spinner after a short delay, so short buffering never
                    // flashes the spinner.
                    this.bufferProgress.show();
                    return;
                case PLAYING_STATE:
                    this.playbackButton.setImageResource(
                            R.drawable.ic_pause_24dp);
                    this.playbackButton.setVisibility(View.VISIBLE);
                    this.bufferProgress.hide();
                    return;
                default:
                    return;
            }
        }

        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.addSampleButton:
                    int position = getAdapterPosition();
                    // Adding clears playback state and stops the player, but does not notify the
                    // playing row.
                    this.owner.playingPosition = -1;
                    this.owner.playbackState =
                            PlaybackState.STOPPED_STATE;
                    if (this.owner.player.isPlaying()) {
                        this.owner.player.stop();
                    }
                    if (this.owner.cursor.moveToPosition(position)) {
                        // Passes productId, sampleName and sampleFile, in that order.
                        this.owner.listener.onAddSample(
                                this.owner.cursor.getString(4),
                                this.owner.cursor.getString(1),
                                this.owner.cursor.getString(2));
                        return;
                    }
                    return;
                case R.id.playbackButton:
                    int adapterPosition = getAdapterPosition();
                    // Tapping the row that is already active acts as a stop toggle.
                    if (this.owner.playingPosition ==
                            adapterPosition) {
                        this.owner.playingPosition = -1;
                        this.owner.playbackState =
                                PlaybackState.STOPPED_STATE;
                        this.owner.player.stop();
                        setPlaybackState(PlaybackState.STOPPED_STATE);
                        return;
                    } else if (this.owner.cursor.moveToPosition(adapterPosition)) {
                        String productId = this.owner.cursor.getString(4);
                        String fileName = this.owner.cursor.getString(2);
                        Uri soundUri;
                        // Downloaded products play from the local file; otherwise the sample
                        // streams from the URL built by ProductApi.sampleUrl.
                        if (this.owner.listener.isSampleDownloaded(productId)) {
                            soundUri = Uri.fromFile(new File(
                                    this.owner.sampleDir,
                                    FileManager.joinPath(productId, fileName)));
                        } else {
                            soundUri = Uri.parse(ProductApi.sampleUrl(fileName));
                        }
                        // Any other active row is stopped, and its icon is refreshed through a
                        // partial rebind.
                        if (-1 != this.owner.playingPosition) {
                            int previousPlaybackPosition = this.owner.playingPosition;
                            this.owner.playingPosition = -1;
                            this.owner.playbackState =
                                    PlaybackState.STOPPED_STATE;
                            this.owner.player.stop();
                            this.owner.notifyItemChanged(
                                    previousPlaybackPosition, "playbackState");
                        }

                        // Buffering is shown on this holder straight away, before any player call.
                        setPlaybackState(PlaybackState.BUFFERING_STATE);
                        // reset returns the player to its idle state, which MediaPlayer requires
                        // before setDataSource.
                        this.owner.player.reset();
                        try {
                            this.owner.player.setDataSource(
                                    soundUri.toString());
                            // Set before prepareAsync so onPrepared finds an active row to start
                            // and refresh.
                            this.owner.playingPosition = adapterPosition;
                            this.owner.player.prepareAsync();
                        } catch (IOException e) {
                            ToastUtils.showLong(
                                    "Oops! Failed to load sample!");
                            this.owner.playingPosition = -1;
                            this.owner.playbackState =
                                    PlaybackState.STOPPED_STATE;
                            setPlaybackState(PlaybackState.STOPPED_STATE);
                        }
                        // Reached after both the success path and the IOException path; the
                        // listener receives the productId and fileName read earlier.
                        if (this.owner.cursor.moveToPosition(adapterPosition)) {
                            this.owner.listener.onSamplePlaybackStarted(
                                    productId,
                                    fileName);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                default:
                    // Tapping the row body stops the player if it is playing and opens the
                    // sample's product via the listener.
                    int position3 = getAdapterPosition();
                    if (this.owner.player.isPlaying()) {
                        this.owner.player.stop();
                    }
                    if (this.owner.cursor.moveToPosition(position3)) {
                        String openedProductId = this.owner.cursor.getString(4);
                        this.owner.cursor.getLong(0);
                        this.owner.listener.onSampleOpened(
                                openedProductId);
                        return;
                    }
                    return;
            }
        }
    }
}
