/*
 * Shows projects from a database cursor in a RecyclerView, optionally preceded by a contest banner
 * row at position 0 that shifts every cursor row down by one. Row holders route clicks, popup-menu
 * choices and long-press context-menu actions to a ProjectActionListener. Each call passes the
 * row's stable id, which is the cursor's _ID column or 0 for the banner. A long press enters a
 * one-item selection mode held in selectionMode, selectedPosition and selectedItemId, and the
 * other rows are then dimmed through partial rebinds carrying SELECTION_PAYLOAD. Thumbnails load
 * asynchronously through Universal Image Loader and fade in only the first time each URI is shown.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.raltaria.animator.videocreator.App;
import com.raltaria.animator.videocreator.animation.VisibilityAnimatorListener;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.widget.PopupMenu;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class ProjectListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Binding reads the cursor by column index: 0 _ID, 1 name, 2 fps, 5 coverColor and 6
     * contestId. A cursor with another column order would bind the wrong values.
     */
    public static final String[] projectionColumns = { BaseColumns._ID, "name", "fps", "canvasWidth", "canvasHeight", "coverColor", "contestId" };

    private static final int VIEW_TYPE_DEFAULT = 0;
    private static final int VIEW_TYPE_CONTEST = 2;
    private static final int VIEW_TYPE_CONTEST_LIST = 3;

    /**
     * Marks a rebind that only refreshes the context menu and dim overlay; the three-argument
     * onBindViewHolder recognises it.
     */
    private static final String SELECTION_PAYLOAD = "selected_update_payload";

    public static final class ProjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ProjectListAdapter adapter;
        public TextView title;
        public TextView subtitle;
        public TextView type;
        public ImageView thumbnail;
        public View imageContent;
        View dimView;
        View contextMenu;

        /**
         * Contest holders wire only the close and action buttons and leave title, subtitle, type,
         * imageContent and contextMenu null. Project holders use a popup from the more button when
         * the layout has one, and a long-press context menu with five actions otherwise. In both
         * cases a plain tap on the row goes to onClick.
         */
        public ProjectViewHolder(View view, ProjectListAdapter adapter, boolean contest) {
            super(view);
            this.adapter = adapter;

            if (contest) {
                thumbnail = (ImageView) view.findViewById(R.id.image);
                view.findViewById(R.id.contestClose).setOnClickListener(this);
                view.findViewById(R.id.contestBtn).setOnClickListener(this);
            } else {
                dimView = view.findViewById(R.id.dimView);
                title = (TextView) view.findViewById(R.id.title);
                subtitle = (TextView) view.findViewById(R.id.subTitle);
                type = (TextView) view.findViewById(R.id.projectType);
                thumbnail = (ImageView) view.findViewById(R.id.image);
                imageContent = view.findViewById(R.id.imageContent);

                final View moreView = view.findViewById(R.id.more);
                if (moreView != null) {
                    moreView.setOnClickListener(this);
                } else {
                    view.setOnLongClickListener(this);
                    contextMenu = view.findViewById(R.id.contextMenu);
                    contextMenu.findViewById(R.id.actionEditProject).setOnClickListener(this);
                    contextMenu.findViewById(R.id.actionBuildProject).setOnClickListener(this);
                    contextMenu.findViewById(R.id.actionBackupProject).setOnClickListener(this);
                    contextMenu.findViewById(R.id.actionCloneProject).setOnClickListener(this);
                    contextMenu.findViewById(R.id.actionRemoveProject).setOnClickListener(this);
                }
                view.setOnClickListener(this);
            }
        }

        final void setDimVisible(boolean visible) {
            if (dimView != null) {
                dimView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Acts only when the current visibility differs from the requested one, so repeated binds
         * don't restart a fade. The animated path fades alpha and hands the target visibility to
         * VisibilityAnimatorListener. The immediate path, used by full binds, cancels any running
         * fade before setting alpha and visibility directly.
         */
        final void setContextMenuVisible(final boolean visible, boolean animate) {
            if (contextMenu != null) {
                if (visible) {
                    if (contextMenu.getVisibility() != View.VISIBLE) {
                        if (animate) {
                            contextMenu.setAlpha(0f);
                            contextMenu.animate().alpha(1f).setListener(new VisibilityAnimatorListener(contextMenu, View.VISIBLE));
                        } else {
                            contextMenu.animate().cancel();
                            contextMenu.setAlpha(1f);
                            contextMenu.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (contextMenu.getVisibility() == View.VISIBLE) {
                        if (animate) {
                            contextMenu.animate().alpha(0f).setListener(new VisibilityAnimatorListener(contextMenu, View.GONE));
                        } else {
                            contextMenu.animate().cancel();
                            contextMenu.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        @Override
        public final void onClick(View view) {
            switch(view.getId()) {
                // Hiding the banner removes position 0 and shifts every cursor row up by one,
                // hence the full refresh.
                case R.id.contestClose: adapter.contestVisible = false; adapter.notifyDataSetChanged();  adapter.listener.onContestDismissed(); break;
                case R.id.contestBtn: adapter.listener.onContestTapped(); break;

                case R.id.more: {
                    final PopupMenu menu = new PopupMenu(view.getContext(), view, Gravity.RIGHT | Gravity.TOP);
                    menu.dismiss(false);

                    menu.getMenuInflater().inflate(R.menu.action_mode_edit_projects, menu.menu);
                    menu.listener = new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // getItemId() here is this holder's stable id, the project's _ID, so
                            // the listener learns which project the chosen menu item applies to.
                            return adapter.listener.onItemMenuAction(item.getItemId(), getItemId());
                        }
                    };
                    menu.menuPopup.show();
                    break;
                }

                case R.id.actionEditProject:
                case R.id.actionBuildProject:
                case R.id.actionBackupProject:
                case R.id.actionCloneProject:
                case R.id.actionRemoveProject: {
                    // After the action is forwarded, the selection is dropped without a refresh of
                    // its own. This holder fades its menu out directly, and the remaining rows are
                    // rebound with the selection payload to remove their dim overlay.
                    adapter.listener.onItemMenuAction(view.getId(), getItemId());
                    adapter.clearSelection(false);
                    setContextMenuVisible(false, true);
                    adapter.notifyAroundPosition(getAdapterPosition());
                    break;
                }

                default: {
                    // While a row is selected, a tap on any row only leaves selection mode and
                    // animates every row back, instead of opening a project.
                    if (adapter.selectionMode) {
                        adapter.clearSelection(true);
                    } else {
                        getAdapterPosition();
                        adapter.listener.onItemClick(getItemId());
                    }
                    break;
                }
            }
        }

        @Override
        public final boolean onLongClick(View view) {
            // Only holders with an inline context menu handle long presses; returning false
            // otherwise lets the view treat the press normally. Returning true consumes the press
            // so no click follows it.
            if (contextMenu != null) {
                if (adapter.selectionMode) {
                    // Long-pressing the selected row again deselects it; long-pressing another row
                    // while one is selected is consumed and changes nothing.
                    if (adapter.selectedItemId == getItemId()) {
                        adapter.clearSelection(false);
                        setContextMenuVisible(false, true);
                        adapter.notifyAroundPosition(getAdapterPosition());
                    }
                } else {
                    if (!adapter.selectionMode) {
                        adapter.selectionMode = true;
                        adapter.listener.onSelectionStarted();
                    }
                    // selectedPosition is an adapter position, so with the banner visible the
                    // first project is 1. Binds compare against it using that same numbering.
                    adapter.selectedItemId = getItemId();
                    adapter.selectedPosition = getAdapterPosition();
                    adapter.selectionMode = true;
                    setContextMenuVisible(true, true);
                    adapter.notifyAroundPosition(adapter.selectedPosition);
                }
                return true;
            }
            return false;
        }
    }

    private static final class ImageFadeListener extends SimpleImageLoadingListener {
        /**
         * This synchronized static list is shared by every adapter instance. A URI is added after
         * its first successful load, so later displays of the same image skip the 500 ms fade.
         */
        static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                final ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    loadedUris.add(imageUri);
                }
            }
        }
    }

    /**
     * May be null, which getItemCount treats as zero project rows.
     */
    private Cursor cursor;

    private Uri contestImageUri;
    private String contestId;
    private File projectsDir;

    private DisplayImageOptions displayOptions;
    private ImageFadeListener imageListener;

    public interface ProjectActionListener {
        void onItemClick(long itemId);
        boolean onItemMenuAction(int menuId, long itemId);

        void onSelectionStarted();
        void onSelectionCleared();

        void onContestTapped();
        void onContestDismissed();
    }

    private int layoutType;
    ProjectActionListener listener;

    int selectedPosition;
    long selectedItemId;

    boolean contestVisible;
    public boolean selectionMode;
    /**
     * Picks the project row layout. VIEW_TYPE_DEFAULT (0) inflates the large layout with a 16:9
     * image, and any other value the small layout with the fixed ratio. It also decides whether
     * the banner uses the list or the grid contest type.
     */
    public int defaultViewType;
    /**
     * spanCount and itemSpacing are read only when layoutType is 1, to size each column as holders
     * are created.
     */
    public int spanCount;
    public int itemSpacing;

    public ProjectListAdapter(ProjectActionListener listener, int layoutType) {
        this.listener = listener;
        this.layoutType = layoutType;

        // Stable ids let RecyclerView match rows to projects across cursor swaps; getItemId
        // supplies them from the _ID column.
        setHasStableIds(true);

        defaultViewType = VIEW_TYPE_DEFAULT;
        selectionMode = false;
        contestVisible = false;

        projectsDir = FileManager.getProjectsDir(App.getAppContext());

        // Images are cached in memory only, decoded as RGB_565 and scaled exactly to the view. The
        // ImageView is reset before each load, so a recycled row does not keep the previous
        // project's cover while the new one loads.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.resetViewBeforeLoading(true);
        builder.considerExifParams(true);
        DisplayImageOptions.Builder configured = builder.bitmapConfig(Bitmap.Config.RGB_565);
        configured.imageScaleType(ImageScaleType.EXACTLY);
        displayOptions = configured.build();

        imageListener = new ImageFadeListener();
    }

    public void setContest(String contestId, Uri imageUri) {
        // The contest counts as unchanged only when both the id and the image URI string match,
        // with two null URIs matching. For example, the same id with a new URI, or a URI going
        // from null to set, triggers a refresh. The banner is shown exactly when the new URI is
        // non-null.
        boolean sameId = TextUtils.equals(this.contestId, contestId);
        boolean same = sameId;

        if (sameId) {
            if (imageUri == null) {
                same = contestImageUri == null;
            } else {
                if (contestImageUri != null) {
                    same = TextUtils.equals(imageUri.toString(), contestImageUri.toString());
                } else {
                    same = false;
                }
            }
        }

        if (!same) {
            this.contestId = contestId;
            contestImageUri = imageUri;
            contestVisible = imageUri != null;

            notifyDataSetChanged();
        }
    }

    public Cursor swapCursor(Cursor c) {
        // Passing the current cursor does nothing and returns null. Otherwise the previous cursor
        // is returned to the caller, the selection is dropped without animation, and everything
        // rebinds, since the selected position may no longer point at the same project.
        if (c == cursor) {
            return null;
        }
        final Cursor old = cursor;
        cursor = c;
        clearSelection(false);
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getItemCount() {
        int base = cursor != null ? cursor.getCount() : 0;
        // The banner, when visible, adds one row ahead of the cursor rows.
        return contestVisible ? base + 1 : base;
    }

    @Override
    public int getItemViewType(int position) {
        if (contestVisible && 0 == position) {
            // The banner row gets the list contest type when the default view type is 0, and the
            // grid contest type otherwise.
            return defaultViewType == 0 ? VIEW_TYPE_CONTEST_LIST : VIEW_TYPE_CONTEST;
        }
        return defaultViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Height divisor for small project rows and grid contest banners; large rows and list
        // banners switch it to 16:9.
        float ratio = 1.126506f;
        if (viewType == VIEW_TYPE_CONTEST_LIST || viewType == VIEW_TYPE_CONTEST) {
            if (viewType == VIEW_TYPE_CONTEST_LIST) {
                ratio = 16f / 9f;
            }
            final RecyclerView.ViewHolder holder = new ProjectViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_view_type_project_contest, viewGroup, false), this, true);
            final ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            final Resources res = viewGroup.getResources();
            // In grid layout (layoutType 1) each column gets (width - (spanCount - 1) *
            // itemSpacing) / spanCount pixels. With 16:9 and a 532 px column, 532 / 1.778 rounds
            // to 299, which is bumped up to the even 300 before contest_height_extra is added. In
            // other layouts only the banner width is set, from a dimension.
            if (1 == layoutType) {
                final int width = viewGroup.getWidth();
                final int spanSpacingWidth = (spanCount - 1) * itemSpacing;
                final int realWidth = width - spanSpacingWidth;
                final int realWeight = realWidth / spanCount;

                final int h = Math.round(realWeight / ratio);
                // Odd height fix.
                params.height = h + h % 2;
                if (ratio == 16f / 9f) {
                    params.height += (int) res.getDimension(R.dimen.contest_height_extra);
                }
            } else {
                params.width = (int) (ratio == 16f / 9f ? res.getDimension(R.dimen.home_list_item_large_image_width) : res.getDimension(R.dimen.home_list_item_small_image_width));
            }
            return holder;
        } else {
            final View view;
            if (viewType == VIEW_TYPE_DEFAULT) {
                ratio = 16f / 9f;
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_view_type_project_large, viewGroup, false);
            } else {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_view_type_project_small, viewGroup, false);
            }

            final ProjectViewHolder holder = new ProjectViewHolder(view, this, false);
            if (1 == layoutType) {
                final int width = viewGroup.getWidth();
                final int spanSpacingWidth = (spanCount - 1) * itemSpacing;
                final int realWidth = width - spanSpacingWidth;
                final int realWeight = realWidth / spanCount;

                int h = Math.round(realWeight / ratio);
                // Here odd heights round down instead, so the same 299 becomes 298, and only the
                // image area is resized, not the whole row.
                h = h - h % 2; // Odd height fix.

                holder.imageContent.getLayoutParams().height = h;
            }
            return holder;
        }
    }

    @Override
    public long getItemId(int position) {
        // The banner reports id 0. Project rows are shifted back by one before the cursor lookup,
        // and a position the cursor cannot reach yields NO_ID.
        if (contestVisible) {
            if (0 == position) {
                return 0L;
            }
            position--;
        }
        if (cursor.moveToPosition(position)) {
            return cursor.getLong(0);
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        // Only the first payload is checked; any other payload, or none, falls through to a full
        // bind.
        if (!payloads.isEmpty() && SELECTION_PAYLOAD.equals(payloads.get(0))) {
            final ProjectViewHolder holder = (ProjectViewHolder) viewHolder;
            if (selectionMode) {
                // Here position is compared unshifted, as the full bind below also does with the
                // adapter position.
                final boolean selected = selectedPosition == position;
                holder.setContextMenuVisible(selected, true);
                holder.setDimVisible(!selected);
            } else {
                holder.setContextMenuVisible(false, true);
                holder.setDimVisible(false);
            }
        } else {
            // super forwards to the two-argument onBindViewHolder below.
            super.onBindViewHolder(viewHolder, position, payloads);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final ProjectViewHolder holder = (ProjectViewHolder) viewHolder;
        final Cursor cursor = this.cursor;

        if (contestVisible) {
            if (0 == i) {
                // The banner only loads its image; its holder has no title or subtitle views to
                // fill.
                ImageLoader.getInstance().displayImage(contestImageUri.toString(), holder.thumbnail, displayOptions, imageListener);
                return;
            }
            i--;
        }

        cursor.moveToPosition(i);

        holder.title.setText(cursor.getString(1));
        holder.subtitle.setText(cursor.getInt(2) + " fps");
        // The cover color fills the thumbnail background, which shows while the image loads.
        holder.thumbnail.setBackgroundColor(cursor.getInt(5));

        if (selectionMode) {
            // Adds the banner offset back, because selectedPosition is an adapter position. Full
            // binds set the menu without animation, so recycled rows appear directly in their
            // final state.
            final boolean selected = selectedPosition == (contestVisible ? i + 1 : i);
            holder.setContextMenuVisible(selected, false);
            holder.setDimVisible(!selected);
        } else {
            holder.setContextMenuVisible(false, false);
            holder.setDimVisible(false);
        }

        if (projectsDir != null) {
            final File file = FileManager.getProjectCoverFile(projectsDir, cursor.getLong(0));
            ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), holder.thumbnail, displayOptions, imageListener);
        } else {
            ImageLoader.getInstance().displayImage(null, holder.thumbnail, displayOptions, imageListener);
        }

        final String id = cursor.getString(6);
        // The contest tag shows only when a contest id is set and equals this project's contestId
        // column; an empty current id never matches.
        if (!TextUtils.isEmpty(contestId) && TextUtils.equals(contestId, id)) {
            holder.type.setText(R.string.project_type_contest);
            holder.type.setVisibility(View.VISIBLE);
        } else {
            holder.type.setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds every row except position with the selection payload and leaves that row to the
     * caller. With 10 rows and position 3, this notifies 0..2 and 4..9; with position 0, only the
     * tail range is sent.
     */
    void notifyAroundPosition(int position) {
        if (position > 0) {
            notifyItemRangeChanged(0, position, SELECTION_PAYLOAD);
        }
        if (position + 1 < getItemCount()) {
            notifyItemRangeChanged(position + 1, getItemCount() - (position + 1), SELECTION_PAYLOAD);
        }
    }

    public void clearSelection(boolean animate) {
        // Does nothing outside selection mode, so onSelectionCleared fires once per selection.
        // With animate false no rows are notified here, and the callers refresh themselves, as
        // swapCursor and the holder actions do.
        if (selectionMode) {
            selectedItemId = -1;
            selectedPosition = -1;
            selectionMode = false;

            if (animate) {
                notifyItemRangeChanged(0, getItemCount(), SELECTION_PAYLOAD);
            }

            listener.onSelectionCleared();
        }
    }
}
