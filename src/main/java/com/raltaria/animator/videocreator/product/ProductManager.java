/*
 * Keeps a local SQLite cache of the product catalogue in step with the server and runs purchase
 * downloads. syncProducts fetches products with a stored token, writes them and their samples in
 * one transaction, and saves the returned etag. Downloads are queued as messages on a dedicated
 * HandlerThread. There ProductDownloadHandler gets a purchase token, downloads and unzips the
 * content into the audio library dir, and reports progress and the result through CallbackHandler
 * on the main looper. productStates records in-memory states under its own lock, and registered
 * listeners are told of each state change.
 */
package com.raltaria.animator.videocreator.product;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.prefs.AppState;
import com.raltaria.animator.videocreator.util.FileUtils;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.raltaria.animator.videocreator.util.ZipUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductManager {
    /**
     * Static connection shared by all instances and guarded by databaseLock; it is reopened if it
     * was closed.
     */
    private static SQLiteDatabase database;
    private static Object databaseLock = new Object();
    public Context context;
    public ProductDownloadHandler downloadHandler;
    /**
     * Invoked on the main thread, because CallbackHandler is built on the main looper.
     */
    private DownloadListener callback = new DownloadListener() {

        @Override
        public final void onProgress(String productId, int percent) {
            // progress is not forwarded to the listeners
            for (ProductStateListener listener : listeners) {
            }
        }

        @Override
        public final void onDownloadFinished(String productId, int error) {
            ProductStatus state;
            // A negative code gives DOWNLOAD_ERROR and anything else AVAILABLE; for example -230
            // from a failed unzip gives DOWNLOAD_ERROR plus a long toast.
            if (error < 0) {
                state = ProductStatus.DOWNLOAD_ERROR;
            } else {
                state = ProductStatus.AVAILABLE;
            }

            if (error < 0) {
                Log.e("ProductManager", (new StringBuilder()).append("There was an error downloading product content! e").append(error).toString());
                ToastUtils.showLong((new StringBuilder()).append("Oops! Unable to download! e").append(error).toString());
            }

            synchronized (productStates) {
                // Replacing DOWNLOADING here lifts the guard in requestGooglePlayDownload, so the
                // product can be requested again.
                productStates.put(productId, state);
            }

            notifyListeners(productId, state);
        }

    };
    /**
     * In-memory states only; a DOWNLOADING entry blocks a second request and takes precedence over
     * the on-disk check in getProductState.
     */
    private final Map<String, ProductStatus> productStates;
    /**
     * Iterated by notifyListeners both on the main thread (download results) and on the thread
     * calling requestGooglePlayDownload.
     */
    public Set<ProductStateListener> listeners;

    public ProductManager(Context context) {
        this.context = context;
        productStates = new HashMap<>();
        listeners = new HashSet<>();
        HandlerThread handlerThread = new HandlerThread("MoviesCacheHandler");
        // The thread must be started before getLooper, which waits until its looper exists.
        handlerThread.start();
        downloadHandler = new ProductDownloadHandler(handlerThread.getLooper(), context, callback);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        synchronized (databaseLock) {
            // Opens the database on first use or again after the shared connection was closed.
            if (database == null || !database.isOpen()) {
                database = ProductDatabaseHelper.getInstance(context).getWritableDatabase();
            }
            return database;
        }
    }

    public final Cursor queryProducts(String[] projection) {
        // No selection, so every product row is returned in table order.
        return getDatabase(context).query("productsTable", projection, null, null, null, null, null);
    }

    public final int syncProducts() {
        int error;
        ProductApi.ApiStatus apiStatus;
        String token;
        SQLiteDatabase db;
        JSONObject responseData;
        apiStatus = new ProductApi.ApiStatus();
        db = getDatabase(context);
        // Uses the stored token and requests a new one only when none is stored.
        token = getButtonState(apiStatus, false);
        if (0 != apiStatus.statusCode)
            return apiStatus.statusCode;

        responseData = ProductApi.fetchProducts(context.getResources().getConfiguration().locale, token, AppState.getServerEtag(), apiStatus);
        // On -237 a fresh token is requested and the fetch is retried exactly once.
        if (-237 == apiStatus.statusCode) {
            // retry once with a freshly requested token
            token = getButtonState(apiStatus, true);
            if (apiStatus.statusCode != 0)
                return apiStatus.statusCode;
            responseData = ProductApi.fetchProducts(context.getResources().getConfiguration().locale, token, AppState.getServerEtag(), apiStatus);
        }
        // -233 counts as success, leaving the table and the stored etag unchanged.
        if (-233 == apiStatus.statusCode)
            return 0;
        if (apiStatus.statusCode != 0)
            return apiStatus.statusCode;
        try {
            // The response must carry a "data" array and an "etag"; a missing key becomes -235.
            // The etag is saved only when every row was stored, so a failed store keeps the old
            // etag for the next fetch.
            error = storeProducts(db, responseData.getJSONArray("data"));
            if (error == 0) {
                String etag = responseData.getString("etag");
                SharedPreferences.Editor editor = AppState.getPrefs().edit();
                editor.putString("server_etag", etag);
                editor.apply();
            }


        } catch (JSONException e) {
            error = -235;
        }
        return error;
    }

    public final void requestGooglePlayDownload(String productId, String inappData, String inappSignature) {
        synchronized (productStates) {
            // Only DOWNLOADING blocks; an earlier error or finished entry lets a new request
            // through.
            if (productStates.containsKey(productId) && ProductStatus.DOWNLOADING == productStates.get(productId)) {
                Log.w("ProductManager", "requestProductDownloadGooglePlay() -> Already downloading product!");

            } else {
                // State is set and listeners are notified on the caller's thread before the
                // message is queued.
                productStates.put(productId, ProductStatus.DOWNLOADING);
                notifyListeners(productId, ProductStatus.DOWNLOADING);

                ProductDownloadHandler downloadHandler1 = downloadHandler;
                Bundle data = new Bundle();
                // Request 1 selects the Google Play purchase call in requestPurchaseToken; request
                // 2 would read userId and receiptId from the bundle instead.
                data.putInt("request", 1);
                data.putString("productId", productId);
                data.putString("inappData", inappData);
                data.putString("inappSignature", inappSignature);
                downloadHandler1.sendMessage(Message.obtain(downloadHandler1, 0, data));


            }
        }
    }

    /**
     * Precedence: an in-memory DOWNLOADING entry wins, then content on disk with a version
     * compare, else NOT_AVAILABLE; a stored DOWNLOAD_ERROR is never returned here.
     */
    public final ProductStatus getProductState(String productId) {
        File libraryDir1 = FileManager.getAudioLibraryDir(context);
        File productContentDir = new File(libraryDir1, productId);

        synchronized (productStates) {
            if (productStates.containsKey(productId) && ProductStatus.DOWNLOADING == productStates.get(productId))
                return ProductStatus.DOWNLOADING;

            // The product counts as present only if its folder holds at least one .m4a file.
            if (productContentDir.isDirectory() && productContentDir.list(new AudioFileFilter((byte) 0)).length > 0) {
                Cursor query = queryProduct(getDatabase(context), productId, new String[]{"productVersion", "productLocalVersion"});
                boolean needsUpdate = false;
                if (query.moveToFirst()) {
                    // Example: productVersion "3" and productLocalVersion "2" give
                    // AVAILABLE_UPDATE; two nulls compare equal, and a missing row gives
                    // AVAILABLE.
                    needsUpdate = !TextUtils.equals(query.getString(0), query.getString(1));
                }
                query.close();

                if (needsUpdate)
                    return ProductStatus.AVAILABLE_UPDATE;

                return ProductStatus.AVAILABLE;
            }

            return ProductStatus.NOT_AVAILABLE;
        }
    }

    /**
     * With refresh set it always fetches a new token and stores it; otherwise it returns the
     * stored token and fetches one only when that is empty. Failures are reported through status.
     */
    private static String getButtonState(ProductApi.ApiStatus status, boolean refresh) {
        String token;
        if (refresh) {
            token = ProductApi.getAuthToken(status);
            AppState.setButtonState(token);
        } else {
            SharedPreferences prefs = AppState.getPrefs();
            String key = "button_state_stringy";
            String oldToken = prefs.getString(key, null);
            if (TextUtils.isEmpty(oldToken)) {
                token = ProductApi.getAuthToken(status);
                AppState.setButtonState(token);
            } else {
                return oldToken;
            }
        }
        return token;
    }

    /**
     * Returns 0 on success, -207 for an empty array, -236 when a row cannot be written and -235 on
     * malformed JSON. The transaction is committed only on 0, so any error rolls back every
     * product.
     */
    private static int storeProducts(SQLiteDatabase database, JSONArray productsArray) {
        int errorCode = 0;
        database.beginTransaction();

        try {
            ContentValues cv = new ContentValues();
            int len = productsArray.length();
            if (len > 0) {
                String[] args = new String[1];
                for (int i = 0; i < len; i++) {
                    Product product = new Product(productsArray.getJSONObject(i));
                    args[0] = product.packageId;
                    cv.clear();
                    cv.put("serverId", product.id);
                    cv.put("productId", product.packageId);
                    cv.put("productVendor", product.vendor);
                    cv.put("productArtwork", product.artwork);
                    cv.put("productName", product.name);
                    cv.put("productDesc", product.description);
                    cv.put("productShortDesc", product.shortDescription);
                    cv.put("productVersion", product.version);
                    cv.put("productType", product.type);
                    // An existing row with the same productId is updated; a new row is inserted
                    // only when none matched, and insert returns -1 on failure.
                    if (database.update("productsTable", cv, "productId=?", args) != 0 || 0 < database.insert("productsTable", null, cv)) {
                        // Samples for the product are replaced as a whole rather than merged.
                        database.delete("samplesTable", "productId=?", args);
                        // One ContentValues is reused: after the clear it keeps productId, and
                        // each sample overwrites the same four columns.
                        cv.clear();
                        cv.put("productId", product.packageId);
                        for (Sample sample : product.samples) {
                            cv.put("sampleName", sample.title);
                            cv.put("sampleFile", sample.file);
                            cv.put("sampleTags", sample.meta);
                            cv.put("duration", sample.duration);
                            if (0 >= database.insert("samplesTable", null, cv)) {
                                errorCode = -236;
                                // This break leaves only the sample loop, so later products are
                                // still written, but errorCode stays -236 and the transaction is
                                // rolled back.
                                break;
                            }

                        }

                    } else {
                        errorCode = -236;
                        break;
                    }
                }

                if (errorCode == 0) {
                    database.setTransactionSuccessful();
                }
            } else {
                errorCode = -207;
            }
        } catch (JSONException e) {
            errorCode = -235;
        } finally {
            database.endTransaction();
        }
        return errorCode;
    }

    private void notifyListeners(String productId, ProductStatus state) {
        for (ProductStateListener listener : listeners) {
            listener.onStateChanged(productId, state);
        }
    }

    static Cursor queryProduct(SQLiteDatabase db, String productId, String[] projection) {
        // LIMIT is appended to the selection, so at most one row comes back.
        return db.query("productsTable", projection, "productId=? LIMIT 1", new String[]{productId}, null, null, null);
    }

    static boolean setPurchaseId(SQLiteDatabase db, String productId, String purchaseId) {
        ContentValues cv = new ContentValues();
        cv.put("serverPurchaseId", purchaseId);
        String whereClause = "productId=?";
        String[] whereArgs = new String[]{productId};


        // False when no row has this productId.
        return db.update("productsTable", cv, whereClause, whereArgs) > 0;
    }

    static boolean setLocalVersion(SQLiteDatabase db, String productId, String version) {
        ContentValues cv = new ContentValues();
        cv.put("productLocalVersion", version);
        String whereClause = "productId=?";
        String[] whereArgs = new String[]{productId};


        return db.update("productsTable", cv, whereClause, whereArgs) > 0;
    }

    public interface ProductStateListener {

        void onStateChanged(String s, ProductStatus productstatus);
    }

    private interface DownloadListener {

        void onProgress(String s, int i);

        void onDownloadFinished(String s, int i);
    }

    private static final class AudioFileFilter
            implements FilenameFilter {

        @Override
        public final boolean accept(File file, String s) {
            return s.endsWith(".m4a");
        }

        private AudioFileFilter() {
        }

        AudioFileFilter(byte unused) {
            this();
        }
    }

    public final class ProductDownloadHandler extends Handler {
        private final int requestWhat;
        private final int resultWhat;
        private CallbackHandler callbackHandler;
        private File cacheDir;

        @Override
        public final void handleMessage(Message message) {
            // Runs on the HandlerThread one message at a time, so downloads are handled strictly
            // in order.
            ProductApi.ApiStatus apiStatus = new ProductApi.ApiStatus();
            Bundle data = (Bundle) message.obj;
            int request = data.getInt("request");
            String productId = data.getString("productId");
            SQLiteDatabase db = getDatabase(context);
            int errorCode = 0;
            String apiToken = getButtonState(apiStatus, false);
            // Without a token the whole download is skipped and the API status is sent as the
            // result.
            if (null != apiToken) {
                callbackHandler.postProgress(productId, 5);

                String serverId = null;
                String version = null;
                String purchaseToken = null;


                Cursor cursor1 = queryProduct(db, productId, new String[]{"productVersion", "serverId", "serverPurchaseId"});
                if (cursor1.moveToFirst()) {
                    version = cursor1.getString(0);
                    serverId = cursor1.getString(1);
                    purchaseToken = cursor1.getString(2);
                } else {
                    // -46 when the product is not in the local table.
                    errorCode = -46;
                }
                cursor1.close();

                // A stored purchase token is reused, so downloading again skips the purchase
                // request.
                if (errorCode == 0 && TextUtils.isEmpty(purchaseToken)) {

                    purchaseToken = requestPurchaseToken(request, apiToken, serverId, data, apiStatus);
                    // Same single retry with a refreshed token as in syncProducts.
                    if (-237 == apiStatus.statusCode) {
                        apiToken = getButtonState(apiStatus, true);
                        if (apiStatus.statusCode == 0)
                            purchaseToken = requestPurchaseToken(request, apiToken, serverId, data, apiStatus);
                    }
                    if (apiStatus.statusCode == 0) {
                        if (ProductManager.setPurchaseId(db, productId, purchaseToken)) {
                            callbackHandler.postProgress(productId, 10);
                        } else {
                            errorCode = -236;
                        }
                    } else {
                        errorCode = apiStatus.statusCode;
                    }
                }
                if (errorCode == 0) {
                    // Downloads into the audio library dir, the same place getProductState looks
                    // for content.
                    File zipFile = ProductApi.downloadPurchase(apiToken, purchaseToken, cacheDir, apiStatus);
                    if (-237 == apiStatus.statusCode) {
                        apiToken = getButtonState(apiStatus, true);
                        if (apiStatus.statusCode == 0)
                            zipFile = ProductApi.downloadPurchase(apiToken, purchaseToken, cacheDir, apiStatus);

                    }
                    if (apiStatus.statusCode == 0) {
                        callbackHandler.postProgress(productId, 50);
                        File productDir = new File(cacheDir, productId);

                        if (productDir.exists()) {
                            // Existing content is cleared first so files from an older version do
                            // not remain beside the new ones.
                            FileUtils.clearDir(productDir, false);
                        } else
                            productDir.mkdirs();

                        if (ZipUtils.unzip(zipFile, productDir))
                            callbackHandler.postProgress(productId, 100);
                        else
                            errorCode = -230;

                        // The zip is deleted whether or not unzipping succeeded.
                        zipFile.delete();

                    } else {
                        errorCode = apiStatus.statusCode;
                    }
                }
                if (errorCode == 0) {
                    // The local version is written only after a full unzip, so getProductState
                    // reports AVAILABLE_UPDATE until then.
                    if (!ProductManager.setLocalVersion(db, productId, version)) {
                        errorCode = -236;
                    }
                }
            } else {
                errorCode = apiStatus.statusCode;
            }
            CallbackHandler callbackHandler1 = callbackHandler;
            // A result is always sent with what 2, and arg1 carries the error code, which is 0 on
            // success.
            callbackHandler1.sendMessage(Message.obtain(callbackHandler1, 2, errorCode, 0, productId));

        }

        /**
         * Any request other than 1 or 2 yields null.
         */
        private static String requestPurchaseToken(int request, String apiToken, String serverId, Bundle data, ProductApi.ApiStatus apiStatus) {
            String purchaseToken = null;

            if (1 == request) {
                purchaseToken = ProductApi.requestPurchase(apiToken, serverId, data.getString("inappData"), data.getString("inappSignature"), apiStatus);
            } else if (2 == request) {
                purchaseToken = ProductApi.requestAmazonPurchase(apiToken, serverId, data.getString("userId"), data.getString("receiptId"), apiStatus);
            }

            return purchaseToken;
        }

        public ProductDownloadHandler(Looper looper, Context context, DownloadListener callback) {
            super(looper);

            requestWhat = 1;
            resultWhat = 2;
            callbackHandler = new CallbackHandler(callback);
            cacheDir = FileManager.getAudioLibraryDir(context);

        }
    }

    private static final class CallbackHandler extends Handler {
        private final int progressWhat;
        private final int resultWhat;
        private DownloadListener callback;

        public final void postProgress(String productId, int percent) {
            // The percentage travels in arg1 and the product id in obj.
            sendMessage(Message.obtain(this, progressWhat, percent, 0, productId));
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    callback.onProgress((String) message.obj, message.arg1);
                    break;
                case 2:
                    callback.onDownloadFinished((String) message.obj, message.arg1);
                    break;
            }

        }

        public CallbackHandler(DownloadListener callback) {
            // Bound to the main looper so DownloadListener and its toast run on the UI thread.
            super(Looper.getMainLooper());
            progressWhat = 1;
            resultWhat = 2;
            this.callback = callback;
        }
    }

    public enum ProductStatus {
        NOT_AVAILABLE, DOWNLOADING, AVAILABLE, AVAILABLE_UPDATE, DOWNLOAD_ERROR;

    }
}
