/*
 * Connects to the Google Play in-app billing service and reports every outcome to the
 * BillingListener held by BillingHandler. SKU and purchase queries each run as an AsyncTask whose
 * onPostExecute delivers the result on the UI thread; a null BillingResponse means success
 * throughout this class, and a non-null one carries the error. Purchase results arrive through
 * onActivityResult, are checked with an RSA signature against the key loaded in the constructor,
 * and are parsed into a Purchase only after that check passes. disconnect cancels whichever query
 * tasks are still held.
 */
package com.raltaria.animator.videocreator.features.handler;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.raltaria.animator.videocreator.features.BillingListener;
import com.raltaria.animator.videocreator.features.Billing.BillingResponse;
import com.raltaria.animator.videocreator.features.Billing.Purchase;
import com.raltaria.animator.videocreator.features.Billing.SkuDetails;
import com.bravetro.fclib.Config;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONException;

/**
 * Implementation of the billing system for Google Play.
 */
public final class GooglePlayBilling extends BillingHandler
{
    /**
     * onActivityResult acts only on results whose request code equals this value and ignores all
     * others.
     */
    private final int requestCode = 1001;
    private final int apiVersion = 3;

    /**
     * Read from Config.getSpacePath() in the constructor and decoded in verifyPurchaseData as an
     * X.509-encoded RSA public key.
     */
    private String base64PublicKey = null;
    // Purchase/SKU details query tasks
    private SkuDetailsTask skuDetailsTask;
    /**
     * Each field holds at most one task; a new query cancels the previous one, and disconnect
     * cancels and clears both.
     */
    private PurchaseHistoryTask purchaseTask;

    // The service connection used when binding to the billing service.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
        }
        @Override public final void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Leaves a null BillingResponse for success, so the listener then receives the skuDetails
     * list.
     */
    private final class SkuDetailsTask extends AsyncTask<Void, Void, BillingResponse> {
        private final String type;
        private final ArrayList<String> skus;

        private ArrayList<SkuDetails> skuDetails;
        SkuDetailsTask(String type, ArrayList<String> skus) {
            // The check only logs a warning, so an empty type is still stored; a null type throws
            // a NullPointerException here.
            if (type.length() <= 0)
                Log.w("ContentValues", "Invalid type! Must be one of 'inapp' or 'subs' but got " + type);
            this.type = type;
            this.skus = skus;
        }

        @Override protected final BillingResponse doInBackground(Void... params) {
            return null;
        }

        /**
         * The cancel(false) calls in disconnect and querySkuDetails keep this from running for a
         * cancelled task, so a replaced task never reports.
         */
        @Override protected final void onPostExecute(BillingResponse resultCode) {
            // Send the result back to the listener on the UI thread
            if (resultCode == null) {
                listener.onSkuDetailsLoaded(skuDetails, null);
            } else
                listener.onItemsFailed(resultCode);
        }
    }

    /**
     * Uses the same convention as SkuDetailsTask: a null result means success, and anything else
     * is an error for the listener.
     */
    private final class PurchaseHistoryTask extends AsyncTask<Void, Void, BillingResponse> {
        private final String type;
        private ArrayList<Purchase> purchases;
        private Set<String> ownedSkus;
        PurchaseHistoryTask(String type) {
            this.type = type;
        }

        @Override protected final BillingResponse doInBackground(Void... params) {
            return null;
        }

        /**
         * A null result passes the purchases list and the owned SKU set to the listener; otherwise
         * onPurchasesFailed gets the error.
         */
        @Override protected final void onPostExecute(BillingResponse resultCode) {
            if (resultCode == null) {
                listener.onOwnedItemsLoaded(purchases, ownedSkus);
            } else
                listener.onPurchasesFailed(resultCode);
        }
    }

    /**
     * Constructor
     *
     * @param activity Activity used to bind the service and to launch new actions
     * @param listener Listener reporting the status of purchases
     */
    public GooglePlayBilling(Activity activity, BillingListener listener) {
        super(activity, listener);
        this.base64PublicKey = Config.getSpacePath();
    }

    @Override
    public final void connect() {
        super.connect();
        // We launch the service connexion for Google Play
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package means only that app's service can
        // answer the bind.
        serviceIntent.setPackage("com.android.vending");

        // When bindService returns false, the service cannot be reached, and the listener gets
        // code 3 through onBillingNotSupported.
        if(!activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE))
            listener.onBillingNotSupported(BillingResponse.fromCode(3));
    }

    @Override public final void disconnect() {
        super.disconnect();
        if(skuDetailsTask != null) {
            // cancel(false) does not interrupt a running background step, but AsyncTask skips
            // onPostExecute afterwards, so the listener gets nothing more.
            skuDetailsTask.cancel(false);
            skuDetailsTask = null;
        }
        if(purchaseTask != null) {
            purchaseTask.cancel(false);
            purchaseTask = null;
        }
    }

    @Override
    public final void querySkuDetails(String[] skus) {
        // Accepts 1 to 20 SKUs. A null array, an empty array or a 21-element array only logs a
        // warning: no task starts and the listener is not called.
        if(skus != null && skus.length > 0 && skus.length <= 20) {
            if(skuDetailsTask != null) // We clear out the current task if it exists
                skuDetailsTask.cancel(false);
            skuDetailsTask = new SkuDetailsTask("inapp", new ArrayList<>(Arrays.asList(skus)));
            // THREAD_POOL_EXECUTOR lets this task run alongside a PurchaseHistoryTask instead of
            // waiting behind it on the serial default executor.
            skuDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            Log.w("ContentValues", "getSkuDetails -> Invalid skuList! max length of 20");
    }


    @Override
    public final void queryPurchases() {
        if(purchaseTask != null) // We clear out the current task if it exists
            purchaseTask.cancel(false);
        purchaseTask = new PurchaseHistoryTask("inapp");
        purchaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void consume(String token) {

    }

    /**
     * Verify purchase in local
     *
     * @param signedData Signed data string
     * @param signature  Purchase signature
     * @return BillingResponse if fail
     */
    BillingResponse verifyPurchaseData(String signedData, String signature) {
        // Missing data or a missing signature fails with code 16, "Could not verify purchase".
        if (signedData == null || signature == null)
            return BillingResponse.fromCode(16);
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = (PublicKey) keyFactory
                    .generatePublic(new X509EncodedKeySpec(decodedKey));
            if (!verifySignature(publicKey, signedData, signature)){
                return BillingResponse.fromCode(16);
            }
            // Returning null is the success signal that onActivityResult checks before it parses
            // the purchase.
            return null;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // Key setup failures become code 14, with the exception text as the message.
            return BillingResponse.fromMessage(e.getMessage());
        }
    }

    private static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e("ContentValues", "Base64 decoding failed.");
            return false;
        }
        try {
            // The signature covers the bytes of signedData in the platform default charset, so the
            // data must be exactly the string that was signed.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.e("ContentValues", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e("ContentValues", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("ContentValues", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("ContentValues", "Signature exception.");
        }

        // Every crypto exception ends here as false, which verifyPurchaseData turns into code 16.
        return false;
    }

    /**
     * Handles the result of the purchase flow
     *
     * @param requestCode Request code of the callback
     * @param resultCode  Result code of the callback
     * @param data        Data returned by the callback
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Is it a purchase request?
        if (requestCode == this.requestCode) {
            BillingResponse result = null;
            // Success needs RESULT_OK, an intent and a RESPONSE_CODE of 0; when the extra is
            // missing it reads as -1, so the else branch runs.
            if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", -1) == 0) {
                try {
                    // We get the response JSON
                    String purchase = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    // onPurchased is called only when verification returns null; a failed check
                    // leaves result non-null for onPurchaseFailed below.
                    result = verifyPurchaseData(purchase, signature);
                    if(result == null) // purchase data is verified, notify
                        listener.onPurchased(Purchase.parse(purchase, signature));
                } catch (JSONException e) {
                    // A verified but malformed JSON payload is reported as code 14 with the
                    // parser's message.
                    result = BillingResponse.fromMessage(e.getMessage());
                }
            } else
                result = data == null?BillingResponse.fromCode(16):BillingResponse.fromCode(data.getIntExtra("RESPONSE_CODE", 14));
            // result stays null only after a verified purchase has been parsed and passed to
            // onPurchased.
            if (result != null)
                listener.onPurchaseFailed(result);
        }
    }


}
