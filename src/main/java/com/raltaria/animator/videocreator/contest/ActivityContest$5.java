package com.raltaria.animator.videocreator.contest;

import android.util.Log;

import com.raltaria.animator.videocreator.util.FileUtils;
import com.raltaria.animator.videocreator.util.ToastUtils;

final class ActivityContest$5 {
    final ActivityContest activity;

    ActivityContest$5(ActivityContest activity) {
        this.activity = activity;
    }

    /**
     * The partly filled pages directory is removed, so the next launch does not treat it as
     * unpacked content.
     */
    public final void onDownloadFailure(Exception e) {
        Log.e("ActivityContest", "onFailure", e);
        if (activity.pagesDir.exists()) {
            FileUtils.clearDir(activity.pagesDir, true);
        }
        ToastUtils.showLong("Unable to download contest content!");
        activity.closeContest();
    }
}
