package com.raltaria.animator.videocreator.contest;

import java.io.File;

/**
 * Unpacks the pages on the thread pool, so it does not wait behind other AsyncTasks.
 */
final class ActivityContest$4 {
    final ActivityContest activity;

    ActivityContest$4(ActivityContest activity) {
        this.activity = activity;
    }

    /**
     * Uses the zipFile and pagesDir that onCreate() set when the pages were missing.
     */
    public final void onDataReady(Object message) {
        final ActivityContest.UnzipPagesTask task = activity.new UnzipPagesTask();
        final File zipFile = activity.zipFile;
        final File pagesDir = activity.pagesDir;
        task.executeOnExecutor(ActivityContest.UnzipPagesTask.THREAD_POOL_EXECUTOR, zipFile, pagesDir);
    }
}
