/*
 * Runs a blocking backup export of one project. It reads the project's settings from the user data
 * provider and builds a ProjectExport over the project folder and a cursor of frame ids. It then
 * starts the export and waits on a static lock until the end callback reports a status. Progress
 * is forwarded to progressListener. On success outputFile holds the path reported by the export,
 * and title the name used.
 */
package com.raltaria.animator.videocreator.files;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.FramesCursor;
import com.bravetro.fclib.io.ProjectExport;

import java.io.File;

public final class ProjectExporter {

    public File outputFile;
    public String title;

    /**
     * Static, so every exporter instance shares this monitor. notifyAll wakes all waiting
     * exporters, and each rechecks its own exportEnded.
     */
    private static Object LOCK = new Object();

    private int exportResult;

    private boolean exportEnded;

    private ProjectExport.ExportListener exportListener = new ProjectExport.ExportListener() {

        @Override
        public final void onExportStart() {
        }

        @Override
        public final void onExportProgress(int frame) {
            // Runs while holding LOCK; the exporting thread releases it inside wait(), so progress
            // can be delivered during the export.
            synchronized (LOCK) {
                if (null != progressListener) {
                    progressListener.onProgress(frame);
                }
            }
        }

        @Override
        public final void onExportEnd(int status, String outputFile) {
            // Written before entering the lock. Releasing the lock afterwards makes the value
            // visible to the waiting thread once it sees exportEnded.
            exportResult = status;
            // outputFile is replaced only on status 0; after a failure it keeps its earlier value.
            if (0 == status) {
                ProjectExporter.this.outputFile = new File(outputFile);
            }

            synchronized (LOCK) {
                exportEnded = true;
                LOCK.notifyAll();
            }
        }
    };

    public ProgressListener progressListener;

    public final int exportProject(Context context, long projectId, File workingDir, String movieName) {

        final ExportSettings exportSettings = new ExportSettings();

        // The indexes 0 to 6 read below depend on this column order.
        Cursor c = UserDataContract.ProjectContract.queryProject(
                context,
                projectId,
                new String[]{
                        "name",
                        "canvasWidth",
                        "canvasHeight",
                        "fps",
                        "format",
                        "layersState",
                        "tracksState"
                });
        int opReturn = Common.ERROR_PROJECT_NOT_FOUND;

        if (null != c) {
            if (c.moveToFirst()) {
                final String title = c.getString(0);
                // A null or empty name falls back to "Untitled movie".
                if (null == title || title.length() <= 0) {
                    exportSettings.name = "Untitled movie";
                } else {
                    exportSettings.name = title;
                }

                final int w = c.getInt(1);
                final int h = c.getInt(2);
                exportSettings.width = w;
                exportSettings.height = h;

                exportSettings.fps = c.getInt(3);
                exportSettings.format = c.getInt(4);
                exportSettings.layersState = c.getString(5);
                exportSettings.audioTracksState = c.getString(6);

                opReturn = 0;
            }
            c.close();
        }

        // Runs even when no project row was found, so a storage failure replaces the not-found
        // code.
        final File projectDir = FileManager.getProjectDir(context, projectId);
        if (null == projectDir) {
            opReturn = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
            Log.e("ProjectBackupHelper", "External storage not accessible!");
        }

        // Export the movie
        ExportFramesCursor efc = null;
        if (0 == opReturn) {
            // The projection is only "_id", which ExportFramesCursor.getFrameId reads as column 0.
            efc = new ExportFramesCursor(
                    UserDataContract.FrameDataStore.queryFrames(
                            context,
                            new String[] {"_id"},
                            projectId,
                            false));
        }

        if (0 == opReturn) {
            try {
                title = exportSettings.name;

                ProjectExport.Builder builder = new ProjectExport.Builder();
                builder.setProjectRoot(
                        projectDir.getAbsolutePath(),
                        projectId,
                        exportSettings.format);
                builder.setFramesCursor(efc);
                builder.setLayersState(exportSettings.layersState);
                builder.setAudioTracksState(exportSettings.audioTracksState);
                builder.setOutputSize(exportSettings.width, exportSettings.height);
                builder.setFps(exportSettings.fps);
                builder.setTitle(exportSettings.name);
                builder.setWatermarkEnabled(false);
                builder.setBackgroundDisabled(false);
                // The output name comes from the project title.
                builder.setOutput(workingDir.getAbsolutePath(), title, ProjectExport.OUTPUT_FORMAT_BACKUP);
                final ProjectExport export = builder.build();

                if (null != export) {

                    // The lock is taken before exportEnded is reset and the export started. An end
                    // callback from another thread therefore cannot slip in before the wait. A
                    // callback on this thread re-enters the lock, and the loop then exits at once.
                    synchronized (LOCK) {
                        // Release it after exporting
                        efc = null;

                        export.setExportListener(exportListener);
                        exportEnded = false;
                        boolean ok = export.startExport();
                        if (ok) {
                            // The loop rechecks the flag, so spurious wakeups or wakeups meant for
                            // other exporters do not end the wait early.
                            while (!exportEnded) {
                                LOCK.wait();
                            }
                            opReturn = exportResult;
                        } else {
                            opReturn = -21;
                        }
                    }

                } else {
                    opReturn = -2;
                    Log.e("ProjectBackupHelper", "Unable to create the projet export object!");
                }
            } catch (InterruptedException e) {
                // Interruption during the wait yields -33; throwing InterruptedException clears
                // the thread's interrupt status.
                opReturn = -33;
            }
        }

        // Reached with a live cursor only when it was never handed to a started export, e.g. when
        // build() returned null.
        if (null != efc) {
            efc.close();
        }

        return opReturn;
    }

    private static final class ExportSettings {
        String name;
        int width;
        int height;
        int fps;
        /**
         * Default 1 selects .fci frames; it is overwritten when the project row is found.
         */
        int format = 1;
        String layersState;
        String audioTracksState;

        public ExportSettings() {
        }
    }

    public interface ProgressListener {
        void onProgress(int frame);
    }

    /**
     * Same forwarding as CursorFramesCursor, with getFrameId reading the "_id" column at index 0.
     */
    public static final class ExportFramesCursor extends FramesCursor {

        private Cursor cursor;

        public ExportFramesCursor(Cursor cursor) {
            super();
            this.cursor = cursor;
        }

        @Override
        public final void close() {
            cursor.close();
        }

        @Override
        public final int count() {
            return cursor.getCount();
        }

        @Override
        public final boolean moveToFirst() {
            return cursor.moveToFirst();
        }

        @Override
        public final boolean moveToNext() {
            return cursor.moveToNext();
        }

        @Override
        public final boolean moveToPosition(int count) {
            return cursor.moveToPosition(count);
        }

        @Override
        public final long getFrameId() {
            return cursor.getLong(0);
        }
    }
}
