package com.raltaria.animator.videocreator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltaria.animator.videocreator.canvas.CanvasPreset;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.raltaria.animator.videocreator.widget.adapter.CanvasSizeAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * Panel of EditProjectActivity that picks the canvas size of a new project from the presets.
 */
public final class CanvasSizePickerFragment extends Fragment {

    private CanvasPreset selected;

    public static CanvasSizePickerFragment newInstance(CanvasPreset initial) {
        Bundle args = new Bundle();
        args.putInt("presetId", initial.presetType);
        CanvasSizePickerFragment fragment = new CanvasSizePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_canvas_size_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The export formats belong to the movie builder's picker.
        view.findViewById(R.id.format).setVisibility(View.GONE);

        final CanvasSizeAdapter adapter = new CanvasSizeAdapter();
        adapter.setSelectedIndex(getArguments().getInt("presetId"));
        adapter.selectionListener = preset -> selected = preset;
        final RecyclerView presets = (RecyclerView) view.findViewById(R.id.sizePresets);
        presets.setLayoutManager(new LinearLayoutManager(getContext()));
        presets.setAdapter(adapter);

        final SimpleToolbar toolbar = (SimpleToolbar) view.findViewById(R.id.toolbar);
        toolbar.setOnSimpleToolbarListener(option -> {
            // 0 closes, 2 applies the chosen preset
            if (option == 2 && selected != null) {
                final FragmentActivity activity = getActivity();
                if (activity instanceof EditProjectActivity) {
                    final EditProjectActivity editor = (EditProjectActivity) activity;
                    editor.projectState.canvasPreset = selected;
                    editor.canvasSizeButton.setText(selected.label);
                }
            }
            if (option == 0 || option == 2) {
                getFragmentManager().popBackStack();
            }
        });
    }
}
