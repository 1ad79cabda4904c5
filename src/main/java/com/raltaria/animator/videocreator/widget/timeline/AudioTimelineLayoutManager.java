/*
 * Horizontal LinearLayoutManager whose left and right padding each report half the current width,
 * so the first item starts at the horizontal center and the last item can scroll until its end
 * reaches it.
 */
package com.raltaria.animator.videocreator.widget.timeline;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class AudioTimelineLayoutManager extends LinearLayoutManager
{
    public AudioTimelineLayoutManager(Context context)
    {
        super(context, LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public int getPaddingLeft()
    {
        return getWidth() / 2;
    }

    @Override
    public int getPaddingRight()
    {
        return getWidth() / 2;
    }
}
