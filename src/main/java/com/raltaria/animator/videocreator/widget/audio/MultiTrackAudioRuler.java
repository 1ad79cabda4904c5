/*
 * Draws a time ruler that follows a MultiTrackView. Zoom callbacks give samples per pixel, which
 * become milliseconds per pixel. Position callbacks give a sample index, which becomes a centre
 * time in milliseconds. Scrolling by the centre time minus half the view's width in milliseconds
 * keeps that time under the middle of the ruler. Outside code sets sampleRate (it must be
 * non-zero) and registers the listeners, and detaching unregisters them.
 */
package com.raltaria.animator.videocreator.widget.audio;

import android.content.Context;
import android.util.AttributeSet;

import com.raltaria.animator.videocreator.widget.AudioRulerView;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public class MultiTrackAudioRuler extends AudioRulerView implements MultiTrackView.PositionListener, MultiTrackView.ZoomListener {

    public MultiTrackView multiTrackView;
    public float centerOffset;
    public float centerPositionMillis;
    public int sampleRate;

    public MultiTrackAudioRuler(Context context) {
        this(context, null);
    }

    public MultiTrackAudioRuler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiTrackAudioRuler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(context.getResources().getColor(R.color.audio_ticker_bg));
        setHorizontalFadingEdgeEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != multiTrackView) {
            // The same instance is removed from both the zoom and scroll listener lists, so the
            // detached ruler stops receiving callbacks and does not keep the track view
            // referenced.
            multiTrackView.zoomListeners.remove(this);
            multiTrackView.layoutManager.scrollListeners.remove(this);
            multiTrackView = null;
        }
    }

    @Override
    public final void onZoomChanged(float samplesPerPixel) {
        // For example, 441 samples per pixel at 44100 Hz gives 10 ms per pixel. At a width of 800
        // px, centerOffset is 4000 ms, so a centre time of 10000 ms scrolls the ruler to 6000 ms.
        setMillisPerPixel(samplesPerPixel * 1000f / sampleRate);
        centerOffset = Math.round(getMillisPerPixel() * (getWidth() / 2f));
        setScrollPosition(centerPositionMillis - centerOffset);
    }

    @Override
    public final void onPositionChanged(long samplePosition) {
        // Multiplying in long before dividing keeps sub-second precision. For example, 88200
        // samples at 44100 Hz gives 2000 ms.
        centerPositionMillis = (float) (samplePosition * 1000L) / sampleRate;
        setScrollPosition(centerPositionMillis - centerOffset);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The new width w is used here because the offset depends on half the visible width.
        // Re-scrolling keeps the same centre time in the middle after a resize.
        centerOffset = Math.round(getMillisPerPixel() * (w / 2f));
        setScrollPosition(centerPositionMillis - centerOffset);
    }
}
