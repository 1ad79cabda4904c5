/*
 * Callback a contest page uses to ask its host to start the download.
 */
package com.raltaria.animator.videocreator.contest;

public interface ContestActionListener {
    void onDownloadRequested();
}
