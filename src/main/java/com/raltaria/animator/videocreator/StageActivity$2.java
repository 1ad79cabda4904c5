/*
 * Completion listener for inserting frames. Status 0 means success, and the activity is then told
 * that val$count frames were added at val$frame. Any other status shows an error toast.
 */
package com.raltaria.animator.videocreator;

import android.util.Log;
import android.widget.Toast;

import com.raltaria.animator.videocreator.editor.FrameTask;
import com.sketch3d.animationmaker.paint.draw.creator.R;

final class StageActivity$2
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
            // When the activity is no longer alive, only an error is logged, so no views of a
            // finished activity are updated.
            if (activity.isActivityAlive())
            {
                activity.onFramesAdded(val$frame, val$count);
                return;
            } else
            {
                Log.e("StageActivity", "insertNewFrame.onComplete() -> Error activity not valid!");
                return;
            }
        } else
        {
            Toast.makeText(activity.getBaseContext(), R.string.toast_error_inserting_new_frame, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    StageActivity$2(StageActivity stageactivity, int i, int j)
    {
        activity = stageactivity;
        val$frame = i;
        val$count = j;
    }
}
