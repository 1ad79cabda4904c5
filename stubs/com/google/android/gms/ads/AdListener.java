/*
 * Stand-in for Google Mobile Ads' listener (com.google.android.gms.ads.AdListener): no ads are
 * shown here; only the callbacks the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
