/*
 * Abstract cursor over frame ids, handed to FramesManager.mergeFrameLayers and to the MediaImport
 * builder.
 */
package com.bravetro.fclib.io;

public abstract class FramesCursor {

    public abstract int count();

    public abstract boolean moveToFirst();

    public abstract boolean moveToNext();

    public abstract boolean moveToPosition(int position);

    public abstract long getFrameId();

    public abstract void close();
}
