/*
 * Stand-in for the Facebook SDK's activity-result router (com.facebook.CallbackManager): no
 * Facebook screen is ever started here, so no result is ever its own.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false in this stub, unlike the SDK's manager, which returns true for
                    // results of its own screens.
                    return false;
                }
            };
        }
    }
}
