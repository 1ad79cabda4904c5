/*
 * Lists colour style presets from a StylePresets model. The item count is customStyles plus
 * presets, and getStyle maps each position to a style. Item ids come from each style's id, so
 * RecyclerView can keep track of items when the list changes. The style whose id matches the
 * model's selected style is drawn activated. Taps and long-taps, on either the row or the colour
 * item inside it, reach the listener as adapter positions.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltaria.animator.videocreator.editor.StylePresets;
import com.raltaria.animator.videocreator.widget.ListColorPresetItem;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class ColorPresetAdapter extends RecyclerView.Adapter {

    private StylePresets colorModel;
    private OnColorPresetListener listener;

    public ColorPresetAdapter(StylePresets colorModel, OnColorPresetListener listener) {
        this.colorModel = colorModel;
        this.listener = listener;
        // Stable ids let RecyclerView match items across changes, so every style needs a distinct
        // id.
        setHasStableIds(true);
    }

    @Override
    public final long getItemId(int i) {
        return this.colorModel.getStyle(i).id;
    }

    @Override
    public final int getItemCount() {
        // getStyle must handle every position below this sum, covering both custom styles and
        // built-in presets.
        return this.colorModel.customStyles.size() + this.colorModel.presets.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int position) {
        return new ColorPresetViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.color_picker_preset_item,
                        parent, false), this.listener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder,
                                       int position) {
        ColorPresetViewHolder colorPresetViewHolder =
                (ColorPresetViewHolder) holder;
        StylePresets.Style style = this.colorModel.getStyle(position);
        colorPresetViewHolder.colorView.setName(style.name);
        colorPresetViewHolder.colorView.setColors(style.colors);
        // Only the row whose style id equals the selected style's id is activated. After the
        // selection changes, rebind the rows so the highlight moves.
        colorPresetViewHolder.colorView.setActivated(
                style.id == this.colorModel.selected.id);
    }

    public interface OnColorPresetListener {
        void onColorClicked(int i);

        boolean onColorLongClicked(int i);
    }

    public final static class ColorPresetViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, ListColorPresetItem.OnColorClickListener {

        public ListColorPresetItem colorView;
        private OnColorPresetListener listener;

        public ColorPresetViewHolder(View view,
                                     OnColorPresetListener listener) {
            super(view);
            // The inflated root view must itself be a ListColorPresetItem, or this cast throws.
            this.colorView = (ListColorPresetItem) view;
            // The colour item reports its own clicks through onColorClick and onColorLongClick,
            // which forward the same way row clicks do.
            this.colorView.setOnColorClickListener(this);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            this.listener = listener;
        }

        @Override
        public final void onClick(View view) {
            int position = getAdapterPosition();
            // -1 means the holder has no adapter position, for example while it is being removed,
            // so the tap is dropped.
            if (position != -1) {
                this.listener.onColorClicked(position);
            }
        }

        @Override
        public final boolean onLongClick(View view) {
            int position = getAdapterPosition();
            if (position != -1) {
                // The listener's result tells the view whether the long press was consumed.
                return this.listener.onColorLongClicked(position);
            }
            return false;
        }

        @Override
        public final void onColorClick(int i) {
            int adapterPosition = getAdapterPosition();
            if (adapterPosition != -1) {
                this.listener.onColorClicked(adapterPosition);
            }
        }

        @Override
        public final boolean onColorLongClick() {
            int adapterPosition = getAdapterPosition();
            if (adapterPosition != -1) {
                return this.listener.onColorLongClicked(adapterPosition);
            }
            return false;
        }
    }
}
