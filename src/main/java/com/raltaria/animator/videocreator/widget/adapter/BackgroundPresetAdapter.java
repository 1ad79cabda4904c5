package com.raltaria.animator.videocreator.widget.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class BackgroundPresetAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * List order is display order, and adapter positions index straight into it.
     */
    ArrayList<PresetItem> items = new ArrayList();
    public OnPresetSelectedListener listener;
    private DisplayImageOptions imageOptions;

    /**
     * Categories are always added in the order scenes, paper, patterns, other, each header
     * directly followed by its files.
     */
    public BackgroundPresetAdapter(Context context) {
        ArrayList<PresetItem> arrayList = this.items;
        AssetManager assets = context.getAssets();
        arrayList.add(new PresetItem(true, context.getString(R.string.background_type_scenes)));
        addPresets(assets, arrayList, "scenes");
        arrayList.add(new PresetItem(true, context.getString(R.string.background_type_paper)));
        addPresets(assets, arrayList, "paper");
        arrayList.add(new PresetItem(true, context.getString(R.string.background_type_patterns)));
        addPresets(assets, arrayList, "patterns");
        arrayList.add(new PresetItem(true, context.getString(R.string.background_type_other)));
        addPresets(assets, arrayList, "other");
        DisplayImageOptions.Builder
                builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(true);
        this.imageOptions = builder.build();
        // Stable ids stay off, even though getItemId returns the position.
        setHasStableIds(false);
    }

    /**
     * Appends one preset item per entry of the asset folder. If the listing throws IOException or
     * returns null, the category keeps only its header.
     */
    private static void addPresets(AssetManager assets,
                                   ArrayList<PresetItem> arrayList, String str) {
        try {
            String[] list = assets.list("bg_presets/" + str);
            if (list != null) {
                for (String str2 : list) {
                    arrayList.add(
                            new PresetItem(false, str + "/" + str2));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final int getItemViewType(int i) {
        // Type 1 marks a section header and type 2 a preset; onCreateViewHolder depends on these
        // two values.
        return (this.items.get(i)).isSection ? 1 : 2;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        return (1 == position) ?
                new SectionViewHolder(
                        LayoutInflater.from(
                                parent.getContext()).inflate(
                                R.layout.bg_picker_section_item,
                                parent, false)) :
                new PresetViewHolder(
                        LayoutInflater.from(
                                parent.getContext()).inflate(
                                R.layout.bg_picker_preset_item,
                                parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder,
                                       int position) {
        PresetItem photoItem = this.items.get(position);
        if (photoItem.isSection) {
            ((SectionViewHolder) holder).title.setText(photoItem.label);
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            // Full span only applies under StaggeredGridLayoutManager; with any other layout
            // manager the header is bound as a normal cell.
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
                return;
            }
            return;
        }
        // Recycled holders may still be activated from an earlier tap, so a full bind always
        // starts deactivated.
        holder.itemView.setActivated(false);
        ImageLoader.getInstance().displayImage("assets://bg_presets/" +
                this.items.get(position).label, ((PresetViewHolder) holder).image, this.imageOptions);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder,
                                       int position, List<Object> payloads) {
        if (!payloads.isEmpty()) {
            Object payload = payloads.get(0);
            // Only a Boolean first payload is applied, and it sets just the activated flag without
            // reloading the image. Other payloads leave the row unchanged.
            if (payload instanceof Boolean) {
                holder.itemView.setActivated(
                        (Boolean) payload);
                return;
            }
            return;
        }
        // With no payload, the default path performs the full two-argument bind.
        super.onBindViewHolder(holder, position, payloads);
    }

    public interface OnPresetSelectedListener {
        void onPresetSelected(String str);
    }

    /**
     * One grid entry. isSection marks a header whose label is display text; otherwise label is the
     * path relative to bg_presets.
     */
    public final static class PresetItem {
        boolean isSection;
        public String label;

        PresetItem(boolean isSection, String str) {
            this.isSection = isSection;
            this.label = str;
        }
    }

    private final class PresetViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public ImageView image;

        PresetViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            this.image = (ImageView) view.findViewById(R.id.image);
        }

        @Override
        public final void onClick(View view) {
            // Only the tapped view is activated here. Clearing a previously activated row needs
            // notifyItemChanged with a false Boolean payload.
            view.setActivated(true);
            BackgroundPresetAdapter backgroundPresetAdapter =
                    BackgroundPresetAdapter.this;
            int position = getAdapterPosition();
            // With no listener set, a tap only changes the activated state.
            if (backgroundPresetAdapter.listener != null) {
                backgroundPresetAdapter.listener.onPresetSelected(
                        backgroundPresetAdapter.items.get(
                                position).label);
            }
        }
    }

    private final class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        SectionViewHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.text);
        }
    }
}
