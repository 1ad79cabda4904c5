/*
 * Completion listener for pasting frames. Status 0 tells a live activity that val$count frames
 * were added at val$frame. If the activity is no longer alive, an error is only logged. Any other
 * status logs the error code and shows a paste-failed toast.
 */
package com.raltaria.animator.videocreator;

import android.util.Log;
import android.widget.Toast;

import com.raltaria.animator.videocreator.editor.FrameTask;
import com.sketch3d.animationmaker.paint.draw.creator.R;

final class StageActivity$4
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
                activity.onFramesAdded(val$frame, val$count);
                return;
            } else
            {
                Log.e("StageActivity", "pasteFrame.onComplete() -> Error activity not valid!");
                return;
            }
        } else
        {
            // The status code goes into the log, e.g. 2 gives "Paste failed with error=2", while
            // the toast shows only a generic message.
            Log.e("StageActivity", (new StringBuilder("Paste failed with error=")).append(i).toString());
            Toast.makeText(activity, R.string.toast_error_paste_failed, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    StageActivity$4(StageActivity stageactivity, int i, int j)
    {
        activity = stageactivity;
        val$frame = i;
        val$count = j;
    }
}
