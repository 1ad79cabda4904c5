package com.raltaria.animator.videocreator.widget.audio;

import android.content.Context;
import android.support.v4.view.ScaleGestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.raltaria.animator.videocreator.widget.audio.track.TracksLayoutManager;

/**
 * Implements multi touch zooming gesture support for a {@link MultiTrackView}.
 *
 * <p>
 * This operates in the
 * {@link #onInterceptTouchEvent(RecyclerView, MotionEvent)} and
 * {@link #onTouchEvent(RecyclerView, MotionEvent)}
 * to see if two pointers are down and then kick in to perform scale operations
 * on the track view.
 */
public final class ZoomGestureHelper implements RecyclerView.OnItemTouchListener {
    /** The target MultiTrackView to be scaled when ZOOM gestures are detected. */
    public MultiTrackView trackView;

    /** Reference to the track's layout manager. */
    public TracksLayoutManager layoutManager;
    /** Scale detector used to detect zoom gestures in the {@link MultiTrackView}. */
    private ScaleGestureDetector scaleDetector;

    /** Set when a second pointer goes down and a scale gesture is being handled. */
    private boolean scaling;

    /**
     * Constructor
     *
     * @param context   Initialized context.
     */
    public ZoomGestureHelper(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Quick scale is off so a double tap and drag is not read as a zoom and cannot clash with
        // trim and scroll drags.
        ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector, false);
    }

    /**
     * Process zoom gestures.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (scaling) {
            scaleDetector.onTouchEvent(e);
            int actionMasked = e.getActionMasked();
            switch (actionMasked) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // Finalize scale
                    trackView.setSamplesPerPixel(trackView.getSamplesPerPixel(), true);
                    break;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        scaleDetector.onTouchEvent(e);
        // Interception begins only on a second pointer going down, so single finger gestures pass
        // through to the other listeners.
        scaling = e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN;

        return scaling;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        scaling = scaling ? !disallowIntercept : scaling;
    }

    /**
     * Scale listener.
     *
     * <p>
     * Allows detecting zoom (pinch) gestures and applies them to the target
     * {@link #trackView}.
     */
    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float scaleSamplesPerPixel;
        private float focusX;
        private long focusSample;

        /** On scale start gesture. */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Zoom is centred on the middle of the view rather than the pinch focus point, and the
            // sample under that centre is kept in place.
            focusX = layoutManager.getWidth() / 2;
            focusSample = layoutManager.getTimeAt(focusX);
            scaleSamplesPerPixel = trackView.getSamplesPerPixel();

            return true;
        }

        /** On scale gesture. */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Accumulated in float so small scale factors add up even though each value applied is
            // truncated to int.
            scaleSamplesPerPixel /= detector.getScaleFactor();
            trackView.setSamplesPerPixel(
                    (int)scaleSamplesPerPixel,
                    false);

            long samplePosition = layoutManager.getTimeAt(focusX);
            // Scrolling by the drift of the focus sample in pixels keeps that sample fixed at the
            // centre while the scale changes.
            int scrollDelta = (int) ((samplePosition - focusSample) / trackView.getSamplesPerPixel());
            trackView.scrollTo(
                    layoutManager.scrollOffset - scrollDelta,
                    0);

            return true;
        }
    }
}
