/*
 * Loads sample rows from the samples table in the background. It returns either every sample of
 * one product or a case-insensitive text search across all products, in both cases ordered by
 * sample name.
 */
package com.raltaria.animator.videocreator.product;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.raltaria.animator.videocreator.database.CursorLoaderBase;

public final class SampleCursorLoader extends CursorLoaderBase
{
    private String[] columns;
    private ProductManager database;
    private String productId;
    public String query;

    @Override
    public final Object loadInBackground() {
        return loadCursor();
    }
    
    public SampleCursorLoader(final Context context, final ProductManager database, final String productId, final String query, final String[] columns) {
        super(context);
        this.database = database;
        this.productId = productId;
        this.query = query;
        this.columns = columns;
    }
    
    @Override
    public final Cursor loadCursor() {
        // A non-null productId wins over any query. With no productId, the query "cat" becomes
        // "%cat%" and matches names or tags containing it in any case, and % or _ in the query act
        // as wildcards too. An empty or null query with no product returns a null cursor.
        if (this.productId == null) {
            if (!TextUtils.isEmpty(this.query)) {
                final String[] selectionArgs = {"%" + this.query + "%", "%" + this.query + "%"};
                return ProductManager.getDatabase(this.database.context)
                        .query("samplesTable", this.columns,
                        "sampleName LIKE ? COLLATE NOCASE OR sampleTags LIKE ? COLLATE NOCASE", selectionArgs, null, null,
                        "sampleName ASC");
            }
            return null;
        }
        final String[] selectionArgs = {this.productId};
        return ProductManager.getDatabase(this.database.context)
                .query("samplesTable", this.columns, "productId=?", selectionArgs, null, null, "sampleName ASC");
    }
}
