/*
 * Returns a cursor over all cached products for a loader, choosing by whether the local table has
 * rows. When it is empty, products are synced on the loader thread and queried again. Otherwise
 * the rows are returned at once, and a sync is started on a new thread at most once an hour.
 */
package com.raltaria.animator.videocreator.product;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;

import com.raltaria.animator.videocreator.database.CursorLoaderBase;

public final class ProductCursorLoader extends CursorLoaderBase {
    /**
     * Static, so one timestamp is shared by every loader in the process; it starts at 0, so the
     * first non-empty load starts a refresh.
     */
    private static long lastTickMillis;
    /**
     * 0 after a non-empty load or a successful first sync, otherwise the error code from
     * syncProducts.
     */
    public int resultCode;
    private ProductManager productManager;
    private String[] projection;

    @Override
    public final Cursor loadCursor() {
        Cursor cursor = productManager.queryProducts(projection);
        long now = System.currentTimeMillis();
        if (cursor.getCount() <= 0) {
            // Synchronous sync; the table is queried again only on success, so on failure the
            // empty cursor is returned with resultCode holding the error.
            resultCode = productManager.syncProducts();
            if (resultCode == 0) {
                lastTickMillis = now;
                cursor = productManager.queryProducts(projection);
            }
        } else {
            // refresh the cached products in the background at most once an hour
            if (lastTickMillis + AlarmManager.INTERVAL_HOUR <= now) {
                lastTickMillis = now;
                final ProductManager productManager = this.productManager;
                (new Thread(new Runnable() {

                    @Override
                    public final void run() {
                        productManager.syncProducts();
                    }

                }, "Tickel Product Cache")).start();
            }
            resultCode = 0;
        }

        return cursor;
    }

    @Override
    public final Object loadInBackground() {
        return loadCursor();
    }

    public ProductCursorLoader(Context context, ProductManager productManager, String[] projection) {
        super(context);
        this.productManager = productManager;
        this.projection = projection;
    }

}
