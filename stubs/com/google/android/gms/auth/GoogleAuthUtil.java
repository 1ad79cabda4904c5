/*
 * Stand-in for Google Play services' token source (com.google.android.gms.auth.GoogleAuthUtil):
 * there are no Google Play services here, so no Google account token can be had and every request
 * fails.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        return getToken(context, accountName, scope, null);
    }

    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, GoogleAuthException {
        // Always throws here, unlike Play services, which return a token for the account.
        throw new GoogleAuthException("Google Play services are not available");
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
