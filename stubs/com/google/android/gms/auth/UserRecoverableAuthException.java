/*
 * Stand-in for Google Play services' recoverable auth error
 * (com.google.android.gms.auth.UserRecoverableAuthException): carries the screen that lets the
 * user fix it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
