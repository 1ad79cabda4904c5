package com.raltaria.animator.videocreator.features.handler;

import android.app.Activity;
import android.content.Intent;

import com.raltaria.animator.videocreator.features.BillingListener;

/**
 * Abstract implementation of the billing library system.
 * <p/>
 * This abstract class must be implemented when using different billing services.
 */
public abstract class BillingHandler {
    /**
     * Subclasses use the activity to bind services and receive results, so it must stay valid for
     * as long as the handler is in use.
     */
    protected Activity activity; // The activity used to create the Handler
    /**
     * Every result and failure is reported through this listener. It is not checked for null, so
     * subclasses will throw if it is missing.
     */
    protected BillingListener listener; // The listener to report to

    /**
     * Constructor, called by abstract implementations
     *
     * @param activity The activity used by the Billing library
     * @param listener Listener to report results to
     */
    public BillingHandler(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Launches the connection.
     */
    public void connect() {
    }


    /**
     * Releases the connection.
     */
    public void disconnect() {
    }

    /**
     * Gets a list of items available for purchase.
     *
     * @param skus A list of sku available for purchase to check
     */
    public abstract void querySkuDetails(String[] skus);

    /**
     * Gets the purchase history for this billing.
     */
    public abstract void queryPurchases();

    /**
     * Consume an item.
     *
     * @param token Token of a purchase to consume
     */
    public abstract void consume(String token);

    /**
     * Handles an activity result for purchases-related errors and feedback.
     *
     * @param requestCode Numeric code of the request
     * @param resultCode  Numeric code of the result
     * @param data        Result data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
