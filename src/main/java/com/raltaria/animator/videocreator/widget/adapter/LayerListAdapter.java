/*
 * Feeds a RecyclerView with one row per layer held by a LayersManager, each row showing a
 * thumbnail, the name, an opacity slider and the lock and visibility state. onBindViewHolder
 * copies a layer's fields into its row. Taps and slider moves in a row call setters on the
 * LayersManager, and the result comes back through a listener each holder registers on that
 * manager, which rebinds only the changed part of the row. The adapter keeps the set of registered
 * holder listeners and the ItemTouchHelper that row drags are handed to.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltaria.animator.videocreator.drawables.SliderPopupDrawable;
import com.raltaria.animator.videocreator.drawables.TiledDrawable;
import com.raltaria.animator.videocreator.files.FrameImageLoader;
import com.raltaria.animator.videocreator.popup.InsertTextDialog;
import com.raltaria.animator.videocreator.widget.RatioFrameLayout;
import com.raltaria.animator.videocreator.widget.SliderButton;
import com.raltaria.animator.videocreator.widget.SwipeItemContainer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;

import java.util.HashSet;
import java.util.Set;

public final class LayerListAdapter extends RecyclerView.Adapter {
    /**
     * Public and not assigned in this class; onBindViewHolder reads it to build each thumbnail
     * URI, so its value at bind time picks the project the thumbnails come from.
     */
    public long projectId;
    Activity activity;
    private DisplayImageOptions displayOptions;
    ItemTouchHelper itemTouchHelper;
    public LayersManager layersManager;
    /**
     * Holds each holder listener that has been added to layersManager; the holder constructor
     * consults it before adding its own listener.
     */
    public Set<LayersManager.OnLayersManagerListener> listeners;
    /**
     * Clamped by the constructor to the range 1.0 to 1.7777778 and applied to every row's image
     * container.
     */
    private float aspectRatio;

    /**
     * One layer row; its layer field is replaced on every bind and again whenever the manager
     * reports a property change for that layer id.
     */
    public static final class LayerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener, SwipeItemContainer.SwipeListener {
        public LayerListAdapter adapter;
        public Layer layer;
        public LayersManager layersManager;
        public TextView nameView;
        public TextView opacityText;
        public View reorderButton;
        public SliderButton opacitySlider;
        public View opacityLayout;
        public View unlockButton;
        public SwipeItemContainer swipeContainer;
        public ImageView checkersView;
        public View visibleIcon;
        public ImageView thumbnail;
        public View mergeView;
        /**
         * Maps the 0 to 100 slider position to an opacity, for example position 40 becomes 0.4f.
         */
        private SliderButton.OnSliderListener sliderListener = new SliderButton.OnSliderListener() {
            @Override
            public final void onSlideStart() {
            }

            @Override
            public final void onSlideEnd(SliderButton sliderButton) {
            }

            @Override
            public final void onPositionChanged(int position, boolean fromUser) {
                // Only user drags are written back, so the programmatic setPosition in bindOpacity
                // does not call setLayerOpacity again.
                if (fromUser) {
                    // Only the manager is updated here; the percent text and thumbnail alpha
                    // follow when the manager reports LAYER_OPACITY_PROPERTY.
                    LayerViewHolder.this.layersManager.setLayerOpacity(LayerViewHolder.this.layer.id, position / 100.0f);
                }
            }
        };
        /**
         * Registered on the shared LayersManager, so it is called for changes to every layer and
         * filters by this row's current layer id.
         */
        private LayersManager.OnLayersManagerListener layersListener = new LayersManager.OnLayersManagerListener() {
            @Override
            public final void onPreLayerChanges(LayersManager layersManager) {
            }

            @Override
            public final void onPostLayerChanges(LayersManager layersManager, int flags) {
                // FLAG_LAYER_ACTIVE_UPDATED is the only change flag this row reacts to: it means the
                // active layer may have changed, so the row resets its activated state.
                if ((flags & LayersManager.FLAG_LAYER_ACTIVE_UPDATED) == LayersManager.FLAG_LAYER_ACTIVE_UPDATED) {
                    LayerViewHolder.this.itemView.setActivated(LayerViewHolder.this.layer.id == layersManager.getActiveLayerId());
                }
            }

            @Override
            public final void onLayerPropertyChanged(LayersManager layersManager, int layerId, int property) {
                if (LayerViewHolder.this.layer.id == layerId) {
                    // Re-reads the layer from the manager so the fields read below hold the
                    // changed value.
                    LayerViewHolder.this.layer = layersManager.getLayerById(layerId);
                    switch (property) {
                        case LayersManager.LAYER_LOCK_PROPERTY:
                            LayerViewHolder.this.bindLocked(LayerViewHolder.this.layer.locked, true);
                            break;
                        case LayersManager.LAYER_VISIBILITY_PROPERTY:
                            LayerViewHolder.this.bindVisible(LayerViewHolder.this.layer.visible);
                            break;
                        case LayersManager.LAYER_OPACITY_PROPERTY:
                            // moveSlider is false so the slider is not repositioned under the
                            // user's finger while the drag is causing these updates.
                            LayerViewHolder.this.bindOpacity(LayerViewHolder.this.layer.opacity, false);
                            break;
                        case LayersManager.LAYER_NAME_PROPERTY:
                            LayerViewHolder.this.bindName(LayerViewHolder.this.layer.name);
                            break;
                    }
                }
            }
        };

        public LayerViewHolder(View view, LayerListAdapter layerListAdapter) {
            super(view);
            this.adapter = layerListAdapter;
            this.layersManager = this.adapter.layersManager;
            // Registers this row's listener with the manager and records it in the adapter's
            // shared set.
            if (!this.adapter.listeners.contains(this.layersListener)) {
                this.adapter.listeners.add(this.layersListener);
                this.adapter.layersManager.addOnLayersManagerListener(this.layersListener);
            }
            this.swipeContainer = (SwipeItemContainer) view.findViewById(R.id.swipeContainer);
            this.swipeContainer.setOnSwipeListener(this);
            this.nameView = (TextView) view.findViewById(R.id.editName);
            this.nameView.setOnClickListener(this);
            this.thumbnail = (ImageView) view.findViewById(R.id.image);
            this.checkersView = (ImageView) view.findViewById(R.id.checkers);
            this.opacityLayout = view.findViewById(R.id.opacity);
            this.opacityText = (TextView) view.findViewById(R.id.opacityText);
            this.opacitySlider = (SliderButton) view.findViewById(R.id.opacitySlider);
            // The 0 to 100 range matches the percent scale used by bindOpacity and sliderListener.
            this.opacitySlider.setMin(0);
            this.opacitySlider.setMax(100);
            this.opacitySlider.setPopupImageDrawable(new SliderPopupDrawable(view.getContext()));
            this.opacitySlider.setOnClickListener(this);
            this.opacitySlider.setOnSliderListener(this.sliderListener);
            this.unlockButton = view.findViewById(R.id.unlock);
            this.unlockButton.setOnClickListener(this);
            this.reorderButton = view.findViewById(R.id.reorder);
            this.reorderButton.setOnTouchListener(this);
            this.visibleIcon = view.findViewById(R.id.visibleIcon);
            this.mergeView = view.findViewById(R.id.merge_view);
            // The merge marker starts hidden; only setMergeVisible shows it.
            setMergeVisible(false);
            view.findViewById(R.id.content).setOnClickListener(this);
            view.findViewById(R.id.lock).setOnClickListener(this);
            view.findViewById(R.id.delete).setOnClickListener(this);
            this.checkersView.setBackgroundDrawable(new TiledDrawable(ResourcesCompat.getDrawable(this.itemView.getResources(), R.drawable.ic_checkers_16dp, null)));
        }

        /**
         * Dispatches on the clicked view's id; the content area and any other id without its own
         * case fall to the default branch, which makes this layer active.
         */
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.editName:
                    // Locked rows cannot be renamed.
                    if (this.layer.locked) {
                        return;
                    }
                    resetSwipe();
                    final int layerId = this.layer.id;
                    // The layer is looked up again by id, and the callback passes that id to
                    // setLayerName; the row's text changes later through the LAYER_NAME_PROPERTY
                    // callback.
                    final Layer layerById = this.adapter.layersManager.getLayerById(layerId);
                    new InsertTextDialog(this.adapter.activity, R.string.dialog_action_update, layerById.name, new InsertTextDialog.TextEnteredListener() {
                        @Override
                        public final void onTextEntered(String str) {
                            LayerViewHolder.this.adapter.layersManager.setLayerName(layerById.id, str);
                        }
                    });
                    return;
                case R.id.opacitySlider:
                    // a click on the slider toggles visibility, unless the row is locked or being swiped
                    if (!this.layer.locked && !this.swipeContainer.isSwiping()) {
                        this.layersManager.setLayerVisible(this.layer.id, !this.layer.visible);
                        return;
                    }
                    return;
                case R.id.unlock:
                    // Unlocking does not close the swipe, unlike the lock branch below.
                    this.layersManager.setLayerLocked(this.layer.id, false);
                    return;
                case R.id.lock:
                    resetSwipe();
                    this.layersManager.setLayerLocked(this.layer.id, true);
                    return;
                case R.id.delete:
                    final int removedLayerId = this.layer.id;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);
                    // Removal is offered only when more than one layer exists; with a single layer
                    // the dialog has just a dismiss button.
                    if (1 < this.adapter.layersManager.getLayersCount()) {
                        builder.setTitle(R.string.dialog_title_remove_layer);
                        builder.setMessage(R.string.dialog_warn_remove_layer);
                        builder.setNegativeButton(R.string.dialog_action_cancel, null);
                        builder.setPositiveButton(R.string.dialog_action_remove, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i3) {
                                // The position is read before removeLayer, since the removed id no
                                // longer has a position afterwards and notifyItemRemoved needs the
                                // old one.
                                int position = LayerViewHolder.this.adapter.layersManager.getLayerPosition(removedLayerId);
                                LayerViewHolder.this.adapter.layersManager.removeLayer(removedLayerId);
                                LayerViewHolder.this.adapter.notifyItemRemoved(position);
                            }
                        });
                    } else {
                        builder.setMessage(R.string.dialog_warn_remove_last_frame);
                        builder.setPositiveButton(R.string.dialog_action_dismiss, null);
                    }
                    builder.show();
                    return;
                default:
                    resetSwipe();
                    this.layersManager.setActiveLayer(this.layer.id);
                    return;
            }
        }

        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            // A touch on the reorder handle starts the drag at once, and every event is consumed so
            // the row's other touch handling never sees it.
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // The drag is handed to the adapter's ItemTouchHelper on ACTION_DOWN, so
                // reordering starts without a long press.
                this.adapter.itemTouchHelper.startDrag(this);
                return true;
            }
            return true;
        }

        /**
         * While the swipe is open the row is drawn as locked but keeps swiping enabled; on close
         * the real lock state is restored and swiping follows it.
         */
        @Override
        public final void onSwipe(boolean isOpen) {
            if (isOpen) {
                bindLocked(true, false);
            } else {
                bindLocked(this.layer.locked, true);
            }
        }

        public final void bindName(String name) {
            this.nameView.setText(name);
        }

        /**
         * The percent is truncated, for example opacity 0.456 gives 45 and "45%", while the
         * thumbnail alpha gets the unrounded 0.456.
         */
        public final void bindOpacity(float opacity, boolean moveSlider) {
            int percent = (int) (100.0f * opacity);
            if (moveSlider) {
                this.opacitySlider.setPosition(percent);
            }
            this.opacityText.setText(percent + "%");
            this.thumbnail.setAlpha(opacity);
        }

        public final void bindVisible(boolean visible) {
            // The slider is disabled if the layer is hidden or locked; bindLocked applies the same
            // rule, so either call leaves it consistent.
            this.opacitySlider.setSliderDisabled(!visible || this.layer.locked);
            this.opacityText.setVisibility(visible ? View.VISIBLE : View.GONE);
            // The percent text and the hidden-layer icon take turns: exactly one of them is shown.
            this.visibleIcon.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        /**
         * lockSwipe set to false keeps the swipe enabled even when the row is drawn as locked.
         * onSwipe relies on this so an open swipe can still close.
         */
        public final void bindLocked(boolean locked, boolean lockSwipe) {
            this.unlockButton.setVisibility(locked ? View.VISIBLE : View.GONE);
            this.reorderButton.setVisibility(locked ? View.GONE : View.VISIBLE);
            this.opacitySlider.setSliderDisabled(locked || !this.layer.visible);
            // Locked rows dim their name, percent text and icon to a quarter opacity.
            this.nameView.setAlpha(locked ? 0.25f : 1.0f);
            this.opacityText.setAlpha(locked ? 0.25f : 1.0f);
            this.visibleIcon.setAlpha(locked ? 0.25f : 1.0f);
            if (lockSwipe) {
                this.swipeContainer.setEnabled(!locked);
            } else {
                this.swipeContainer.setEnabled(true);
            }
        }

        public final void setMergeVisible(boolean visible) {
            this.mergeView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Called before renaming, locking and activating so the row does not stay swiped open.
         */
        private void resetSwipe() {
            this.swipeContainer.setSideOpen(2, false, true);
        }
    }

    /**
     * The ratio is clamped for the row layout, for example 2.0 becomes 1.7777778 and 0.5 becomes
     * 1.0, while the image source gets the unclamped value passed in.
     */
    public LayerListAdapter(FramesManager framesManager, LayersManager layersManager, ItemTouchHelper helper, float aspectRatio, Activity activity) {
        this.activity = activity;
        this.itemTouchHelper = helper;
        this.layersManager = layersManager;
        this.listeners = new HashSet<>();
        float ratio = Math.min(1.7777778f, aspectRatio);
        this.aspectRatio = Math.max(1.0f, ratio);
        // Item ids are layer ids, so rows stay matched to layers when they are reordered or
        // removed.
        setHasStableIds(true);
        DisplayImageOptions.Builder imageDisplayOptionsBuilder = new DisplayImageOptions.Builder();
        // Thumbnails are cached only in memory, and resetViewBeforeLoading clears a recycled row's
        // old image while the new one loads.
        imageDisplayOptionsBuilder.cacheInMemory(true);
        imageDisplayOptionsBuilder.cacheOnDisk(false);
        imageDisplayOptionsBuilder.resetViewBeforeLoading(true);
        ImageScaleType imageScaleType = ImageScaleType.EXACTLY_STRETCHED;
        imageDisplayOptionsBuilder.imageScaleType(imageScaleType);
        imageDisplayOptionsBuilder.extraForDownloader(FrameImageLoader.ImageSource.create(framesManager, aspectRatio));
        this.displayOptions = imageDisplayOptionsBuilder.build();
    }

    @Override
    public final int getItemCount() {
        return this.layersManager.getLayersCount();
    }

    @Override
    public final long getItemId(int i) {
        // Returns the id of the layer at this position, matching the stable ids set in the
        // constructor.
        return this.layersManager.getLayerId(i);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View viewInflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_layer, viewGroup, false);
        ((RatioFrameLayout) viewInflate.findViewById(R.id.imageContainer)).setAspectRatio(this.aspectRatio);
        return new LayerViewHolder(viewInflate, this);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        LayerViewHolder layerViewHolder = (LayerViewHolder) viewHolder;
        Layer layer = this.layersManager.getLayerByPosition(i);
        layerViewHolder.layer = layer;
        // Rows start activated only for the active layer; later changes arrive through
        // FLAG_LAYER_ACTIVE_UPDATED.
        layerViewHolder.itemView.setActivated(this.layersManager.getActiveLayerId() == layer.id);
        layerViewHolder.bindName(layer.name);
        layerViewHolder.bindVisible(layer.visible);
        // lockSwipe is true here, so locked rows cannot be swiped.
        layerViewHolder.bindLocked(layer.locked, true);
        // moveSlider is true because on bind the slider must be moved to the stored opacity.
        layerViewHolder.bindOpacity(layer.opacity, true);
        layerViewHolder.swipeContainer.setSideOpen(1, false, false);
        // The URI asks for opacity 1.0f because bindOpacity already applies the layer's opacity as
        // the thumbnail's view alpha.
        ImageLoader.getInstance().displayImage(FrameImageLoader.buildSingleFrameUri(this.projectId, layer.id, 1.0f, false), layerViewHolder.thumbnail, this.displayOptions);
    }
}
