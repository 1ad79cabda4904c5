/*
 * Completion listener for removing frames. Status 0 calls deleteFrame(val$frame, val$count) on the
 * activity if it is still alive. If the activity is no longer alive, an error is only logged. Any
 * other status logs the error code and shows a removal toast.
 */
package com.raltaria.animator.videocreator;

import android.util.Log;
import android.widget.Toast;

import com.raltaria.animator.videocreator.editor.FrameTask;
import com.sketch3d.animationmaker.paint.draw.creator.R;

final class StageActivity$5
    implements FrameTask.TaskListener
{

    final StageActivity activity;
    final int val$count;
    final int val$frame;

    @Override
    public final void onTaskFinished(int i, FrameTask.FrameOperation frameoperation)
    {
        if (i == 0)
        {
            if (activity.isActivityAlive())
            {
                // The activity's deleteFrame runs only after the task has reported success, so a
                // failed task leaves the activity's frames unchanged.
                activity.deleteFrame(val$frame, val$count);
                return;
            } else
            {
                Log.e("StageActivity", "deleteFrame.onComplete() -> Error activity not valid!");
                return;
            }
        } else
        {
            Log.e("StageActivity", (new StringBuilder("Remove frame failed with error=")).append(i).toString());
            Toast.makeText(activity, R.string.toast_error_removing_frame, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    StageActivity$5(StageActivity stageactivity, int i, int j)
    {
        activity = stageactivity;
        val$frame = i;
        val$count = j;
    }
}
