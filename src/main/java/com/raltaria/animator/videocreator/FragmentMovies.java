/*
 * Shows the user's movies from a content provider in a scrolling list or grid, with buttons that
 * flip the sort column, the sort direction and the item layout, each saved to shared preferences.
 * onViewCreated finds the views, builds the adapter, restores the three filter values and starts
 * loader 0. onCreateLoader turns orderBy and sortOrder into an SQL order clause, and
 * onLoadFinished hands the cursor to the adapter and shows or hides the empty-state view. Button
 * clicks save the new value, update the label or layout, and restart the loader when the query
 * changes. Item callbacks play or share a movie, or confirm and delete it on a background task
 * that reports progress in a dialog.
 */
package com.raltaria.animator.videocreator;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.raltaria.animator.videocreator.prefs.AppState;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.util.StorageUtils;
import com.raltaria.animator.videocreator.widget.CButton;
import com.raltaria.animator.videocreator.widget.DimRecyclerView;
import com.raltaria.animator.videocreator.widget.GridItemDecoration;
import com.raltaria.animator.videocreator.widget.adapter.MovieAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * Screen width picks the layout: at least 600dp gets a horizontal linear list, anything narrower
 * gets a vertical grid whose column count follows the view type.
 */
public class FragmentMovies extends RefreshableFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private View emptyStateView;
    private ImageView emptyStateImage;
    private CButton sortOrderButton;
    private CButton orderByButton;
    private ImageButton viewTypeButton;
    private RecyclerView recyclerView;

    /**
     * Holds either the horizontal LinearLayoutManager set in onViewCreated or the
     * GridLayoutManager created lazily in updateViewType, never both.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Added to the RecyclerView at most once, in grid mode; later view-type changes only rewrite
     * its span count.
     */
    private GridItemDecoration itemDecoration;

    MovieAdapter adapter;

    /**
     * 0 sorts descending and any other value ascending; onCreateLoader reads this field directly.
     */
    private int sortOrder;
    /**
     * 0 orders by title and 1 by sourceDateModified.
     */
    private int orderBy;
    private int viewType;

    /**
     * True when the smallest screen width is at least 600dp, set once per onViewCreated.
     */
    private boolean isTabletLayout;

    public FragmentMovies() {
        // Required empty public constructor
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Each column string ends in a space so the direction can be appended directly, e.g.
        // orderBy 1 with sortOrder 0 gives "sourceDateModified DESC".
        String orderByColumn = null;
        switch (orderBy) {
            case 0:
                orderByColumn = "title COLLATE NOCASE ";
                break;
            case 1:
                orderByColumn = "sourceDateModified ";
                break;
        }

        String sortOrderString = orderByColumn + ((sortOrder == 0) ? "DESC" : "ASC");

        CursorLoader loader = new CursorLoader(getContext(),
                                UserDataContract.MovieContract.moviesUri,
                                MovieAdapter.PROJECTION,
                                null, null, sortOrderString);

        // Waits at least 50 ms between redeliveries when the underlying data changes, so bursts of
        // provider updates cause fewer requeries.
        loader.setUpdateThrottle(50L);

        return loader;
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter takes the new cursor before the empty check, so the list and the empty state
        // always reflect the same result.
        adapter.swapCursor(data);

        if (emptyStateView != null) {
            // The empty-state image must hold an AnimationDrawable; it animates only while there
            // are no movies and is stopped once any exist.
            if (data.getCount() > 0) {

                if (emptyStateImage != null)
                    ((AnimationDrawable) emptyStateImage.getDrawable()).stop();
                emptyStateView.setVisibility(View.GONE);
            }
            else {
                if (emptyStateImage != null)
                    ((AnimationDrawable) emptyStateImage.getDrawable()).start();
                emptyStateView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer reads from one the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_movies, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        int smallestScreenSize = getResources().getConfiguration().smallestScreenWidthDp;
        isTabletLayout = (smallestScreenSize >= 600);

        emptyStateView = view.findViewById(R.id.emptyStateView);
        emptyStateImage = (ImageView) view.findViewById(R.id.emptyStateImage);
        sortOrderButton = (CButton) view.findViewById(R.id.filterSortOrder);
        orderByButton = (CButton) view.findViewById(R.id.filterOrderBy);
        viewTypeButton = (ImageButton) view.findViewById(R.id.filterViewType);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        sortOrderButton.setOnClickListener(buttonClickListener);
        orderByButton.setOnClickListener(buttonClickListener);
        viewTypeButton.setOnClickListener(buttonClickListener);

        // Stays hidden until the first load result decides whether it should show.
        if (emptyStateView != null)
            emptyStateView.setVisibility(View.GONE); // Show by loader callback

        recyclerView.setHasFixedSize(true);

        // Only the wide layout sets its layout manager here; narrow screens get a grid from
        // updateViewType below.
        if (isTabletLayout) {
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);

            // Wide screens pass 0 as the last adapter argument and narrow screens pass 1; the
            // fragment never reads it back.
            adapter = new MovieAdapter(getContext(), itemListener, 0);
        }
        else {
            adapter = new MovieAdapter(getContext(), itemListener, 1);
        }

        recyclerView.setAdapter(adapter);

        // Resetting to -1 makes each update method below see a change, so labels and layout are
        // applied even when the saved value matches what the fields held before the view was
        // recreated.
        orderBy = sortOrder = viewType = -1;
        // With no saved preferences the defaults are order by 1 and sort order 0, giving
        // "sourceDateModified DESC".
        updateOrderByLabel(AppState.getPrefs().getInt("movies_filter_order_by", 1));
        updateSortOrderLabel(AppState.getPrefs().getInt("movies_filter_sort_order", 0));
        updateViewType(AppState.getMoviesFilterViewType(0), false);

        // Must come after orderBy and sortOrder are restored, because onCreateLoader builds its
        // sort clause from them.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The adapter null check covers hints that arrive before onViewCreated has built it;
        // hiding the page ends any selection in progress.
        if (!isVisibleToUser && (adapter != null)) {
            if (adapter.selectionMode)
                adapter.clearSelection(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forcing the update rereads column counts from resources, which can differ in the new
        // configuration; the wide layout has no grid to resize.
        if (!isTabletLayout)
            updateViewType(AppState.getMoviesFilterViewType(0), true);
    }

    @Override
    public final boolean consumesBackPress() {
        // Back first ends selection mode and is consumed; only when nothing is selected does it go
        // on to the host. Requires onViewCreated to have run, since adapter is read without a null
        // check.
        if (adapter.selectionMode) {
            adapter.clearSelection(true);
            return true;
        }
        return false;
    }

    /**
     * Does nothing; the list changes only through the loader.
     */
    @Override
    public final void refreshContent() {
    }

    private void updateOrderByLabel(int newSortCriteria) {
        // Only a changed value touches the button; values other than 0 and 1 are stored but leave
        // the label as it was.
        if (orderBy != newSortCriteria) {
            switch (newSortCriteria) {
                case 0:
                    orderByButton.setText(R.string.home_filter_sort_by_name);
                    break;
                case 1:
                    orderByButton.setText(R.string.home_filter_sort_by_created);
                    break;
            }
            orderBy = newSortCriteria;
        }
    }

    private void updateSortOrderLabel(int newSortOrder) {
        if (sortOrder != newSortOrder) {
            if (newSortOrder == 0)
                sortOrderButton.setText(R.string.home_filter_sort_order_des);
            else
                sortOrderButton.setText(R.string.home_filter_sort_order_asc);
            sortOrder = newSortOrder;
        }
    }

    private void updateViewType(int newViewType, boolean forceUpdate) {
        // forceUpdate lets a configuration change resize the grid even when the view type itself
        // is unchanged.
        if ((viewType != newViewType) || forceUpdate) {
            int gridSpanCount = 1;
            final int gridSpacing = getResources().getDimensionPixelSize(R.dimen.list_items_spacing);

            switch (newViewType) {
                case 0:
                    viewTypeButton.setImageResource(R.drawable.ic_filter_view_type_1);
                    // View type 0 takes the large-columns count and 1 the small-columns count; any
                    // other value keeps one column.
                    gridSpanCount = getResources().getInteger(R.integer.home_projects_large_columns);
                    break;
                case 1:
                    viewTypeButton.setImageResource(R.drawable.ic_filter_view_type_2);
                    gridSpanCount = getResources().getInteger(R.integer.home_projects_small_columns);
                    break;
            }

            if (!isTabletLayout) {

                // Creating the decoration only once keeps repeated calls from stacking extra
                // spacing on the items.
                if (itemDecoration == null) {
                    itemDecoration = new GridItemDecoration(gridSpanCount, gridSpacing, true, true);
                    recyclerView.addItemDecoration(itemDecoration);
                }
                else {
                    itemDecoration.spanCount = gridSpanCount;
                }

                if (layoutManager == null) {
                    layoutManager = new GridLayoutManager(getActivity(), gridSpanCount,
                                                          LinearLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                }
                else {
                    ((GridLayoutManager) layoutManager).setSpanCount(gridSpanCount);
                }

                // The adapter also gets span count and spacing, alongside the decoration.
                adapter.spanCount = gridSpanCount;
                adapter.spacing = gridSpacing;
            }

            // Rebinding every item happens only when the adapter's own view type differs, so
            // forced calls with the same type just resize the grid.
            if (adapter.viewType != newViewType) {
                adapter.viewType = newViewType;
                adapter.notifyDataSetChanged();
            }
            viewType = newViewType;
        }
    }

    /**
     * Each button toggles its value between 0 and 1 (anything not 0 becomes 0), saves it with
     * apply, then updates the label or layout.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            SharedPreferences prefs;
            SharedPreferences.Editor editor;

            switch (v.getId()) {
                case R.id.filterSortOrder: {
                    int newSortOrder = (sortOrder == 0) ? 1 : 0;
                    prefs = AppState.getPrefs();
                    editor = prefs.edit();
                    editor.putInt("movies_filter_sort_order", newSortOrder);
                    editor.apply();
                    updateSortOrderLabel(newSortOrder);
                    // Sort changes need a new query, so the loader restarts and rebuilds its order
                    // clause from the updated field.
                    getLoaderManager().restartLoader(0, null, FragmentMovies.this);
                    break;
                }
                case R.id.filterOrderBy: {
                    int newOrderBy = (orderBy == 0) ? 1 : 0;
                    prefs = AppState.getPrefs();
                    editor = prefs.edit();
                    editor.putInt("movies_filter_order_by", newOrderBy);
                    editor.apply();
                    updateOrderByLabel(newOrderBy);
                    getLoaderManager().restartLoader(0, null, FragmentMovies.this);
                    break;
                }
                case R.id.filterViewType: {
                    int newViewType = (viewType == 0) ? 1 : 0;
                    prefs = AppState.getPrefs();
                    editor = prefs.edit();
                    editor.putInt("movies_filter_view_type", newViewType);
                    editor.apply();
                    // Layout changes need no requery, so the loader is left alone.
                    updateViewType(newViewType, false);
                    break;
                }
            }
        }
    };

    /**
     * Deletes movies by id through the provider, one URI per id. movieIds and progressDialog must
     * be set before execution, since both are read without checks.
     */
    final class RemoveMoviesTask extends AsyncTask<Void, Integer, Boolean> {

        ProgressDialog progressDialog;
        long[] movieIds;

        @Override
        protected Boolean doInBackground(Void... params) {
            long[] movieIds = this.movieIds;
            ContentResolver contentResolver = getActivity().getContentResolver();

            boolean success = true;

            Uri movieUri;
            for (int i = 0; i < movieIds.length; i++) {
                movieUri = ContentUris.withAppendedId(UserDataContract.MovieContract.moviesUri, movieIds[i]);
                int deleteCount = contentResolver.delete(movieUri, null, null);

                // A delete that touches no rows marks the whole run as failed but the loop keeps
                // going, so the other ids are still removed.
                if (deleteCount <= 0) {
                    Log.e("RemoveMovie", "Failed to delete movie!");
                    success = false;
                }
                // Reports the zero-based index, so with three ids the dialog, whose max is 3,
                // receives 0, 1 and 2.
                publishProgress(i);
            }

            return success;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            // isAdded keeps the toast from using an activity the fragment no longer belongs to.
            if (isAdded() && !result)
                Toast.makeText(getActivity(), "Failed to delete one or more movies!", Toast.LENGTH_SHORT).show();
        }
    }

    private MovieAdapter.MovieActionListener itemListener = new MovieAdapter.MovieActionListener() {

        @Override
        public final void onItemClick(int position) {
            ActivityHome activity = (ActivityHome) getActivity();

            // Playback needs the movie and thumbnail files, so the player opens only while
            // external storage is mounted; otherwise a warning toast shows.
            if (StorageUtils.isExternalStorageMounted()) {
                MovieAdapter.MovieInfo info = adapter.getMovie(position);
                activity.openMediaPlayer(info.title, android.net.Uri.fromFile(info.file),
                                         android.net.Uri.fromFile(info.thumbnailFile), info.mimeType);
            } else {
                Toast.makeText(getActivity(), R.string.toast_warn_external_storage_unavailable, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public final void onShareClick(int position) {
            MovieAdapter.MovieInfo info = adapter.getMovie(position);
            startActivity(ShareMediaActivity.newIntent(getContext(), info.title,
                                                       android.net.Uri.fromFile(info.file),
                                                       info.mimeType,
                                                       android.net.Uri.fromFile(info.thumbnailFile)));
        }

        @Override
        public final boolean onActionSelected(int actionId, final long movieId, int position) {
            // After showing the remove dialog the remove case breaks to return false, while share
            // returns true.
            switch (actionId) {
                case R.id.actionRemoveMovie: {
                    // Wrapping the single id in an array lets the task and dialog handle any
                    // count; with one id the singular message below is chosen.
                    final long[] movieIds = {movieId};

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    if (1 < movieIds.length) {
                        builder.setMessage(R.string.dialog_message_remove_selected_movies);
                    } else {
                        builder.setMessage(R.string.dialog_message_remove_selected_movie);
                    }
                    builder.setNegativeButton(R.string.dialog_action_cancel, null);
                    builder.setPositiveButton(R.string.dialog_action_remove, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Selection is cleared as soon as removal is confirmed, before the
                            // task starts.
                            adapter.clearSelection(true);
                            RemoveMoviesTask task = new RemoveMoviesTask();
                            task.movieIds = movieIds;
                            task.progressDialog = new ProgressDialog(getActivity());
                            task.progressDialog.setMessage(getString(R.string.dialog_progress_removing_movies));
                            // The dialog's maximum equals the number of ids, matching the progress
                            // values the task publishes.
                            task.progressDialog.setMax(movieIds.length);
                            task.progressDialog.show();
                            // Runs on the thread-pool executor so it need not wait behind tasks
                            // queued on the default serial executor.
                            task.executeOnExecutor(RemoveMoviesTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    builder.show();
                    break;
                }
                case R.id.actionShareMovie: {
                    MovieAdapter.MovieInfo info = adapter.getMovie(position);
                    startActivity(ShareMediaActivity.newIntent(getContext(), info.title,
                                                               android.net.Uri.fromFile(info.file),
                                                               info.mimeType,
                                                               android.net.Uri.fromFile(info.thumbnailFile)));
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onSelectionStarted() {
            // Only a DimRecyclerView has a selection mode to toggle; other RecyclerView types are
            // left unchanged.
            if (recyclerView instanceof DimRecyclerView)
                ((DimRecyclerView) recyclerView).setSelectionModeEnabled(true);
        }

        @Override
        public void onSelectionCleared() {
            if (recyclerView instanceof DimRecyclerView)
                ((DimRecyclerView) recyclerView).setSelectionModeEnabled(false);
        }
    };
}
