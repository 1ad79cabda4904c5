/*
 * Shows animation frames from a Cursor as items with thumbnails, marks selected frames and
 * supports moving a selected group during a drag. Each row's frame id is read from column 0.
 * Thumbnails are loaded by ImageLoader from FrameImageLoader Uris built from that id and the layer
 * arrays. selectedIds and selectedCount are shared state: view holders edit both on click, and
 * swapCursor rebuilds them for the new rows. While dragging is true, the selected frames collapse
 * into one slot at dragTo, and every position passes through toFramePosition before the cursor is
 * read.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltaria.animator.videocreator.files.FrameImageLoader;
import com.raltaria.animator.videocreator.widget.RatioFrameLayout;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.io.FramesManager;

import java.util.List;

public final class FramesViewerAdapter extends RecyclerView.Adapter {

    /**
     * Column order matters: the frame id is read with getLong(0), so "_id" must stay first.
     */
    public final static String[] PROJECTION = {
            "_id",
            "frameNumber",
    };

    private FramesViewerListener listener;
    public DisplayImageOptions displayOptions;
    public boolean selectionMode;
    public FramesManager framesManager;
    public Cursor cursor;
    public int[] layerIds;
    public float[] layerOpacities;
    public float aspectRatio;

    /**
     * Keys are cursor positions and values are the frame ids at those positions; a present key
     * means the frame is selected.
     */
    public final SparseArray<Long> selectedIds;


    public boolean dragging;
    public int dragFrom;
    public int dragTo;
    public int dragTarget;
    /**
     * Kept equal to selectedIds.size() by onClick and swapCursor. getItemCount relies on it while
     * dragging.
     */
    public int selectedCount;

    public FramesViewerAdapter(FramesManager framesManager, FramesViewerListener listener) {
        this.framesManager = framesManager;
        this.listener = listener;
        selectedIds = new SparseArray<Long>();
        displayOptions = null;
        selectionMode = false;
        layerIds = null;
        layerOpacities = null;
        // Stable ids are the frame _id values, mapped through toFramePosition during a drag.
        setHasStableIds(true);
    }

    /**
     * Notifies only when the mode actually changes. With notify false, the caller must refresh the
     * views itself.
     */
    public void setSelectionMode(boolean enable, boolean notify) {
        if (selectionMode != enable) {
            selectionMode = enable;
            if (notify) {
                notifyDataSetChanged();
            }
        }
    }

    public boolean isSelected(int position) {
        return (selectedIds.get(position) != null);
    }

    /**
     * Returns the previous cursor without closing it, so closing is left to the caller. Returns
     * null when the same cursor is passed again.
     */
    public Cursor swapCursor(Cursor newCursor, boolean notify) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;

        // Selection is stored by position, which may differ in the new cursor, so it is rebuilt by
        // frame id. If position 3 held id 42 and id 42 is now at row 1, the entry becomes 1 -> 42.
        // Ids not found in the new cursor are dropped.
        if (selectedIds.size() > 0) {
            final SparseArray<Long> oldSelectedIds = selectedIds.clone();
            final SparseArray<Long> newSelectedIds = selectedIds;

            newSelectedIds.clear();

            if (newCursor != null && newCursor.moveToFirst()) {
                int left = oldSelectedIds.size();
                // Scans rows until every old selected id has been matched or the cursor runs out.
                // Each match is removed, so later rows search a shorter list.
                do {
                    long frameId = newCursor.getLong(0);
                    for (int i = 0; i < left; ++i) {
                        if (oldSelectedIds.valueAt(i) == frameId) {
                            oldSelectedIds.removeAt(i);
                            left = oldSelectedIds.size();
                            newSelectedIds.append(newCursor.getPosition(), frameId);
                            break;
                        }
                    }
                    if (!newCursor.moveToNext()) {
                        break;
                    }
                } while (left > 0);
            }

            // Updated only when there was a selection; otherwise selectedCount is left unchanged.
            selectedCount = newSelectedIds.size();
        }

        if (notify) {
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        Cursor cursor = this.cursor;
        if (null != cursor) {
            itemCount = cursor.getCount();
            if (dragging) {
                // The selected frames are shown as one slot, so 5 frames with 2 selected give 4
                // items.
                itemCount = itemCount - selectedCount + 1;
            }
        }
        return itemCount;
    }

    @Override
    public long getItemId(int position) {
        long id;

        if (dragging) {
            position = toFramePosition(position);
        }

        Cursor cursor = this.cursor;
        if (cursor.moveToPosition(position)) {
            id = cursor.getLong(0);
        } else {
            id = 0L;
        }

        return id;
    }

    /**
     * Maps an adapter position during a drag to a cursor position. The dragTo slot, where the
     * dragged group is now, shows dragTarget; other positions are counted over the unselected
     * frames while skipping the dragTo slot.
     */
    private int toFramePosition(int position) {
        if (position == dragTo) {
            return dragTarget;
        }

        // Translate adapter position to cursor position
        final SparseArray<Long> selectedIds = this.selectedIds;
        final Cursor c = this.cursor;

        // Example: 5 frames, positions 1 and 2 selected, dragTo 2. Adapter positions 0, 1 and 3
        // map to cursor rows 0, 3 and 4, and position 2 shows dragTarget. positionOffset counts
        // the unselected rows seen and jumps over dragTo, so no real row takes that slot.
        int positionOffset = -1;
        int cursorPosition;

        for (cursorPosition = 0; cursorPosition < c.getCount(); ++cursorPosition) {
            if (selectedIds.get(cursorPosition) == null) {
                ++positionOffset;
            }
            if (positionOffset == dragTo) {
                ++positionOffset;
            }
            if (positionOffset == position) {
                return cursorPosition;
            }
        }

        // If no row reaches the requested position, it is returned unchanged.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.frames_viewer_frame_item, parent, false);
        ((RatioFrameLayout) view).setAspectRatio(aspectRatio);
        return new FramesViewerViewHolder(this, view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FramesViewerViewHolder viewHolder = (FramesViewerViewHolder) holder;

        // Translate adapter position to cursor position
        final Cursor c = this.cursor;
        if (dragging) {
            position = toFramePosition(position);
        }

        if (c.moveToPosition(position)) {
            long id = c.getLong(0);
            // The shown number is one-based and follows the cursor row, so during a drag it shows
            // the frame's real position.
            viewHolder.indexView.setText("" + (position + 1));
            if (selectionMode) {
                // The highlight appears only in selection mode. selectedIds itself is not cleared
                // when the mode is turned off.
                viewHolder.setSelected(selectedIds.get(position) != null);
            } else {
                viewHolder.setSelected(false);
            }
            String uri = FrameImageLoader.buildFrameUri(id, layerIds, layerOpacities, true);
            ImageLoader.getInstance().displayImage(uri, viewHolder.thumbnailView, displayOptions);
        } else {
            throw new IllegalAccessError("Invalid position=" + position + " size=" + c.getCount());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        FramesViewerViewHolder viewHolder = (FramesViewerViewHolder) holder;

        // A "frameNumber" payload refreshes only the index text and avoids reloading the
        // thumbnail. An empty payload list goes through the full bind via super.
        if (!payloads.isEmpty()) {
            Object payload = payloads.get(0);
            if ("frameNumber".equals(payload)) {
                viewHolder.indexView.setText(String.valueOf(position + 1));
                return;
            }
        } else {
            super.onBindViewHolder(viewHolder, position, payloads);
        }
    }

    public interface FramesViewerListener {
        void onItemClick(int position);
        boolean onItemLongClick(int position, FramesViewerViewHolder viewHolder);
        void onSelectionChanged();
    }

    public static final class FramesViewerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private FramesViewerAdapter adapter;
        public TextView indexView;
        public ImageView thumbnailView;
        private FramesViewerListener listener;

        public FramesViewerViewHolder(FramesViewerAdapter adapter, View viewRoot, FramesViewerListener listener) {
            super(viewRoot);
            this.adapter = adapter;

            viewRoot.setOnClickListener(this);
            viewRoot.setOnLongClickListener(this);

            indexView = (TextView) viewRoot.findViewById(R.id.text);
            thumbnailView = (ImageView) viewRoot.findViewById(R.id.image);
            this.listener = listener;
        }

        public void setSelected(boolean selected) {
            itemView.setActivated(selected);
        }

        @Override
        public void onClick(View v) {
            // Selection toggles are keyed by adapter position and store the holder's stable id,
            // which is the frame _id.
            int position = getAdapterPosition();
            if (RecyclerView.NO_POSITION != position) {
                long animationId = getItemId();
                if (adapter.selectionMode) {
                    if (adapter.selectedIds.get(position) == null) {
                        adapter.selectedCount++;
                        adapter.selectedIds.append(position, animationId);
                    } else {
                        adapter.selectedCount--;
                        adapter.selectedIds.delete(position);
                    }
                    // Updates this view's highlight directly instead of rebinding it through the
                    // adapter.
                    v.setActivated(adapter.isSelected(position));
                    listener.onSelectionChanged();
                } else {
                    listener.onItemClick(position);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (RecyclerView.NO_POSITION != position) {
                long animationId = getItemId();
                // The listener decides whether the long press is consumed, and it receives this
                // holder along with the position.
                return listener.onItemLongClick(position, this);
            }
            return false;
        }
    }
}
