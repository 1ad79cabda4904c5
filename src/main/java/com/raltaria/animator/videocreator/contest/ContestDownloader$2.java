package com.raltaria.animator.videocreator.contest;

import android.os.Message;
import android.util.Log;

final class ContestDownloader$2 {
    final ContestDownloader downloader;

    ContestDownloader$2(ContestDownloader downloader) {
        this.downloader = downloader;
    }

    /**
     * Sends a failure message (what = 0) with the exception text as its object.
     */
    public final void onError(Exception e) {
        Log.e("ContestTmplDownloader", "", e);
        e.printStackTrace();
        Message message = new Message();
        message.what = 0;
        message.obj = e.getMessage();
        downloader.handler.sendMessage(message);
    }
}
