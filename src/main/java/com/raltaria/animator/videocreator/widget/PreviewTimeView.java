/*
 * Displays the current and total frame numbers and times for a preview; setCurrentFrame formats a
 * frame index both as a zero-padded number and as a time. Callers set the public fps and
 * frameDigits fields, both 1 by default, before formatting.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.Locale;

public class PreviewTimeView extends RelativeLayout {
    private TextView currentFrameView;
    private TextView currentTimeView;
    public int fps;
    public int frameDigits;
    public TextView totalFramesView;
    public TextView totalTimeView;

    public PreviewTimeView(Context context) {
        super(context);
        this.fps = 1;
        this.frameDigits = 1;
        initView(context);
    }

    public PreviewTimeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.fps = 1;
        this.frameDigits = 1;
        initView(context);
    }

    public PreviewTimeView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.fps = 1;
        this.frameDigits = 1;
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.merge_preview_time, this);
        this.totalFramesView = (TextView) findViewById(R.id.totalFrames);
        this.currentFrameView = (TextView) findViewById(R.id.currentFrame);
        this.totalTimeView = (TextView) findViewById(R.id.totalTime);
        this.currentTimeView = (TextView) findViewById(R.id.currentTime);
    }

    public void setCurrentFrame(int i) {
        this.currentFrameView.setText(formatFrame(i));
        this.currentTimeView.setText(formatTime(i));
    }

    /**
     * Splits a frame index into minutes, seconds and the leftover frame within the second. With
     * fps 24, frame 1500 gives 12 leftover frames and 62 seconds, so "01:02:12"; minutes are not
     * wrapped at 60.
     */
    public String formatTime(int i) {
        int i2 = i % this.fps;
        int i3 = (i - i2) / this.fps;
        int i4 = i3 % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", new Object[]{Integer.valueOf((i3 - i4) / 60), Integer.valueOf(i4), Integer.valueOf(i2)});
    }

    public String formatFrame(int i) {
        // Pads to frameDigits digits; e.g. 3 digits and frame 7 give "007".
        return String.format(Locale.US, "%0" + this.frameDigits + "d", new Object[]{Integer.valueOf(i)});
    }
}
