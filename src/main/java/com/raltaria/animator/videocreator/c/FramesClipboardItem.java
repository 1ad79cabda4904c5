/*
 * Refers to copied animation frames stored as files in a directory described by FramesData. Items
 * share that data, and when the last one is released the whole directory is deleted on a
 * background thread. getFrameFile rebuilds each file name from the stored timestamp, layer and
 * frame id.
 */
package com.raltaria.animator.videocreator.c;

import android.util.SparseArray;

import com.raltaria.animator.videocreator.util.FileUtils;

import java.io.File;

public final class FramesClipboardItem extends ClipboardItem<FramesClipboardItem.FramesData> {
    public FramesClipboardItem.FramesData data;

    public FramesClipboardItem(FramesClipboardItem.FramesData data, byte dummy) {
        this(data);
    }

    private FramesClipboardItem(FramesClipboardItem.FramesData data) {
        super(data);
        this.data = data;
    }

    @Override
    protected final ClipboardItem copy() {
        return new FramesClipboardItem(this.data);
    }

    @Override
    public final int getType() {
        return 2;
    }

    @Override
    public final void onRelease() {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                FileUtils.deleteDir(FramesClipboardItem.this.data.directory, true);
            }
        };
        (new Thread(task, "FramesClipboardItem.release()")).start();
    }

    public final File getFrameFile(int frameIndex, int layerIndex) {
        // frameIndex is a position in frameIds, not a key. With timestamp 5, layer 2, id 42 and
        // extension ".png", the file is frame_5_2_42.png, so the extension must carry its own dot.
        return new File(this.data.directory, "frame_" + this.data.timestamp + "_" + layerIndex + "_" + String.valueOf(this.data.frameIds.valueAt(frameIndex)) + this.data.extension);
    }

    public final int[] getSizes() {
        return this.data.sizes;
    }

    public static final class FramesData extends ClipboardItem.SharedState {
        public File directory;
        public SparseArray<Long> frameIds;
        public int[] sizes;
        public long timestamp;
        public int frameCount;
        public String extension;

        public FramesData() {
        }
    }
}
