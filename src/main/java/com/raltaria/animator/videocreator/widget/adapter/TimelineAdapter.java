/*
 * Shows the animation's frames as fixed-width timeline items, followed by one extra item for
 * adding a frame. Positions below frameCount read a cursor row, where column 0 is the frame id and
 * column 2 the frame type; the last position is the add slot. Frames of type 1 use an empty layout
 * with only a number. Other frames get a thumbnail Uri built from the id and the arrays from
 * setLayers, loaded with the options from setOpacity. All three kinds share
 * TimelineFrameViewHolder, which tells the add slot apart from frames by its sentinel stable id
 * and forwards clicks to TimelineListener.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.raltaria.animator.videocreator.files.FrameImageLoader;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.Layer;

import java.security.InvalidParameterException;
import java.util.List;

public final class TimelineAdapter extends RecyclerView.Adapter {

    /**
     * View type ids handed to RecyclerView; onCreateViewHolder throws for any other value.
     */
    private final static int TYPE_FRAME = 101;
    private final static int TYPE_EMPTY = 102;
    private final static int TYPE_ADD = 100;

    /**
     * Column order matters: the id is read with getLong(0) and the type with getInt(2).
     */
    public final static String[] PROJECTION = {
            "_id",
            "frameNumber",
            "frameType",
    };

    private FramesManager framesManager;
    private DisplayImageOptions displayOptions;
    private TimelineListener listener;
    private int[] layerIds;
    private float[] layerOpacities;
    private Drawable placeholder;

    public Cursor cursor;
    /**
     * Row count of the current cursor, set in swapCursor. It is 0 with no cursor, which leaves
     * only the add item.
     */
    public int frameCount;
    /**
     * Width written into the layout params of each newly created item; items that already exist
     * keep their width.
     */
    public int frameWidth;

    public TimelineAdapter(FramesManager framesManager, TimelineListener listener) {
        this.framesManager = framesManager;
        this.listener = listener;
        displayOptions = null;
        layerIds = null;
        layerOpacities = null;
        frameCount = 0;
        setHasStableIds(true);
    }

    /**
     * Builds new display options on each call. Thumbnails are cached in memory but not on disk,
     * cleared before loading and stretched to fill the view. The loader receives an image source
     * built from the frames manager and this opacity.
     */
    public void setOpacity(float opacity) {

        DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED);

        displayOptionsBuilder.extraForDownloader(FrameImageLoader.ImageSource.create(framesManager, opacity));
        displayOptions = displayOptionsBuilder.build();
    }

    public void setPlaceholder(Drawable placeholder) {
        // Only a different drawable triggers a full rebind.
        if (this.placeholder != placeholder) {
            this.placeholder = placeholder;
            notifyDataSetChanged();
        }
    }

    public void setLayers(List<Layer> layers) {
        int layersCount = layers.size();
        // Ids and opacities are copied into parallel arrays by index; an empty list leaves
        // layerIds null.
        layerIds = null;
        if (layersCount > 0) {
            layerIds = new int[layersCount];
            layerOpacities = new float[layersCount];
            for (int i = 0; i < layersCount; ++i) {
                layerIds[i] = layers.get(i).id;
                layerOpacities[i] = layers.get(i).opacity;
            }
        }
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Empties ImageLoader's in-memory cache, then rebinds every item so thumbnails load again
        // with the new layer set.
        imageLoader.clearMemoryCache();
        notifyDataSetChanged();
    }

    /**
     * Returns the previous cursor unclosed, or null when the same cursor is passed again.
     * frameCount follows the new cursor.
     */
    public Cursor swapCursor(Cursor newCursor, boolean notify) {
        if (newCursor == cursor) {
            return null;
        }

        Cursor oldCursor = cursor;
        cursor = newCursor;
        if (newCursor != null) {
            frameCount = newCursor.getCount();
        } else {
            frameCount = 0;
        }

        if (notify) {
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    /**
     * Returns 0 for positions out of range or rows that cannot be read, so callers cannot tell
     * these apart from a frame whose type is 0.
     */
    public int getFrameTypeAt(int position) {
        if (position < 0 || position >= frameCount) {
            return 0;
        }
        if (cursor.moveToPosition(position)) {
            return cursor.getInt(2);
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        Context context = parent.getContext();
        View view;

        switch (viewType) {
            case TYPE_FRAME: {
                view = LayoutInflater.from(context)
                        .inflate(R.layout.timeline_frame_item, parent, false);
                // Each kind gets the same width, so frames, empty frames and the add slot line up
                // evenly.
                view.getLayoutParams().width = frameWidth;
                viewHolder = new TimelineFrameViewHolder(view, listener);
                break;
            }
            case TYPE_EMPTY: {
                view = LayoutInflater.from(context)
                        .inflate(R.layout.timeline_empty_frame_item, parent, false);
                view.getLayoutParams().width = frameWidth;
                viewHolder = new TimelineFrameViewHolder(view, listener);
                break;
            }
            case TYPE_ADD: {
                view = LayoutInflater.from(context)
                        .inflate(R.layout.timeline_add_frame_item, parent, false);
                view.getLayoutParams().width = frameWidth;
                viewHolder = new TimelineFrameViewHolder(view, listener);
                break;
            }
            default: {
                throw new InvalidParameterException("Invalid view type provided!");
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TimelineFrameViewHolder frameViewHolder = (TimelineFrameViewHolder) holder;
        Cursor cursor = this.cursor;

        switch (getItemViewType(position)) {
            case TYPE_FRAME: {
                if (cursor.moveToPosition(position)) {
                    long id = cursor.getLong(0);
                    // The placeholder goes into backgroundView, which is a separate view from the
                    // thumbnail that ImageLoader fills.
                    frameViewHolder.backgroundView.setImageDrawable(placeholder);
                    frameViewHolder.indexView.setText("" + (position + 1));
                    String uri = FrameImageLoader.buildFrameUri(id, layerIds, layerOpacities, false);
                    ImageLoader.getInstance().displayImage(uri, frameViewHolder.thumbnailView, displayOptions);
                }
                break;
            }
            // Empty frames get only their one-based number, and the add slot gets nothing bound.
            case TYPE_EMPTY: {
                if (cursor.moveToPosition(position)) {
                    frameViewHolder.indexView.setText("" + (position + 1));
                }
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        TimelineFrameViewHolder frameViewHolder = (TimelineFrameViewHolder) holder;

        switch (getItemViewType(position)) {
            case TYPE_FRAME:
            case TYPE_EMPTY: {
                if (!payloads.isEmpty()) {
                    Object payload = payloads.get(0);
                    // Only a "frameNumber" payload skips the full bind. Any other payload, an
                    // empty list, or the add slot falls through to super, which performs the full
                    // bind.
                    if ("frameNumber".equals(payload)) {
                        frameViewHolder.indexView.setText("" + (position + 1));
                        return;
                    }
                }
                break;
            }
        }

        super.onBindViewHolder(frameViewHolder, position, payloads);
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // Positions at or past frameCount are the add slot; with 3 frames, position 3 is TYPE_ADD.
        // If the row cannot be read, the type stays TYPE_FRAME.
        if (frameCount > position) {
            type = TYPE_FRAME;
            if (cursor.moveToPosition(position)) {
                if (1 == cursor.getInt(2)) {
                    type = TYPE_EMPTY;
                }
            }
        } else {
            type = TYPE_ADD;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        // The extra item is the add slot after the last frame.
        return frameCount + 1;
    }

    @Override
    public long getItemId(int position) {
        long id;

        // Sentinel ids are Long.MIN_VALUE for a negative position or an unreadable row, and
        // Long.MIN_VALUE + 2 for the add slot. The view holder compares against the add-slot
        // value, so a frame _id equal to it would be treated as the add slot.
        if (position < 0) {
            id = Long.MIN_VALUE;
        } else if (frameCount > position) {
            if (cursor.moveToPosition(position)) {
                id = cursor.getLong(0);
            } else {
                id = Long.MIN_VALUE;
            }
        } else {
            id = Long.MIN_VALUE + 2;
        }

        return id;
    }

    public interface TimelineListener {
        void onFrameClick(View v, int position, long id);
        boolean onFrameLongClick(View v, int position, long id);
        boolean onAddFrameLongClick();
        void onAddFrameClick();
    }

    public final static class TimelineFrameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView indexView;
        public ImageView thumbnailView;
        public ImageView backgroundView;
        public TimelineListener listener;

        public TimelineFrameViewHolder(View v, TimelineAdapter.TimelineListener listener) {
            super(v);
            indexView = (TextView) v.findViewById(R.id.text);
            thumbnailView = (ImageView) v.findViewById(R.id.image);
            backgroundView = (ImageView) v.findViewById(R.id.background);
            this.listener = listener;

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (RecyclerView.NO_POSITION != position) {
                // The add slot is recognised by its stable id rather than its position, so the
                // holder needs no frame count.
                if (Long.MIN_VALUE + 2 == getItemId()) {
                    listener.onAddFrameClick();
                } else {
                    listener.onFrameClick(v, position, getItemId());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (RecyclerView.NO_POSITION != position) {
                if (Long.MIN_VALUE + 2 == getItemId()) {
                    return listener.onAddFrameLongClick();
                } else {
                    // Frame long presses pass the view, adapter position and frame id. The
                    // listener's return value decides whether the press is consumed.
                    return listener.onFrameLongClick(v, position, getItemId());
                }
            }
            return false;
        }
    }
}
