/*
 * Frame layout that shows a frame counter and two minutes:seconds:frames readouts, all taken from
 * an inflated layout. Callers set fps and frameDigits through the public fields, and
 * setCurrentFrame then fills the current readouts. The total readouts are public so the caller can
 * fill them, for example through updateTimeViews.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.Locale;

public class FastScrollPositionView extends FrameLayout {
    public TextView totalFramesView;
    private TextView currentFrameView;
    public View totalTimeView;
    private View currentTimeView;
    public int fps = 1;
    public int frameDigits = 1;

    public FastScrollPositionView(Context context) {
        super(context);
        initViews(context);
    }

    public FastScrollPositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FastScrollPositionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.merge_fast_scroll_position, this);
        totalFramesView = (TextView) findViewById(R.id.totalFrames);
        currentFrameView = (TextView) findViewById(R.id.currentFrame);
        totalTimeView = findViewById(R.id.totalTime);
        currentTimeView = findViewById(R.id.currentTime);

        ((TextView) totalTimeView.findViewById(R.id.minutes)).setTextColor(Color.parseColor("#babac5"));
        ((TextView) totalTimeView.findViewById(R.id.seconds)).setTextColor(Color.parseColor("#babac5"));
        ((TextView) totalTimeView.findViewById(R.id.frames)).setTextColor(Color.parseColor("#babac5"));
        ((TextView) totalTimeView.findViewById(R.id.minColon)).setTextColor(Color.parseColor("#babac5"));
        ((TextView) totalTimeView.findViewById(R.id.secColon)).setTextColor(Color.parseColor("#babac5"));
    }

    public void setCurrentFrame(int frame) {
        // frameDigits sets the zero-padding of the counter; with 3, frame 7 shows as 007.
        currentFrameView.setText(formatPadded(frame, frameDigits));
        updateTimeViews(currentTimeView, frame);
    }

    public void updateTimeViews(View timeView, int frame) {
        // Splits a frame index into minutes, seconds and leftover frames; fps must be nonzero, or
        // the remainder throws ArithmeticException. Example at 24 fps: frame 1500 gives 12
        // leftover frames and 62 whole seconds, so seconds 2 and minutes 1.
        int frames = frame % fps;
        int sec0 = (frame - frames) / fps;
        int seconds = sec0 % 60;
        int minutes = (sec0 - seconds) / 60;
        ((TextView) timeView.findViewById(R.id.minutes)).setText(formatPadded(minutes, 2));
        ((TextView) timeView.findViewById(R.id.seconds)).setText(formatPadded(seconds, 2));
        ((TextView) timeView.findViewById(R.id.frames)).setText(formatPadded(frames, 2));
    }

    public static String formatPadded(int value, int minDigits) {
        // Locale.US keeps ASCII digits whatever the device locale; values wider than minDigits are
        // printed in full.
        String format = "%0" + minDigits + "d";
        return String.format(Locale.US, format, value);
    }
}
