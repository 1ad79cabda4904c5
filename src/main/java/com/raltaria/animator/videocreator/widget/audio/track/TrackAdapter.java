/*
 * Supplies one TrackView row per track of the current multitrack to a RecyclerView, using track
 * ids as stable item ids. Each new row gets this adapter as its track listener along with the
 * shared multitrack, clip click listener and default zoom; binding only hands the row its Track.
 * Row mute, lock and volume callbacks go to the MultiTrackView listener as onRecordStop,
 * onRecordStart and onLayoutChanged.
 */
package com.raltaria.animator.videocreator.widget.audio.track;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.raltaria.animator.videocreator.widget.audio.MultiTrackView;
import com.bravetro.fclib.audio.MultiTrack;
import com.bravetro.fclib.audio.Track;

public final class TrackAdapter extends RecyclerView.Adapter implements TrackView.TrackListener {
    public MultiTrack multiTrack;
    public MultiTrackView.TrackListener listener;
    /**
     * Read only when a row is created, so a later change reaches only rows made afterwards.
     */
    public float defaultSamplesPerPixel;

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TrackViewHolder trackViewHolder = (TrackViewHolder) holder;
        // The view id is the track id cast to int, matching getItemId.
        trackViewHolder.itemView.setId((int) this.getItemId(position));
        Track track = this.multiTrack.getTrackByIndex(position);
        trackViewHolder.trackView.setTrack(track);
    }

    public TrackAdapter() {
        // Stable ids must be switched on before the adapter gets observers, which is why this
        // happens in the constructor.
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        // With no multitrack the list is empty.
        return this.multiTrack == null ? 0 : this.multiTrack.getTracksCount();
    }

    @Override
    public final long getItemId(int index) {
        // Without a multitrack it falls back to the base adapter's id, which is NO_ID.
        return this.multiTrack == null ? super.getItemId(index) : this.multiTrack.getTrackIdByIndex(index);
    }

    @Override
    public final void onMuteChanged(int trackId, boolean isMuted) {
        // Marks the muted track's row changed by looking up its index from the id, then tells the
        // listener.
        this.notifyItemChanged(this.multiTrack.getTrackIndexById(trackId));
        this.listener.onRecordStop();
    }

    @Override
    public final void onLockChanged(int trackId, boolean isLocked) {
        this.listener.onRecordStart();
    }

    @Override
    public final void onVolumeChanged(int trackId, float volume) {
        this.listener.onLayoutChanged();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup view, int viewType) {
        TrackView trackView = new TrackView(view.getContext());
        trackView.setTrackViewListener(this);
        trackView.setMultiTrack(multiTrack);
        trackView.setMultiTrackViewListener(listener);
        trackView.setDefaultSamplesPerPixel(defaultSamplesPerPixel);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: rows span the width and take their
        // content's height.
        trackView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        return new TrackViewHolder(trackView, listener);
    }

    public static final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TrackView trackView;
        private MultiTrackView.TrackListener listener;

        /**
         * A click on the row stops playback through the listener; a long click returns false,
         * leaving the event unconsumed.
         */
        public TrackViewHolder(TrackView view, MultiTrackView.TrackListener trackListener) {
            super(view);
            this.trackView = view;
            this.listener = trackListener;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            this.listener.onPlaybackStop();
            this.getAdapterPosition();
        }

        @Override
        public final boolean onLongClick(View view) {
            this.getAdapterPosition();
            return false;
        }
    }
}
