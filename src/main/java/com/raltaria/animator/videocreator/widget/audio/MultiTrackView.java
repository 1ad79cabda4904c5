/*
 * Lists the tracks of a MultiTrack vertically through a TracksLayoutManager and TrackAdapter,
 * which share the selection id sets created here. setMultiTrack must run before zooming or
 * touching. It sets up the shared WaveformLoader singleton, sets the default zoom, and wires the
 * manager and adapter. Zoom is kept as samples per pixel, clamped to a pixels-per-second range,
 * and pushed to the layout manager, the loader and every ZoomListener. Drags are locked to one
 * axis per gesture. Horizontal scroll positions reach the TrackListener as time seeks.
 */
package com.raltaria.animator.videocreator.widget.audio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.raltaria.animator.videocreator.widget.audio.clip.waveform.WaveformBitmapCache;
import com.raltaria.animator.videocreator.widget.audio.clip.waveform.WaveformLoader;
import com.raltaria.animator.videocreator.widget.audio.clip.waveform.WaveformRenderer;
import com.raltaria.animator.videocreator.widget.audio.track.TrackAdapter;
import com.raltaria.animator.videocreator.widget.audio.track.TrackView;
import com.raltaria.animator.videocreator.widget.audio.track.TracksLayoutManager;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.audio.Clip;
import com.bravetro.fclib.audio.MultiTrack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class MultiTrackView extends RecyclerView  {

    private final String tag = "MultiTrackView";

    private int trackSpacing;

    /**
     * Zoom level in samples per pixel. The constructor leaves it at 0, so setMultiTrack applies
     * the default only once and later calls keep the current zoom.
     */
    private float samplesPerPixel;
    /**
     * These limits are read as dimensions, so they scale with screen density. They become
     * samples-per-pixel bounds by dividing the sample rate by them.
     */
    private final float minPixelsPerSecond;
    private final float maxPixelsPerSecond;
    private final float defaultPixelsPerSecond;

    ArrayList<ZoomListener> zoomListeners;

    /**
     * The layout manager receives this exact set, so selection changes made there are visible
     * here.
     */
    final Set<Integer> selectedClipIds;
    public final Set<Integer> selectedTrackIds;

    public TracksLayoutManager layoutManager;
    public TrackAdapter adapter;

    public MultiTrack multiTrack;

    TrackListener listener;


    /**
     * touchDownX/Y hold the rounded point of the last ACTION_DOWN. deltaX/Y hold the offset from
     * that point until an axis is chosen, and interceptedScroll marks that the current gesture has
     * been locked to one axis.
     */
    private int touchSlop;
    private int touchDownX;
    private int touchDownY;
    private int deltaX;
    private int deltaY;
    private boolean interceptedScroll;


    public MultiTrackView(Context context) {
        this(context, null);
    }

    public MultiTrackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiTrackView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        Resources res = context.getResources();

        minPixelsPerSecond = res.getDimension(R.dimen.audio_tracks_zoom_min_pixels_per_second);
        maxPixelsPerSecond = res.getDimension(R.dimen.audio_tracks_zoom_max_pixels_per_second);
        defaultPixelsPerSecond = res.getDimension(R.dimen.audio_tracks_zoom_default_pixels_per_second);

        trackSpacing = res.getDimensionPixelSize(R.dimen.audio_track_spacing);
        zoomListeners = new ArrayList<>(1);
        selectedClipIds = new HashSet<>();
        selectedTrackIds = new HashSet<>();
        layoutManager = new TracksLayoutManager(getContext(), RecyclerView.VERTICAL, false, selectedClipIds, selectedTrackIds);
        // trackListener is a field initializer, so it is already assigned at this point. It calls
        // listener directly, so setMultiTrackViewListener must be called before any scroll is
        // reported.
        layoutManager.addScrollListener(trackListener);
        adapter = new TrackAdapter();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        samplesPerPixel = 0;
    }

    /**
     * Stops the shared loader: it clears the running flag, interrupts the executor's threads,
     * drops pending chunks and empties both bitmap caches. Clearing multiTrack lets the next
     * setMultiTrack build a new renderer, caches and executor.
     */
    public static void clearCache() {
        final WaveformLoader loader = WaveformLoader.getInstance();
        loader.running = false;
        loader.executor.shutdownNow();
        loader.pendingChunks.clear();
        loader.cache.bitmaps.evictAll();
        loader.spareCache.bitmaps.evictAll();
        loader.multiTrack = null;
    }

    public void setMultiTrack(MultiTrack multiTrack) {
        // For example, at 44100 Hz with a default of 100 px/s, this is 441 samples per pixel.
        final float defaultSpp = multiTrack.getSampleRate() / defaultPixelsPerSecond;

        this.multiTrack = multiTrack;

        final WaveformLoader loader = WaveformLoader.getInstance();
        Context context = getContext();
        MultiTrack track = this.multiTrack;
        if (track == null) {
            throw new IllegalArgumentException();
        }
        // the waveform loader is shared, so it is only set up once
        if (loader.multiTrack == null) {
            loader.multiTrack = track;
            loader.renderer = new WaveformRenderer(context);
            loader.renderer.setColor(ResourcesCompat.getColor(context.getResources(), R.color.common_accent_color, null));
            loader.cache = new WaveformBitmapCache();
            loader.spareCache = new WaveformBitmapCache();
            loader.executor = Executors.newCachedThreadPool();
            loader.running = true;
        } else {
            // The loader stays bound to the first MultiTrack it was given until clearCache runs,
            // even if a different one is passed here.
            Log.w(WaveformLoader.className, "Already inited");
        }

        adapter.defaultSamplesPerPixel = defaultSpp;

        // This only runs while no zoom has been set yet, so the layout manager and loader receive
        // the default once.
        if (samplesPerPixel <= 0) {
            samplesPerPixel = defaultSpp;
            layoutManager.setSamplesPerPixel(samplesPerPixel);
            WaveformLoader.getInstance().updateSamplesPerPixel(samplesPerPixel, true);
        }

        layoutManager.multiTrack = multiTrack;
        adapter.multiTrack = multiTrack;

        setLayoutManager(layoutManager);
        setAdapter(adapter);

        // Adds track spacing below every track except the last one.
        addItemDecoration(new ItemDecoration() {
            @Override
            public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                if (parent.getChildLayoutPosition(view) != adapter.getItemCount() - 1) {
                    outRect.bottom = trackSpacing;
                }
            }
        });
    }

    public final void setSamplesPerPixel(float samplesPerPixel, boolean invalidateWaveform) {

        // Fewer pixels per second means more samples per pixel, so the bounds swap roles. For
        // example, at 44100 Hz with limits of 10 and 1000 px/s, any value is clamped into 44.1 to
        // 4410.
        final float maxSamplesPerPixel = multiTrack.getSampleRate() / minPixelsPerSecond;
        final float minSamplesPerPixel = multiTrack.getSampleRate() / maxPixelsPerSecond;

        if (samplesPerPixel < minSamplesPerPixel) {
            this.samplesPerPixel = minSamplesPerPixel;
        } else if (maxSamplesPerPixel < samplesPerPixel) {
            this.samplesPerPixel = maxSamplesPerPixel;
        } else {
            this.samplesPerPixel = samplesPerPixel;
        }

        // The layout manager and loader are updated before the listeners run, and each listener
        // receives the clamped value, not the requested one.
        layoutManager.setSamplesPerPixel(this.samplesPerPixel);

        WaveformLoader.getInstance().updateSamplesPerPixel(this.samplesPerPixel, invalidateWaveform);

        requestLayout();
        invalidate();

        for(ZoomListener zoomListener : zoomListeners) {
            zoomListener.onZoomChanged(this.samplesPerPixel);
        }
    }

    public float getSamplesPerPixel() {
        return samplesPerPixel;
    }

    /**
     * The sample under the horizontal centre of the layout, which is the playhead position.
     */
    public long getCurrentSamplePositon() {
        return layoutManager.getTimeAt(layoutManager.getWidth() / 2);
    }

    public int getScrollStartX() {
        return layoutManager.getWidth() / 2;
    }

    public void setMultiTrackViewListener(TrackListener listener) {
        this.listener = listener;
        adapter.listener = this.listener;
    }

    public final void addZoomListener(ZoomListener listener) {
        zoomListeners.add(listener);
    }

    /**
     * Copies the ids into a new array. The order follows HashSet iteration, so it is not
     * guaranteed.
     */
    public int[] getSelectedClipIds() {
        int[] ret = new int[selectedClipIds.size()];
        int i = 0;
        for(int id : selectedClipIds) {
            ret[i] = id;
            i++;
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        recordTouch(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {

        if(e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each new gesture clears the clip snap preview before RecyclerView decides whether to
            // intercept.
            multiTrack.previewClearClipSnapState();
        }

        recordTouch(e);
        return super.onInterceptTouchEvent(e);
    }

    private void recordTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                interceptedScroll = false;
                // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest
                // pixel.
                touchDownX = (int) (e.getX() + 0.5f);
                touchDownY = (int) (e.getY() + 0.5f);
                break;

            case MotionEvent.ACTION_MOVE:
                // Once an axis is locked, the deltas freeze for the rest of the gesture.
                if (!interceptedScroll) {
                    int x = (int) (e.getX() + 0.5f);
                    int y = (int) (e.getY() + 0.5f);
                    deltaX = x - touchDownX;
                    deltaY = y - touchDownY;
                }
                break;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Absolute scrolling becomes a relative horizontal scroll from the layout manager's
        // offset, and y is ignored. For example, with scrollOffset 300, scrollTo(500, y) scrolls
        // by 200.
        super.scrollBy(x - layoutManager.scrollOffset, 0);
    }

    @Override
    public void onScrollStateChanged(int state) {

        // detect scroll state change and apply it in layout manager once

        if (!interceptedScroll && state == RecyclerView.SCROLL_STATE_DRAGGING) {

            // The horizontal check comes first, so a diagonal drag that passes the slop on both
            // axes locks to horizontal scrolling.
            if (Math.abs(deltaX) > touchSlop) {
                // user is trying to scroll X: disable vertical
                layoutManager.verticalScrollEnabled = false;
                interceptedScroll = true;

            } else if (Math.abs(deltaY) > touchSlop) {
                // user is trying to scroll Y: disable horizontal
                layoutManager.horizontalScrollEnabled = false;
                interceptedScroll = true;
            }
        }
    }

    /**
     * Only attached children are searched, so a track that is scrolled out of view returns null.
     * Every child is cast to TrackView and matched by its view id.
     */
    public TrackView findTrackView(int trackId) {
        for(int i = 0; i < getChildCount(); i++) {
            TrackView trackView = (TrackView) getChildAt(i);
            if(trackView.getId() == trackId) {
                return trackView;
            }
        }
        return null;
    }

    private PositionListener trackListener = new PositionListener() {
        @Override
        public final void onPositionChanged(long samplePosition) {
            listener.onTimeSeek(samplePosition);
        }
    };

    /**
     * Every callback has an empty default, so listeners override only the ones they need.
     */
    public static abstract class TrackListener {
        public void onTimeSeek(long samplePosition) { }
        public void onTracksTouched() {}
        public void onClipTouched(Clip clip) { }
        public void onClipBind(RecyclerView.ViewHolder holder, Clip clip, int paddedPositon) {}
        public void onRecordStart() {}
        public void onRecordStop() {}
        public void onPlaybackStart() {}
        public void onPlaybackStop() {}
        public void onLayoutChanged() {}
        public void onInsertStarted() {}
        public void onInsertEnded() {}
    }

    public interface PositionListener {
        void onPositionChanged(long samplePosition);
    }

    public interface ZoomListener {
        void onZoomChanged(float samplesPerPixel);
    }
}
