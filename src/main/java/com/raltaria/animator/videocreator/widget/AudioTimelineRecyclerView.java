/*
 * Adds a fixed vertical marker bar over the horizontal middle of a scrolling list. The marker's
 * rectangle is recomputed whenever the view changes size. It is painted after the list's content
 * and foreground, so it stays on top and does not move with the items.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * An {@link android.support.v7.widget.RecyclerView} that draws a marker,
 * centered horizontally, over its content.
 */
public class AudioTimelineRecyclerView extends RecyclerView {

    private final Paint markerPaint;
    private final Rect markerRect = new Rect();
    /**
     * Pixel sizes from dimension resources; the top and bottom padding inset the marker from the
     * view's edges.
     */
    private final int markerWidth, paddingTop, paddingBottom;

    public AudioTimelineRecyclerView(Context context) {
        this(context, null);
    }

    public AudioTimelineRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioTimelineRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources res = getResources();

        markerPaint = new Paint();
        markerPaint.setColor(res.getColor(R.color.audio_timeline_marker));

        markerWidth = res.getDimensionPixelSize(R.dimen.audio_timeline_width);
        paddingTop = res.getDimensionPixelSize(R.dimen.audio_timeline_padding_top);
        paddingBottom = res.getDimensionPixelSize(R.dimen.audio_timeline_padding_bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centering example: a width of 1080 and a marker width of 4 give left 538 and right 542.
        markerRect.left = Math.round(((float) w - markerWidth) / 2);
        markerRect.right = markerRect.left + markerWidth;
        markerRect.top = paddingTop;
        markerRect.bottom = h - paddingBottom;
    }

    @Override
    public void onDrawForeground(Canvas c) {
        super.onDrawForeground(c);
        // Drawing after super lets the marker cover the children and the default foreground.
        c.drawRect(markerRect, markerPaint);
    }
}
