/*
 * Shows the user's projects in a RecyclerView, backed by a cursor from the projects content URI,
 * with three filter buttons that cycle the sort field, the sort direction and the card layout.
 * Each filter click saves its new value to the shared preferences and updates its button through a
 * setter. Sort changes then call reloadProjects, and createLoader builds the ORDER BY clause from
 * orderBy and sortOrder. onViewCreated must run before anything else: it finds the views, picks a
 * horizontal row or a grid from the screen width, restores the saved filters and starts loader 0.
 * Adapter callbacks turn taps and menu actions into opening, building, editing, cloning, removing
 * or exporting a project.
 */
package com.raltaria.animator.videocreator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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

import com.raltaria.animator.videocreator.contest.ActivityContest;
import com.raltaria.animator.videocreator.features.AppFeature;
import com.raltaria.animator.videocreator.prefs.AppState;
import com.raltaria.animator.videocreator.prefs.Keys;
import com.raltaria.animator.videocreator.provider.UserDataContract.ProjectContract;
import com.raltaria.animator.videocreator.service.BackupRestoreProjectService;
import com.raltaria.animator.videocreator.util.LogUtils;
import com.raltaria.animator.videocreator.util.StorageUtils;
import com.raltaria.animator.videocreator.widget.CButton;
import com.raltaria.animator.videocreator.widget.DimRecyclerView;
import com.raltaria.animator.videocreator.widget.GridItemDecoration;
import com.raltaria.animator.videocreator.widget.adapter.ProjectListAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.HashMap;

public class FragmentProjects extends ProjectManagerFragment {

    private RecyclerView recyclerView;

    private RecyclerView.LayoutManager layoutManager;

    private ProjectListAdapter adapter;

    private CButton sortOrderButton;

    private CButton orderByButton;

    private ImageButton viewTypeButton;

    private GridItemDecoration itemDecoration;

    private View emptyStateView;

    private ImageView emptyStateImage;

    /**
     * Supported view type ids from a resource array; the view-type button steps through them in
     * array order.
     */
    private int[] viewTypes;

    /**
     * True when the smallest screen width is at least 600dp; the list is then one horizontal row,
     * and setViewType leaves its layout manager and decoration alone.
     */
    private boolean hasWideScreen;

    private String searchQuery;

    /**
     * 0 means descending and any other value ascending; -1 until the stored preference is applied.
     */
    private int sortOrder;

    /**
     * 0 sorts by modified date, 1 by name and 2 by created date; -1 until first set.
     */
    private int orderBy;

    /**
     * 0 uses the large column count and 1 the small one; -1 until first set.
     */
    private int viewType;

    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            int value, newValue;
            switch (v.getId()) {
                case R.id.filterOrderBy:
                    value = orderBy;
                    // Cycle: modified (0) -> name (1) -> created (2) -> modified (0)
                    switch (value) {
                        case 2:
                            value = 0;
                            break;
                        case 0:
                            value = 1;
                            break;
                        case 1:
                            value = 2;
                            break;
                        default:
                            // An unknown stored value maps to -1, so the click then changes
                            // nothing.
                            value = -1;
                            break;
                    }
                    if (-1 != value) {
                        SharedPreferences.Editor editor = AppState.getPrefs().edit();
                        editor.putInt("projects_filter_order_by", value);
                        editor.apply();
                        setOrderBy(value);
                        reloadProjects();
                    }
                    break;
                case R.id.filterSortOrder:
                    value = sortOrder;
                    // Toggles between 0 and 1; any non-zero value, such as 5, becomes 0.
                    newValue = (value != 0 ? 0 : 1);
                    // Save current sort order state
                    SharedPreferences.Editor editor = AppState.getPrefs().edit();
                    editor.putInt("projects_filter_sort_order", newValue);
                    editor.apply();
                    setSortOrder(newValue);
                    reloadProjects();
                    break;
                case R.id.filterViewType:
                    int currentViewType = viewType;
                    newValue = -1;
                    // Finds the current type and takes the next one, wrapping around: with
                    // viewTypes {0, 1} and current 1, index 2 reaches the length and resets to 0.
                    // If the current type is missing from the array, newValue stays -1 and nothing
                    // changes.
                    for (int i = 0; i < viewTypes.length; i++) {
                        if (viewTypes[i] == currentViewType) {
                            int index = i + 1;
                            if (index >= viewTypes.length) index = 0;
                            newValue = viewTypes[index];
                            break;
                        }
                    }
                    if (-1 != newValue) {
                        SharedPreferences.Editor editor2 = AppState.getPrefs().edit();
                        editor2.putInt("projects_filter_view_type", newValue);
                        editor2.apply();
                        // A layout change needs no reload, because setViewType only lays out the
                        // rows already loaded.
                        setViewType(newValue, false);
                    }
                    break;
            }
        }
    };

    private ProjectListAdapter.ProjectActionListener adapterListener =
            new ProjectListAdapter.ProjectActionListener() {
                @Override public void onItemClick(long projectId) {
                    ActivityHome activityHome = (ActivityHome) getActivity();
                    // Opening a stage needs external storage to be mounted; otherwise only a toast
                    // is shown.
                    if (StorageUtils.isExternalStorageMounted()) {
                        activityHome.openStage(projectId, false);
                    } else {
                        Toast.makeText(activityHome, R.string.toast_warn_external_storage_unavailable,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override public boolean onItemMenuAction(int actionId, long projectId) {
                    switch (actionId) {
                        case R.id.actionBuildProject:
                            startActivity(BuildMovieActivity.newIntent(getContext(), projectId));
                            HashMap<String, String> params3 = new HashMap<>();
                            params3.put(Keys.FROM, Keys.PROJECTS);
                            break;
                        case R.id.actionEditProject:
                            // Starts the edit screen through an intent action, with request code 1
                            // and the project id in the "projectId" extra.
                            startActivityForResult(
                                    new Intent("com.raltaria.animator.videocreator.ACTION_EDIT_PROJECT").putExtra("projectId", projectId),
                                    1);
                            HashMap<String, String> params2 = new HashMap<>();
                            params2.put(Keys.FROM, Keys.PROJECTS);
                            break;
                        case R.id.actionCloneProject: {
                            // The clone task takes an array of ids, here holding just the one
                            // project.
                            long[] projectIds = {projectId};
                            CloneProjectsTask task = new CloneProjectsTask();
                            task.projectIds = projectIds;
                            task.resolver = getActivity().getContentResolver();
                            // Without a resolver the error is logged and no dialog or task is
                            // started.
                            if (task.resolver == null) {
                                Log.e(ProjectManagerFragment.class.getSimpleName(), "getContentResolver() returns null!");
                                LogUtils.logError("Unable to get valid ContentResolver!");
                                break;
                            }
                            // Show progress while the projects are being cloned
                            task.progressDialog = new ProgressDialog(getActivity());
                            task.progressDialog.setMessage(getString(R.string.dialog_progress_cloning_project));
                            // The dialog's maximum is the number of projects to clone, which is 1
                            // here.
                            task.progressDialog.setMax(projectIds.length);
                            task.progressDialog.show();
                            // Runs on the thread pool executor, so the task is not queued behind
                            // other AsyncTasks on the default serial executor.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        }
                        case R.id.actionRemoveProject:
                            removeProjects(projectId);
                            break;
                        case R.id.actionBackupProject:
                            if (((ActivityHome) getActivity()).checkFeatureAvailable(AppFeature.FEATURE_PROJECT_BACKUP, true)) {
                                Toast.makeText(getActivity(), R.string.project_share_export_active_title,
                                        Toast.LENGTH_SHORT).show();

                                // The export runs in the backup service, which receives the
                                // project id in the "project_id" extra.
                                Intent intent = new Intent(getContext(), BackupRestoreProjectService.class);
                                intent.setAction("com.raltaria.animator.videocreator.action.EXPORT_PROJECT");
                                intent.putExtra("project_id", projectId);
                                getActivity().startService(intent);
                            }
                            break;
                    }
                    // Reports every action as handled, including ids not matched above.
                    return true;
                }

                @Override public void onSelectionStarted() {
                    // Dimming during selection only applies when the list is a DimRecyclerView.
                    if (recyclerView instanceof DimRecyclerView) {
                        ((DimRecyclerView) recyclerView).setSelectionModeEnabled(true);
                    }
                }

                @Override public void onSelectionCleared() {
                    if (recyclerView instanceof DimRecyclerView) {
                        ((DimRecyclerView) recyclerView).setSelectionModeEnabled(false);
                    }
                }

                @Override public void onContestTapped() {
                    startActivity(ActivityContest.createIntent(getActivity()));
                    getContext();
                }

                @Override
                public void onContestDismissed() {
                    AppState.setContestState(searchQuery, 3);
                    getContext();
                }
            };

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_projects, container, false);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // smallestScreenWidthDp does not change on rotation, so hasWideScreen stays fixed for this
        // view.
        int smallestScreenWidth = getResources().getConfiguration().smallestScreenWidthDp;
        // Check if the the screen has a width greater than or equals to 600dp
        hasWideScreen = (600 <= smallestScreenWidth);

        viewTypes = getResources().getIntArray(R.array.supported_view_types);

        emptyStateView = view.findViewById(R.id.emptyStateView);
        emptyStateImage = (ImageView) view.findViewById(R.id.emptyStateImage);
        sortOrderButton = (CButton) view.findViewById(R.id.filterSortOrder);
        orderByButton = (CButton) view.findViewById(R.id.filterOrderBy);
        viewTypeButton = (ImageButton) view.findViewById(R.id.filterViewType);
        sortOrderButton.setOnClickListener(filterClickListener);
        orderByButton.setOnClickListener(filterClickListener);
        viewTypeButton.setOnClickListener(filterClickListener);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        if (null != emptyStateView) emptyStateView.setVisibility(View.GONE);

        recyclerView.setHasFixedSize(true);
        // Wide screens get a horizontal LinearLayoutManager here and adapter mode 0. Narrow
        // screens use mode 1 and get their GridLayoutManager later from setViewType.
        if (hasWideScreen) {
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ProjectListAdapter(adapterListener, 0);
        } else {
            adapter = new ProjectListAdapter(adapterListener, 1);
        }

        recyclerView.setAdapter(adapter);

        // The -1 values make each setter below see a change, so the button labels and the grid are
        // set up on the first call.
        orderBy = sortOrder = viewType = -1;
        setOrderBy(AppState.getPrefs().getInt("projects_filter_order_by", 0));
        setSortOrder(AppState.getPrefs().getInt("projects_filter_sort_order", 0));
        // Because viewType is -1, this call creates the grid layout manager and item decoration on
        // narrow screens.
        setViewType(AppState.getProjectsFilterViewType(0), false);

        LoaderManager lm = getLoaderManager();
        // Starts loader 0 with this fragment as its callbacks; createLoader supplies the sort
        // clause.
        lm.initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        App.isChildUser(getContext());

        adapter.setContest(null, null);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count resources can differ by configuration, so force re-reads the spans even
        // though the view type is unchanged.
        if (!hasWideScreen) setViewType(AppState.getProjectsFilterViewType(0), true);
    }

    @Override public final boolean consumesBackPress() {
        // Back press should clear the selection if any
        boolean businessProcessed = adapter.selectionMode;
        if (businessProcessed) adapter.clearSelection(true);
        return businessProcessed;
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The adapter null check is needed because the visibility hint can arrive before
        // onViewCreated creates the adapter.
        if (!isVisibleToUser && null != adapter && adapter.selectionMode) adapter.clearSelection(true);
    }

    @Override public final Loader<Cursor> createLoader() {
        String sortField = null;
        switch (orderBy) {
            case 0:
                sortField = "dateModified ";
                break;
            case 1:
                sortField = "name COLLATE NOCASE ";
                break;
            case 2:
                sortField = "dateCreated ";
                break;
        }
        // Example: orderBy 1 and sortOrder 0 give "name COLLATE NOCASE DESC". The trailing space
        // in each field separates it from the direction.
        String sortOrderValue = (sortOrder == 0 ? "DESC" : "ASC");
        String sortStatement = sortField + sortOrderValue;

        // No selection arguments are passed, so every project row is queried.
        return new CursorLoader(getContext(), ProjectContract.projectsUri, ProjectListAdapter.projectionColumns,
                null, null, sortStatement);
    }

    @Override public final void onProjectsLoaded(Cursor cursor) {
        adapter.swapCursor(cursor);

        if (null != emptyStateView) {
            // With zero rows the empty state is shown and its animation started; otherwise the
            // animation is stopped and the view hidden.
            if (cursor.getCount() <= 0) {
                // Show the empty state
                if (null != emptyStateImage) ((AnimationDrawable) emptyStateImage.getDrawable()).start();
                emptyStateView.setVisibility(View.VISIBLE);
            } else {
                // Hide the empty state
                if (null != emptyStateImage) ((AnimationDrawable) emptyStateImage.getDrawable()).stop();
                emptyStateView.setVisibility(View.GONE);
            }
        }
    }

    @Override public final void clearProjects() {
        // Passing null detaches the current cursor, so the list shows no projects.
        adapter.swapCursor(null);
    }

    private void setOrderBy(int newValue) {
        // The label is only updated when the value actually changes.
        if (orderBy != newValue) {
            switch (newValue) {
                case 0:
                    orderByButton.setText(R.string.home_filter_sort_by_modified);
                    break;
                case 2:
                    orderByButton.setText(R.string.home_filter_sort_by_created);
                    break;
                case 1:
                    orderByButton.setText(R.string.home_filter_sort_by_name);
                    break;
            }
            orderBy = newValue;
        }
    }

    private void setSortOrder(int newValue) {
        if (sortOrder != newValue) {
            switch (newValue) {
                case 0:
                    sortOrderButton.setText(R.string.home_filter_sort_order_des);
                    break;
                default:
                    // Any non-zero value shows ascending, matching createLoader's choice of "ASC".
                    sortOrderButton.setText(R.string.home_filter_sort_order_asc);
                    break;
            }
            sortOrder = newValue;
        }
    }

    private void setViewType(int newValue, boolean force) {
        if (viewType != newValue || force) {
            int spacing = getResources().getDimensionPixelSize(R.dimen.list_items_spacing);
            // An unrecognised view type keeps a single column.
            int spans = 1;
            switch (newValue) {
                case 0:
                    viewTypeButton.setImageResource(R.drawable.ic_filter_view_type_1);
                    spans = getResources().getInteger(R.integer.home_projects_large_columns);
                    break;
                case 1:
                    viewTypeButton.setImageResource(R.drawable.ic_filter_view_type_2);
                    spans = getResources().getInteger(R.integer.home_projects_small_columns);
                    break;
            }

            if (!hasWideScreen) {
                // Create or update the item decoration
                if (null == itemDecoration) {
                    itemDecoration = new GridItemDecoration(spans, spacing, true, true);
                    recyclerView.addItemDecoration(itemDecoration);
                } else {
                    itemDecoration.spanCount = spans;
                }

                // Create or update LayoutManager instance
                if (null == layoutManager) {
                    layoutManager = new GridLayoutManager(getActivity(), spans, LinearLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                } else {
                    ((GridLayoutManager) layoutManager).setSpanCount(spans);
                }
                adapter.spanCount = spans;
                adapter.itemSpacing = spacing;
            }
            // The adapter is only fully rebound when its view type changes, so a forced call with
            // the same type just updates spans and spacing.
            if (adapter.defaultViewType != newValue) {
                adapter.defaultViewType = newValue;
                adapter.notifyDataSetChanged();
            }
            viewType = newValue;
        }
    }

    @Override public final void refreshContent() {
        getActivity();
        // Check if some external storage is available to create the project data structures
        if (StorageUtils.isExternalStorageMounted()) {
            startActivity(new Intent("com.raltaria.animator.videocreator.ACTION_NEW_PROJECT"));
        } else {
            Toast.makeText(getActivity(), R.string.toast_warn_external_storage_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

}
