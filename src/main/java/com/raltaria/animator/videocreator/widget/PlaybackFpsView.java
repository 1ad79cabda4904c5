/*
 * Shows a slow-playback warning when the reported frame rate stays more than two frames below the
 * target. setTargetFps sets the threshold. setCurrentFps is called with each new rate; it
 * schedules a delayed message through FpsHandler when playback falls behind, and it cancels the
 * message and hides both labels once the rate recovers. Hiding the whole view with GONE resets the
 * tracked rate and the warning state.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.Locale;

public class PlaybackFpsView extends RelativeLayout {
    private TextView currentFpsText;
    private int currentFps;
    private TextView messageView;
    private FpsHandler handler;
    /**
     * True while a warning is pending or shown, so only one is scheduled per slow stretch.
     */
    private boolean slowWarningShown;
    private int targetFps;

    /**
     * Bound to the looper of the thread that builds the view; when the delay ends it reveals the
     * FPS text and the warning.
     */
    private final class FpsHandler extends Handler {
        private FpsHandler() {
        }

        public final void handleMessage(Message message) {
            PlaybackFpsView.this.currentFpsText.setVisibility(VISIBLE);
            PlaybackFpsView.this.messageView.setVisibility(VISIBLE);
            PlaybackFpsView.this.messageView.setText(R.string.playback_device_running_slow);
        }
    }

    public PlaybackFpsView(Context context) {
        super(context);
        initView(context);
    }

    public PlaybackFpsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    public PlaybackFpsView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initView(context);
    }

    private void initView(Context context) {
        handler = new FpsHandler();
        inflate(context, R.layout.merge_playback_fps, this);
        currentFpsText = (TextView) findViewById(R.id.currentFps);
        messageView = (TextView) findViewById(R.id.message);
    }

    public void setTargetFps(int i) {
        targetFps = i;
    }

    public void setCurrentFps(int i) {
        // Repeated values are ignored. With target 30, a rate of 27 is 3 below and schedules the
        // warning 3 s later, while 28 counts as on pace and clears it.
        if (currentFps != i) {
            currentFps = i;
            currentFpsText.setText(String.format(Locale.US, "%02d FPS", new Object[] { Integer.valueOf(i) }));
            if (targetFps - i > 2) {
                if (!slowWarningShown) {
                    slowWarningShown = true;
                    handler.sendEmptyMessageDelayed(100, 3000L);
                    return;
                }
                return;
            }
            slowWarningShown = false;
            handler.removeMessages(100);
            messageView.setVisibility(GONE);
            currentFpsText.setVisibility(GONE);
        }
    }

    public void setVisibility(int i) {
        super.setVisibility(i);
        // 8 is View.GONE; resetting currentFps to 0 makes the next setCurrentFps call take effect
        // even if the rate has not changed.
        if (8 == i) {
            currentFps = 0;
            slowWarningShown = false;
            messageView.setVisibility(GONE);
            currentFpsText.setVisibility(GONE);
        }
    }
}
