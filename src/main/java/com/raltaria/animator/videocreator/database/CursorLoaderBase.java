/*
 * A loader base that keeps the latest Cursor, loads a new one on a worker thread through
 * loadCursor (null here, meant to be overridden) and owns closing the cursors it replaces, cancels
 * or holds at reset. Every result passes through swapCursor, which delivers only while started and
 * closes the previous cursor after the new one is handed over.
 */
package com.raltaria.animator.videocreator.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

public class CursorLoaderBase extends AsyncTaskLoader {
    Cursor cursor;

    public CursorLoaderBase(Context context) {
        super(context);
    }

    @Override
    protected final void onStartLoading() {
        // On restart the cached cursor is delivered again at once.
        if (cursor != null) {
            this.swapCursor(cursor);
        }

        // A reload runs only if content changed while stopped or nothing is cached yet.
        if (this.takeContentChanged() || cursor == null) {
            this.forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        this.cancelLoad();
    }

    @Override
    protected final void onReset() {
        super.onReset();
        this.cancelLoad();
        // A reset releases the held cursor, so later consumers must not keep using it.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        this.cursor = null;
    }

    public Cursor loadCursor() {
        return null;
    }

    @Override
    public Object loadInBackground() {
        return this.loadCursor();
    }

    @Override
    public final void onCanceled(Object data) {
        // A cancelled result is never delivered, so closing it here keeps it from leaking.
        Cursor cursor = (Cursor)data;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public final void deliverResult(Object data) {
        this.swapCursor((Cursor)data);
    }

    private void swapCursor(Cursor cursor) {
        // After a reset, late results are closed instead of being kept.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }

        } else {
            Cursor old = this.cursor;
            this.cursor = cursor;
            if (isStarted()) {
                super.deliverResult(cursor);
            }

            // The old cursor is closed only after the new one is delivered, and not at all if it
            // is the same object, which would close the live cursor.
            if (old != null && old != cursor && !old.isClosed()) {
                old.close();
            }

        }
    }
}
