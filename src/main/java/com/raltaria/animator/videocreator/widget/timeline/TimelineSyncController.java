/*
 * Keeps a horizontally scrolling frames timeline in step with either an audio waveform timeline or
 * an attached multi-track view, and drives a fast-scroller thumb. Offsets pass between lists
 * through shared scale factors: frame pixels times framesScale and audio pixels times audioScale
 * (or the multi-track getScale) land in one common time unit, and that unit times 44100 gives the
 * sample positions reported to the listener. A single scroll listener and a single touch listener
 * serve every list. scrollState records which list the user is driving, so only that list pushes
 * its offset to the others, and scrollType brackets the start and end callbacks to the
 * TimelineScrollListener.
 */
package com.raltaria.animator.videocreator.widget.timeline;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.widget.FastScrollerView;
import com.raltaria.animator.videocreator.widget.adapter.TimelineAdapter;
import com.raltaria.animator.videocreator.widget.adapter.WaveformPagerAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class TimelineSyncController implements FastScrollerView.FastScrollListener {
    private Activity activity;
    public RecyclerView framesTimeline;
    public FramesTimelineLayoutManager framesLayoutManager;
    public WaveformPagerAdapter trackData;
    /**
     * Converts audio-view pixels to the common time unit as 1 / (200 * density), so 200 dp of
     * waveform is one unit; at density 2 this is 1/400.
     */
    public float audioScale;
    public int frameWidth;
    public TimelineAdapter framesAdapter;
    public RecyclerView audioTimeline;
    public FastScrollerView fastScroller;
    MultiTrackSyncTarget multiTrackView;
    public float zoomLevel;
    ScrollType scrollType;
    /**
     * Converts frame-view pixels to the common time unit, so that visibleFrames frame strides
     * equal one unit; it is recomputed by updateDimensions.
     */
    float framesScale;
    /**
     * Largest allowed audio scroll offset, set when an audio drag starts so the waveform cannot be
     * dragged past the end of the frames.
     */
    int maxAudioScroll;
    /**
     * Which list the user is currently driving; only that list's scroll events propagate offsets
     * to the others.
     */
    ScrollState scrollState;
    /**
     * Set to 1 when a drag begins and cleared on idle, so a second list entering the dragging
     * state during the same gesture does not take over scrollState.
     */
    int scrollGuard;
    int frameDividerSize;
    TimelineScrollListener timelineListener;
    /**
     * When true, drags neither show nor hide the fast scroller.
     */
    boolean fadeEnabled;
    private int visibleFrames;
    /**
     * The last selected frame and sample position that were reported, so the listener hears only
     * about changes.
     */
    int lastFrame;
    long lastSamplePosition;

    FramesTimelineLayoutManager.ScrollListener layoutListener = new FramesTimelineLayoutManager.ScrollListener() {
    };

    /**
     * On ACTION_DOWN, stops the flings of the lists that are not being touched, so a fling that is
     * still running cannot fight the new drag.
     */
    private RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // Returning true routes the rest of the gesture to the empty onTouchEvent below,
                // so touches on the lists are swallowed while the fast scroller owns scrolling.
                if (ScrollState.SCROLL_STATE_SCROLLING_FAST == scrollState)
                    return true;
                if (framesTimeline == rv) {
                    audioTimeline.stopScroll();
                    if (multiTrackView != null)
                        multiTrackView.getRecyclerView().stopScroll();
                } else if (audioTimeline == rv) {
                    framesTimeline.stopScroll();
                } else if ((multiTrackView != null) && (multiTrackView.getRecyclerView() == rv)) {
                    framesTimeline.stopScroll();
                }
            }
            // Not intercepting leaves the RecyclerView's own drag handling in place.
            return false;
        }

        @Override
        public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        @Override
        public final void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public final void onScrollStateChanged(RecyclerView rv, int newState) {
            if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                // only respond if no drag is already in progress
                if (0 == scrollGuard) {
                    scrollGuard = 1;

                    if (framesTimeline == rv) {
                        scrollState = ScrollState.SCROLL_STATE_SCROLLING_FRAMES;
                        audioTimeline.stopScroll();
                    } else if (audioTimeline == rv) {
                        scrollState = ScrollState.SCROLL_STATE_SCROLLING_AUDIO;

                        framesTimeline.stopScroll();

                        // Restrict the range of scrolling for audio view if a user drags the audio timeline
                        int scrollableTotalWidth = framesAdapter.frameCount * (frameWidth + frameDividerSize);
                        // Maps that width into audio pixels: with framesScale 1/640 and audioScale
                        // 1/400, 6400 / 640 * 400 = 4000.
                        int lastPossibleScrollPosition = Math.round(scrollableTotalWidth * framesScale / audioScale);
                        maxAudioScroll = lastPossibleScrollPosition;
                    } else if ((multiTrackView != null) && (multiTrackView.getRecyclerView() == rv)) {
                        scrollState = ScrollState.SCROLL_STATE_SCROLLING_MULTITRACKVIEW;
                        framesTimeline.stopScroll();
                    }

                    // Only the first drag of a gesture that is not already a fast scroll reports
                    // onScrollStart; the fast scroller is repositioned before it fades in so it
                    // does not appear at a stale spot.
                    if (ScrollType.TIMELINE_SCROLL_TYPE_NONE == scrollType) {
                        if (!fadeEnabled) {
                            int scrollRange = framesTimeline.computeHorizontalScrollRange();
                            // A zero range, for example with no frames, would divide by zero, so
                            // the position falls back to 0.
                            float fastScrollerPosition = (scrollRange > 0) ? framesTimeline.computeHorizontalScrollOffset() / (float) scrollRange : 0f;
                            fastScroller.setScrollPosition(fastScrollerPosition);
                            fastScroller.fadeIn();
                        }

                        scrollType = ScrollType.TIMELINE_SCROLL_TYPE_NORMAL;
                        timelineListener.onScrollStart(scrollType);
                    }
                }
            } else if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                // Once any list goes idle, a new drag may claim the guard again.
                scrollGuard = 0;

                if (framesTimeline == rv) { // FRAMES view
                    if (ScrollState.SCROLL_STATE_SCROLLING_FRAMES == scrollState) {
                        // Playhead tracking aligns the audio to the centre of the selected frame
                        // rather than to the raw pixel offset where the drag stopped.
                        syncAudioToFrames(true);
                        scrollState = ScrollState.SCROLL_STATE_IDLE;
                    }
                } else if (audioTimeline == rv) { // AUDIO view
                    if (ScrollState.SCROLL_STATE_SCROLLING_AUDIO == scrollState) {
                        int audioOffset = audioTimeline.computeHorizontalScrollOffset();

                        if (audioOffset > maxAudioScroll) {
                            audioTimeline.stopScroll();
                            // The listener is taken off around the corrective scrollBy because
                            // scrollBy dispatches onScrolled, which would re-enter this clamp.
                            audioTimeline.removeOnScrollListener(scrollListener);
                            audioTimeline.scrollBy(maxAudioScroll - audioOffset, 0);
                            audioTimeline.addOnScrollListener(scrollListener);
                            audioOffset = maxAudioScroll;
                        }

                        // Inverse of syncAudioToFrames: audio pixels back to frame pixels, minus
                        // half a frame for the centring that direction adds. With audioOffset 400
                        // this gives 400 / 400 * 640 - 30 = 610.
                        int frameOffset = Math.round(audioOffset * audioScale / framesScale) - frameWidth / 2;
                        // RecyclerView has no absolute scroll-to-offset, so the target offset
                        // becomes a delta from the current one.
                        framesTimeline.scrollBy(frameOffset - framesTimeline.computeHorizontalScrollOffset(), 0);

                        scrollState = ScrollState.SCROLL_STATE_IDLE;
                    }
                } else if ((multiTrackView != null) && (multiTrackView.getRecyclerView() == rv)) { // MULTITRACK view
                    if (ScrollState.SCROLL_STATE_SCROLLING_MULTITRACKVIEW == scrollState) {
                        syncFramesToMultiTrack();
                        scrollState = ScrollState.SCROLL_STATE_IDLE;
                    }
                }

                // The end callback fires once, only after the driving list has settled and only
                // for a scroll that reported a start.
                if ((ScrollState.SCROLL_STATE_IDLE == scrollState) && (ScrollType.TIMELINE_SCROLL_TYPE_NONE != scrollType)) {
                    timelineListener.onScrollEnd(scrollType);
                    scrollType = ScrollType.TIMELINE_SCROLL_TYPE_NONE;

                    if (!fadeEnabled)
                        fastScroller.scheduleHide(1000);
                }
            }
        }

        @Override
        public final void onScrolled(RecyclerView rv, int dx, int dy) {
            if (framesTimeline == rv) { // FRAMES view
                // Frame movement from a drag or from the fast scroller is pushed to the
                // multi-track view when one is attached, and otherwise to the audio view.
                if ((ScrollState.SCROLL_STATE_SCROLLING_FRAMES == scrollState) || (ScrollState.SCROLL_STATE_SCROLLING_FAST == scrollState)) {
                    if (multiTrackView == null)
                        syncAudioToFrames(false);
                    else
                        syncMultiTrackToFrames();
                }

                // Skipped during fast scrolling because the thumb itself is then the source of the
                // position.
                if ((ScrollState.SCROLL_STATE_SCROLLING_FAST != scrollState) && (multiTrackView == null)) {
                    int scrollRange = framesTimeline.computeHorizontalScrollRange();
                    float fastScrollerPosition = (scrollRange > 0) ? framesTimeline.computeHorizontalScrollOffset() / (float) scrollRange : 0f;
                    fastScroller.setScrollPosition(fastScrollerPosition);
                }

                // The selected frame comes from the layout manager and is reported only when it
                // differs from the last one.
                int frameOffset = framesLayoutManager.selectedPosition;
                if (lastFrame != frameOffset) {
                    lastFrame = frameOffset;
                    timelineListener.onFramesOffsetChanged(scrollType, frameOffset);
                }
            } else if (audioTimeline == rv) { // AUDIO view
                if (ScrollState.SCROLL_STATE_SCROLLING_AUDIO == scrollState) {
                    int audioOffset = audioTimeline.computeHorizontalScrollOffset();

                    // The same clamp as on idle, applied on every scroll step so a fling cannot
                    // carry the waveform past the end of the frames.
                    if (audioOffset > maxAudioScroll) {
                        audioTimeline.stopScroll();
                        audioTimeline.removeOnScrollListener(scrollListener);
                        audioTimeline.scrollBy(maxAudioScroll - audioOffset, 0);
                        audioTimeline.addOnScrollListener(scrollListener);
                        audioOffset = maxAudioScroll;
                    }

                    int frameOffset = Math.round(audioOffset * audioScale / framesScale) - frameWidth / 2;
                    framesTimeline.scrollBy(frameOffset - framesTimeline.computeHorizontalScrollOffset(), 0);
                }

                // Reported for any audio movement, including syncs driven by the frames list; for
                // example offset 400 * (1/400) * 44100 = 44100.
                long samplePosition = Math.round(audioTimeline.computeHorizontalScrollOffset() * audioScale * 44100.0f);
                if (samplePosition != lastSamplePosition) {
                    lastSamplePosition = samplePosition;
                    timelineListener.onAudioOffsetChanged(scrollType, samplePosition);
                }
            } else if ((multiTrackView != null) && (multiTrackView.getRecyclerView() == rv)) { // MULTITRACK view
                if (ScrollState.SCROLL_STATE_SCROLLING_MULTITRACKVIEW == scrollState)
                    syncFramesToMultiTrack();

                // The same sample conversion, using the multi-track view's own scale.
                long samplePosition = Math.round(multiTrackView.getRecyclerView().computeHorizontalScrollOffset() * multiTrackView.getScale() * 44100.0f);
                if (samplePosition != lastSamplePosition) {
                    lastSamplePosition = samplePosition;
                    timelineListener.onAudioOffsetChanged(scrollType, samplePosition);
                }
            }
        }
    };

    enum ScrollState {
        SCROLL_STATE_IDLE,
        SCROLL_STATE_SCROLLING_FRAMES,
        SCROLL_STATE_SCROLLING_AUDIO,
        SCROLL_STATE_SCROLLING_FAST,
        SCROLL_STATE_SCROLLING_MULTITRACKVIEW
    }

    public enum ScrollType {
        TIMELINE_SCROLL_TYPE_NONE,
        TIMELINE_SCROLL_TYPE_NORMAL,
        TIMELINE_SCROLL_TYPE_FAST
    }

    public enum SyncMode {
        NONE,
        SYNC_MULTITRACKVIEW_TO_FRAMES_TIMELINE,
        SYNC_FRAMES_TIMELINE_TO_MULTITRACKVIEW
    }

    public interface TimelineScrollListener {
        void onScrollStart(ScrollType scrollType);

        void onFramesOffsetChanged(ScrollType scrollType, int framesOffset);

        void onAudioOffsetChanged(ScrollType scrollType, long audioOffset);

        void onScrollEnd(ScrollType scrollType);
    }

    /**
     * A scrollable list plus its pixels-to-time-unit scale, which plays the same role for this
     * view as audioScale does for the audio view.
     */
    public abstract static class MultiTrackSyncTarget {
        public abstract float getScale();

        public abstract RecyclerView getRecyclerView();
    }

    /**
     * Expects the activity layout to contain the frames, audio and fast-scroll views; it wires the
     * shared listeners onto the frames and audio lists.
     */
    public TimelineSyncController(Activity activityContext, TimelineScrollListener l) {
        activity = activityContext;
        timelineListener = l;
        fadeEnabled = false;
        scrollGuard = 0;
        scrollState = ScrollState.SCROLL_STATE_IDLE;
        scrollType = ScrollType.TIMELINE_SCROLL_TYPE_NONE;

        Resources resources = activity.getResources();
        float dpi = resources.getDisplayMetrics().density;
        frameDividerSize = resources.getDimensionPixelSize(R.dimen.timeline_frame_divider_size);
        audioScale = 1.0f / (200.0f * dpi);

        framesTimeline = (RecyclerView) activity.findViewById(R.id.framesTimeline);
        audioTimeline = (RecyclerView) activity.findViewById(R.id.audioTimeline);
        fastScroller = (FastScrollerView) activity.findViewById(R.id.timelineFastScroll);
        fastScroller.setOnFastScrollListener(this);

        FramesTimelineLayoutManager timelineLayoutManager = new FramesTimelineLayoutManager(activity);
        timelineLayoutManager.setCentered(true);
        framesLayoutManager = timelineLayoutManager;
        framesTimeline.setLayoutManager(framesLayoutManager);
        // The decoration adds frameDividerSize between items, which is why every offset
        // calculation uses a stride of frameWidth + frameDividerSize.
        framesTimeline.addItemDecoration(new SpacingItemDecoration(frameDividerSize));
        framesTimeline.addOnScrollListener(scrollListener);
        framesTimeline.addOnItemTouchListener(touchListener);

        ((SimpleItemAnimator) framesTimeline.getItemAnimator()).setSupportsChangeAnimations(false);
        framesLayoutManager.scrollListener = layoutListener;

        AudioTimelineLayoutManager audioLayoutManager = new AudioTimelineLayoutManager(activity);
        audioTimeline.setItemAnimator(null);
        audioTimeline.setLayoutManager(audioLayoutManager);
        audioTimeline.addOnScrollListener(scrollListener);
        audioTimeline.addOnItemTouchListener(touchListener);
    }

    /**
     * Stores the zoom and the visible count, then recomputes the widths; the adapter is updated
     * and re-set only when the zoom or frame width actually changed and an adapter exists.
     */
    public final void setZoomLevel(float zoom, int visibleItemCount) {
        int oldFrameWidth = frameWidth;
        float oldZoomLevel = zoomLevel;

        zoomLevel = zoom;
        visibleFrames = visibleItemCount;
        updateDimensions();

        if (((zoomLevel != oldZoomLevel) || (frameWidth != oldFrameWidth)) && (framesAdapter != null)) {
            framesAdapter.setOpacity(zoomLevel);
            framesAdapter.frameWidth = frameWidth;
            // Setting the adapter again makes the list rebind every item with the new frame width.
            framesTimeline.setAdapter(framesAdapter);
        }
    }

    /**
     * Switches syncing from the audio view to the target: the audio view stops receiving the
     * shared listener, the frames list is no longer centred, and the chosen SyncMode aligns one
     * side before the target's listeners are attached. NONE leaves both lists where they are.
     */
    public final void attachMultiTrackView(MultiTrackSyncTarget target, SyncMode syncMode) {
        // remove audio listener
        audioTimeline.removeOnScrollListener(scrollListener);

        framesLayoutManager.setCentered(false);

        multiTrackView = target;

        // synchronize scrolling
        if (SyncMode.SYNC_MULTITRACKVIEW_TO_FRAMES_TIMELINE == syncMode) {
            // synchronize to frames
            syncMultiTrackToFrames();
        } else if (SyncMode.SYNC_FRAMES_TIMELINE_TO_MULTITRACKVIEW == syncMode) {
            // synchronize to multitrack view
            syncFramesToMultiTrack();
        }

        target.getRecyclerView().addOnScrollListener(scrollListener);
        target.getRecyclerView().addOnItemTouchListener(touchListener);
    }

    /**
     * Reverses attachMultiTrackView: the target's listeners are removed, centring is restored, and
     * the audio view is realigned to the frames before its scroll listener is added back.
     */
    public final void detachMultiTrackView(MultiTrackSyncTarget target) {
        target.getRecyclerView().removeOnItemTouchListener(touchListener);
        target.getRecyclerView().removeOnScrollListener(scrollListener);

        multiTrackView = null;

        framesLayoutManager.setCentered(true);

        syncAudioToFrames(false);

        audioTimeline.addOnScrollListener(scrollListener);
    }

    public final void stopScrolling() {
        framesTimeline.stopScroll();
        audioTimeline.stopScroll();

        if (multiTrackView != null)
            multiTrackView.getRecyclerView().stopScroll();
    }

    /**
     * Audio is aligned from the selected frame index rather than the measured offset; the
     * multi-track sync does nothing when no view is attached.
     */
    public final void scrollToFrame(int index) {
        framesLayoutManager.scrollToPosition(index);
        syncAudioToFrames(true);
        syncMultiTrackToFrames();
    }

    /**
     * Enabling hides the fast scroller at once; disabling does not show it again until the next
     * drag.
     */
    public final void setFadeEnabled(boolean enable) {
        fadeEnabled = enable;
        if (enable)
            fastScroller.scheduleHide(0);
    }

    /**
     * Needs visibleFrames to have been set through setZoomLevel before framesScale is meaningful.
     */
    public void updateDimensions() {
        Resources resources = activity.getResources();

        // Clamps the zoom to the range 1 to 16/9.
        float zoomRatio = Math.max(1f, Math.min(16f/9f, zoomLevel));
        float frameBaseWidth = resources.getDimension(R.dimen.frames_timeline_height);
        float padding = 2 * resources.getDimension(R.dimen.timeline_frame_padding);

        // Only the inner part of a frame is scaled, not its padding: base 80, padding 8 and zoom
        // 1.5 give (80 - 8) * 1.5 + 8 = 116.
        frameWidth = (int) ((frameBaseWidth - padding) * zoomRatio + padding);

        framesScale = 1f / ((frameWidth + frameDividerSize) * visibleFrames);
    }

    /**
     * Uses the raw frame offset with no half-frame centring, which suits the uncentred layout used
     * while a multi-track view is attached. Offset 640 at framesScale 1/640 with a target scale of
     * 1/400 scrolls the target to 400.
     */
    public void syncMultiTrackToFrames() {
        if (multiTrackView != null) {
            RecyclerView target = multiTrackView.getRecyclerView();
            int offset = framesTimeline.computeHorizontalScrollOffset();

            // convert offset to position for multitrack view
            int multiTrackOffset = Math.round(offset * framesScale / multiTrackView.getScale());
            int scrollDelta = multiTrackOffset - target.computeHorizontalScrollOffset();
            target.scrollBy(scrollDelta, 0);
        }
    }

    void syncFramesToMultiTrack() {
        // Until the selected frame is laid out its offset reads 0; the pending layout brings it in.
        if (multiTrackView != null && framesLayoutManager.findViewByPosition(framesLayoutManager.selectedPosition) != null) {
            RecyclerView target = multiTrackView.getRecyclerView();

            int scrollableTotalWidth = framesAdapter.frameCount * (frameWidth + frameDividerSize);

            // convert offset to position for timeline view, limited to the total frames width
            int multiTrackOffset = target.computeHorizontalScrollOffset();
            // For example, a multi-track offset of 400 at scale 1/400 and framesScale 1/640 gives
            // 640 frame pixels, capped at the total frames width.
            int framesTimelineOffset = Math.round(multiTrackOffset * multiTrackView.getScale() / framesScale);
            int offset = scrollableTotalWidth < framesTimelineOffset ? scrollableTotalWidth : framesTimelineOffset;

            int scrollDelta = offset - framesTimeline.computeHorizontalScrollOffset();
            framesTimeline.scrollBy(scrollDelta, 0);
        }
    }

    /**
     * With playheadTracking, or when the measured offset is 0, the offset is rebuilt from the
     * selected index: index 5 at stride 64 gives 320, plus half of a 60 px frame gives 350, which
     * maps to round(350 / 640 * 400) = 219 audio pixels.
     */
    public void syncAudioToFrames(boolean playheadTracking) {
        int framesTimelineOffset = framesTimeline.computeHorizontalScrollOffset();
        if (playheadTracking || (framesTimelineOffset == 0)) {
            int selectedFramePosition = framesLayoutManager.selectedPosition;
            framesTimelineOffset = selectedFramePosition * (frameWidth + frameDividerSize);
        }

        // compute x coordinate in pixel at center of current frame at current zoom level
        // then convert offset to position for audio view
        framesTimelineOffset += Math.round(frameWidth / 2f);
        int audioTimelineOffset = Math.round(framesTimelineOffset * framesScale / audioScale);
        int scrollDelta = audioTimelineOffset - audioTimeline.computeHorizontalScrollOffset();
        audioTimeline.scrollBy(scrollDelta, 0);
    }

    /**
     * Called when the fast-scroller thumb is grabbed. Any normal scroll in progress is ended first
     * so the listener always sees matching start and end pairs.
     */
    @Override
    public final void onScrollStarted() {
        audioTimeline.stopScroll();
        framesTimeline.stopScroll();

        if (ScrollType.TIMELINE_SCROLL_TYPE_NORMAL == scrollType) {
            timelineListener.onScrollEnd(scrollType);
        }

        // Show an indicator and disable scrollings
        scrollState = ScrollState.SCROLL_STATE_SCROLLING_FAST;
        scrollType = ScrollType.TIMELINE_SCROLL_TYPE_FAST;
        fastScroller.fadeIn();
        timelineListener.onScrollStart(scrollType);
    }

    @Override
    public final void onScrollEnded() {
        if (ScrollType.TIMELINE_SCROLL_TYPE_FAST == scrollType) {
            timelineListener.onScrollEnd(scrollType);

            scrollState = ScrollState.SCROLL_STATE_IDLE;
            scrollType = ScrollType.TIMELINE_SCROLL_TYPE_NONE;
            fastScroller.scheduleHide(1000);
        }
    }

    @Override
    public final void onScrollPositionChanged(float ratio) {
        int frameCount = framesAdapter.frameCount;
        int fastScrollCurrentPosition = (int) (frameCount * ratio);

        if (framesLayoutManager.selectedPosition != fastScrollCurrentPosition) {
            framesLayoutManager.scrollToPosition(fastScrollCurrentPosition);
            syncAudioToFrames(true);
        }
    }

    /**
     * Wraps a playhead-tracking audio sync in a Runnable so it can be queued to run later instead
     * of immediately.
     */
    public static final class SyncAudioTask implements Runnable {
        final TimelineSyncController controller;

        public SyncAudioTask(TimelineSyncController controller) {
            this.controller = controller;
        }

        @Override
        public final void run() {
            this.controller.syncAudioToFrames(true);
        }
    }
}
