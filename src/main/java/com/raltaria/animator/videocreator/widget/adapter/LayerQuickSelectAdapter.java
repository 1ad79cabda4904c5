/*
 * Shows a compact list of layer thumbnails from a LayersManager, where a row reflects only whether
 * its layer is the active one. Each holder registers a listener on the manager that updates the
 * row's activated state when the manager reports FLAG_LAYER_ACTIVE_UPDATED; it ignores other
 * changes. Binding passes the layer's opacity to the thumbnail URI builder instead of setting view
 * alpha. setProjectId rebinds every row, because the project id is part of every thumbnail URI.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raltaria.animator.videocreator.drawables.TiledDrawable;
import com.raltaria.animator.videocreator.files.FrameImageLoader;
import com.raltaria.animator.videocreator.widget.RatioFrameLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;

import java.util.HashSet;
import java.util.Set;

public final class LayerQuickSelectAdapter extends RecyclerView.Adapter {
    private float aspectRatio;
    private DisplayImageOptions displayOptions;
    LayersManager layersManager;
    Set<LayersManager.OnLayersManagerListener> listeners;
    /**
     * Stays 0 until setProjectId gives a different value.
     */
    private long projectId;

    static final class QuickSelectViewHolder extends RecyclerView.ViewHolder {
        public ImageView checkersView;
        public Layer layer;
        /**
         * Only the active-layer flag is handled; property changes such as opacity or name leave
         * the row as it is until its next bind.
         */
        private LayersManager.OnLayersManagerListener layersListener = new LayersManager.OnLayersManagerListener() {
            @Override
            public final void onPreLayerChanges(LayersManager layersManager) {
            }

            @Override
            public final void onPostLayerChanges(LayersManager layersManager, int flags) {
                if ((flags & LayersManager.FLAG_LAYER_ACTIVE_UPDATED) != 0) {
                    QuickSelectViewHolder.this.itemView.setActivated(layersManager.getActiveLayerId() == QuickSelectViewHolder.this.layer.id);
                }
            }

            @Override
            public final void onLayerPropertyChanged(LayersManager layersManager, int layerId, int property) {
            }
        };
        public ImageView thumbnail;

        public QuickSelectViewHolder(View view, LayerQuickSelectAdapter layerQuickSelectAdapter) {
            super(view);
            this.checkersView = (ImageView) view.findViewById(R.id.checkers);
            this.thumbnail = (ImageView) view.findViewById(R.id.image);
            LayersManager.OnLayersManagerListener onLayersManagerListener = this.layersListener;
            // Registers this row's listener with the manager and records it in the adapter's
            // shared set.
            if (!layerQuickSelectAdapter.listeners.contains(onLayersManagerListener)) {
                layerQuickSelectAdapter.listeners.add(onLayersManagerListener);
                layerQuickSelectAdapter.layersManager.addOnLayersManagerListener(onLayersManagerListener);
            }
            this.checkersView.setBackgroundDrawable(new TiledDrawable(ResourcesCompat.getDrawable(view.getResources(), R.drawable.ic_checkers_16dp, null)));
        }
    }

    public LayerQuickSelectAdapter(FramesManager framesManager, LayersManager layersManager, float aspectRatio) {
        this.layersManager = layersManager;
        this.listeners = new HashSet<>();
        // Clamps the ratio the same way as LayerListAdapter, for example 2.0 becomes 1.7777778;
        // the image source gets the unclamped value.
        float ratio = Math.min(1.7777778f, aspectRatio);
        this.aspectRatio = Math.max(1.0f, ratio);
        setHasStableIds(true);
        DisplayImageOptions.Builder imageDisplayOptionsBuilder = new DisplayImageOptions.Builder();
        imageDisplayOptionsBuilder.cacheInMemory(true);
        imageDisplayOptionsBuilder.cacheOnDisk(false);
        imageDisplayOptionsBuilder.resetViewBeforeLoading(true);
        ImageScaleType imageScaleType = ImageScaleType.EXACTLY_STRETCHED;
        imageDisplayOptionsBuilder.imageScaleType(imageScaleType);
        imageDisplayOptionsBuilder.extraForDownloader(FrameImageLoader.ImageSource.create(framesManager, aspectRatio));
        this.displayOptions = imageDisplayOptionsBuilder.build();
    }

    public final void setProjectId(long j) {
        // Setting the same id again does nothing; a new id rebinds all rows so their thumbnails
        // are requested for that project.
        if (this.projectId != j) {
            this.projectId = j;
            notifyDataSetChanged();
        }
    }

    @Override
    public final int getItemCount() {
        return this.layersManager.getLayersCount();
    }

    @Override
    public final long getItemId(int i) {
        return this.layersManager.getLayerId(i);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View viewInflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_layers_quick_select, viewGroup, false);
        ((RatioFrameLayout) viewInflate.findViewById(R.id.layer)).setAspectRatio(this.aspectRatio);
        return new QuickSelectViewHolder(viewInflate, this);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        QuickSelectViewHolder quickSelectViewHolder = (QuickSelectViewHolder) viewHolder;
        Layer layer = this.layersManager.getLayerByPosition(i);
        quickSelectViewHolder.layer = layer;
        quickSelectViewHolder.itemView.setActivated(this.layersManager.getActiveLayerId() == layer.id);
        // The layer's opacity goes into the URI, so a row's thumbnail reflects opacity as it was
        // at the row's last bind.
        ImageLoader.getInstance().displayImage(FrameImageLoader.buildSingleFrameUri(this.projectId, layer.id, layer.opacity, false), quickSelectViewHolder.thumbnail, this.displayOptions);
    }
}
