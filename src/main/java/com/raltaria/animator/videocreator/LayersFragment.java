/*
 * Shows a project's layers as a popup list in which the user can add a layer, reorder layers by
 * dragging, and merge two layers by dropping one almost on top of another. The host activity
 * supplies the LayersManager and FramesManager through LayersHost in onActivityCreated, where the
 * adapter is built and attached to the list that onViewCreated already wired with its touch
 * listener, drag helper and divider decoration. A drop with merge armed asks for confirmation,
 * then MergeLayersTask merges the frame data off the main thread and updates the layer model when
 * it finishes. A tap on the close view or on empty list space plays a hide animation and then pops
 * the back stack.
 */
package com.raltaria.animator.videocreator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.raltaria.animator.videocreator.canvas.touch.TapDetector;
import com.raltaria.animator.videocreator.files.ProjectExporter;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.widget.adapter.LayerListAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.io.ProgressCallback;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;

/**
 * onDestroyView reads adapter.listeners, so the host activity must implement LayersHost for the
 * adapter to exist by then.
 */
public final class LayersFragment extends Fragment {

    LayersManager layersManager;
    FramesManager framesManager;
    LayerListAdapter adapter;

    /**
     * On phones the painted divider block and popup background cover at most this many rows, and
     * adding a layer once this many exist also needs the host's permission.
     */
    private final int visibleLimit = 3;

    private RecyclerView layersList;
    private TapDetector touchDetector;
    private Rect bounds;
    private ItemTouchHelper touchHelper;
    private View background;

    /**
     * Both dimensions are added to the list's height when DividerDecoration sizes the popup
     * background.
     */
    private float addButtonHeight;
    private float popupPadding;

    /**
     * Set once the hide animation starts so repeated taps neither restart it nor pop the back
     * stack twice; onViewCreated resets it for a new view.
     */
    private boolean closing;

    /**
     * Read from the arguments and passed to MergeLayersTask to query the project's frames.
     */
    long projectId;

    public LayersFragment() {
    }

    /**
     * The three arguments are read back in onActivityCreated: frameId goes into the adapter's
     * projectId field and frameRatio into the adapter's constructor.
     */
    public static LayersFragment newInstance(long projectId, long frameId, float frameRatio) {
        Bundle args = new Bundle();
        args.putLong("projectId", projectId);
        args.putLong("frameId", frameId);
        args.putFloat("frameRatio", frameRatio);

        LayersFragment fragment = new LayersFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layers_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.add).setOnClickListener(clickListener);
        view.findViewById(R.id.tapToClose).setOnClickListener(clickListener);

        background = view.findViewById(R.id.background);

        touchDetector = new TapDetector(view.getContext());

        final Resources res = getResources();

        addButtonHeight = res.getDimension(R.dimen.layers_add_button_height);
        popupPadding = res.getDimension(R.dimen.layers_popup_outer_padding);

        bounds = new Rect();

        layersList = (RecyclerView) view.findViewById(R.id.list);
        layersList.addOnItemTouchListener(touchListener);
        // reverseLayout true puts position 0 at the bottom, so rows stack upward from the add
        // button.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, true);
        layersList.setLayoutManager(llm);

        // Created here, before the adapter exists, because onActivityCreated hands this helper to
        // the adapter; isLongPressDragEnabled returns false, so drags start only where startDrag
        // is called on it.
        touchHelper = new ItemTouchHelper(dragCallback);
        touchHelper.attachToRecyclerView(layersList);

        final DividerDecoration decor = new DividerDecoration(
                res.getDimensionPixelSize(R.dimen.layers_list_divider_size),
                res.getColor(R.color.bg_picker_preset_item_border));

        layersList.addItemDecoration(decor);

        // Tablet layouts expand from the top-left corner and phones slide up from the bottom; the
        // close paths play the matching reverse animation.
        final Animation anim = AnimationUtils.loadAnimation(getContext(),
                isTablet()
                        ? R.anim.expand_left_top
                        : R.anim.slide_in_from_bottom);

        final View layersContent = view.findViewById(R.id.layersContent);
        layersContent.startAnimation(anim);

        closing = false;
    }

    /**
     * A tablet is detected by the marker view R.id.isTablet being present in the inflated layout,
     * so this is valid only while getView() is non-null.
     */
    private boolean isTablet() {
        return getView().findViewById(R.id.isTablet) != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the activity is not a LayersHost nothing is set up and the list keeps no adapter.
        if (getActivity() instanceof  LayersHost) {
            Bundle b = getArguments();
            LayersHost host = (LayersHost) getActivity();
            layersManager = host.getLayersManager();
            framesManager = host.getFramesManager();
            projectId = b.getLong("projectId");
            adapter = new LayerListAdapter(
                    host.getFramesManager(),
                    layersManager,
                    touchHelper,
                    b.getFloat("frameRatio"),
                    getActivity());
            final long frameId = b.getLong("frameId");
            // The adapter's projectId field is given the frame id, and the list is refreshed only
            // when that differs from the value the constructor set.
            if (adapter.projectId != frameId) {
                adapter.projectId = frameId;
                adapter.notifyDataSetChanged();
            }
            layersList.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters every listener the adapter added to its layers manager, so the manager stops
        // calling into an adapter whose views are gone.
        for (LayersManager.OnLayersManagerListener listener : adapter.listeners) {
            adapter.layersManager.removeOnLayersManagerListener(listener);
        }
        layersManager = null;
    }

    /**
     * Reserves dividerHeight below each row and paints one solid block behind the rows, so the
     * block shows through the gaps as dividers; it also resizes the popup background to fit the
     * rows.
     */
    public final class DividerDecoration extends RecyclerView.ItemDecoration {
        private int dividerHeight;
        private Paint paint;

        public DividerDecoration(int height, int color) {
            dividerHeight = height;
            paint = new Paint();
            paint.setColor(color);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the bottom gap is reserved; that gap is where the block painted in onDraw
            // shows.
            outRect.bottom = dividerHeight;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent) {
            // On phones at most visibleLimit rows are counted, so the block and background never
            // grow past three rows.
            final int childCount = isTablet()
                    ? parent.getChildCount()
                    : Math.min(parent.getChildCount(), visibleLimit);

            if (childCount > 0) {
                parent.getDrawingRect(bounds);
                final int bottom = bounds.bottom;
                final int totalDividerSize = dividerHeight * childCount;
                // Every row is taken to be as tall as the first child. Example: 3 rows of 100 px
                // with 2 px dividers give 300 + 6 = 306, so the block spans from bottom - 306 to
                // bottom.
                final int totalChildrenSize = parent.getChildAt(0).getMeasuredHeight() * childCount;
                c.drawRect(0, bottom - (totalChildrenSize + totalDividerSize), parent.getWidth(), bottom, paint);

                // The popup background grows to the rows plus dividers, the add button height and
                // the outer padding, e.g. 306 + 120 + 16 = 442 px.
                final ViewGroup.LayoutParams params = background.getLayoutParams();
                params.height = (int) (totalChildrenSize + totalDividerSize + addButtonHeight + popupPadding);
                background.setLayoutParams(params);
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int viewId = v.getId();
            switch (viewId) {
                case R.id.add:

                    // The add is skipped only when at least visibleLimit layers exist and the host
                    // refuses. Example: with 2 layers a layer is always added; with 3 and
                    // canAddLayer false nothing happens.
                    if (visibleLimit <= layersManager.getLayersCount()
                            && !((LayersHost) getActivity()).canAddLayer()) {
                        // ignore
                    } else {
                        // The name numbers the new layer as count + 1, so with 3 layers the string
                        // resource is formatted with 4.
                        final String layerName = String.format(getContext().getString(
                                R.string.popup_layers_item_layer), layersManager.getLayersCount() + 1);

                        final LayerListAdapter layerAdapter = adapter;
                        // The new layer is inserted just after the active layer, which the
                        // reversed list draws directly above it.
                        final int position = layerAdapter.layersManager.getActiveLayerNumber() + 1;

                        layerAdapter.layersManager.addLayer(position, layerName, true);
                        layerAdapter.notifyDataSetChanged();

                        // Scrolls so the inserted row is in view.
                        layersList.scrollToPosition(position);
                    }

                    break;
                case R.id.tapToClose:

                    if (!closing) {
                        closing = true;
                        // close fragment
                        Animation hideAnim = AnimationUtils.loadAnimation(getContext(),
                                isTablet()
                                        ? R.anim.collapse_left_top
                                        : R.anim.slide_out_from_bottom);

                        hideAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The fragment is removed only after the hide animation has
                                // finished playing.
                                getFragmentManager().popBackStack();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        View layers = getView().findViewById(R.id.layersContent);
                        layers.startAnimation(hideAnim);
                    }
                    break;
            }
        }
    };

    private RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // A tap the TapDetector recognises that lands on no row closes the popup; returning
            // true consumes it, while taps on rows and all other gestures fall through.
            if (touchDetector.isTap(e) && rv.findChildViewUnder(e.getX(), e.getY()) == null) {
                if (!closing) {
                    closing = true;
                    // close fragment
                    Animation hideAnim = AnimationUtils.loadAnimation(getContext(),
                            isTablet()
                                    ? R.anim.collapse_left_top
                                    : R.anim.slide_out_from_bottom);

                    hideAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            getFragmentManager().popBackStack();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    View layers = getView().findViewById(R.id.layersContent);
                    layers.startAnimation(hideAnim);
                }

                // Taps on empty space are still consumed while the popup is closing, so they never
                // reach the rows.
                return true;
            }

            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    /**
     * Drag flags 3 are ItemTouchHelper.UP | DOWN and swipe flags are 0. The three fields are
     * shared state: onMove arms canMerge and records the rows, onChildDraw disarms it, and
     * onSelectedChanged acts on it when the drag ends.
     */
    private ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(3, 0) {
        private RecyclerView.ViewHolder targetHolder;
        // Holds the dragged row's item id, recorded in onMove from source.
        private long targetId;
        private boolean canMerge;
        private Rect rect = new Rect();

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        // Returning true lets ItemTouchHelper swap the two rows; returning false keeps them in
        // place so the dragged row can hover over the target while merge is armed.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // don't merge into locked layers
            if (((LayerListAdapter.LayerViewHolder) target).layer.locked) {
                canMerge = false;
                return true;
            }

            final View sourceView = source.itemView;
            final View targetView = target.itemView;

            // The rect is reused for both rows, so each center is read before the next call
            // overwrites it.
            targetView.getGlobalVisibleRect(rect);
            final float targetCenter = Math.abs(rect.centerY());
            sourceView.getGlobalVisibleRect(rect);
            final float sourceCenter = Math.abs(rect.centerY());

            // merge when the dragged layer is almost on top of the target
            canMerge = Math.abs(targetCenter - sourceCenter) / source.itemView.getHeight() < 0.2f;
            targetHolder = target;
            targetId = source.getItemId();

            ((LayerListAdapter.LayerViewHolder) targetHolder).setMergeVisible(canMerge);

            return !canMerge;
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            final LayerListAdapter adapter = LayersFragment.this.adapter;
            // onMoved runs only after onMove returned true; moving the layer in the model keeps it
            // in step with the adapter's positions.
            adapter.layersManager.moveLayer(fromPos, toPos);
            adapter.notifyItemMoved(fromPos, toPos);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // actionState 0 is ItemTouchHelper.ACTION_STATE_IDLE, meaning the dragged row was just
            // released.
            if (canMerge
                    && targetHolder != null
                    && actionState == 0) {
                ((LayerListAdapter.LayerViewHolder) targetHolder).setMergeVisible(false);

                // active is the row the drag was dropped on and target is the dragged row; the
                // item ids are cast to int and used as layer ids.
                final int active = (int) targetHolder.getItemId();
                final int target = (int) targetId;

                // ask user to confirm layers merge
                if (((LayersHost) getActivity()).canAddLayer()) {
                    final Layer targetLayer = layersManager.getLayerById(target);
                    final Layer activeLayer = layersManager.getLayerById(active);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    final String message = getString(R.string.dialog_warn_merge_layer, targetLayer.name, activeLayer.name);

                    builder.setMessage(message);
                    builder.setNegativeButton(R.string.dialog_action_cancel, null);
                    builder.setPositiveButton(R.string.dialog_action_merge, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final MergeLayersTask task = new MergeLayersTask(
                                    getContext(), LayersFragment.this.adapter, LayersFragment.this.layersManager, LayersFragment.this.framesManager, LayersFragment.this.projectId);

                            task.activeLayer = active;
                            task.targetLayer = target;
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });

                    builder.show();
                }

                // Cleared whether or not the dialog appeared, so the next drag starts unarmed.
                canMerge = false;
                targetId = -1L;
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            // Runs on every drag frame after onMove, so merge stays armed only while the row has
            // moved at least 80% of its height. Example: a 100 px row dragged 60 px gives 0.6 and
            // disarms; dragged 85 px it keeps what onMove set.
            if ((Math.abs(dY) / viewHolder.itemView.getHeight() < 0.8f)) {
                canMerge = false;
                if (targetHolder != null) {
                    ((LayerListAdapter.LayerViewHolder) targetHolder).setMergeVisible(false);
                }
            }

            // The dragged row fades to 25% while a merge is armed and the finger is down; any
            // other frame restores full opacity, including the settle after release.
            final float alpha = (canMerge && isCurrentlyActive)
                    ? 0.25f : 1f;

            viewHolder.itemView.setAlpha(alpha);
        }
    };

    /**
     * Contract the host activity must implement; canAddLayer gates both adding past visibleLimit
     * layers and merging.
     */
    public interface LayersHost {
        LayersManager getLayersManager();
        FramesManager getFramesManager();
        boolean canAddLayer();
    }

    /**
     * Static and handed all its references, so the merge runs on a pool thread without holding the
     * fragment, behind a progress dialog the user cannot cancel.
     */
    static final class MergeLayersTask extends AsyncTask<Void, Integer, Integer> {

        private Context context;
        private LayerListAdapter adapter;
        private LayersManager layersManager;
        private FramesManager framesManager;

        ProgressDialog progressDialog;
        private long projectId;

        int activeLayer;
        int targetLayer;

        public MergeLayersTask(Context context, LayerListAdapter adapter, LayersManager layersManager, FramesManager framesManager, long projectId) {
            this.context = context;
            this.adapter = adapter;
            this.layersManager = layersManager;
            this.framesManager = framesManager;
            this.projectId = projectId;

            // The dialog is built in the constructor from the context it receives, which here is
            // the fragment's context on the main thread.
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(this.context.getString(R.string.dialog_progress_merging_layers));
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Queries the _id column of the project's frames and wraps the cursor so
            // mergeFrameLayers can walk every frame, reporting each frame through the progress
            // callback.
            final Cursor cursor = UserDataContract.FrameDataStore.queryFrames(context,
                    new String[] {"_id"},
                    projectId, false);

            final ProjectExporter.ExportFramesCursor framesCursor = new ProjectExporter.ExportFramesCursor(cursor);

            return framesManager.mergeFrameLayers(activeLayer, targetLayer, framesCursor, new ProgressCallback() {
                @Override
                public void onProgress(int frame) {
                    progressDialog.setProgress(frame);
                }
            });
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog is dismissed only if it is still showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A non-zero result is a failure code shown in the error message, and only the dragged
            // layer's row is refreshed.
            if (result != 0) {
                final int pos = layersManager.getLayerPosition(targetLayer);
                adapter.notifyItemChanged(pos);

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.error_merge_layers_failed, result));
                builder.setNegativeButton(R.string.dialog_action_dismiss, null);
                builder.show();
            } else {
                // On success the layer model is changed only after the frame data was merged; the
                // dropped-on layer becomes active, then the two are merged and the whole list is
                // refreshed.
                layersManager.setActiveLayer(activeLayer);
                layersManager.mergeLayer(activeLayer, targetLayer);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
