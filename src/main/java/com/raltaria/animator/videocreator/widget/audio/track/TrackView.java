/*
 * Draws one row of the multitrack editor: a horizontal RecyclerView of a single track's clips with
 * lock, mute and volume controls. setTrack connects the row's ClipLayoutManager and ClipAdapter to
 * the track and syncs the controls from it, while zoom, scroll base and the selected and hidden
 * clip sets are pushed in by TracksLayoutManager. Control actions write to the MultiTrack and then
 * report to the TrackListener; a locked track or master mute blocks muting and disables the
 * slider. setMultiTrack must come before setTrack, since setTrack and the listeners use the
 * multitrack without null checks.
 */
package com.raltaria.animator.videocreator.widget.audio.track;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltaria.animator.videocreator.drawables.SliderPopupDrawable;
import com.raltaria.animator.videocreator.widget.SliderButton;
import com.raltaria.animator.videocreator.widget.audio.MultiTrackView;
import com.raltaria.animator.videocreator.widget.audio.clip.ClipAdapter;
import com.raltaria.animator.videocreator.widget.audio.clip.ClipLayoutManager;
import com.raltaria.animator.videocreator.widget.audio.clip.ClipView;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.audio.MultiTrack;
import com.bravetro.fclib.audio.Track;

import java.util.Set;

public final class TrackView extends RelativeLayout {
    private RecyclerView recyclerView;
    private float defaultSamplesPerPixel;
    /**
     * Stays zero until setTrack or setSamplesPerPixel gives it a value; setTrack uses
     * defaultSamplesPerPixel only while this is not positive.
     */
    private float samplesPerPixel;
    private ImageButton lockButton;
    private ImageView volumeIcon;
    private View lockView;
    private SliderButton volumeSlider;
    private ClipAdapter clipAdapter;
    private ClipLayoutManager clipLayoutManager;
    private MultiTrack multiTrack;
    private Track track;
    /**
     * Shared with the clip layout manager; a non-empty set makes drawingOrder look for a selected
     * child.
     */
    private Set<Integer> selectedClipIds;
    private TrackListener listener;
    private Animation blinkAnimation;
    private Animation pulseAnimation;
    private int backgroundColor;
    private int dividerColor;
    /**
     * Width of the divider edge left by itemDecoration.
     */
    private float trackSpacing;

    public interface TrackListener {
        void onVolumeChanged(int trackId, float volume);

        void onMuteChanged(int trackId, boolean muted);

        void onLockChanged(int trackId, boolean locked);
    }

    /**
     * The volume slider's click toggles mute, the lock button flips the lock, and a tap on the
     * lock overlay only plays the lock animation.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            int id = v.getId();
            if (id != R.id.volumeSlider) {
                switch (id) {
                    case R.id.lock_view:
                        playLockAnimation();
                        break;

                    case R.id.lock: {
                        int trackId = track.getId();
                        // The new lock state updates the controls, then the multitrack, then the
                        // listener.
                        boolean locked = !multiTrack.isTrackLocked(trackId);
                        setTrackLocked(locked);
                        multiTrack.setTrackLocked(trackId, locked);
                        listener.onLockChanged(trackId, locked);
                    }
                    break;
                }
            } else {
                int trackId = track.getId();
                // Muting is refused while the track is locked or master mute is on, and the icon
                // stays unchanged.
                if (multiTrack.isTrackLocked(trackId) || multiTrack.isMasterMuted()) {
                    return;
                }

                boolean trackMuted = !multiTrack.isTrackMuted(trackId);
                // An activated icon means the track is muted.
                volumeIcon.setActivated(trackMuted);
                multiTrack.setTrackMuted(trackId, trackMuted);
                listener.onMuteChanged(trackId, trackMuted);
            }
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public final boolean onLongClick(View view) {
            // A long press on the lock overlay also plays the animation; returning true consumes
            // the long press.
            if (view.getId() == R.id.lock_view) {
                playLockAnimation();
            }
            return true;
        }
    };

    private SliderButton.OnSliderListener sliderListener = new SliderButton.OnSliderListener() {
        @Override
        public final void onSlideStart() {
            int trackId = TrackView.this.track.getId();
            // Starting to drag on a muted track unmutes it in the multitrack and the icon, without
            // calling onMuteChanged.
            if (TrackView.this.multiTrack.isTrackMuted(trackId)) {
                TrackView.this.multiTrack.setTrackMuted(trackId, false);
                TrackView.this.volumeIcon.setActivated(false);
            }
        }

        @Override
        public final void onPositionChanged(int position, boolean fromUser) {
        }

        @Override
        public final void onSlideEnd(SliderButton sliderButton) {
            int trackId = TrackView.this.track.getId();
            // The slider runs 0 to 100, so position 75 sets volume 0.75; only the position at
            // slide end is applied.
            float volume = (float) sliderButton.getPosition() / 100.0f;

            TrackView.this.multiTrack.setTrackVolume(trackId, volume);
            TrackView.this.listener.onVolumeChanged(trackId, volume);
        }
    };

    public TrackView(Context context) {
        this(context, null);
    }

    private TrackView(Context context, AttributeSet attr) {
        this(context, null, 0);
    }

    private TrackView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, 0);
        // Child views must be inflated into this layout before the findViewById calls below.
        inflate(context, R.layout.merge_list_item_track, this);
        setBackgroundResource(R.color.common_background);
        defaultSamplesPerPixel = 200.0f;
        recyclerView = (RecyclerView) findViewById(R.id.track_view);
        lockButton = (ImageButton) findViewById(R.id.lock);
        volumeIcon = (ImageView) findViewById(R.id.volumeIcon);
        lockView = findViewById(R.id.lock_view);
        volumeSlider = (SliderButton) findViewById(R.id.volumeSlider);
        lockButton.setOnClickListener(clickListener);
        volumeSlider.setOnClickListener(clickListener);
        lockView.setOnClickListener(clickListener);
        lockView.setOnLongClickListener(longClickListener);
        // No item animator, so clip changes redraw at once without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(itemDecoration);
        // Lets drawingOrder raise a selected clip above its neighbours.
        recyclerView.setChildDrawingOrderCallback(drawingOrder);
        volumeSlider.setMin(0);
        volumeSlider.setMax(100);
        volumeSlider.setPopupImageDrawable(new SliderPopupDrawable(getContext()));
        volumeSlider.setInterceptTouchOnDown(true);
        volumeSlider.setOnSliderListener(sliderListener);
        clipLayoutManager = new ClipLayoutManager();
        clipAdapter = new ClipAdapter();
        backgroundColor = context.getResources().getColor(R.color.common_secondary_background);
        dividerColor = context.getResources().getColor(R.color.common_divider_color);
        trackSpacing = context.getResources().getDimension(R.dimen.audio_track_spacing);
        pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_up_and_down);
        blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_and_out);
        // The lock overlay is visible at alpha 0.9 only while the blink runs and goes back to
        // alpha 0 when it ends.
        blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
                lockView.setAlpha(0.9f);
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                lockView.setAlpha(0.0f);
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Draws over the clips a strip from x = 0 to the negated visible start of the clip layout
     * manager, clamped at 0: divider colour over the whole strip, then background over all but its
     * last trackSpacing pixels. With visible start -120 and spacing 4, the divider covers 0-120
     * and the background 0-116; a visible start at or above 0 draws nothing.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public final void onDrawOver(Canvas canvas, RecyclerView recyclerView) {
            float itemScrollOffset = -clipLayoutManager.getVisibleStart();
            itemScrollOffset = Math.max(itemScrollOffset, 0);
            canvas.save();
            canvas.clipRect(0, 0, itemScrollOffset, recyclerView.getHeight());
            canvas.drawColor(dividerColor);
            canvas.restore();
            canvas.save();
            canvas.clipRect(0, 0, itemScrollOffset - trackSpacing, recyclerView.getHeight());
            canvas.drawColor(backgroundColor);
            canvas.restore();
        }
    };

    private RecyclerView.ChildDrawingOrderCallback drawingOrder = new RecyclerView.ChildDrawingOrderCallback() {
        @Override
        public final int onGetChildDrawingOrder(int childCount, int i) {
            // Every child is cast to ClipView, and a child's isSelected state decides, not the
            // set's contents; the set only switches the scan on.
            if (selectedClipIds != null && !selectedClipIds.isEmpty()) {
                int drawnFirstSelectedClipIndex = childCount - 1;
                for (int drawnClipIndex = 0; drawnClipIndex < childCount; drawnClipIndex++) {
                    if (((ClipView) recyclerView.getChildAt(drawnClipIndex)).isSelected()) {
                        drawnFirstSelectedClipIndex = drawnClipIndex;
                        break;
                    }
                }

                // the first selected clip is drawn last, the ones after it shift one slot down
                if (i == childCount - 1) {
                    i = drawnFirstSelectedClipIndex;
                } else if (i >= drawnFirstSelectedClipIndex) {
                    i += 1;
                }
            }

            return i;
        }
    };

    public final void setTrackViewListener(TrackListener trackListener) {
        listener = trackListener;
    }

    public final void setDefaultSamplesPerPixel(float defSamplesPerPixel) {
        defaultSamplesPerPixel = defSamplesPerPixel;
    }

    public final void setMultiTrack(MultiTrack multiTrack) {
        this.multiTrack = multiTrack;
    }

    public final void setTrack(Track track) {
        // Passing the same Track instance again returns early and does not refresh the controls.
        if (this.track == track) {
            return;
        }

        this.track = track;
        // Zoom falls back to the default only if no positive scale has been set yet.
        if (samplesPerPixel <= 0.0f) {
            samplesPerPixel = defaultSamplesPerPixel;
            clipLayoutManager.setSamplesPerPixel(samplesPerPixel);
        }

        this.clipLayoutManager.multiTrack = this.multiTrack;
        this.clipLayoutManager.track = this.track;
        // The layout manager and adapter are reattached for each new track, so the clip list is
        // rebuilt from the new source.
        clipAdapter.setSource(this.multiTrack, this.track);
        recyclerView.setLayoutManager(this.clipLayoutManager);
        recyclerView.setAdapter(clipAdapter);
        setVolume(this.track.getVolume());
        // The icon shows muted when either the track or the master is muted.
        volumeIcon.setActivated(this.track.isMuted() || this.multiTrack.isMasterMuted());
        setTrackLocked(this.track.isLocked());
    }

    public final void setSamplesPerPixel(float samplesPerPixel) {
        this.samplesPerPixel = samplesPerPixel;
        clipLayoutManager.setSamplesPerPixel(samplesPerPixel);
        // Layout is requested so clips are placed again at the new scale.
        requestLayout();
        invalidate();
    }

    public final void setSelectedClipIds(Set<Integer> selectedClipIds) {
        this.selectedClipIds = selectedClipIds;
        clipLayoutManager.selectedClipIds = selectedClipIds;
    }

    public final void setHiddenClipIds(Set<Integer> hiddenClipIds) {
        clipLayoutManager.hiddenClipIds = hiddenClipIds;
    }

    public final void setMultiTrackViewListener(MultiTrackView.TrackListener trackListener) {
        clipAdapter.clickListener = trackListener;
    }

    public final void setScrollStart(int start) {
        // TracksLayoutManager sets this to half its own width before the row is attached.
        clipLayoutManager.scrollBase = start;
    }

    public final ClipAdapter getAdapter() {
        return clipAdapter;
    }

    public final RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public final void playLockAnimation() {
        lockView.startAnimation(blinkAnimation);
        lockButton.startAnimation(pulseAnimation);
    }

    private void setTrackLocked(boolean locked) {
        // The slider is disabled while locked or master muted, but the icon dims to 0.25 only for
        // the lock.
        volumeSlider.setSliderDisabled(locked || multiTrack.isMasterMuted());
        volumeIcon.setAlpha(locked ? 0.25f : 1.0f);
        lockButton.setActivated(locked);
        lockView.setVisibility(locked ? View.VISIBLE : View.GONE);
    }

    private void setVolume(float volume) {
        // Truncates, so volume 0.756 becomes position 75.
        int position = (int) (volume * 100.0f);
        volumeSlider.setPosition(position);
    }

    @Override
    public final void scrollTo(int x, int y) {
        // Turns an absolute x into a relative scrollBy from the clip layout manager's current
        // offset; y is ignored.
        recyclerView.scrollBy(x - clipLayoutManager.scrollOffset, 0);
    }
}
