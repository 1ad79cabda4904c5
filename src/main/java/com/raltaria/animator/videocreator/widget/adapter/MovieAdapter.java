/*
 * Lists saved movies from a Cursor whose columns are read by index in PROJECTION order. Thumbnails
 * come from the covers directory through Universal Image Loader and fade in only the first time
 * each URI loads. A long press enters a single-item selection mode: the chosen item shows its
 * context menu and the others are dimmed. Those changes reach the other rows as partial rebinds
 * carrying the "selected_update_payload" marker, while the touched holder updates itself. Clicks,
 * menu actions and selection start and end are reported through MovieActionListener.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltaria.animator.videocreator.animation.VisibilityAnimatorListener;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.provider.UserDataContract.MovieContract;
import com.raltaria.animator.videocreator.util.TimeFormat;
import com.raltaria.animator.videocreator.widget.PopupMenu;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MovieAdapter extends RecyclerView.Adapter {

    /**
     * Static, so it is shared by every adapter instance. It records each URI that has already
     * faded in, so rebinding the same thumbnail later shows it without the animation.
     */
    private static final List<String> shownUrls = Collections.synchronizedList(new LinkedList<String>());

    /**
     * Column order matters: getMovie, getItemId and binding read columns 0 to 5 by position, so
     * reordering this array changes what they read.
     */
    public static final String[] PROJECTION = {
            "_id",
            "title",
            "duration",
            "coverColor",
            "source",
            "mime",
    };

    MovieActionListener listener;

    private Cursor cursor;
    private File cacheDir;
    private DisplayImageOptions displayOptions;
    private ImageShownListener loadListener;

    /**
     * Value 1 makes onCreateViewHolder size image heights from the parent width, spanCount and
     * spacing.
     */
    private int layoutMode;

    /**
     * spacing and spanCount are only read when layoutMode is 1. spanCount must then be non-zero,
     * since it divides the width.
     */
    public int spacing;
    public int spanCount;
    /**
     * Shared by every row: 0 inflates the large layout, and any other value inflates the small
     * one.
     */
    public int viewType;
    public boolean selectionMode;

    /**
     * selectedPosition drives which row shows the menu while binding. selectedId is the stable id
     * compared on long press. Both are -1 after a clear.
     */
    int selectedPosition;
    long selectedId;

    public MovieAdapter(
            Context context,
            MovieActionListener listener,
            int layoutMode) {
        this.listener = listener;
        this.layoutMode = layoutMode;
        // May be null; binding then logs an error instead of building a thumbnail path.
        cacheDir = FileManager.getCoversDir(context);
        viewType = 0;
        selectionMode = false;

        // Ids come from the _id column via getItemId, which lets RecyclerView keep item identity
        // across cursor swaps.
        setHasStableIds(true);

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        // Resetting the view stops a recycled ImageView from showing the previous movie's bitmap
        // while the new one loads. RGB_565 uses half the memory of ARGB_8888 but drops alpha.
        builder.resetViewBeforeLoading(true);
        builder.considerExifParams(true);
        DisplayImageOptions.Builder configuredBuilder = builder.bitmapConfig(Bitmap.Config.RGB_565);
        configuredBuilder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY);
        displayOptions = configuredBuilder.build();

        loadListener = new ImageShownListener();
    }

    /**
     * Returns null when the same cursor is passed again. Otherwise it returns the previous cursor
     * without closing it. Selection is cleared without a ranged refresh because
     * notifyDataSetChanged rebinds everything anyway.
     */
    public final Cursor swapCursor(Cursor cursor) {
        if (cursor == this.cursor) {
            return null;
        }

        Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        clearSelection(false);
        notifyDataSetChanged();

        return oldCursor;
    }

    public static final class MovieInfo {
        public String title;
        public File file;
        public String mimeType;
        public File thumbnailFile;
    }

    /**
     * Returns null when there is no cursor or the position is out of range. The movie file sits in
     * the movies directory under the source column. The thumbnail sits in the covers directory
     * under a name derived from _id.
     */
    public final MovieInfo getMovie(int position) {
        final MovieInfo result;
        if (cursor != null && cursor.moveToPosition(position)) {
            result = new MovieInfo();
            result.title = cursor.getString(1);
            result.file = new File(FileManager.getMoviesDir(), cursor.getString(4));
            result.mimeType = cursor.getString(5);
            result.thumbnailFile = new File(cacheDir, MovieContract.getFileName(cursor.getLong(0)));
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when the position cannot be reached. Long press compares this id, not the
        // position, to find the selected item.
        return cursor.moveToPosition(position) ? cursor.getLong(0) : -1;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    /**
     * Does nothing outside selection mode, so onSelectionCleared fires once per selection. Pass
     * false when the caller refreshes rows itself, as refreshAround does.
     */
    public final void clearSelection(boolean refreshAll) {
        if (selectionMode) {
            selectedId = -1;
            selectedPosition = -1;
            selectionMode = false;
            if (refreshAll) {
                notifyItemRangeChanged(0, getItemCount(), "selected_update_payload");
            }
            listener.onSelectionCleared();
        }
    }

    /**
     * Sends the selection payload to every row except position, whose holder animates itself. For
     * example, with 5 items and position 2 it sends ranges (0, 2) and (3, 2), covering rows 0, 1,
     * 3 and 4. At position 0 only the second range is sent.
     */
    void refreshAround(int position) {
        if (position > 0) {
            notifyItemRangeChanged(0, position, "selected_update_payload");
        }
        if (position+1 < getItemCount()) {
            notifyItemRangeChanged(position+1, getItemCount() - (position+1), "selected_update_payload");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        MovieViewHolder movieHolder = (MovieViewHolder) holder;
        // Only the first payload is checked. Any other payload, or none, falls through to a full
        // bind via the two-argument overload.
        if (payloads.isEmpty() || !"selected_update_payload".equals(payloads.get(0))) {
            super.onBindViewHolder(movieHolder, position, payloads);
        } else {
            if (selectionMode) {
                final boolean contextMenuShown = position == selectedPosition;
                // Payload updates animate the context menu, whereas a full bind sets it instantly.
                movieHolder.setContextMenuShown(contextMenuShown, true);
                movieHolder.setDimmed(!contextMenuShown);
            } else {
                movieHolder.setContextMenuShown(false, true);
                movieHolder.setDimmed(false);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MovieViewHolder movieHolder = (MovieViewHolder) holder;

        Cursor cursor = this.cursor;
        // The position is assumed valid here; the return value of moveToPosition is not checked.
        cursor.moveToPosition(position);

        movieHolder.title.setText(cursor.getString(1));
        String mime = cursor.getString(5);
        // GIFs show no duration. Every other MIME type is labelled MP4 and shows the duration
        // column formatted by TimeFormat.
        if (TextUtils.equals("image/gif", mime)) {
            movieHolder.format.setText("GIF");
            movieHolder.subTitle.setVisibility(View.GONE);
        } else {
            movieHolder.format.setText("MP4");
            movieHolder.subTitle.setText(TimeFormat.formatLengthShort(cursor.getInt(2)));
            movieHolder.subTitle.setVisibility(View.VISIBLE);
        }

        // The stored cover color fills the image area while the thumbnail loads or if it is
        // missing.
        movieHolder.image.setBackgroundColor(cursor.getInt(3));

        if (selectionMode) {
            final boolean contextMenuShown = position == selectedPosition;
            movieHolder.setContextMenuShown(contextMenuShown, false);
            movieHolder.setDimmed(!contextMenuShown);
        } else {
            movieHolder.setContextMenuShown(false, false);
            movieHolder.setDimmed(false);
        }

        if (cacheDir != null) {
            File thumbnailFile = new File(cacheDir, MovieContract.getFileName(cursor.getLong(0)));
            ImageLoader.getInstance().displayImage(
                    Uri.fromFile(thumbnailFile).toString(),
                    movieHolder.image,
                    displayOptions,
                    loadListener);
        } else {
            Log.e(MovieAdapter.class.getSimpleName(), "External storage not accessible!");
            // Still routes through the loader with a null URI, so the view is handled with the
            // same options and listener.
            ImageLoader.getInstance().displayImage(null, movieHolder.image, displayOptions, loadListener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        final float desiredAspectRatio;
        final View result;
        if (type == 0) {
            result = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_view_type_movie_large, viewGroup, false);
            desiredAspectRatio = 16.f / 9.f;
        } else {
            result = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_view_type_movie_small, viewGroup, false);
            // Small-layout aspect ratio used only for the height calculation below.
            desiredAspectRatio = 1.126506f;
        }

        MovieViewHolder holder = new MovieViewHolder(result, this);

        // Grid mode: each column is (parent width minus the gaps) divided by spanCount. For
        // example, width 1080, spanCount 2 and spacing 24 give 528. Height is round(528 / (16/9))
        // = 297, then 296 after the even rounding.
        if (1 == layoutMode) {
            int imageWidth = (viewGroup.getWidth() - (spanCount - 1) * spacing) / spanCount;
            holder.imageContent.getLayoutParams().height = Math.round(imageWidth / desiredAspectRatio);
            // round the height down to an even value
            holder.imageContent.getLayoutParams().height -= holder.imageContent.getLayoutParams().height % 2;
        }

        return holder;
    }

    /**
     * Handles two layout styles. Layouts with a "more" button use a popup menu. Layouts without
     * one must provide a share button and a contextMenu containing actionShareMovie and
     * actionRemoveMovie, because those lookups are not null-checked.
     */
    public static final class MovieViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        MovieAdapter adapter;
        View dimView;
        View contextMenu;
        public View imageContent;
        public ImageView image;
        public TextView title;
        public TextView subTitle;
        public TextView format;

        public MovieViewHolder(View itemView, MovieAdapter adapter) {
            super(itemView);
            this.adapter = adapter;

            dimView = itemView.findViewById(R.id.dimView);
            image = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.title);
            subTitle = (TextView) itemView.findViewById(R.id.subTitle);
            format = (TextView) itemView.findViewById(R.id.format);
            imageContent = itemView.findViewById(R.id.imageContent);

            contextMenu = itemView.findViewById(R.id.contextMenu);
            View moreButton = itemView.findViewById(R.id.more);
            if (moreButton != null) {
                moreButton.setOnClickListener(this);
            } else {
                itemView.setOnLongClickListener(this);
                View shareButton = itemView.findViewById(R.id.share);
                shareButton.setOnClickListener(this);
                View shareContextmenuBtn = contextMenu.findViewById(R.id.actionShareMovie);
                shareContextmenuBtn.setOnClickListener(this);
                View deleteContextMenuBtn = contextMenu.findViewById(R.id.actionRemoveMovie);
                deleteContextMenuBtn.setOnClickListener(this);
            }
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            int id = v.getId();
            // A context-menu action that the listener reports as handled ends selection. The menu
            // hides with an animation here, and the other rows are undimmed by refreshAround.
            // clearSelection(false) avoids rebinding this row twice.
            if (id == R.id.actionRemoveMovie || id == R.id.actionShareMovie) {
                if (adapter.listener.onActionSelected(
                        v.getId(),
                        getItemId(),
                        getAdapterPosition())) {
                    adapter.clearSelection(false);
                    setContextMenuShown(false, true);
                    adapter.refreshAround(getAdapterPosition());
                }
            } else if (id == R.id.more) {
                // A new popup is built per click. MovieMenuListener forwards the chosen item with
                // this holder's id and position.
                PopupMenu popupMenu = new PopupMenu(v.getContext(), v, Gravity.TOP | Gravity.RIGHT);
                popupMenu.dismiss(false);
                popupMenu.getMenuInflater().inflate(R.menu.action_mode_edit_movies, popupMenu.menu);
                popupMenu.listener = new MovieMenuListener(adapter, this);
                popupMenu.menuPopup.show();
            } else if (id == R.id.share) {
                adapter.listener.onShareClick(getAdapterPosition());
            } else {
                // In selection mode, a tap on any row only cancels the selection and rebinds every
                // row. It does not open the movie.
                if (adapter.selectionMode) {
                    adapter.clearSelection(true);
                } else {
                    adapter.listener.onItemClick(getAdapterPosition());
                }
            }
        }

        @Override
        public final boolean onLongClick(View v) {
            // Layouts without a contextMenu return false, so the long press is not consumed.
            if (contextMenu != null) {
                if (adapter.selectionMode) {
                    // Long-pressing the selected item again deselects it. Long-pressing a
                    // different item while one is selected does nothing.
                    if (adapter.selectedId == getItemId()) {
                        adapter.clearSelection(false);
                        setContextMenuShown(false, true);
                        adapter.refreshAround(getAdapterPosition());
                    }
                } else {
                    if (!adapter.selectionMode) {
                        adapter.selectionMode = true;
                        // onSelectionStarted fires before selectedId and selectedPosition are set.
                        adapter.listener.onSelectionStarted();
                    }
                    adapter.selectedId = getItemId();
                    adapter.selectedPosition = getAdapterPosition();
                    adapter.selectionMode = true;
                    setContextMenuShown(true, true);
                    adapter.refreshAround(adapter.selectedPosition);
                }

                return true;
            }
            return false;
        }

        final void setDimmed(boolean dimmed) {
            if (dimView != null) {
                dimView.setVisibility(dimmed ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Acts only when the visibility actually has to change. Animated changes fade alpha and
         * hand the final visibility to VisibilityAnimatorListener. Direct changes first cancel any
         * running fade so it cannot keep altering alpha afterwards.
         */
        final void setContextMenuShown(boolean shown, boolean animate) {
            if (contextMenu != null) {
                if (shown) {
                    if (contextMenu.getVisibility() != View.VISIBLE) {
                        if (animate) {
                            contextMenu.setAlpha(0.f);
                            contextMenu.animate()
                                    .alpha(1.f)
                                    .setListener(new VisibilityAnimatorListener(contextMenu, View.VISIBLE));
                        } else {
                            contextMenu.animate().cancel();
                            contextMenu.setAlpha(1.f);
                            contextMenu.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (contextMenu.getVisibility() == View.VISIBLE) {
                        if (animate) {
                            contextMenu.animate()
                                    .alpha(0.f)
                                    .setListener(new VisibilityAnimatorListener(contextMenu, View.GONE));
                        } else {
                            contextMenu.animate().cancel();
                            contextMenu.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    public static interface MovieActionListener {
        /**
         * A return of true from a context-menu action makes the holder end selection mode. The
         * item id is the _id stable id.
         */
        boolean onActionSelected(int action, long itemId, int adapterPosition);
        void onSelectionCleared();
        void onSelectionStarted();
        void onShareClick(int adapterPosition);
        void onItemClick(int adapterPosition);
    }

    private static final class ImageShownListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

        @Override
        public final void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
            if (null != bmp) {
                ImageView image = (ImageView) view;
                if (!shownUrls.contains(imageUri)) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(image, 500);
                    shownUrls.add(imageUri);
                }
            }
        }
    }
}
