/*
 * Holds the state of one contest download: request fields that ActivityContest fills in, the
 * downloading flag it checks, and a Handler for result messages. Results are posted as Messages:
 * success carries a Bundle with type, id and hashtag, and failure carries the exception text. The
 * message codes are 0 for failed, 1 for success and 2 for progress.
 */
package com.raltaria.animator.videocreator.contest;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

public final class ContestDownloader {

    public interface DownloadListener {
        void onDownloadProgress(int progress);
        void onDownloadSuccess();
        void onDownloadFailed();
    }

    Context context;
    DownloadListener listener;

    /**
     * ActivityContest sets this in startDownload and reads it both to block a second start and to
     * ask before closing.
     */
    boolean downloading;
    File downloadFile;
    String hashtag;
    String contestId;
    DownloadHandler handler;

    int contestType;

    public ContestDownloader(Context context, DownloadListener listener) {
        // callback object that is created but never registered
        new Object() {
            // Packs contestType, contestId and hashtag under the keys contestType, contestId and
            // contestHashtag, and posts them as MSG_SUCCESS.
            public final void onSuccess(Object result) {
                DownloadHandler handler = ContestDownloader.this.handler;
                Message message = new Message();
                message.what = handler.MSG_SUCCESS;
                Bundle bundle = new Bundle();
                bundle.putInt("contestType", contestType);
                bundle.putString("contestId", contestId);
                bundle.putString("contestHashtag", hashtag);
                message.obj = bundle;
                handler.sendMessage(message);
            }
        };
        this.context = context;
        this.listener = listener;
        // The no-argument Handler binds to the looper of the thread running this constructor,
        // which here is the UI thread that calls startDownload.
        handler = new DownloadHandler();
    }

    public final void release() {
    }

    final class DownloadHandler extends Handler {
        private final int MSG_FAILED = 0;
        private final int MSG_SUCCESS = 1;
        private final int MSG_PROGRESS = 2;

        @Override
        public final void handleMessage(Message msg) {
        }

        public boolean isCancelled() {
            return false;
        }
    }

    private final class ProjectRef {
        String projectId;

        public ProjectRef(String id) {
            projectId = id;
        }

        public final void handle(Object fileIdHash) {
        }
    }

    static final class ErrorCallback {
        final ContestDownloader downloader;

        ErrorCallback(ContestDownloader downloader) {
            this.downloader = downloader;
        }

        /**
         * Logs the error and posts MSG_FAILED with the exception text as obj; getMessage may be
         * null.
         */
        public final void onError(Exception e) {
            Log.e("ContestTmplDownloader", "", e);
            e.printStackTrace();
            Message message = new Message();
            message.what = downloader.handler.MSG_FAILED;
            message.obj = e.getMessage();
            downloader.handler.sendMessage(message);
        }
    }
}
