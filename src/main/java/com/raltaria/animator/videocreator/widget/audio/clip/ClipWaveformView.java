/*
 * Draws a clip's waveform from bitmap tiles held by the shared WaveformLoader, plus dashed lines
 * wherever the source audio loops within the clip. The view's width is the clip's track span,
 * adjusted by the preview offsets and divided by samples per pixel. On draw, the visible part of
 * the parent ClipView is converted to tile coordinates. Cached tiles are drawn scaled back to view
 * pixels. A missing tile is queued on the loader's executor once per clip and tile offset, and
 * lower-resolution tiles from the spare cache are drawn in its place meanwhile. The parent
 * ClipView supplies the clip, the scale and the offsets. Selection or activation turns the repeat
 * lines to the accent colour.
 */
package com.raltaria.animator.videocreator.widget.audio.clip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.raltaria.animator.videocreator.widget.audio.clip.waveform.WaveformLoader;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.audio.Clip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ClipWaveformView extends View {
    private final String TAG = "WaveformView";

    private int roundEdgeRadius;
    private int mutedColor;
    private int accentColor;
    private int borderColor;

    private int repeatLineWidth;
    private float samplesPerPixel;

    private Paint waveformPaint;
    private Paint repeatLinePaint;
    private Path repeatLinePath;
    Clip clip = null;
    ClipView parentClipView;
    /**
     * Sample counts added to the clip's track start and end, widening or narrowing the previewed
     * span; onMeasure, getClipDuration and getWaveformAudioOffset all read them.
     */
    public long previewOffsetStart;
    public long previewOffsetEnd;

    public ClipWaveformView(Context context) {
        this(context, null);
    }

    public ClipWaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipWaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Makes sure onDraw runs for this view.
        setWillNotDraw(false);
        Resources r = getResources();

        repeatLineWidth = r.getDimensionPixelSize(R.dimen.audio_clip_repeat_line_width);
        roundEdgeRadius = r.getDimensionPixelSize(R.dimen.audio_clip_round_edge_radius);
        mutedColor = r.getColor(R.color.clip_muted_color);
        accentColor = r.getColor(R.color.common_accent_color);
        borderColor = r.getColor(R.color.common_item_border);

        waveformPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        waveformPaint.setFilterBitmap(true);
        waveformPaint.setColor(r.getColor(R.color.common_accent_color));
        waveformPaint.setStrokeCap(Paint.Cap.ROUND);
        waveformPaint.setStyle(Paint.Style.FILL);

        repeatLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        repeatLinePaint.setStyle(Paint.Style.STROKE);
        repeatLinePaint.setColor(borderColor);
        repeatLinePaint.setStrokeWidth(repeatLineWidth);
        // Dash length first, then gap length, both taken from dimension resources.
        DashPathEffect repeatDashEffect = new DashPathEffect(new float[]{
                r.getDimension(R.dimen.audio_clip_repeat_line_dash_width),
                r.getDimension(R.dimen.audio_clip_repeat_line_gap_width)
        }, 0f);
        repeatLinePaint.setPathEffect(repeatDashEffect);
        repeatLinePath = new Path();
    }

    /**
     * Sets how many samples are represented in a pixel of the parent viewfinder.
     *
     * @param samplesPerPixel samples per pixel value
     */
    public void setSamplesPerPixel(float samplesPerPixel) {
        this.samplesPerPixel = samplesPerPixel;
        // The width is derived from samplesPerPixel, so a remeasure is needed.
        requestLayout();
    }

    /**
     * Only stored; the width and drawing pick it up at the next measure and draw.
     */
    public void setPreviewOffsetStart(long previewOffsetStart) {
        this.previewOffsetStart = previewOffsetStart;
    }

    public void setPreviewOffsetEnd(long previewOffsetEnd) {
        this.previewOffsetEnd = previewOffsetEnd;
    }

    public void setMuted(boolean muted) {
        if (muted) {
            // SRC_ATOP tints the drawn waveform pixels with the muted colour while keeping their
            // alpha.
            waveformPaint.setColorFilter(new PorterDuffColorFilter(mutedColor,
                    PorterDuff.Mode.SRC_ATOP));
        } else {
            waveformPaint.setColorFilter(null);
        }
        invalidate();
    }

    /**
     * Gives the source sample at which the drawn waveform begins, wrapped into the range 0 to
     * sampleCount - 1. Example: a source of 1000, a start offset of 200 and a preview start of
     * -500 give -300 % 1000 = -300, which wraps to 700.
     */
    public long getWaveformAudioOffset() {
        final long sampleCount = clip.getSourceDuration();
        if (sampleCount > 0) {
            long offset = (clip.getStartOffset() + previewOffsetStart);
            offset %= sampleCount;
            return offset < 0 ? sampleCount + offset : offset;
        }

        // An empty source yields 0, which also avoids a modulo by zero.
        return 0;
    }

    /**
     * Example: a track span of 1000 to 5000, a start offset of -500 and an end offset of 200 give
     * 5200 - 500 = 4700 samples.
     */
    public long getClipDuration() {
        long clipDuration = clip.getTrackEndPosition() + previewOffsetEnd -
                clip.getTrackPosition() - previewOffsetStart;
        return clipDuration;
    }

    public ClipView getParentClipView() {
        return parentClipView;
    }

    void setClip(ClipView parentClipView, Clip clip) {
        this.clip = clip;
        this.parentClipView = parentClipView;
        requestLayout();
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        // Reads the activated state so the accent colour stays while either state is on;
        // dispatchSetActivated mirrors this.
        repeatLinePaint.setColor(
                selected || isActivated() ? accentColor : borderColor);
        super.dispatchSetSelected(selected);
    }

    @Override
    public void dispatchSetActivated(boolean activated) {
        repeatLinePaint.setColor(
                activated || isSelected() ? accentColor : borderColor);
        super.dispatchSetActivated(activated);
    }

    /**
     * Measures the width from the clip and samples per pixel info when both are set,
     * otherwise the width given by the measure spec is used.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int realWidth = widthSize;
        // Example: a track position of 1000, an end of 5000 and 10 samples per pixel give start
        // round(100.5) = 101 and end round(500.5) = 501, so the width is 400 px.
        if (0.0f < samplesPerPixel && clip != null) {
            int start = Math.round((float)
                    (clip.getTrackPosition() + previewOffsetStart)  / samplesPerPixel + 0.5f);
            int end = Math.round((float)
                    (clip.getTrackEndPosition() +  previewOffsetEnd) / samplesPerPixel + 0.5f);
            realWidth = end - start;
        } else {
            Log.e(TAG, "onMeasure() -> No clip or mSamplesPerPixel info to calculate proper width!");
        }

        // A bad size is only logged, and the EXACTLY specs below still use it.
        if (realWidth <= 0 || heightSize <= 0) {
            Log.e(TAG, "waveform measure is bad! id=" + clip.getId() + " w=" + realWidth + " h=" +
                    heightSize);
        }
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(realWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // nothing to draw
        if (parentClipView == null || clip == null) return;

        // draw waveform data
        WaveformLoader loader = WaveformLoader.getInstance();
        Clip clip = this.clip;
        Paint paint = waveformPaint;
        // Tiles are drawn only while the loader runs; the repeat lines below are drawn either way.
        if (loader.running) {
            ArrayList<WaveformLoader.Chunk> tiles;
            if (!(loader.cachedSamplesPerPixel <= 0.0f)) {
                ClipView parentClipView = getParentClipView();
                Rect visibleRect = loader.rect;
                // getLocalVisibleRect writes the clip's visible part, in its own coordinates, into
                // the loader's shared rect, which every view reuses.
                boolean isVisible = parentClipView.getLocalVisibleRect(visibleRect);
                View parent = (View) parentClipView.getParent();
                // With no parent, the visible span is estimated from the clip's left offset,
                // capped at the screen width.
                if (parent == null) {
                    visibleRect.left = Math.max(0, -parentClipView.getLeft());
                    visibleRect.right = visibleRect.left
                            + Math.min(getWidth(), Resources.getSystem().getDisplayMetrics().widthPixels);
                } else if (!isVisible) {
                    visibleRect.left = Math.max(0, -parentClipView.getLeft());
                    visibleRect.right = visibleRect.left + Math.min(getWidth(), parent.getWidth());
                }
                if (visibleRect.isEmpty()) {
                    tiles = new ArrayList<>();
                } else {
                    // Converts view pixels to cache pixels. At 200 samples per view pixel and 100
                    // per cached pixel the factor is 2, so 0 to 300 becomes 0 to 600.
                    float toBaseScale = loader.samplesPerPixel / loader.cachedSamplesPerPixel;
                    visibleRect.left = (int) (visibleRect.left * toBaseScale);
                    visibleRect.right = (int) (visibleRect.right * toBaseScale);
                    float start = visibleRect.left;
                    tiles = loader.buildChunks(this, clip, start, start + visibleRect.width(), loader.cachedSamplesPerPixel);
                }
            } else {
                tiles = new ArrayList<>();
            }
            if (!tiles.isEmpty()) {
                // The rectangle spans one chunk width and the padded height; its left and right
                // are reset for each tile.
                loader.rectF.set(0.0f, getPaddingTop(), loader.chunkWidth, getMeasuredHeight() - getPaddingBottom());
                canvas.save();
                // The inverse factor, 100/200 = 0.5, maps the tile coordinates back onto view
                // pixels.
                canvas.scale(loader.cachedSamplesPerPixel / loader.samplesPerPixel, 1.0f);
                for (WaveformLoader.Chunk tile : tiles) {
                    Bitmap bitmap = loader.cache.get(clip, tile.offset);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        loader.rectF.left = tile.time;
                        loader.rectF.right = loader.rectF.left + bitmap.getWidth();
                        canvas.drawBitmap(bitmap, null, loader.rectF, paint);
                        continue;
                    }

                    // tile not cached yet: schedule its loading once and draw the fallback tiles meanwhile
                    int index = tile.offset;
                    // Pending offsets are kept per clip id and recorded before the task is queued,
                    // so later redraws do not schedule the same tile again.
                    if (loader.pendingChunks.get(clip.getId()) == null) {
                        loader.pendingChunks.put(clip.getId(), new HashSet<>());
                    }
                    Set<Integer> pending = loader.pendingChunks.get(clip.getId());
                    if (!pending.contains(index)) {
                        pending.add(index);
                        WaveformLoader.ChunkRequest request = loader.new ChunkRequest((byte) 0);
                        request.clip = clip;
                        request.offset = index;
                        // The tile is rendered at the padded inner height and at the cached scale.
                        request.height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
                        request.scale = loader.cachedSamplesPerPixel;
                        request.view = this;
                        if (!loader.executor.isShutdown()) {
                            loader.executor.execute(loader.new ChunkTask(request));
                        } else {
                            Log.w("WaveformLoader",
                                    "loadAtPosition() -> Error trying to schedule on a shutdown executor!");
                        }
                    }
                    // Converts cached-tile pixels to spare-cache pixels. With 100 and 400 samples
                    // per pixel the factor is 0.25, so a tile spanning 512 to 768 looks up spare
                    // tiles over 128 to 192.
                    float toFallbackScale = loader.cachedSamplesPerPixel / loader.spareCache.samplesPerPixel;
                    for (WaveformLoader.Chunk fallbackTile : loader.buildChunks(this, clip,
                            toFallbackScale * tile.time,
                            toFallbackScale * (tile.time + loader.chunkWidth),
                            loader.spareCache.samplesPerPixel)) {
                        Bitmap fallbackBitmap = loader.spareCache.get(clip, fallbackTile.offset);
                        if (fallbackBitmap != null && !fallbackBitmap.isRecycled()) {
                            // Dividing by the factor brings spare-tile positions and widths back
                            // to cached-tile pixels inside the scaled canvas.
                            loader.rectF.left = fallbackTile.time / toFallbackScale;
                            loader.rectF.right = loader.rectF.left + fallbackBitmap.getWidth() / toFallbackScale;
                            canvas.drawBitmap(fallbackBitmap, null, loader.rectF, paint);
                        }
                    }
                }
                canvas.restore();
            }
        }

        long clipDuration = getClipDuration();
        long audioDuration = this.clip.getSourceDuration();
        // Samples from the drawn start to the first loop point. With a source of 1000 and a
        // waveform offset of 700, lines fall at 300, 1300, and so on, while each is below
        // clipDuration.
        long audioOffset = audioDuration - getWaveformAudioOffset();

        final Path linePath = repeatLinePath;
        final int h = getHeight();
        final int w = getWidth();

        // No repeat lines are drawn for an empty source audio.
        while (audioDuration > 0 && audioOffset < clipDuration) {
            // Each line is centred on its sample point by subtracting half the line width.
            final int lineX = Math.round(((float) audioOffset) / samplesPerPixel + .5f - repeatLineWidth / 2f);
            // Lines that would land within the rounded edge radius of the right end are not drawn,
            // and the loop stops there.
            if (w - roundEdgeRadius <= lineX) {
                break;
            }

            linePath.reset();
            linePath.moveTo(lineX, 0f);
            linePath.lineTo(lineX, h);
            canvas.drawPath(linePath, repeatLinePaint);
            audioOffset += audioDuration;
        }
    }
}
