/*
 * Supplies one ClipView per clip of a single track in a MultiTrack. The item count, the stable ids
 * and the bound clips are all looked up through the track's id. Until setSource has been given
 * both a multitrack and a track, the count is zero. Each holder shows the clip's name, duration,
 * mute state and lock state. It also forwards clicks and long clicks to the TrackListener it was
 * created with.
 */
package com.raltaria.animator.videocreator.widget.audio.clip;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.raltaria.animator.videocreator.widget.audio.MultiTrackView;
import com.bravetro.fclib.audio.Clip;
import com.bravetro.fclib.audio.MultiTrack;
import com.bravetro.fclib.audio.Track;

public final class ClipAdapter extends RecyclerView.Adapter {

    /**
     * Holds the clip last bound to the view, so click callbacks can report which clip was hit.
     */
    public static final class ClipViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ClipView clipView;
        public Clip clip;

        private MultiTrackView.TrackListener listener;

        public ClipViewHolder(ClipView clipView, MultiTrackView.TrackListener listener) {
            super(clipView);
            this.clipView = clipView;
            this.listener = listener;
            clipView.setOnClickListener(this);
            clipView.setOnLongClickListener(this);
        }

        public final void bind(MultiTrack multiTrack, Track track, Clip clip) {
            this.clip = clip;
            clipView.setClip(clip);
            clipView.showDuration(clip.getDuration(), multiTrack.getSampleRate());
            // The && operators bind tighter than the ||, so a master mute mutes every clip even
            // when track is null.
            clipView.setMuted(track != null && track.isMuted() || multiTrack.isMasterMuted());
            clipView.setLocked(track != null && track.isLocked());
        }

        @Override
        public final void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION when the holder has just been
                // removed, and that value is passed through as is.
                listener.onClipBind(this, clip, getAdapterPosition());
            }
        }

        @Override
        public final boolean onLongClick(View view) {
            if (listener != null) {
                MultiTrackView.TrackListener listener = this.listener;
                Clip clip = this.clip;
                getAdapterPosition();
                listener.onClipTouched(clip);
            }
            // Returning true consumes the long press, so the plain click handler does not also
            // fire for it.
            return true;
        }
    }

    private MultiTrack multiTrack;
    private Track track;

    /**
     * Read only in onCreateViewHolder, so a listener assigned later reaches only holders created
     * afterwards.
     */
    public MultiTrackView.TrackListener clickListener;

    public ClipAdapter() {
        // Stable ids let RecyclerView match views to clips across data changes; the ids come from
        // getItemId below.
        setHasStableIds(true);
    }

    public final void setSource(MultiTrack multiTrack, Track track) {
        this.multiTrack = multiTrack;
        this.track = track;
    }

    @Override
    public final int getItemCount() {
        return multiTrack != null && track != null ? multiTrack.getTrackClipsCount(track.getId()) : 0;
    }

    @Override
    public final long getItemId(int position) {
        return multiTrack != null && track != null ? multiTrack.getTrackClipId(track.getId(), position) : super.getItemId(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ClipViewHolder(new ClipView(parent.getContext()), clickListener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder w, int position) {
        ClipViewHolder holder = (ClipViewHolder) w;
        // The view id becomes the clip id, and ClipLayoutManager looks that id up in its selected
        // and hidden sets.
        holder.itemView.setId((int) getItemId(position));
        // Needs setSource to have been called; without it the count is zero and no bind happens.
        holder.bind(multiTrack, track, multiTrack.getTrackClipByIndex(track.getId(), position));
    }
}
