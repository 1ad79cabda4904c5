package com.raltaria.animator.videocreator;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.raltaria.animator.videocreator.util.ToastUtils;
import com.sketch3d.animationmaker.paint.draw.creator.R;

final class ProjectManagerFragment$1
    implements android.content.DialogInterface.OnClickListener
{

    final ProjectManagerFragment this$0;
    final long val$projectIds[];

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // Prepares the remove task after the user confirms: it needs the ids, a content resolver
        // and a progress dialog whose maximum is the number of ids.
        ProjectManagerFragment.RemoveProjectsTask removeprojectstask = this$0.new RemoveProjectsTask();
        removeprojectstask.projectIds = val$projectIds;
        removeprojectstask.resolver = this$0.getActivity().getContentResolver();
        // Without a resolver the task is never started, and the user sees an error toast instead.
        if (removeprojectstask.resolver == null)
        {
            Log.e(ProjectManagerFragment.class.getSimpleName(), "getContentResolver() returns null!");
            ToastUtils.showLong("Unable to get valid ContentResolver!");
        } else
        {
            removeprojectstask.progressDialog = new ProgressDialog(this$0.getActivity());
            removeprojectstask.progressDialog.setMessage(this$0.getString(R.string.dialog_progress_removing_projects));
            removeprojectstask.progressDialog.setMax(val$projectIds.length);
            removeprojectstask.progressDialog.show();
            // Runs on the thread pool executor, so this task is not queued behind other AsyncTasks
            // on the serial executor.
            removeprojectstask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    ProjectManagerFragment$1(ProjectManagerFragment projectmanagerfragment, long[] ids)
    {
        this$0 = projectmanagerfragment;
        val$projectIds = ids;
    }
}
