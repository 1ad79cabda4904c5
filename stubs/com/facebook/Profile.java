/*
 * Stand-in for the Facebook SDK's user profile (com.facebook.Profile): there is no Facebook
 * sign-in here, so there is never a current profile.
 */
package com.facebook;

public final class Profile {

    public static Profile getCurrentProfile() {
        // Always null here, unlike the SDK, which returns the signed-in user's profile.
        return null;
    }
}
