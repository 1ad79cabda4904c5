/*
 * Shows a long audio waveform as a horizontal run of equal pages, each a WaveformView covering one
 * slice of a MultiTrack. Binding converts the page index into a start sample and a sample count.
 * It cancels any load still pending on the recycled view, acquires a track reference and runs a
 * fresh WaveformTask on a thread pool. If the queue rejects the task, the reference is released at
 * once. Page taps reach the listener without saying which page was tapped.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltaria.animator.videocreator.widget.WaveformView;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.audio.MultiTrack;

import java.util.concurrent.RejectedExecutionException;

/**
 * Pages a waveform across equal-width items; the owner sets itemCount, samplesPerItem,
 * samplesPerPixel and viewWidth, and item ids are the positions.
 */
public final class WaveformPagerAdapter extends RecyclerView.Adapter {

    /**
     * Public layout fields set by the owner. viewWidth and samplesPerPixel are read only when a
     * view is created, so holders that already exist keep their old values.
     */
    public MultiTrack track;
    public float samplesPerItem;
    public float samplesPerPixel;
    public int itemCount;
    public int viewWidth;
    private OnWaveformClickListener listener;

    public WaveformPagerAdapter(MultiTrack track, OnWaveformClickListener listener) {
        this.track = track;
        this.listener = listener;
        // Ids equal positions, so a page keeps its id as long as the page count and order stay the
        // same.
        setHasStableIds(true);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final int getItemCount() {
        return this.itemCount;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int i) {
        WaveformView waveformView = (WaveformView)
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.timeline_audio_page_item,
                        parent, false);
        // Width and scale are fixed at creation; bind only changes which samples the view loads.
        waveformView.setRequiredWidth(this.viewWidth);
        waveformView.setSamplesPerPixel(this.samplesPerPixel);
        return new WaveformViewHolder(waveformView, this.listener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
                                       int i) {
        WaveformView waveformView = ((WaveformViewHolder) viewHolder).waveform;
        // Page start comes from index times samplesPerItem, e.g. page 3 at 2000.5 per item gives
        // 6002 (rounded).
        long startSample = Math.round(i * this.samplesPerItem);
        // Cancel any load still pending for the recycled view
        if (waveformView.loadTask != null) {
            // Cancels with interruption so a recycled view does not receive data for the page it
            // showed before.
            waveformView.loadTask.cancel(true);
        }
        // A new task, tied to this view, is created on every bind.
        waveformView.loadTask = waveformView.new WaveformTask();
        WaveformView.WaveformTask task = waveformView.loadTask;
        // Width is divided by screen density and rounded, e.g. 1080 px at density 3.0 gives 360.5,
        // rounded to 361.
        int sampleCount = Math.round((
                waveformView.requiredWidth /
                        waveformView.getContext().getResources().getDisplayMetrics().density) + 0.5f);
        task.startSample = startSample;
        task.sampleCount = sampleCount;
        // acquireReference can return null, which is checked below. On success, the reference goes
        // with the task.
        task.track = this.track.acquireReference();
        if (task.track != null) {
            try {
                task.executeOnExecutor(
                        WaveformView.WaveformTask.THREAD_POOL_EXECUTOR,
                        new Void[0]);
                return;
            } catch (RejectedExecutionException e) {
                task.track.releaseReference();
                task.track = null;
                Log.w(WaveformView.getTag(waveformView),
                        "loadWaveform() -> Failed to queue load waveforms." +
                                " Too many things in the queue already!");
                return;
            }
        }
        // With no track reference, nothing is loaded; only a warning is logged.
        Log.w(WaveformView.getTag(waveformView),
                "loadWaveform() -> Unable to acquire MultiTrack reference!");
    }

    public interface OnWaveformClickListener {
        void onPageClicked();
    }

    public final static class WaveformViewHolder extends RecyclerView.ViewHolder {
        public WaveformView waveform;

        public WaveformViewHolder(View view,
                                  OnWaveformClickListener listener) {
            super(view);
            this.waveform = (WaveformView) view;
            // Every page shares one listener and reports only that a tap happened.
            view.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            listener.onPageClicked();
                        }
                    });
        }
    }
}
