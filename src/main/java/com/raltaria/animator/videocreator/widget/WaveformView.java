/*
 * Draws an audio waveform into an offscreen bitmap and copies it to the canvas below the top
 * padding. A WaveformTask reads samples from a MultiTrack on a background thread and hands them to
 * the view on the main thread, which marks the bitmap dirty. onDraw re-renders only when dirty,
 * whether from new samples or a recreated bitmap. The width is always requiredWidth, and the
 * bitmap matches the view width and the height minus vertical padding.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.raltaria.animator.videocreator.widget.audio.clip.waveform.WaveformRenderer;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.audio.MultiTrack;

public class WaveformView extends View {
    private WaveformRenderer renderer;
    /**
     * Set by new samples or a new bitmap, and cleared after each draw.
     */
    private boolean dirty;
    private Bitmap bitmap;
    private byte[] waveformSamples;
    private float samplesPerPixel;
    public int requiredWidth;
    public WaveformTask loadTask;
    /**
     * A one-byte buffer passed with a count of 0 when there are no samples, so the renderer draws
     * an empty waveform.
     */
    private byte[] silence = new byte[1];
    private String tag = "WaveformView";

    public static String getTag(WaveformView waveformView) {
        return waveformView.tag;
    }

    public WaveformView(Context context) {
        this(context, null, -1);
    }

    public WaveformView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, -1);
    }

    public WaveformView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        renderer = new WaveformRenderer(context);
        renderer.setColor(ResourcesCompat.getColor(context.getResources(), R.color.common_accent_color, null));
    }

    /**
     * Triggers a relayout only when the width actually changes; onMeasure reads this value.
     */
    public void setRequiredWidth(int requiredWidth) {
        if (this.requiredWidth != requiredWidth) {
            this.requiredWidth = requiredWidth;
            requestLayout();
        }
    }

    /**
     * Example: 1.5 at density 2.625 becomes 3.9375.
     */
    public void setSamplesPerPixel(float samplesPerPixel) {
        /* Multiply by screen density, but don't round the number, keep the fractional part. */

        this.samplesPerPixel = samplesPerPixel * getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Called from WaveformTask.onPostExecute on the main thread. A null array makes the next draw
     * use the silence buffer.
     */
    private void setWaveformSamples(byte[] samplesForWholeClip) {
        this.waveformSamples = samplesForWholeClip;
        dirty = true;

        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // cancel(true) interrupts the background read, and the task's onCancelled then releases
        // the track reference.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's width spec is ignored: the width is exactly requiredWidth, while the height
        // follows the parent's spec.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(requiredWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // The bitmap covers the area inside the vertical padding. When no room is left, any
        // existing bitmap is kept unchanged.
        int bitmapHeight = height - (getPaddingTop() + getPaddingBottom());
        if (bitmapHeight <= 0 || width <= 0) {
            return;
        }

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
            dirty = true;

            return;
        }

        // A size that has not changed keeps the bitmap and its drawn content. A new size recycles
        // the old bitmap before allocating a new one.
        if (bitmap.getWidth() != width || bitmap.getHeight() != bitmapHeight) {
            bitmap.recycle();

            bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
            dirty = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until a usable size arrives there is no bitmap, and nothing is drawn.
        if (bitmap != null) {
            if (dirty) {
                // Clears the bitmap to transparent before re-rendering, so old waveform pixels do
                // not remain.
                bitmap.eraseColor(Color.TRANSPARENT);

                if (waveformSamples != null) {
                    renderer.drawWaveform(bitmap, waveformSamples, waveformSamples.length);
                } else {
                    renderer.drawWaveform(bitmap, silence, 0);
                }
            }

            canvas.drawBitmap(bitmap, 0.0f, getPaddingTop(), null);
        }

        // Cleared even when nothing was drawn; creating a bitmap later sets it again.
        dirty = false;
    }

    /**
     * Set startSample, sampleCount and track before calling execute. The track reference is
     * released on the main thread in whichever of onPostExecute or onCancelled runs, and setting
     * track to null there guards against a second release.
     */
    public final class WaveformTask extends AsyncTask<Void, Void, byte[]> {
        public long startSample;
        public int sampleCount;
        public MultiTrack track;

        @Override
        protected final byte[] doInBackground(Void... params) {
            return readWaveform();
        }

        @Override
        protected final void onPostExecute(byte[] waveformSamples) {
            if (track != null) {
                track.releaseReference();
                track = null;
            }

            setWaveformSamples(waveformSamples);
        }

        /**
         * A cancel(true) during the 50 ms pause interrupts the sleep and returns null. A cancelled
         * task gets onCancelled instead of onPostExecute.
         */
        private byte[] readWaveform() {
            if (isCancelled()) {
                return null;
            }

            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                return null;
            }

            // Fills sampleCount bytes starting at startSample, reading the view's samplesPerPixel
            // from this background thread.
            byte[] waveformSamples = new byte[sampleCount];
            track.readWaveform(startSample, samplesPerPixel, waveformSamples, waveformSamples.length);

            return waveformSamples;
        }

        @Override
        protected final void onCancelled(byte[] result) {
            if (track != null) {
                track.releaseReference();
                track = null;
            }
        }
    }
}
