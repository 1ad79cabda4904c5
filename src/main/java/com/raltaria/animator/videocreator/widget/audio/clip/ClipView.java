package com.raltaria.animator.videocreator.widget.audio.clip;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltaria.animator.videocreator.util.TimeFormat;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.audio.Clip;

/**
 * Provides a single clip representation on a {@link android.support.v7.widget.RecyclerView}.
 * <p>
 * It hosts the audio waveform of the clip together with its trim handles,
 * title, duration and error labels.
 */
public class ClipView extends RelativeLayout {

    private View leftHandle;
    private View rightHandle;
    private TextView durationText;
    private TextView titleText;
    private TextView errorText;
    private View handleBackground;

    /**
     * Widths in pixels of the left trim handle and the gap before the waveform. Together they give
     * the waveform's start inside this view.
     */
    private float trimHandleWidth;
    private float waveformPaddingLeft;
    /**
     * Pixel shift of the clip start during a trim preview. It is subtracted from the waveform's
     * left edge.
     */
    private float previewOffsetStart;
    private float samplesPerPixel;

    private ClipWaveformView waveformView;

    private Clip clip;

    public ClipView(Context context) {
        this(context, null);
    }

    public ClipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.clip_view, this, true);

        trimHandleWidth = getResources().getDimension(R.dimen.audio_clip_trim_handle_width);
        waveformPaddingLeft = getResources().getDimension(R.dimen.audio_waveform_padding_left);

        waveformView = (ClipWaveformView) findViewById(R.id.waveformView);
        leftHandle = findViewById(R.id.leftHandle);
        rightHandle = findViewById(R.id.rightHandle);
        handleBackground = findViewById(R.id.handleBg);
        durationText = (TextView) findViewById(R.id.durationText);
        titleText = (TextView) findViewById(R.id.titleText);
        errorText = (TextView) findViewById(R.id.errorText);
    }

    /**
     * Sets {@link Clip} to be represented on this view.
     *
     * @param clip The {@link Clip} to use.
     */
    public void setClip(Clip clip) {
        this.clip = clip;
        waveformView.setClip(this, clip);
        titleText.setText(clip.getName());
        errorText.setVisibility(clip.getError() != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Whether to draw the waveform in the muted color as an indicator
     * to the user that this has been muted.
     *
     * @param muted To mute this clip or not.
     */
    public void setMuted(boolean muted) {
        waveformView.setMuted(muted);
    }

    /**
     * Hides the duration label while the parent track is locked.
     *
     * @param locked The locked status for this clip.
     */
    public void setLocked(boolean locked) {
        // The duration label is shown only for a selected clip on an unlocked track.
        durationText.setVisibility(isSelected() && !locked ? VISIBLE : GONE);
    }

    /**
     * Sets the time in a formatted manner for the time label.
     *
     * @param duration The duration as a samples count.
     * @param sampleRate The sampling rate of the waveform.
     */
    public final void showDuration(long duration, int sampleRate) {
        // Converts samples to milliseconds. For example, 88200 samples at 44100 Hz give 2000.
        // Multiplying before dividing keeps precision below one second. A sampleRate of 0 throws
        // ArithmeticException.
        duration = duration * 1000L / sampleRate;
        durationText.setText(TimeFormat.formatTimecode(duration));
    }

    /**
     * Sets how many samples are represented in a pixel of the parent viewfinder.
     *
     * @param samplesPerPixel samples per pixel value
     */
    public void setSamplesPerPixel(float samplesPerPixel) {
        this.samplesPerPixel = samplesPerPixel;
        waveformView.setSamplesPerPixel(samplesPerPixel);
    }

    /**
     * Returns real start position (in pixels inside current viewport) of waveform painting
     *
     * @return start position in pixels inside current viewport of waveform painting
     */
    public float getWaveformLeft() {
        return trimHandleWidth + waveformPaddingLeft - previewOffsetStart;
    }

    public ClipWaveformView getWaveformView() { return waveformView; }

    public float getTrimHandleWidth() { return trimHandleWidth; }

    public float getWaveformPaddingLeft() { return waveformPaddingLeft; }

    /**
     * Fills the given rect with the bounds spanned between the trim handles.
     */
    public final void measureHandleBounds(Rect handleBounds, boolean left) {
        handleBounds.top = 0;
        handleBounds.bottom = getMeasuredHeight();
        handleBounds.left = (int) trimHandleWidth;
        // The bounds run from the end of the left handle across the padding and the waveform. For
        // the right handle, the left edge also skips the padding.
        handleBounds.right = (int) (handleBounds.left + waveformPaddingLeft + waveformView.getMeasuredWidth());
        if (!left) {
            handleBounds.left += (int) waveformPaddingLeft;
        }
    }

    /**
     * Converts the sample offset into a pixel difference from the two rounded positions, not by
     * dividing the offset alone. This keeps it consistent with the rounded start pixel used in
     * layout. It needs setClip to have been called, and samplesPerPixel must be set first or the
     * result is not finite.
     */
    public void setPreviewOffsetStart(long previewOffsetStart) {
        this.previewOffsetStart = (long) Math.round((clip.getTrackPosition() + previewOffsetStart) /
                samplesPerPixel + 0.5f) - Math.round(clip.getTrackPosition() /
                samplesPerPixel + 0.5f);

        waveformView.setPreviewOffsetStart(previewOffsetStart);
    }

    public void setPreviewOffsetEnd(long previewOffsetEnd) {
        waveformView.setPreviewOffsetEnd(previewOffsetEnd);
    }

    @Override
    public void offsetLeftAndRight(int offset) {
        super.offsetLeftAndRight(offset);
        // Redraws the waveform after a horizontal move, since onDraw picks its tiles from the
        // visible rect at draw time.
        waveformView.invalidate();
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        leftHandle.setVisibility(selected ? VISIBLE : INVISIBLE);
        rightHandle.setVisibility(selected ? VISIBLE : INVISIBLE);
        handleBackground.setVisibility(selected ? VISIBLE : INVISIBLE);
        durationText.setVisibility(selected ? VISIBLE : GONE);

        super.dispatchSetSelected(selected);
    }
}
