package com.raltaria.animator.videocreator.features;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.bravetro.fclib.Config;
import com.raltaria.animator.videocreator.features.Billing.BillingResponse;
import com.raltaria.animator.videocreator.features.Billing.Purchase;
import com.raltaria.animator.videocreator.features.Billing.SkuDetails;
import com.raltaria.animator.videocreator.features.handler.BillingHandler;
import com.raltaria.animator.videocreator.features.handler.GooglePlayBilling;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * An activity connected to the store: it holds the known sku details and the owned purchases, and
 * is ready once both have been loaded.
 */
public abstract class BillingActivity extends AppCompatActivity implements BillingListener {

    public boolean ready;
    public HashMap<String, SkuDetails> skuDetails = new HashMap<>();
    public HashMap<String, Purchase> ownedItems = new HashMap<>();
    protected BillingHandler billingClient;
    private boolean skuDetailsLoaded;
    private boolean ownedItemsLoaded;
    /**
     * Once set, it is never cleared, so no store query is made again for the life of this
     * activity.
     */
    private boolean billingFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingClient = new GooglePlayBilling(this, this);
        billingClient.connect();
        // If connect reports a failure before it returns, billingFailed is already set and both
        // queries are skipped.
        if (!billingFailed) {
            billingClient.queryPurchases();
            billingClient.querySkuDetails(AppFeature.allSkus());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingClient.disconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        billingClient.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    public void onReady() {
    }

    public void onNotReady() {
    }

    public void onInventoryChanged() {
    }

    public void onItemPurchased(Purchase purchase) {
    }

    /**
     * Starts the purchase of an item. The store offers no purchase flow here, so the request is
     * answered as not supported.
     */
    public void requestSku(String sku) {
        // Answered at once, so the toast shows without any store round trip.
        onPurchaseFailed(BillingResponse.fromCode(3));
    }

    /**
     * Returns the known details of the given skus and asks the store for the ones not known yet.
     */
    public SkuDetails[] getSkuDetails(String[] skus) {
        ArrayList<SkuDetails> known = new ArrayList<>();
        ArrayList<String> missing = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails details = skuDetails.get(sku);
            if (details != null) {
                known.add(details);
            } else {
                missing.add(sku);
            }
        }
        // Details already known are returned now. The missing ones arrive later through
        // onSkuDetailsLoaded, which calls onInventoryChanged once ready.
        if (!missing.isEmpty() && !billingFailed) {
            billingClient.querySkuDetails(missing.toArray(new String[0]));
        }
        return known.toArray(new SkuDetails[0]);
    }

    public Purchase[] getOwnedItems(String[] skus) {
        ArrayList<Purchase> owned = new ArrayList<>();
        for (String sku : skus) {
            Purchase purchase = ownedItems.get(sku);
            if (purchase != null) {
                owned.add(purchase);
            }
        }
        return owned.toArray(new Purchase[0]);
    }

    public Purchase getOwnedItem(String sku) {
        return ownedItems.get(sku);
    }

    public boolean isOwned(String sku) {
        return ownedItems.containsKey(sku);
    }

    private void setReady() {
        // Needs both loads, and fires onReady only once while ready stays true. setNotReady clears
        // ready, so a later completed load can fire onReady again.
        if (skuDetailsLoaded && ownedItemsLoaded && !ready) {
            ready = true;
            onReady();
            onInventoryChanged();
        }
    }

    private void setNotReady() {
        billingFailed = true;
        ready = false;
        onNotReady();
    }

    @Override
    public void onBillingNotSupported(BillingResponse response) {
        setNotReady();
    }

    @Override
    public void onSkuDetailsLoaded(ArrayList<SkuDetails> details, ArrayList<String> unavailableSkus) {
        // no details at all: the store has nothing to sell here
        if (details == null) {
            onItemsFailed(BillingResponse.fromCode(4));
            return;
        }
        for (SkuDetails item : details) {
            skuDetails.put(item.sku, item);
        }
        skuDetailsLoaded = true;
        // When already ready, setReady does nothing, so listeners are told here about the newly
        // added details.
        if (ready) {
            onInventoryChanged();
        }
        setReady();
    }

    @Override
    public void onItemsFailed(BillingResponse response) {
        setNotReady();
    }

    @Override
    public void onOwnedItemsLoaded(ArrayList<Purchase> purchases, Set<String> ownedSkus) {
        // Cleared first, so items no longer reported as owned drop out, and so does their unlocked
        // feature.
        ownedItems.clear();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                ownedItems.put(purchase.productId, purchase);
            }
        }
        if (Config.isUnlockerInstalled()) {
            Purchase unlocker = Purchase.createUnlockerPurchase();
            ownedItems.put(unlocker.productId, unlocker);
        }
        // The stored unlocked set is replaced by exactly the owned skus, the unlocker included.
        AppFeature.setUnlockedSkus(ownedItems.keySet());
        ownedItemsLoaded = true;
        setReady();
    }

    @Override
    public void onPurchasesFailed(BillingResponse response) {
        setNotReady();
    }

    @Override
    public void onPurchased(Purchase purchase) {
        ownedItems.put(purchase.productId, purchase);
        // Stored before the callbacks run, so hasFeature already sees the new item inside them.
        AppFeature.setUnlockedSkus(ownedItems.keySet());
        onItemPurchased(purchase);
        onInventoryChanged();
    }

    @Override
    public void onPurchaseFailed(BillingResponse response) {
        // A toast on a finishing or destroyed activity is skipped.
        if (isActivityAlive()) {
            Toast.makeText(this, R.string.toast_inapp_not_available, Toast.LENGTH_LONG).show();
        }
    }
}
