/*
 * Abstract callback handed to FramesManager.mergeFrameLayers that receives integer progress
 * values.
 */
package com.bravetro.fclib.io;

public abstract class ProgressCallback {
    public abstract void onProgress(int progress);
}
