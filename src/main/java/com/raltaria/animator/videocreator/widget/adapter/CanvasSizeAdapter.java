/*
 * Lists the fixed canvas presets from CanvasPreset.presets, plus one optional custom preset added
 * as the last row, and tracks a single selection by preset type rather than by row position. A row
 * tap compares the tapped preset's presetType with selectedIndex and stores it. It then rebinds
 * every row so that only matching rows are activated and bold, and reports the preset to
 * selectionListener. setCustomSize inserts, updates or removes the extra row at index
 * presets.length, and getPresetAt and getItemCount both depend on customSize to map rows to
 * presets.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltaria.animator.videocreator.canvas.CanvasPreset;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class CanvasSizeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final class CanvasSizeViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public CanvasSizeViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.text);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is NO_POSITION while the row is being removed or before
                    // layout settles, and such taps are ignored.
                    final int position = getAdapterPosition();
                    if (RecyclerView.NO_POSITION != position) {
                        final CanvasPreset preset = getPresetAt(position);
                        // Tapping a preset whose type is already selected does nothing, so the
                        // listener only hears about real changes.
                        if (selectedIndex != preset.presetType) {
                            selectedIndex = preset.presetType;
                            notifyDataSetChanged();
                            if (CanvasSizeAdapter.this.selectionListener != null) {
                                CanvasSizeAdapter.this.selectionListener.onCanvasSizeSelected(preset);
                            }
                        }
                    }
                }
            });
        }
    }

    public interface OnCanvasSizeSelectedListener {
        void onCanvasSizeSelected(CanvasPreset canvasPreset);
    }

    public CanvasPreset customSize;
    public OnCanvasSizeSelectedListener selectionListener;
    /**
     * Holds a presetType, not a row index, and starts at -1. A row shows as selected only where
     * its presetType equals this value.
     */
    int selectedIndex = -1;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final CanvasSizeViewHolder holder = (CanvasSizeViewHolder) viewHolder;
        final CanvasPreset preset = getPresetAt(position);
        final boolean selected = selectedIndex == preset.presetType;
        holder.itemView.setActivated(selected);
        if (selected) {
            holder.label.setTypeface(null, Typeface.BOLD);
        } else {
            holder.label.setTypeface(null, Typeface.NORMAL);
        }
        holder.label.setText(preset.label);
    }

    public void setSelectedIndex(int selectedIndex) {
        if (this.selectedIndex != selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }
    }

    public void setCustomSize(CanvasPreset customSize) {
        // Row index presets.length is the custom slot. Going from null to non-null inserts it,
        // non-null to non-null updates it in place, non-null to null removes it, and null to null
        // changes nothing.
        if (this.customSize == null) {
            if (customSize == null) {
                return;
            }
            this.customSize = customSize;
            notifyItemInserted(CanvasPreset.presets.length);
        } else {
            if (customSize != null) {
                this.customSize = customSize;
                notifyItemChanged(CanvasPreset.presets.length);
            } else {
                this.customSize = customSize;
                notifyItemRemoved(CanvasPreset.presets.length);
            }
        }
    }

    public CanvasPreset getPresetAt(int i) {
        // With, say, 5 presets and a custom size, getItemCount is 6 and index 5 returns
        // customSize; every other index reads presets directly.
        if (customSize == null || i != getItemCount() - 1) {
            return CanvasPreset.presets[i];
        }
        return customSize;
    }

    @Override
    public int getItemCount() {
        return CanvasPreset.presets.length + (customSize == null ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new CanvasSizeViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_canvas_size_preset, viewGroup, false));
    }
}
