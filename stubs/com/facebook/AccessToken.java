/*
 * Stand-in for the Facebook SDK's access token (com.facebook.AccessToken): there is no Facebook
 * sign-in here, so there is never a current token.
 */
package com.facebook;

public final class AccessToken {

    public static AccessToken getCurrentAccessToken() {
        // Always null here, unlike the SDK, which returns the signed-in user's token.
        return null;
    }
}
