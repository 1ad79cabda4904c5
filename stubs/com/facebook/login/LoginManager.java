/*
 * Stand-in for the Facebook SDK's login (com.facebook.login.LoginManager): Facebook can't be
 * reached here, so a login attempt ends at once in an error to the registered callback.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        // Fails at once here, unlike the SDK, which opens its login screen.
        if (callback != null) {
            callback.onError(new FacebookException("Facebook is not available"));
        }
    }

    public void logOut() {
    }
}
