package com.raltaria.animator.videocreator;

import com.raltaria.animator.videocreator.features.AppFeature;
import com.raltaria.animator.videocreator.features.BillingActivity;

/**
 * Base of the app's screens: gates premium features behind the store.
 */
public abstract class BaseActivity extends BillingActivity {

    /**
     * Tells whether a feature is unlocked; when it is not and showPremium is set, the premium
     * screen opens on it.
     */
    public boolean checkFeatureAvailable(AppFeature feature, boolean showPremium) {
        if (AppFeature.hasFeature(feature)) {
            return true;
        }
        if (showPremium) {
            // The premium screen opens on this feature, but the caller still gets false.
            openPremiumFeature(feature);
        }
        return false;
    }

    /**
     * This is also the way in when a caller asks without showPremium and then shows its own offer.
     */
    public void openPremiumFeature(AppFeature feature) {
        startActivity(ActivityPremiumFeatures.createIntent(this, feature));
    }

    /**
     * Called when the external storage is mounted or goes away.
     */
    public void onStorageStateChanged(boolean available) {
    }
}
