/*
 * Base fragment for a project list that shows backup and restore progress and removes projects
 * after the user confirms. Projects come from a cursor loader: the loader callbacks pass the work
 * to the subclass through createLoader, onProjectsLoaded and clearProjects, and reloadProjects
 * restarts that loader. backupCallback is registered with BackupRestoreProjectService in onStart
 * and cleared in onStop. Its callbacks and onStop share the progressDialog field. removeProjects
 * opens a confirmation dialog whose positive button starts RemoveProjectsTask on the thread pool
 * executor, with a progress dialog whose maximum is the number of projects.
 */
package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.Toast;

import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.service.BackupRestoreProjectService;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public abstract class ProjectManagerFragment extends RefreshableFragment
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    private final int loaderId = 1;
    /**
     * Null means no backup or restore dialog is showing. onStarted and onProgress create one only
     * while this is null, so one operation never stacks a second dialog, and onFinished and onStop
     * set it back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Each callback does its work inside runOnUiThread, so dialog and toast calls run on the main
     * thread. Inside the Runnable it checks isAdded, because the fragment may have been detached
     * by the time the Runnable runs.
     */
    private BackupRestoreProjectService.ProjectTransferListener backupCallback = new BackupRestoreProjectService.ProjectTransferListener() {
        @Override
        public void onStarted(final int operation) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        if (null == progressDialog) {
                            progressDialog = createProgressDialog(operation);
                            progressDialog.show();
                        }
                    }
                }
            });
        }

        @Override
        public void onProgress(final int operation, final int progress) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (isAdded()) {
                        // Creates the dialog here too, so progress still shows when no onStarted
                        // reached this fragment for the operation.
                        if (null == progressDialog) {
                            progressDialog = createProgressDialog(operation);
                            progressDialog.show();
                        }

                        // For export the dialog is a horizontal bar with max 100, so a progress of
                        // 40 fills 40 percent of it; for restore the dialog is indeterminate and
                        // the value has no visible effect.
                        progressDialog.setProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onFinished(final int operation, final int errorCode,
                               final Bundle extras) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (isAdded()) {
                        // The field is reset to null so the next operation builds a new dialog in
                        // the style that matches its own operation type.
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // operation 2 is a project backup (export)
                        if (2 == operation) {
                            // Any non-zero errorCode is a failure, and its code is appended to the
                            // message, e.g. 3 gives "... E3".
                            if (0 != errorCode) {
                                ToastUtils.showLong(ProjectManagerFragment.this.getString(R.string.project_share_export_failed) + " E" + errorCode);
                                return;
                            }

                            // On a successful export the service puts the backup Uri and the
                            // project name into the extras under these keys.
                            Uri backupUri = extras.getParcelable("project_backup_uri");
                            String projectName = extras.getString("project_name");
                            ToastUtils.cancel();

                            Activity activity = getActivity();
                            // Use Android default share-action for uri and mimeType

                            if (backupUri.getScheme().equals("file")) {
                                ToastUtils.showLong("Unable to share private file!!!");
                                return;
                            }

                            final String mimeType = "application/octet-stream";
                            // ShareCompat builds a send intent that carries the backup as its
                            // stream and the project name as its text.
                            Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                                    .setType(mimeType)
                                    .setStream(backupUri)
                                    .setSubject("Animation Maker Project backup")
                                    .setText((CharSequence) projectName)
                                    .getIntent();

                            // A null result means no installed app can handle the intent, so the
                            // chooser is not opened.
                            if (shareIntent.resolveActivity(activity.getPackageManager()) == null) {
                                // Nothing to show this project in
                                ToastUtils.showLong(R.string.toast_android_share_no_apps_available);
                                return;
                            }

                            activity.startActivity(Intent.createChooser(shareIntent, null));

                        } else {
                            // Any operation other than 2, such as restore (1), only reports
                            // failure here; a successful restore shows no toast.
                            if (0 != errorCode) {
                                ToastUtils.showLong(ProjectManagerFragment.this.getString(R.string.project_share_import_failed) + " E" + errorCode);
                                return;
                            }
                        }
                    }
                } // END run()
            });
        }
    };


    /**
     * Import (1) gets an indeterminate dialog, and every other value gets a horizontal 0 to 100
     * bar for onProgress to fill. The dialog is not cancelable, so only onFinished or onStop
     * removes it.
     */
    ProgressDialog createProgressDialog(int operation) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        // operation 1 is a project restore (import)
        if (1 == operation) {
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(R.string.project_share_import_active_title);
        } else {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setTitle(R.string.project_share_export_active_title);
        }

        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with clearListener in onStop, so the service calls back only while the fragment
        // is started.
        BackupRestoreProjectService.setListener(backupCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        // After the listener is cleared, onFinished cannot reach this fragment to dismiss the
        // dialog, so it is dismissed here. A later onProgress after a restart creates a new
        // dialog.
        BackupRestoreProjectService.clearListener();
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public final void reloadProjects() {
        // restartLoader drops the current loader with id 0 and calls onCreateLoader again, so the
        // project cursor is queried again.
        getLoaderManager().restartLoader(0, null, this);
    }

    //
     // LoaderCallbacks<Cursor> methods
     //

    @Override
    public final Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return createLoader();
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        onProjectsLoaded(data);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> cursorLoader) {
        // The old cursor is about to become invalid, so subclasses must drop any reference to it
        // in clearProjects.
        clearProjects();
    }

    /**
     * Asks to confirm, then removes the projects.
     */
    public final void removeProjects(long... projectIds) {
        // Chooses the singular or plural message from the number of ids. The cancel button has a
        // null listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(projectIds.length > 1 ? R.string.dialog_message_remove_selected_projects
                        : R.string.dialog_message_remove_selected_project)
                .setNegativeButton(R.string.dialog_action_cancel, null)
                .setPositiveButton(R.string.dialog_action_remove, new RemoveConfirmListener(this, projectIds))
                .show();
    }

    public abstract void onProjectsLoaded(Cursor data);

    public abstract Loader<Cursor> createLoader();

    public abstract void clearProjects();

    /**
     * For each id, inserts into the clone Uri with that id appended. result[i] becomes 1 when
     * insert returns a Uri and 0 when it returns null. projectIds, resolver and progressDialog
     * must be set before the task is executed.
     */
    final class CloneProjectsTask extends AsyncTask<Void, Integer, Long[]> {
        ContentResolver resolver;
        long[] projectIds;
        ProgressDialog progressDialog;

        protected final Long[] doInBackground(Void[] params) {
            long[] cloneIds = projectIds;
            Long[] result = new Long[cloneIds.length];
            for (int i = 0; i < cloneIds.length; i++) {
                Uri uri = ContentUris.withAppendedId(UserDataContract.ProjectContract.cloneUri, cloneIds[i]);
                if (resolver.insert(uri, null) != null) {
                    publishProgress(new Integer[]{i, Integer.valueOf(1)});
                    result[i] = Long.valueOf(1L);
                } else {
                    publishProgress(new Integer[]{i, Integer.valueOf(0)});
                    result[i] = Long.valueOf(0L);
                }
            }

            return result;
        }

        protected final void onPostExecute(Long[] result) {
            Long[] cloneResult = result;

            // Returns before touching the dialog when the fragment is no longer attached.
            if (!isAdded()) return;

            progressDialog.dismiss();

            if (cloneResult.length <= 0)
                Toast.makeText(getActivity(), R.string.toast_error_cloning_project, Toast.LENGTH_SHORT).show();
        }

        protected final void onProgressUpdate(Integer[] values) {
            Integer[] progress = values;
            // values[0] is the zero-based index of the project just handled, so for three projects
            // the dialog receives 0, 1 and then 2.
            progressDialog.setProgress(progress[0]);
        }
    }

   /**
    * Deletes each project Uri and counts the deletions that affected rows. It returns 0 when all
    * were removed, -1 when none were, and -2 when only some were. With 3 ids and 2 deletions the
    * result is -2. An empty array gives 0 == 0 and so returns 0.
    */
   final class RemoveProjectsTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog progressDialog;
        long[] projectIds;
        ContentResolver resolver;

        protected final Integer doInBackground(Void[] params) {
            long[] removeIds = projectIds;
            int deleted = 0;
            for (int i = 0; i < removeIds.length; i++) {
                Uri uri = ContentUris.withAppendedId(UserDataContract.ProjectContract.projectsUri, removeIds[i]);
                // delete returns the number of rows removed, and any positive count counts as one
                // removed project.
                int deletedProject = resolver.delete(uri, null, null);

                if (deletedProject > 0) {
                    deleted++;
                }

                publishProgress(new Integer[]{i});
            }

            if (deleted == removeIds.length) {
                return 0;
            } else if (deleted == 0) {
                return -1;
            } else {
                return -2;
            }
        }

        protected final void onPostExecute(Integer result) {
            Integer value = result;
            // The dialog is dismissed before the isAdded check, so it closes even when the
            // fragment has been detached.
            progressDialog.dismiss();

            if (!isAdded()) return;

            // A result of 0 means every project was removed, so no toast is shown.
            if (-1 == value)
                Toast.makeText(getActivity(), R.string.toast_error_removing_projects, Toast.LENGTH_SHORT).show();
            else if ((-2) == value)
                Toast.makeText(getActivity(), "Some projects failed to be removed!", Toast.LENGTH_SHORT).show();
        }

        protected final void onProgressUpdate(Integer[] values) {
            Integer[] progress = values;
            progressDialog.setProgress(progress[0]);
        }
    }

    /**
     * Holds the fragment and the ids, and runs the removal only when the user confirms.
     */
    static final class RemoveConfirmListener
        implements android.content.DialogInterface.OnClickListener
    {

        final ProjectManagerFragment fragment;
        final long projectIds[];

        @Override
        public final void onClick(DialogInterface dialoginterface, int i)
        {
            ProjectManagerFragment.RemoveProjectsTask removeprojectstask = fragment.new RemoveProjectsTask();
            removeprojectstask.projectIds = projectIds;
            removeprojectstask.resolver = fragment.getActivity().getContentResolver();
            // Without a resolver the task is never started and the user only sees a toast.
            if (removeprojectstask.resolver == null)
            {
                Log.e(ProjectManagerFragment.class.getSimpleName(), "getContentResolver() returns null!");
                ToastUtils.showLong("Unable to get valid ContentResolver!");
            } else
            {
                removeprojectstask.progressDialog = new ProgressDialog(fragment.getActivity());
                removeprojectstask.progressDialog.setMessage(fragment.getString(R.string.dialog_progress_removing_projects));
                // The maximum equals the number of projects, which covers the indexes 0 to
                // length-1 that the task publishes.
                removeprojectstask.progressDialog.setMax(projectIds.length);
                removeprojectstask.progressDialog.show();
                // THREAD_POOL_EXECUTOR lets the removal run alongside other AsyncTasks instead of
                // waiting on the default serial executor.
                removeprojectstask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }

        RemoveConfirmListener(ProjectManagerFragment projectmanagerfragment, long[] ids)
        {
            fragment = projectmanagerfragment;
            projectIds = ids;
        }
    }
}
