package com.raltaria.animator.videocreator.widget.audio;

import android.view.View;

import com.raltaria.animator.videocreator.widget.audio.clip.ClipAdapter;

import java.util.Map;

public final class ClipDragController$1 implements Runnable {
    final ClipDragController controller;

    public ClipDragController$1(ClipDragController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.insertView.setVisibility(View.VISIBLE);
        for (Map.Entry<Integer, ClipAdapter.ClipViewHolder> entry : controller.clipHolders.entrySet()) {
            controller.registerClip(entry.getValue());
        }
        controller.beginDrag(true);
        controller.updateTargetRects();
    }
}
