package com.raltaria.animator.videocreator.features.Billing;

import com.raltaria.animator.videocreator.features.AppFeature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of details about a purchase.
 */
public final class Purchase {

    /**
     * General status-code of the purchase
     */
    public String purchaseState;

    /**
     * Time purchase was made as a string
     */
    public String purchaseTime;

    /**
     * Purchase token that is used for consuming item
     */
    public String purchaseToken;

    /**
     * The package name of the application for which this purchase was made
     */
    public String packageName;

    /**
     * The sku of the purchased item
     */
    public String productId;

    /**
     * Public Id for the purchase made
     */
    public String orderId;

    /**
     * Additional dev-payload string
     */
    public String developerPayload;

    /**
     * Signature of the purchase data
     */
    public String signature;

    /**
     * Original JSON response of the object
     */
    public String originalJson;

    /**
     * Parses a purchase from its JSON data.
     *
     * @param json      Json string containing purchase data
     * @param signature Purchase signature
     */
    public static Purchase parse(String json, String signature) throws JSONException {
        // A malformed string throws JSONException before any Purchase is built, so callers never
        // get a partly filled object from bad JSON.
        JSONObject jsonObject = new JSONObject(json);

        Purchase _item = new Purchase();

        // The signature and the raw JSON are stored unchanged, so the exact verified text can be
        // checked again later.
        _item.signature = signature;
        _item.originalJson = json;

        // Each key is optional, and a missing one leaves its field null. getString can still throw
        // if a present value cannot be read as a string.
        if (jsonObject.has("orderId"))
            _item.orderId = jsonObject.getString("orderId");
        if (jsonObject.has("packageName"))
            _item.packageName = jsonObject.getString("packageName");
        if (jsonObject.has("productId"))
            _item.productId = jsonObject.getString("productId");
        if (jsonObject.has("purchaseTime"))
            _item.purchaseTime = jsonObject.getString("purchaseTime");
        if (jsonObject.has("purchaseState"))
            _item.purchaseState = jsonObject.getString("purchaseState");
        if (jsonObject.has("developerPayload"))
            _item.developerPayload = jsonObject.getString("developerPayload");
        if (jsonObject.has("purchaseToken"))
            _item.purchaseToken = jsonObject.getString("purchaseToken");

        return _item;
    }

    @Override
    public final String toString() {

        // Only the identifying fields are listed here, leaving the token, payload and signature
        // out of the output.
        String title = "sku: " + this.productId + "\n";
        title += "orderId: " + this.orderId + "\n";
        title += "purchaseTime: " + this.purchaseTime + "\n";
        title += "purchaseState: " + this.purchaseState + "\n";
        return title;
    }

    /**
     * This builds a purchase without any store data: only productId is set, and the token,
     * signature and JSON stay null.
     */
    public static Purchase createUnlockerPurchase() {
        Purchase purchase = new Purchase();

        purchase.productId = AppFeature.UNLOCKER.sku;

        return purchase;
    }
}
