/*
 * Shows a vertical list of fonts; tapping one hands its URI to the stage's text tool and pops this
 * fragment off the back stack. The text tool is looked up only when the host is a StageActivity,
 * and its current font URI scrolls the list to the matching row. Tapping the root view outside a
 * row also pops the fragment.
 */
package com.raltaria.animator.videocreator;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltaria.animator.videocreator.canvas.tool.TextTool;
import com.raltaria.animator.videocreator.widget.adapter.FontPickerAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;

@SuppressWarnings("WeakerAccess")
public final class FontPickerFragment extends Fragment {

    private FontPickerAdapter adapter;
    private TextTool fontTool;

    /**
     * Runs on a row tap and relies on fontTool having been set in onViewCreated, which only
     * happens under a StageActivity.
     */
    private FontPickerAdapter.FontSelectionListener fontSelectListener =
            new FontPickerAdapter.FontSelectionListener() {

        @Override
        public void onFontSelected(Uri fontUri) {
            adapter.indexOfUri(fontUri);
            fontTool.setFontUri(fontUri);
            getFragmentManager().popBackStack();
        }
    };

    public static FontPickerFragment newInstance() {
        return new FontPickerFragment();
    }

    public FontPickerFragment() {
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_font_picker, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // The adapter is built before the tool lookup below because the scroll position comes from
        // adapter.indexOfUri.
        adapter = new FontPickerAdapter(getContext(), fontSelectListener);

        RecyclerView recyclerView = view.findViewById(R.id.fonts);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        FragmentActivity activity = getActivity();
        if (activity instanceof StageActivity) {
            StageActivity stageActivity = (StageActivity) activity;

            // Fetches the tool at index 10 of the canvas tool manager and casts it to TextTool.
            fontTool = (TextTool) stageActivity.canvasView.getToolManager().getTool(10);
            int position = adapter.indexOfUri(fontTool.fontUri);
            // A negative index means the current font URI is not in the list, so the list keeps
            // its initial position.
            if (position >= 0) {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the tool reference along with the view; onViewCreated sets it again the next time
        // it runs.
        fontTool = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Inflates a fresh copy of the layout under the new configuration and passes it, with the
        // current view, to StageActivity.copyLayoutState.
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup) inflater
                .inflate(R.layout.fragment_font_picker, null);
        StageActivity.copyLayoutState(getView(), root);
    }
}
