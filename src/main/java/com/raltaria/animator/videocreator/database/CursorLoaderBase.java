package com.raltaria.animator.videocreator.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that owns one Cursor at a time, closing replaced, cancelled and reset cursors.
 */
public class CursorLoaderBase extends AsyncTaskLoader {
    Cursor cursor;

    public CursorLoaderBase(Context context) {
        super(context);
    }

    @Override
    protected final void f() {
        if (cursor != null) {
            this.swapCursor(cursor);
        }

        // Reloads when content changed or nothing is cached yet; a cached cursor alone is
        // delivered without a reload.
        if (this.n() || cursor == null) {
            this.k();
        }
    }

    @Override
    protected final void g() {
        this.j();
    }

    @Override
    protected final void h() {
        super.h();
        this.j();
        // On reset the held cursor is closed and dropped so a later start queries again.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        this.cursor = null;
    }

    public Cursor loadCursor() {
        return null;
    }

    @Override
    public Object d() {
        return this.loadCursor();
    }

    @Override
    public final void a(Object data) {
        Cursor cursor = (Cursor)data;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public final void b(Object data) {
        this.swapCursor((Cursor)data);
    }

    private void swapCursor(Cursor cursor) {
        // A cursor arriving after reset is closed instead of kept.
        if (t) {
            if (cursor != null) {
                cursor.close();
            }

        } else {
            Cursor old = this.cursor;
            this.cursor = cursor;
            if (r) {
                super.b(cursor);
            }

            // The old cursor closes only after the new one is delivered, and never if it is the
            // same object.
            if (old != null && old != cursor && !old.isClosed()) {
                old.close();
            }

        }
    }
}
