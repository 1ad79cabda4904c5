/*
 * Wraps the deletion of one file in a Runnable so it can be handed to whatever runs tasks; run
 * calls FileUtils.deleteFile with false as the second argument.
 */
package com.raltaria.animator.videocreator.canvas.history;

import com.raltaria.animator.videocreator.util.FileUtils;

import java.io.File;

public final class DeleteFileTask implements Runnable {
    final HistoryManager manager;
    final File file;

    public DeleteFileTask(HistoryManager manager, File file) {
        this.manager = manager;
        this.file = file;
    }

    @Override
    public final void run() {
        FileUtils.deleteFile(file, false);
    }
}
