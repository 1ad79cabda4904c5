/*
 * Completion listener for copying frames. On status 0 it puts a duplicate of the task's clipboard
 * item on the Clipboard, releases the duplicate and the task, and refreshes the frame menu if one
 * exists. Any other status is logged and shown as a toast.
 */
package com.raltaria.animator.videocreator;

import android.util.Log;
import android.widget.Toast;

import com.raltaria.animator.videocreator.editor.FrameTask;
import com.raltaria.animator.videocreator.c.Clipboard;
import com.raltaria.animator.videocreator.c.ClipboardItem;
import com.sketch3d.animationmaker.paint.draw.creator.R;

final class StageActivity$3
    implements FrameTask.TaskListener
{

    final StageActivity activity;

    @Override
    public final void onTaskFinished(int i, FrameTask.FrameOperation frameoperation)
    {
        if (i == 0)
        {
            FrameTask.CopyFramesTask copyframestask = (FrameTask.CopyFramesTask)frameoperation;
            // The duplicate, not the task's own item, goes to the Clipboard before either the
            // duplicate or the task is released.
            ClipboardItem clipboarditem = copyframestask.clipboardItem.duplicate();
            Clipboard.setItem(clipboarditem);
            clipboarditem.release();
            copyframestask.release();
            // The frame menu may be null, and in that case the refresh is skipped.
            if (activity.frameMenu != null)
            {
                activity.frameMenu.refresh();
                return;
            }
        } else
        {
            Log.e("StageActivity", (new StringBuilder("Copy failed with error=")).append(i).toString());
            Toast.makeText(activity, R.string.toast_error_copy_failed, Toast.LENGTH_SHORT).show();
        }
    }

    StageActivity$3(StageActivity stageactivity)
    {
        activity = stageactivity;
    }
}
