/*
 * Progress bar that appears only after a show request has stayed pending for 500 ms and, once
 * visible, stays up for at least 500 ms before a hide takes effect. show and hide post or cancel
 * the two runnables, and showRequested records the latest request. startTime holds the uptime at
 * which the bar became visible, or -1 while no timed display is running.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ContentLoadingProgressBar extends ProgressBar {
    private boolean attached = false;
    private boolean showRequested;
    long startTime = -1;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public final void run() {
            ContentLoadingProgressBar.this.setVisibility(GONE);
            ContentLoadingProgressBar.this.startTime = -1;
        }
    };
    private final Runnable showRunnable = new Runnable() {
        @Override
        public final void run() {
            ContentLoadingProgressBar.this.startTime = SystemClock.uptimeMillis();
            ContentLoadingProgressBar.this.setVisibility(VISIBLE);
        }
    };

    public ContentLoadingProgressBar(Context context) {
        this(context, null, 0);
    }

    public ContentLoadingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentLoadingProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The initial visibility seeds the request state, so a bar created hidden starts with no
        // request.
        this.showRequested = getVisibility() == VISIBLE;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
        if (this.showRequested && getVisibility() != VISIBLE) {
            postDelayed(this.showRunnable, 500);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
        removeCallbacks(this.hideRunnable);
        removeCallbacks(this.showRunnable);
        // A pending hide is applied at once on detach, since its posted runnable was just removed.
        if (!this.showRequested && this.startTime != -1) {
            setVisibility(GONE);
        }
        this.startTime = -1;
    }

    public final void hide() {
        if (this.showRequested) {
            this.showRequested = false;
            if (this.attached) {
                removeCallbacks(this.showRunnable);
            }
            // Example: shown at uptime 1000 and hidden at 1200 gives diff 200, so hideRunnable
            // runs after the remaining 300 ms; a bar that never became visible hides at once.
            long diff = SystemClock.uptimeMillis() - this.startTime;
            if (this.startTime == -1 || diff >= 500) {
                setVisibility(GONE);
                this.startTime = -1;
                return;
            }
            postDelayed(this.hideRunnable, 500 - diff);
        }
    }

    public final void show() {
        if (!this.showRequested) {
            this.showRequested = true;
            if (this.attached) {
                removeCallbacks(this.hideRunnable);
                // A bar already visible (startTime set) simply stays; otherwise it appears 500 ms
                // later unless hide cancels the show first.
                if (this.startTime == -1) {
                    postDelayed(this.showRunnable, 500);
                }
            }
        }
    }
}
