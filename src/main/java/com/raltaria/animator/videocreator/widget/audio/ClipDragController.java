/*
 * Lets the user drag audio clips across a vertical list of tracks, draws them over the list, and
 * applies each drop to the multi-track model as a move or a copy. As a RecyclerView item
 * decoration it paints a rounded preview where each clip would land and draws the dragged clip
 * views on top. As a touch listener it claims the gesture while a drag is active. Four maps keyed
 * by clip id hold the shared state: view holders, rects at drag start, rects that follow the
 * finger, and snapped target rects. Callers register clips and then call beginDrag
 * (startClipInsert does both), moves update the rects and may auto-scroll, and release calls
 * commitDrop.
 */
package com.raltaria.animator.videocreator.widget.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import com.raltaria.animator.videocreator.util.ToastUtils;
import com.raltaria.animator.videocreator.widget.audio.clip.ClipAdapter;
import com.raltaria.animator.videocreator.widget.audio.clip.ClipView;
import com.raltaria.animator.videocreator.widget.audio.track.TrackView;
import com.raltaria.animator.videocreator.widget.audio.track.TracksLayoutManager;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.audio.Clip;
import com.bravetro.fclib.audio.MultiTrack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClipDragController extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
    /**
     * Clip handed to startClipInsert; resetDrag gives it back to multiTrack if it is still set
     * while the insert view is showing.
     */
    private Clip pendingClip;
    /**
     * Set from startClipInsert's setResultListener; when true, cancelling from the insert view
     * asks for confirmation instead of discarding at once.
     */
    public boolean insertMode;
    /**
     * True while the insert view is shown and the finger has not moved yet; while true, onDrawOver
     * draws only the previews and not the clip views.
     */
    public boolean inserting;
    /**
     * Its keys decide which clips take part in the drag; the three rect maps are expected to hold
     * entries for the same ids.
     */
    public Map<Integer, ClipAdapter.ClipViewHolder> clipHolders;
    public Map<Integer, Rect> originalRects;
    InsertNewClipView insertView;
    public MultiTrack multiTrack;
    /**
     * Rects that follow the finger: each is its original rect shifted by offsetX and offsetY,
     * keeping its size.
     */
    public Map<Integer, Rect> draggedRects;
    /**
     * Snapped drop positions from the model's preview; a target over a locked track is collapsed
     * to zero width.
     */
    public Map<Integer, Rect> targetRects;

    public ClipAdapter clipPreview;
    public MultiTrackView trackView;

    public TracksLayoutManager layoutManager;

    /**
     * Track id found by the last updateTargetRects, so the lock animation plays only when the drag
     * enters a locked track, not on every frame.
     */
    private int hoverTrackId;

    /***
     * Will be used if a clip was touched
     */
    private long touchedClipId = -1;
    /**
     * Touch position stored by onInterceptTouchEvent; setTouchOffset measures the finger's later
     * movement from this point.
     */
    private float touchX;
    private float touchY;
    private float offsetX;
    private float offsetY;
    /**
     * Gates touch handling and drawing; it is set by beginDrag and cleared by resetDrag.
     */
    public boolean active;

    /**
     * Visible area of the track view minus the menu column, captured at beginDrag; it serves as
     * the canvas clip and as the auto-scroll edges.
     */
    private Rect drawingRect;
    private Paint previewPaint;
    private RectF roundRect;
    /**
     * Corner radius, in pixels, of the drop preview.
     */
    private final float edgeRadius;

    /**
     * Pixel width of the track menu column, cut from the left of drawingRect.
     */
    private final int menuWidth;

    private Vibrator vibrator;

    /**
     * Identity curve, so scroll speed grows linearly with running time over the first 2000 ms.
     */
    private static final Interpolator timeInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            return t;
        }
    };

    /**
     * Identity curve, so scroll speed grows linearly with how far the finger is past the edge.
     */
    private static final Interpolator distanceInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            return t;
        }
    };

    /**
     * Scrolls the track view while the finger is held near an edge during a drag.
     */
    private AutoScroller autoScroller;

    /**
     * Whether the current gesture began on a dragged rect; onTouchEvent ignores gestures that did
     * not.
     */
    private boolean hasTouchedClip;
    /**
     * When true, a drop adds the clip to the target track instead of moving it, and a failed drop
     * keeps the drag open.
     */
    private boolean copyOnDrop;

    /**
     * Runs when the insert view is cancelled: it ends the drag at once, or asks first when
     * insertMode is set.
     */
    private InsertNewClipView.CancelListener insertCallback = new InsertNewClipView.CancelListener() {
        @Override
        public void onCancel() {
            if (!insertMode) {
                resetDrag();
            } else {
                showDiscardWarning();
            }
        }
    };

    /**
     * trackView and layoutManager are not set here; they must be assigned before any drag, touch
     * or draw method runs, because those methods use them directly.
     */
    public ClipDragController(Context context, MultiTrack multiTrack) {
        this.multiTrack = multiTrack;

        clipPreview = new ClipAdapter();
        autoScroller = new AutoScroller(context);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        previewPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        previewPaint.setColor(context.getResources().getColor(R.color.clip_drag_preview_color));

        clipHolders = new HashMap<>();
        draggedRects = new HashMap<>();
        targetRects = new HashMap<>();
        originalRects = new HashMap<>();
        drawingRect = new Rect();
        roundRect = new RectF();

        Resources res = context.getResources();
        edgeRadius = res.getDimension(R.dimen.audio_clip_round_edge_radius);
        menuWidth = res.getDimensionPixelSize(R.dimen.audio_track_menu_width);
    }

    /**
     * Only the discard button ends the drag; dismissing the dialog leaves it as it is.
     */
    public void showDiscardWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(trackView.getContext());
        builder.setMessage(R.string.dialog_warn_discard_recording);
        builder.setNegativeButton(R.string.dialog_action_dismiss, null);
        builder.setPositiveButton(R.string.dialog_action_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetDrag();
            }
        });
        builder.show();
    }

    /**
     * Callers register the clips first. Drawing and touch capture then start, and copyOnDrop picks
     * add or move for the drop.
     */
    public void beginDrag(boolean copyOnDrop) {
        // keep mutable drawing rect that will be used as canvas' clip rect
        trackView.getDrawingRect(drawingRect);
        // shrink to avoid drawing above track menu
        drawingRect.left += menuWidth;

        // make sure no clip is touched
        touchedClipId = -1;
        active = true;
        this.copyOnDrop = copyOnDrop;

        // Clears the model's snap state before this drag shows its first preview.
        multiTrack.previewClearClipSnapState();

        trackView.postInvalidate();
    }

    /**
     * Ends the drag and forgets every registered clip, so a new drag has to register clips again.
     */
    public void resetDrag() {
        active = false;
        touchedClipId = -1;
        clipHolders.clear();
        draggedRects.clear();
        targetRects.clear();
        originalRects.clear();

        trackView.selectedTrackIds.clear();
        trackView.invalidate();
        trackView.requestLayout();
        trackView.postInvalidate();

        // Only while the insert view is still shown; after the first move inserting is already
        // false and this is skipped.
        if (inserting) {
            if (pendingClip != null) {
                multiTrack.releaseCreateClip(pendingClip);
                pendingClip = null;
            }

            insertView.setVisibility(View.GONE);
            trackView.listener.onInsertEnded();
        }
    }

    /**
     * Works in two passes. The first checks every target rect: if any centre falls outside the
     * track range (for example index -1 above the first track), nothing is applied. The second
     * adds or moves each clip to the track under its dragged rect, at the time of its target's
     * left edge. Locked tracks are skipped with a toast. The return value is the outcome of the
     * last add or move tried, or false when none ran.
     */
    public boolean commitDrop() {
        boolean isDropValid = true;
        int trackCount = multiTrack.getTracksCount();

        // A single bad rect rejects the whole drop, so clips of a multi-clip drag land together or
        // not at all.
        for (int id : targetRects.keySet()) {
            int index = getTrackIndexForRect(targetRects.get(id));
            if (index < 0 || index >= trackCount) {
                isDropValid = false;
                break;
            }
        }

        boolean result = false;
        if (isDropValid) {
            SparseArray<List<Integer>> fromArr = new SparseArray<>();
            SparseArray<List<Integer>> toArr = new SparseArray<>();

            // The track comes from the dragged rect, while the time comes from the target rect,
            // which updateTargetRects has already snapped.
            for (int id : clipHolders.keySet()) {
                int index = getTrackIndexForRect(draggedRects.get(id));

                int fromTrackId = multiTrack.getTrackIdByClipId(id);
                int toTrackId = multiTrack.getTrackIdByIndex(index);
                // Read before the move, because the move changes the clip's index in its source
                // track.
                int fromClipIndex = multiTrack.getTrackClipIndex(fromTrackId, id);

                Rect rect = targetRects.get(id);

                if (!multiTrack.isTrackLocked(toTrackId)) {
                    long snappedTime = layoutManager.getTimeAt(rect.left);

                    // In copy mode the holder's clip is added as a new clip; otherwise the
                    // existing clip is moved from its current track.
                    if (copyOnDrop) {
                        result = multiTrack.addClip(toTrackId,
                                snappedTime,
                                clipHolders.get(id).clip,
                                0);
                        if (!result) {
                            ToastUtils.showLong(R.string.toast_move_audio_clip_failed);
                        }
                    } else {
                        result = multiTrack.moveClip(fromTrackId,
                                id,
                                toTrackId,
                                snappedTime,
                                0);
                        if (!result) {
                            ToastUtils.showLong(R.string.toast_move_audio_clip_failed);
                        }
                    }

                    // Each affected track id goes into a SparseArray, so every row is notified
                    // once even when several clips touched it.
                    if (result) {
                        if (fromArr.get(fromTrackId) == null) {
                            fromArr.put(fromTrackId, new LinkedList<Integer>());
                        }
                        if (toArr.get(toTrackId) == null) {
                            toArr.put(toTrackId, new LinkedList<Integer>());
                        }

                        fromArr.get(fromTrackId).add(fromClipIndex);
                        toArr.get(toTrackId)
                                .add(multiTrack.getTrackClipIndex(toTrackId, id));
                    }
                } else {
                    ToastUtils.showLong(R.string.toast_audio_track_locked);
                }
            }

            // Rows are notified by their current index, looked up after all the changes were made.
            final RecyclerView.Adapter adapter = trackView.getAdapter();
            for (int i = 0, size = fromArr.size(); i < size; i++) {
                int trackId = fromArr.keyAt(i);
                int index = multiTrack.getTrackIndexById(trackId);
                adapter.notifyItemChanged(index);
            }
            for (int i = 0, size = toArr.size(); i < size; i++) {
                int trackId = toArr.keyAt(i);
                int index = multiTrack.getTrackIndexById(trackId);
                adapter.notifyItemChanged(index);
            }
            fromArr.clear();
            toArr.clear();
        }

        // A copy that was rejected or failed keeps the drag open. The insert view comes back, and
        // the rects are rebuilt from the last stored touch: setTouchOffset(touchX, touchY) gives
        // an offset of 0, so each dragged rect returns to its original place.
        if (!copyOnDrop || result) {
            resetDrag();
        } else {
            if (insertView != null) {
                inserting = true;
                insertView.setVisibility(View.VISIBLE);
            }

            // Resetting hoverTrackId lets the lock animation play again on the next preview.
            hoverTrackId = -1;
            setTouchOffset(touchX, touchY);
            updateDraggedRects();
            updateTargetRects();
        }

        return result;
    }

    /**
     * Places the clip's handle bounds with the left edge at the horizontal centre of the track
     * list and the clip centred vertically. For example, a 600 px tall view and a 120 px clip give
     * a top of 240. The original, dragged and target rects are separate copies, so moving one
     * never moves the others.
     */
    void registerClip(ClipAdapter.ClipViewHolder clipHolder) {
        ClipView clipView = (ClipView) clipHolder.itemView;
        Clip clip = clipHolder.clip;

        // get clip waveform rect
        Rect clipRect = new Rect();
        clipView.measureHandleBounds(clipRect, true);

        // Only the position changes here; the size stays as measured by the clip view.
        clipRect.offsetTo(layoutManager.getWidth() / 2,
                trackView.getHeight() / 2 - clipView.getMeasuredHeight() / 2);

        originalRects.put(clip.getId(), clipRect);
        draggedRects.put(clip.getId(), new Rect(clipRect));
        targetRects.put(clip.getId(), new Rect(clipRect));
        clipHolders.put(clip.getId(), clipHolder);
    }

    /**
     * Inner content height of the first visible track row. For example, a 200 px row with paddings
     * of 10+10 and inner paddings of 5+5 gives 170. It needs at least one visible row.
     */
    public int computeClipHeight() {
        TrackView trackView = (TrackView) this.trackView.getChildAt(0);
        RecyclerView recordView = trackView.getRecyclerView();

        return trackView.getHeight()
                - trackView.getPaddingTop()
                - trackView.getPaddingBottom()
                - recordView.getPaddingTop()
                - recordView.getPaddingBottom();
    }

    /**
     * Starts a copy-mode drag for a clip that is on no track yet. It returns false for a null clip
     * and true otherwise. The insert view shows the clip, and a separate off-screen ClipView is
     * built to be drawn while dragging.
     */
    public final boolean startClipInsert(Clip clip, InsertNewClipView insertView, boolean setResultListener) {
        if (clip == null) {
            return false;
        }

        // Kept so resetDrag can release the clip if the insert ends without a drop.
        pendingClip = clip;
        insertMode = setResultListener;

        inserting = true;
        this.insertView = insertView;
        this.insertView.setVisibility(View.VISIBLE);

        // set up insert view
        this.insertView.cancelListener = insertCallback;
        this.insertView.clipView.setClip(clip);
        this.insertView.clipView.setId(clip.getId());
        this.insertView.clipView.showDuration(clip.getDuration(), multiTrack.getSampleRate());
        this.insertView.clipView.setSamplesPerPixel(trackView.getSamplesPerPixel());
        this.insertView.clipView.setActivated(true);

        // The off-screen view gets the same height as a track's content, so its rect matches the
        // rows it is dropped on.
        final int height = computeClipHeight();

        ClipView clipView = new ClipView(trackView.getContext());
        clipView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        clipView.setId(clip.getId());
        clipView.setSamplesPerPixel(trackView.getSamplesPerPixel());
        clipView.setActivated(true);

        ClipAdapter.ClipViewHolder holder = new ClipAdapter.ClipViewHolder(clipView, null);
        holder.bind(multiTrack, null, clip);

        // Measured before registerClip, which reads the measured height and handle bounds; the
        // width comes from the content because it is unspecified.
        clipView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        clipView.requestLayout();
        clipView.invalidate();

        // Registration, drag start, then a first preview, so a snapped preview is drawn before any
        // touch.
        registerClip(holder);
        beginDrag(true);
        updateTargetRects();
        trackView.listener.onInsertStarted();

        return true;
    }

    /**
     * Offset of the given point from the stored touch position.
     */
    private void setTouchOffset(float x, float y) {
        offsetX = x - touchX;
        offsetY = y - touchY;
    }

    /**
     * Example: an original left of 500 with offsetX -120 puts the dragged rect's left at 380.
     */
    private void updateDraggedRects() {
        Rect rect;
        for (int id : clipHolders.keySet()) {

            // Built from the original rects each time, so rounding errors do not add up over many
            // moves.
            int left = (int) (originalRects.get(id).left + offsetX);
            int top = (int) (originalRects.get(id).top + offsetY);

            rect = draggedRects.get(id);
            rect.offsetTo(left, top);
        }
    }

    /**
     * For each clip, finds the track under the dragged rect's centre and updates its target rect.
     * Over a locked track the target collapses. Otherwise the model previews the drop: time[0]
     * gives the snapped start and time[2] the length. A snap makes a short vibration.
     */
    final void updateTargetRects() {
        ClipAdapter.ClipViewHolder holder;
        for (int id : clipHolders.keySet()) {
            Rect dragged = draggedRects.get(id);
            int index = getTrackIndexForRect(dragged);
            int fromTrackId = multiTrack.getTrackIdByClipId(id);
            int targetTrackId = multiTrack.getTrackIdByIndex(index);
            Rect target = targetRects.get(id);

            // Over a locked track only the width is collapsed; the top stays where it was.
            if (multiTrack.isTrackLocked(targetTrackId)) {
                target.right = target.left;
                // Searches the visible rows for a view whose id equals the track id; a row
                // scrolled out of view gets no animation.
                if (hoverTrackId != targetTrackId) {
                    final int childCount = trackView.getChildCount();
                    TrackView view = null;
                    for (int i = 0; i < childCount; i++) {
                        view = (TrackView) trackView.getChildAt(i);
                        if (view.getId() == targetTrackId) {
                            break;
                        }
                        view = null;
                    }
                    if (view != null) {
                        view.playLockAnimation();
                    }
                }
            } else {
                // The requested span runs from the time under the rect's left edge to that time
                // plus the clip's duration.
                holder = clipHolders.get(id);
                long snappedTime = layoutManager.getTimeAt(dragged.left);
                // End time in the same units as the clip's duration.
                long snappedEndTime = snappedTime + holder.clip.getDuration();
                long[] time = new long[3];
                boolean[] snap = new boolean[1];

                // In copy mode the clip itself is passed, because it has no source track.
                if (copyOnDrop) {
                    multiTrack.previewMoveClip(holder.clip,
                            targetTrackId,
                            snappedTime,
                            snappedEndTime,
                            0,
                            time,
                            0,
                            snap);
                } else {
                    multiTrack.previewMoveClip(fromTrackId,
                            id,
                            targetTrackId,
                            snappedTime,
                            snappedEndTime,
                            0,
                            time,
                            0,
                            snap);
                }

                // Converts the snapped start and the snapped length back into pixel offsets.
                target.left = layoutManager.getOffsetForTime(time[0]);
                target.right = layoutManager.getOffsetForTime(time[0] + time[2]);
                // Snaps the target vertically to the top of the hovered track's content.
                target.offsetTo(target.left, getTrackTop(index));

                // The vibration lasts 10 ms; on newer platforms the amplitude is 191 out of 255.
                if (snap[0]) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        vibrator.vibrate(10);
                    } else {
                        vibrator.vibrate(VibrationEffect.createOneShot(10, 191));
                    }
                }
            }

            // Set for each clip in turn, so with several clips the last one handled wins.
            hoverTrackId = targetTrackId;
        }
    }

    /**
     * Uses the first visible row as the reference, because all rows have the same decorated
     * height.
     */
    private int getTrackIndexForRect(Rect rect) {
        final int centerY = rect.centerY();
        final TrackView trackView = (TrackView) this.trackView.getChildAt(0);
        final RecyclerView recyclerView = trackView.getRecyclerView();
        final int position = this.trackView.getChildAdapterPosition(trackView);
        final int height = layoutManager.getDecoratedMeasuredHeight(trackView);
        final int trackTop = trackView.getTop()
                + trackView.getPaddingTop()
                + recyclerView.getPaddingTop();
        // Extra -1 so points above the reference row round down. Example with reference position
        // 4, trackTop 30 and height 100: a centre at 10 gives 4 - 0 - 1 = 3.
        if (centerY < trackTop) {
            return position - ((trackTop - centerY) / height) - 1;
        }

        // A centre at 250 gives 4 + 220 / 100 = 6.
        return position + (centerY - trackTop) / height;
    }

    /**
     * Inverse of getTrackIndexForRect. With the same numbers, index 6 gives 30 + 100 * 2 = 230.
     */
    public int getTrackTop(int index) {
        final TrackView trackView = (TrackView) this.trackView.getChildAt(0);
        final RecyclerView recyclerView = trackView.getRecyclerView();
        final int position = this.trackView.getChildAdapterPosition(trackView);
        final int height = layoutManager.getDecoratedMeasuredHeight(trackView);
        return trackView.getTop()
                + trackView.getPaddingTop()
                + recyclerView.getPaddingTop()
                + height * (index - position);
    }

    /**
     * Gets the rest of each gesture that onInterceptTouchEvent claimed. A move updates the dragged
     * rects and runs the auto-scroller right away, which also refreshes the targets. Release or
     * cancel refreshes the targets once more and commits.
     */
    @Override
    public final void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!active || !hasTouchedClip) {
            return;
        }

        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // The first movement hides the insert view, and from then on the dragged clip view
                // is drawn.
                if (inserting) {
                    inserting = false;
                    insertView.setVisibility(View.GONE);
                    trackView.listener.onInsertEnded();
                }
                setTouchOffset(e.getX(), e.getY());
                updateDraggedRects();
                // Removes any reposted run first, so only one scroll loop runs at a time.
                trackView.removeCallbacks(autoScroller.scrollRunnable);
                autoScroller.scrollRunnable.run();
                break;
            }

            // Targets are refreshed before committing, because commitDrop reads their left edges.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                updateTargetRects();
                commitDrop();
                break;
            }
        }

        trackView.postInvalidate();
    }

    /**
     * Stores the touch position and, when no clip is held yet, hit-tests the dragged rects.
     */
    @Override
    public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!active) {
            return false;
        }

        // store last touch coordinates
        touchX = e.getX();
        touchY = e.getY();

        // touchedClipId is reset by beginDrag and resetDrag, so a clip held earlier in the same
        // drag is not hit-tested again.
        if (touchedClipId == -1) {
            // try to detect a clip touch
            float x = touchX;
            float y = touchY;

            touchedClipId = -1;
            for (int id : clipHolders.keySet()) {
                Rect rect = draggedRects.get(id);
                if (rect.contains((int) x, (int) y)) {
                    touchedClipId = id;
                    break;
                }
            }

            hasTouchedClip = touchedClipId != -1;
        }

        // A release seen at this stage also commits the drop.
        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                commitDrop();
                break;
            }
        }

        // Claims every gesture while a drag is active, even one that misses the clips, so the list
        // does not scroll underneath.
        return active;
    }

    /**
     * A child asking to keep the gesture cancels the whole drag instead of passing it on.
     */
    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (!disallowIntercept) {
            return;
        }

        // cancel drag
        resetDrag();
    }

    /**
     * Draws the previews first and the clip views above them. Both are limited to drawingRect, so
     * nothing is drawn over the menu column.
     */
    @Override
    public final void onDrawOver(Canvas c, RecyclerView parent) {
        if (!active) {
            return;
        }

        final Rect clipRect = drawingRect;

        Rect rect;
        int id;

        // draw preview rect, if any
        Set<Integer> keySet = clipHolders.keySet();
        // Rects outside the visible area are skipped.
        for (Integer key : keySet) {
            id = key;
            rect = targetRects.get(id);

            // The canvas is saved and restored around the clip, so the clip does not carry over to
            // later drawing.
            if (Rect.intersects(rect, clipRect)) {
                c.save();
                c.clipRect(clipRect);
                roundRect.set(rect);
                // Shifted left by the waveform padding, so the preview lines up with the clip body
                // and not the waveform.
                roundRect.offset(-((ClipView) clipHolders.get(id).itemView).getWaveformPaddingLeft(),
                        0);
                c.drawRoundRect(roundRect, edgeRadius, edgeRadius, previewPaint);
                c.restore();
            }
        }

        // While the insert view is shown it stands for the clip, so only the previews are drawn.
        if (inserting) {
            return;
        }

        // draw clips
        for (Integer key : keySet) {
            id = key;
            rect = draggedRects.get(id);

            if (Rect.intersects(rect, clipRect)) {
                ClipView view = (ClipView) clipHolders.get(id).itemView;
                // The view is laid out at the dragged rect, widened on the left by its trim handle
                // and padding, then drawn through the track view.
                view.layout(
                        (int) (rect.left - view.getTrimHandleWidth() - view.getWaveformPaddingLeft()),
                        rect.top,
                        rect.right,
                        rect.bottom);
                view.invalidate();
                trackView.drawChild(c, view, 0);
            }
        }
    }

    /**
     * All drawing happens in onDrawOver, so the previews stay above the track rows.
     */
    @Override
    public final void onDraw(Canvas c, RecyclerView parent) {
        // no op
    }

    /**
     * Scrolls when a square centred on the finger passes an edge of drawingRect in the direction
     * the finger has moved. It reposts itself each animation frame while scrolling continues.
     */
    private final class AutoScroller {
        final Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                boolean needScroll = false;

                if (touchedClipId != -1) {
                    Rect r = scrollBounds;
                    // The square has the size of scrollBounds and is centred on the current finger
                    // position, touchX + offsetX.
                    r.offsetTo((int) (touchX + offsetX - r.width() / 2), (int) (touchY + offsetY - r.height() / 2));

                    int dx = 0;
                    int dy = 0;
                    final RecyclerView.LayoutManager lm = layoutManager;
                    final long now = System.currentTimeMillis();
                    // Time since scrolling began; it is 0 on the first frame, which keeps the
                    // first step small.
                    final long duration = lastScrollTime == Long.MIN_VALUE ? 0 : now - lastScrollTime;
                    if (lm.canScrollHorizontally()) {
                        final int leftDiff = r.left - getOuter().drawingRect.left;
                        final int rightDiff = r.right - getOuter().drawingRect.right;
                        // Scrolls only toward the side the finger moved. Example: offsetX -50 with
                        // the square 20 px past the left edge gives dx = -20 before scaling.
                        if (offsetX < 0 && leftDiff < 0) {
                            dx = leftDiff;
                        } else if (offsetX > 0 && rightDiff > 0) {
                            dx = rightDiff;
                        }
                    }
                    if (lm.canScrollVertically()) {
                        final int upDiff = r.top - getOuter().drawingRect.top;
                        final int downDiff = r.bottom - getOuter().drawingRect.bottom;
                        if (offsetY < 0 && upDiff < 0) {
                            dy = upDiff;
                        } else if (offsetY > 0 && downDiff > 0) {
                            dy = downDiff;
                        }
                    }
                    if (dx != 0) {
                        dx = computeScrollStep(getOuter().trackView, r.width(), dx, duration);
                    }
                    if (dy != 0) {
                        dy = computeScrollStep(getOuter().trackView, r.height(), dy, duration);
                    }
                    // lastScrollTime is set only when a scroll begins, so the speed keeps growing
                    // while scrolling goes on.
                    if (dx != 0 || dy != 0) {
                        if (lastScrollTime == Long.MIN_VALUE) {
                            lastScrollTime = now;
                        }
                        needScroll = true;
                        getOuter().trackView.scrollBy(dx, dy);
                    } else {
                        // With no scroll the timer is cleared, so the next time an edge is reached
                        // the speed starts low again.
                        lastScrollTime = Long.MIN_VALUE;
                    }
                } else {
                    lastScrollTime = Long.MIN_VALUE;
                }

                // Runs on every call, scrolling or not, because both finger movement and scrolling
                // change what lies under the dragged rects.
                updateTargetRects();

                // Reposts for the next animation frame only while scrolling is still needed.
                if (needScroll) {
                    trackView.removeCallbacks(this);
                    ViewCompat.postOnAnimation(trackView, this);
                }
            }
        };

        long lastScrollTime = Long.MIN_VALUE;
        /**
         * Loaded from resources on first use; -1 means not loaded yet.
         */
        int maxScrollPerFrame = -1;

        Rect scrollBounds;

        public AutoScroller(Context context) {
            // The dimension is doubled, so the square's half-width equals that dimension.
            int extend = (int) (2 * context.getResources().getDimension(R.dimen.audio_drag_scroll_edge_extend));
            scrollBounds = new Rect(0, 0, extend, extend);
        }

        /**
         * Scales the maximum step by distance and time. Example: maxScroll 20, viewSize 100 and
         * distance -30 give -6 per frame; at 1000 ms that becomes -3. A result that truncates to 0
         * becomes ±1, so each step moves at least one pixel.
         */
        public final int computeScrollStep(
                RecyclerView recyclerView,
                int viewSize,
                int scrollDistance,
                long runningDuration) {

            // Read lazily from the track view's resources.
            if (maxScrollPerFrame == -1) {
                maxScrollPerFrame = recyclerView.getResources()
                        .getDimensionPixelSize(R.dimen.item_touch_helper_max_drag_scroll_per_frame);
            }
            final int maxScroll = maxScrollPerFrame;

            final int direction = (int) Math.signum(scrollDistance);

            final float absDistance = Math.abs(scrollDistance);
            final float relativeVelocity = Math
                    .min(1f, (absDistance * 1f) / viewSize);
            final int scrollPerFrame = (int) (direction * maxScroll
                    * distanceInterpolator.getInterpolation(relativeVelocity));
            // Reaches full speed after 2000 ms; before that, speed is in proportion to elapsed
            // time.
            final float durationRatio = runningDuration <= 2000
                    ? (float) runningDuration / 2000f : 1f;
            // Returns ±1 on the first frame, where the duration is 0.
            return (int) (scrollPerFrame
                    * timeInterpolator.getInterpolation(durationRatio)) == 0
                    ? direction > 0 ? 1 : -1
                    : (int) (scrollPerFrame
                    * timeInterpolator.getInterpolation(durationRatio));
        }

        /**
         * Gives the scroll code the enclosing controller's drawingRect and trackView.
         */
        final ClipDragController getOuter() {
            return ClipDragController.this;
        }
    }

    /**
     * Restarts a copy-mode drag with the clips already registered on the given controller. It
     * shows the insert view again and recomputes every rect from the current layout.
     */
    public static final class RestartDragRunnable implements Runnable {
        final ClipDragController controller;

        public RestartDragRunnable(ClipDragController controller) {
            this.controller = controller;
        }

        @Override
        public final void run() {
            controller.insertView.setVisibility(View.VISIBLE);
            // Re-registering writes new rects under the existing keys, so the set of clips stays
            // the same.
            for (Map.Entry<Integer, ClipAdapter.ClipViewHolder> entry : controller.clipHolders.entrySet()) {
                controller.registerClip(entry.getValue());
            }
            controller.beginDrag(true);
            controller.updateTargetRects();
        }
    }
}
