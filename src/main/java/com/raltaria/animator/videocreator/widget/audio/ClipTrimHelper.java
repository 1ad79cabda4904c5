package com.raltaria.animator.videocreator.widget.audio;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.raltaria.animator.videocreator.widget.audio.clip.ClipView;
import com.raltaria.animator.videocreator.widget.audio.track.TrackView;
import com.raltaria.animator.videocreator.widget.audio.track.TracksLayoutManager;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.audio.Clip;
import com.bravetro.fclib.audio.MultiTrack;

/**
 * Implements clip trim action for a clip item into a {@link MultiTrackView}.
 *
 * <p>
 * Recognizes a finger down on a track's clip's trimmable start or end area and then handles all
 * associated gestures (drag, release) for trimming. Calculates previewed trim during drag and
 * performs the actual trim on release.
 */

public final class ClipTrimHelper implements RecyclerView.OnChildAttachStateChangeListener,
        RecyclerView.OnItemTouchListener, MultiTrackView.ZoomListener {
    /** Target track view we are attached to. */
    public MultiTrackView trackView;

    /** Reference to the track's layout manager. */
    public TracksLayoutManager trackLayoutManager;
    /** MultiTrack being trimmed. */
    private MultiTrack multiTrack;
    /** Rectangle used for getting child's bounds in the track coordinate system. */
    private Rect clipBounds;

    /** Internal used to track trimming state and is set true when a trim is in progress. */
    private boolean trimming;
    /** Track id we are currently trimming into. */
    private int selectedTrackId;

    /** Selected {@link ClipView} under trim. If no clip is selected it is set to NULL. */
    ClipView selectedClipView;

    /** Selected {@link Clip} being trimmed. */
    Clip selectedClip;

    /** Contains the {@link MotionEvent#ACTION_DOWN} touch event x coordinate. */
    private float downX;
    /** Contains the {@link MotionEvent#ACTION_DOWN} touch event y coordinate. */
    private float downY;
    /** Used to track move actions of an in progress trim. */
    private float touchStartX;
    /** Internal flag used to track action state and signal ignore move. */
    private boolean moveIgnored;
    /** Touch slop used to tell actual swipes from taps. */
    private int touchSlop;

    /** Clip edge where dragging takes place (START [1], END [2]). */
    private int trimEdge = TRIM_EDGE_NONE;
    /** Edge x position used to trim (raw) as anchor. */
    private int trimAnchorX;

    /** Hotspot width used for detecting trim areas in clip start/end zones. */
    private int trimHandleWidth;

    /** Used to provide snap feedback. */
    private Vibrator vibrator;

    /**
     * Constructor
     *
     * @param context   An initialized Context.
     * @param multiTrack    Target MultiTrack to be trimmed when a clip item is selected.
     */
    public ClipTrimHelper(Context context, MultiTrack multiTrack) {
        // The MultiTrack is fixed for the helper's lifetime; trackView and trackLayoutManager are
        // public fields that must be set before any touch or selection arrives.
        this.multiTrack = multiTrack;
        clipBounds = new Rect();
        trimHandleWidth = context.getResources().getDimensionPixelSize(
                R.dimen.audio_clip_trim_handle_hotspot_width);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Check if a clip is selected.
     *
     * @param clipId    Clip id to check if selected.
     * @return          True if selectedClip matches id, otherwise false.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isClipSelected(int clipId) {
        // A null selection never matches, so selectClip(-1) with nothing selected returns early as
        // a no-op.
        return selectedClip != null && clipId == selectedClip.getId();
    }

    /**
     * Select clip for trimming.
     *
     * @param clipId    Clip id to select or '-1' to clear current.
     */
    public void selectClip(int clipId) {
        // Reselecting the current clip does nothing, which keeps the attach listener from being
        // added twice for the same selection.
        if (isClipSelected(clipId) || null == trackView) {
            return;
        }

        // The old highlight is cleared while selectedClip still points at the previous clip, so
        // this must run before selectedClip is reassigned.
        setClipHighlighted(false);

        selectedTrackId = multiTrack.getTrackIdByClipId(clipId);
        selectedClip = multiTrack.getTrackClipById(selectedTrackId, clipId);
        // An unknown id, including -1, clears the selection and cancels any trim, but leaves clip
        // listeners added by earlier selections in place.
        if (null == selectedClip) {
            selectedClipView = null;
            clipBounds.setEmpty();
            trimming = false;
            return;
        }

        selectedClipView = null;
        TrackView trackView = findTrackView(selectedTrackId);
        if (null != trackView) {
            // Only attached clip views are searched; if the clip is scrolled off screen
            // selectedClipView stays null until the child attach listener finds it.
            final int n = trackView.getRecyclerView().getChildCount();
            for (int i=0; i<n; i++) {
                View child = trackView.getRecyclerView().getChildAt(i);
                if (child.getId() == clipId) {
                    selectedClipView = (ClipView) child;
                    break;
                }
            }
        }

        // Listen for track's clips attach/detach to get notified when selectedClipView is updated.
        RecyclerView clipListView = null != trackView ? trackView.getRecyclerView() : null;
        if (null != clipListView) {
            clipListView.addOnChildAttachStateChangeListener(childAttachListener);
        }

        if (null != selectedClipView) {
            // Highlighting needs the clip view to be attached; a clip without a view stays
            // selected but unhighlighted.
            setClipHighlighted(true);
        }
    }

    /**
     * Set selected clip as highlighted within {@link MultiTrackView}.
     *
     * @param highlighted   True to set highlighted or false to clear highlight.
     */
    private void setClipHighlighted(boolean highlighted) {
        if (null == selectedClip) {
            return;
        }

        MultiTrackView view = trackView;
        final int clipId = selectedClip.getId();
        if (highlighted) {
            // highlightedClipIds is keyed by clip id rather than view, so the highlight survives
            // view recycling and is applied again on rebind.
            view.selectedClipIds.add(clipId);
        } else {
            view.selectedClipIds.remove(clipId);
        }

        // Refresh the clip item so it redraws with the new highlight state
        final int trackId = view.multiTrack.getTrackIdByClipId(clipId);
        TrackView track = view.findTrackView(trackId);
        if (null != track) {
            // Rebinding one adapter item is enough, since only that clip's highlight changed.
            track.getAdapter().notifyItemChanged(view.multiTrack.getTrackClipIndex(trackId, clipId));
        }
    }

    /**
     * Child attach listener used to update {@link #selectedClipView} only when items are
     * attached/detached.
     */
    private RecyclerView.OnChildAttachStateChangeListener childAttachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View child) {
            // Clip views are matched by view id equal to the clip id, so a recycled view rebound
            // to the selected clip is picked up here.
            if (null != selectedClip && child.getId() == selectedClip.getId()) {
                selectedClipView = (ClipView) child;
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View child) {
            if (null != selectedClip && child.getId() == selectedClip.getId()) {
                // Dropping the reference once the view leaves the window stops preview offsets
                // from being written into a view that may be reused for another clip.
                selectedClipView = null;
            }
        }
    };

    /**
     * Preview trim for a selected clip.
     *
     * <p>
     * This will only set the preview offsets and will not perform an actual trim.
     *
     * @param touchX        Touch x position.
     */
    private void previewTrim (float touchX) {
        final Rect ca = clipBounds;
        Clip clip = selectedClip;
        final int clipId = clip.getId();
        final int trackId = multiTrack.getTrackIdByClipId(clipId);
        // The new edge position is the anchor moved by the finger's travel since the trim began;
        // an anchor of 500 px with the finger moved from 120 to 90 gives 470 px.
        final int x = (int)(trimAnchorX + (touchX - touchStartX));
        // A one element array lets previewTrim report, as an out parameter, whether snapping
        // changed the result.
        final boolean[] snapAffected = new boolean[1];
        if (trimEdge == TRIM_EDGE_START) {
            long previewStart = multiTrack.previewTrimClipStart(
                    trackId, clipId, trackLayoutManager.getTimeAt(x), 0, snapAffected);
            // A negative return is treated as an error code, so the bounds and offsets keep their
            // last valid preview.
            if (0 > previewStart) {
                Log.e("ItemTrimHelper", "previewTrim() ->" +
                        " ERROR: previewTrimClipStart() failed! e" + previewStart);
            } else {
                ca.left = trackLayoutManager.getOffsetForTime(previewStart);
                // The start offset is relative to the clip's current track position, so it is 0
                // when the previewed start has not moved.
                selectedClipView.setPreviewOffsetStart(previewStart - clip.getTrackPosition());
            }
        } else if (trimEdge == TRIM_EDGE_END) {
            long previewEnd = multiTrack.previewTrimClipEnd(
                    trackId, clipId, trackLayoutManager.getTimeAt(x), 0, snapAffected);
            if (0 > previewEnd) {
                Log.e("ItemTrimHelper", "previewTrim() ->" +
                        " ERROR: previewTrimClipEnd() failed! e" + previewEnd);
            } else {
                ca.right = trackLayoutManager.getOffsetForTime(previewEnd);
                // The end offset is relative to the clip's current end, position plus duration,
                // and is negative when the clip is shortened.
                selectedClipView.setPreviewOffsetEnd(previewEnd - (clip.getTrackPosition()+clip.getDuration()));
            }
        }

        // The duration shown comes from the previewed pixel width, so it carries the rounding of
        // the current zoom level.
        long newDuration = (long)(ca.width() * trackView.getSamplesPerPixel());
        selectedClipView.showDuration(newDuration, multiTrack.getSampleRate());
        selectedClipView.requestLayout();

        // Snap vibrate
        if (snapAffected[0]) {
            // Before API 26 only the millisecond vibrate call exists; from 26 a one shot effect
            // with an explicit amplitude is used.
            if (Build.VERSION_CODES.O > Build.VERSION.SDK_INT) {
                vibrator.vibrate(10);
            } else {
                vibrator.vibrate(VibrationEffect.createOneShot(
                        10,
                        191
                ));
            }
        }
    }

    /**
     * Handle trimming touch events.
     *
     * @param ev    {@link MotionEvent#ACTION_DOWN}, {@link MotionEvent#ACTION_MOVE},
     *              {@link MotionEvent#ACTION_UP}, etc.
     * @return      True if trimming is active or false otherwise.
     */
    private boolean handleTouch(MotionEvent ev) {
        // getAction() is compared without masking, so pointer down and up events of a second
        // finger match none of these cases.
        final int action = ev.getAction();

        float x = ev.getX();
        float y = ev.getY();
        if (!trimming) {
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    moveIgnored = false;
                    break;
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only horizontal movement past the touch slop starts a trim; once a drag is
                    // rejected, moveIgnored blocks retries until the gesture ends.
                    if (Math.abs(x - downX) > touchSlop && !moveIgnored) {
                        // Hit testing uses the down position, not the current one, so the trim
                        // handle is the one the finger first landed on.
                        x = downX;
                        y = downY;
                        int newTrimEdge = TRIM_EDGE_NONE;

                        if (selectedClipView != null) {
                            Rect ca = clipBounds;
                            computeClipBounds(ca);

                            // We may have a trimmable clip
                            final int handleHitMargin = Math.round((trimHandleWidth - selectedClipView.getTrimHandleWidth()) / 2.0f);
                            final int startHandleHotspotRightEdge = (selectedClipView.getLeft() - handleHitMargin) + trimHandleWidth;
                            final int endHandleHotspotLeftEdge = (selectedClipView.getRight() + handleHitMargin) - trimHandleWidth;

                            boolean withinClipRects = ca.top <=y && y <= ca.bottom
                                    && (selectedClipView.getLeft() - handleHitMargin) <= x && x <= (selectedClipView.getRight() + handleHitMargin);
                            // The end handle is tested first, so on a clip narrow enough for both
                            // hotspots to overlap, the end handle wins.
                            if (withinClipRects && endHandleHotspotLeftEdge <= x) {
                                // Clip end handle start
                                // IMPORTANT: Mark WHERE touch was made
                                touchStartX = x;

                                // Clear last result
                                multiTrack.previewClearClipSnapState();

                                // Anchored at right
                                newTrimEdge = TRIM_EDGE_END;
                                trimAnchorX = ca.right;
                            } else if (withinClipRects && x <= startHandleHotspotRightEdge) {
                                // Clip start handle start
                                // IMPORTANT: Mark WHERE touch was made
                                touchStartX = x;

                                // Clear last result
                                multiTrack.previewClearClipSnapState();

                                // Anchored at left
                                newTrimEdge = TRIM_EDGE_START;
                                trimAnchorX = ca.left;
                            }
                        }

                        trimEdge = newTrimEdge;
                        trimming = (newTrimEdge != TRIM_EDGE_NONE);
                        // If the drag missed both handles, the rest of this gesture is left to the
                        // RecyclerView for scrolling.
                        moveIgnored = !trimming;
                    }
                    break;
            }
        }

        if (trimming) {
            x = ev.getX();

            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // On the move that starts the trim, this runs straight away, so the preview
                    // starts at the anchor plus the travel beyond the slop.
                    previewTrim(x);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // One last preview on release brings clipBounds to the final finger position
                    // before it is committed.
                    previewTrim(x);

                    // commitTrim
                    final Rect ca = clipBounds;
                    Clip clip = selectedClip;
                    final int clipId = clip.getId();
                    final int trackId = multiTrack.getTrackIdByClipId(clipId);
                    if (trimEdge == TRIM_EDGE_START) {
                        // A false return from trimClipStartPosition is treated as success here,
                        // and true is logged as a failure.
                        if (!multiTrack.trimClipStartPosition(trackId, clipId, trackLayoutManager.getTimeAt(ca.left))) {
                            ca.left = (int)(trimAnchorX - selectedClipView.getTrimHandleWidth());
                        } else {
                            Log.e("ItemTrimHelper", "endTrim() ->" +
                                    " ERROR: trimClipStartPosition() failed!");
                        }
                    } else if (trimEdge == TRIM_EDGE_END) {
                        if (!multiTrack.trimClipEndPosition(trackId, clipId, trackLayoutManager.getTimeAt(ca.right))) {
                            ca.right = (int)(trimAnchorX + selectedClipView.getTrimHandleWidth());
                        } else {
                            Log.e("ItemTrimHelper", "endTrim() ->" +
                                    " ERROR: trimClipEndPosition() failed!");
                        }
                    }

                    // The trim state ends before the offsets are reset, so the invalidate below is
                    // skipped and this event returns false.
                    trimming = false;

                    // Clear any preview offset
                    selectedClipView.setPreviewOffsetStart(0);
                    selectedClipView.setPreviewOffsetEnd(0);

                    // After trim operations.
                    selectedClipView.showDuration(
                            multiTrack.getTrackClipById(trackId, clipId).getDuration(),
                            multiTrack.getSampleRate()
                    );
                    selectedClipView.requestLayout();

                    break;
            }
        }

        if (trimming) {
            trackView.postInvalidate();
        }

        return trimming;
    }

    /**
     * Finds the attached track view with the given track id.
     *
     * @return  The track view or null if it is not currently attached.
     */
    private TrackView findTrackView(int trackId) {
        // Only attached track rows are searched, so a track scrolled off screen returns null.
        final int n = trackView.getChildCount();
        for (int i=0; i<n; i++) {
            View child = trackView.getChildAt(i);
            if (child.getId() == trackId) {
                return (TrackView) child;
            }
        }

        return null;
    }

    /**
     * Computes the selected clip bounds within the {@link MultiTrackView} and sets them into out.
     */
    private void computeClipBounds(Rect out) {
        if (selectedClipView != null) {
            selectedClipView.measureHandleBounds(out, false);

            // Calculate clip rectangle within MultiTrack:
            final int left = (int)(selectedClipView.getLeft() + selectedClipView.getWaveformLeft());

            // We use "first visible item" to get a row offset (+/-)
            // based on the track index of the selected clip:
            final int selectedTrackIndex = multiTrack.getTrackIndexById(selectedTrackId);
            // Child 0 must exist; the top is extrapolated from the first visible row on the
            // assumption that every track row has the same decorated height.
            final View firstVisibleChild = trackView.getChildAt(0);
            final int firstVisibleItemIndex = trackView.getChildAdapterPosition(firstVisibleChild);
            final int trackViewHeight = trackLayoutManager.getDecoratedMeasuredHeight(firstVisibleChild);
            final int top = firstVisibleChild.getTop() + firstVisibleChild.getPaddingTop() +
                    ((selectedTrackIndex - firstVisibleItemIndex) * trackViewHeight);

            // Move rectangle into MultiTrack coordinate system
            out.offsetTo(left, top);
        }
    }

    /**
     * Used to observe all touch events so that we can capture them and implement
     * trimming gestures.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        handleTouch(e);
    }

    /**
     * Used to signal us about touch events so that we can finalize any pending action or prepare
     * for a new one.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return handleTouch(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A child that takes over touch handling cancels the trim and clears the selection,
        // without committing the preview.
        trimming = trimming && !disallowIntercept;
        if (!trimming) {
            selectClip(-1);
        }
    }

    @Override
    public void onZoomChanged(float samplesPerPixel) {
        // Zooming changes the clip's pixel size, so the cached bounds are recomputed to stay in
        // step with the new scale.
        computeClipBounds(clipBounds);
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        // Only the selected clip's track row matters; its clip list gets the listener again
        // whenever the row is reattached.
        if (view.getId() != selectedTrackId) {
            return;
        }

        RecyclerView clipListView = ((TrackView) view).getRecyclerView();
        if (null != clipListView) {
            clipListView.addOnChildAttachStateChangeListener(childAttachListener);
        }
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
        if (view.getId() != selectedTrackId) {
            return;
        }

        // A detached track row takes its clip views with it, so the selected view is dropped along
        // with the listener.
        selectedClipView = null;

        RecyclerView clipListView = ((TrackView) view).getRecyclerView();
        if (null != clipListView) {
            clipListView.removeOnChildAttachStateChangeListener(childAttachListener);
        }
    }

    /** Trim processing flags: */
    private static final int TRIM_EDGE_NONE = 0;        // No trim action is active.
    /**
     * Values match the 1 and 2 documented on trimEdge.
     */
    private static final int TRIM_EDGE_START = 1;       // Trimming at clip start.
    private static final int TRIM_EDGE_END = 2;         // Trimming at clip end.
}
