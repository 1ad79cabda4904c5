/*
 * Creates and migrates the SQLite schema for products and their samples in "products.db" at
 * version 2. One helper per process is handed out through getInstance.
 */
package com.raltaria.animator.videocreator.product;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class ProductDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Created lazily, bound to the application context so no Activity is held.
     */
    private static ProductDatabaseHelper instance;
    private boolean upgrading = false;

    @Override
    public final void onUpgrade(SQLiteDatabase db, int i, int j) {
        Log.w("SQLiteProductHelper", (new StringBuilder()).append("Upgrading database from version ").append(i).append(" to ").append(j).toString());
        // Migration steps run one version at a time: from 1 to 2, ++i gives 2 and the duration
        // column is added; versions with no case do nothing.
        if (j > i) {
            upgrading = true;
            while (i < j) {
                switch (++i) {
                    case 2:
                        Log.w("SQLiteProductHelper", "Upgrading database from version 1 to 2!");
                        db.execSQL("ALTER TABLE samplesTable ADD COLUMN duration INTEGER DEFAULT 0");
                        break;
                }
            }

            upgrading = false;
            return;
        } else {
            // Otherwise it falls back to onCreate, whose IF NOT EXISTS clauses create only missing
            // tables and keep existing rows.
            onCreate(db);
            return;
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase products) {
        products.execSQL("CREATE TABLE IF NOT EXISTS productsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,serverId TEXT,serverPurchaseId TEXT,productId TEXT,productVendor TEXT,productName TEXT,productDesc TEXT,productShortDesc TEXT,productVersion TEXT,productLocalVersion TEXT,productType INTEGER,productArtwork TEXT);");
        // Fresh installs already get the duration column here, so they need no migration step.
        products.execSQL("CREATE TABLE IF NOT EXISTS samplesTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,productId TEXT,sampleName TEXT,sampleFile TEXT,sampleTags TEXT,duration INTEGER);");
    }

    public static synchronized ProductDatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new ProductDatabaseHelper(context.getApplicationContext());
        return instance;
    }

    private ProductDatabaseHelper(Context context) {
        // Version 2 must match the highest case in onUpgrade.
        super(context, "products.db", null, 2);
    }
}
