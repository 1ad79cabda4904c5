/*
 * Debounces and batches saves of project state. This handler runs on the looper of the thread that
 * creates it and gathers values for codes 100 to 103. It passes each SaveRequest as code 200 to a
 * SaveWorker on another looper, which writes it through ProjectContract.updateProject.
 * scheduleSave posts a delayed 100, while flush cancels pending codes and sends one merged request
 * at once. projectId and writer are not set by the constructor and must be assigned before any
 * save runs.
 */
package com.raltaria.animator.videocreator.editor;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.raltaria.animator.videocreator.StageActivity;
import com.raltaria.animator.videocreator.provider.UserDataContract;

import java.util.HashSet;
import java.util.Set;

public final class ProjectAutoSaveHandler extends Handler {

    public static final class SaveRequest {
        public long projectId;
        public ContentValues values;

        private SaveRequest() {
        }
    }

    public final class SaveWorker extends Handler {
        public SaveWorker(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // The database write happens on the worker's looper, keeping it off the handler's
                // thread.
                case 200:
                    final SaveRequest request = (SaveRequest) msg.obj;
                    UserDataContract.ProjectContract.updateProject(
                            activity, request.projectId, request.values);
                    return;
                case 201:
                    // Looper.quit discards messages still queued, so saves waiting behind 201 are
                    // never written.
                    getLooper().quit();
                    return;
            }
        }
    }

    StageActivity activity;

    public long projectId;
    public SaveWorker writer;

    /**
     * Codes with a delayed message still outstanding, so that flush knows which ones to cancel and
     * collect.
     */
    public Set<Integer> pendingWhat;

    public ProjectAutoSaveHandler(StageActivity activity) {
        this.activity = activity;
        this.pendingWhat = new HashSet<>();
    }

    /**
     * Removing first makes repeated calls push the save back; for example, calls at 0, 300 and 600
     * ms produce one save at 1100 ms.
     */
    public final void scheduleSave() {
        removeMessages(100);
        sendEmptyMessageDelayed(100, 500L);
        pendingWhat.add(100);
    }

    public final void flush() {

        if (pendingWhat.isEmpty()) return;

        final SaveRequest request = new SaveRequest();
        request.projectId = projectId;
        request.values = new ContentValues();

        // Each pending delayed message is removed so it cannot also fire, and all the values merge
        // into one ContentValues.
        for (int w : pendingWhat) {
            removeMessages(w);
            collectValues(w, request.values);
        }
        pendingWhat.clear();

        // A request is sent only if a code added something; unknown codes add nothing.
        if (request.values.size() > 0) {
            final Message msg = Message.obtain();
            msg.what = 200;
            msg.obj = request;
            writer.sendMessage(msg);
        }
    }

    /**
     * Maps codes 100 to 103 onto the layers, tools, active frame and tracks columns, reading the
     * current state from the activity.
     */
    public void collectValues(int what, ContentValues values) {
        switch (what) {
            case 100:
                values.put("layersState",
                        activity.layersManager.saveState());
                return;
            case 101:
                values.put("toolsState",
                        activity.canvasView.getToolManager().saveState());
                return;
            case 102:
                values.put("activeFrameNumber",
                        activity.getActiveFrameNumber());
                return;
            case 103:
                values.put("tracksState",
                        activity.audioTrack.saveState());
                return;
        }
    }

    @Override
    public final void handleMessage(Message msg) {

        // A quit request stops the worker looper.
        if (104 == msg.what) {
            writer.sendEmptyMessage(201);
            return;
        }

        // Returning here leaves the code in pendingWhat, so a later flush would still collect it.
        if (!activity.isActivityAlive()) {
            Log.w("ProjectAutoSave", "The activity is no longer valid! Skipping save event!");
            return;
        }

        pendingWhat.remove(msg.what);

        final SaveRequest request = new SaveRequest();
        request.projectId = projectId;
        request.values = new ContentValues();

        collectValues(msg.what, request.values);

        final Message newMsg = Message.obtain();
        newMsg.what = 200;
        newMsg.obj = request;
        writer.sendMessage(newMsg);
    }
}
