package com.raltaria.animator.videocreator.features;

import com.raltaria.animator.videocreator.features.Billing.BillingResponse;
import com.raltaria.animator.videocreator.features.Billing.Purchase;
import com.raltaria.animator.videocreator.features.Billing.SkuDetails;

import java.util.ArrayList;
import java.util.Set;

/**
 * What a billing handler reports back.
 */
public interface BillingListener {

    /**
     * Any failure callback in BillingActivity marks billing as failed and stops further store
     * queries.
     */
    void onBillingNotSupported(BillingResponse response);

    void onSkuDetailsLoaded(ArrayList<SkuDetails> skuDetails, ArrayList<String> unavailableSkus);

    void onItemsFailed(BillingResponse response);

    /**
     * Purchases may be null, which BillingActivity treats as owning nothing.
     */
    void onOwnedItemsLoaded(ArrayList<Purchase> purchases, Set<String> ownedSkus);

    void onPurchasesFailed(BillingResponse response);

    void onPurchased(Purchase purchase);

    void onPurchaseFailed(BillingResponse response);
}
