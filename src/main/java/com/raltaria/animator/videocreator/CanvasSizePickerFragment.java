package com.raltaria.animator.videocreator;

import android.os.Bundle;
import android.view.View;

import com.raltaria.animator.videocreator.canvas.CanvasPreset;
import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * Panel of EditProjectActivity that picks the canvas size of a new project: the canvas size
 * dialog, presets and custom size, without the movie formats.
 */
public final class CanvasSizePickerFragment extends CanvasSizeDialog {

    public static CanvasSizePickerFragment newInstance(CanvasPreset initial) {
        CanvasSizePickerFragment fragment = new CanvasSizePickerFragment();
        // The arguments come from the dialog's own factory, so the keys stay the same as the
        // dialog's; the dialog it builds is dropped.
        fragment.setArguments(CanvasSizeDialog.newInstance(initial, -1, 0, 1f).getArguments());
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The export formats belong to the movie builder's picker.
        view.findViewById(R.id.format).setVisibility(View.GONE);
    }
}
