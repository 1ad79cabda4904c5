/*
 * Adapts an Android Cursor to FramesCursor by forwarding count, movement and close calls to it.
 * The frame id is read as a long from column 0, so the wrapped query must put the frame id column
 * first.
 */
package com.raltaria.animator.videocreator.files;

import android.database.Cursor;

import com.bravetro.fclib.io.FramesCursor;

public final class CursorFramesCursor extends FramesCursor {

    private Cursor cursor;

    public CursorFramesCursor(Cursor cursor) {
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
