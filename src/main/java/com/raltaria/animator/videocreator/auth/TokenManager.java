/*
 * Gets Google OAuth authorization for an account the user picks. doLogin opens the system account
 * chooser, and the host activity must forward its results to onActivityResult. That method starts
 * a TokenFetchTask, which asks GoogleAuthUtil on a worker thread for a token scoped by the
 * constructor's second argument. A recoverable failure opens a Play services dialog (1004) or a
 * recovery screen (1003) whose results come back through onActivityResult. Outcomes reach the
 * optional TokenCallback: onTokenReady on success, and onTokenError with 3 (no account picked), 1
 * (after the Play services dialog) or 4 (other failures).
 */
package com.raltaria.animator.videocreator.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.raltaria.animator.videocreator.prefs.UserSettings;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;

import java.io.IOException;

public final class TokenManager {
    public interface TokenCallback {
        void onTokenReady();
        void onTokenError(int resultCode);
    }

    /**
     * Launches the chooser and recovery intents and serves as the context for GoogleAuthUtil, so
     * it must be the activity that forwards onActivityResult.
     */
    public Activity activity;
    /**
     * May stay null. Every call site checks it, so results are then dropped.
     */
    public TokenCallback callback;

    /**
     * Passed to TokenFetchTask as its scope argument, not as the account to fetch for.
     */
    public String accountName;
    public String authToken;

    public TokenManager(Activity activity, String accountName) {
        this.activity = activity;
        this.accountName = accountName;
        // Starts from the value saved in UserSettings, so hasToken can be true before any login in
        // this instance.
        this.authToken = UserSettings.getGoogleAccountName();
    }

    public final boolean hasToken() {
        return authToken != null;
    }

    public final void setCallback(TokenCallback callback) {
        this.callback = callback;
    }

    public final String getAuthToken() {
        return authToken;
    }

    /**
     * Lets the user pick a Google account; the choice comes back through onActivityResult.
     */
    public final void doLogin() {
        // Restricts the chooser to the "com.google" account type, with no preselected or
        // allowed-account list.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null);
        activity.startActivityForResult(intent, 1002);
    }

    /**
     * Request code 1002 is the account picker and 1003 the recovery screen: both fetch a token for
     * the returned account with the scope this manager was made with. 1004 is the Play services
     * dialog.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker and the recovery screen both return an account name extra. A null intent,
        // which can happen when the user backs out, is treated like a cancel.
        if (requestCode == 1002 || requestCode == 1003) {
            String pickedAccount = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
            if (resultCode == Activity.RESULT_OK && pickedAccount != null) {
                // Each successful result starts a fresh task with this manager's accountName field
                // as the scope.
                new TokenFetchTask(activity, pickedAccount, accountName).execute();
            } else if (callback != null) {
                callback.onTokenError(3);
            }
        } else if (requestCode == 1004 && callback != null) {
            // Reported whatever the Play services dialog's result was; no fetch is retried from
            // here.
            callback.onTokenError(1);
        }
    }

    /**
     * An inner class so that it can write the enclosing manager's authToken and reach its
     * callback.
     */
    public final class TokenFetchTask extends AsyncTask<Void, Void, Integer> {
        Activity activity;
        private String scope;
        private String accountName;
        /**
         * Set on the worker thread and read in onPostExecute. It suppresses the error callback,
         * because the recovery UI's result arrives later through onActivityResult.
         */
        private boolean recoveryRequested;

        public TokenFetchTask(Activity activity, String accountName, String scope) {
            this.activity = activity;
            this.scope = scope;
            this.accountName = accountName;
        }

        public final void execute() {
            // Uses the thread pool, so concurrent fetches are not serialized behind other
            // AsyncTasks.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private String requestToken() throws IOException {
            try {
                // For example, a scope of "x" becomes "oauth2:x".
                final String scopes = "oauth2:" + scope;

                // A blocking call, valid here because requestToken only runs from doInBackground.
                return GoogleAuthUtil.getToken(activity, accountName, scopes);
            } catch (UserRecoverableAuthException e) {
                recoveryRequested = true;

                // The dialog and the activity start must happen on the main thread. This method
                // returns null right after posting.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // GooglePlayServicesAvailabilityException extends
                        // UserRecoverableAuthException, so it has to be tested first.
                        if (e instanceof GooglePlayServicesAvailabilityException) {
                            // Let Google Play services show its own error dialog.
                            int statusCode = ((GooglePlayServicesAvailabilityException)e)
                                    .getConnectionStatusCode();
                            Dialog dialog =
                                    GooglePlayServicesUtil.getErrorDialog(statusCode,
                                            TokenFetchTask.this.activity,
                                            1004);
                            dialog.show();
                        } else if (e instanceof UserRecoverableAuthException) {
                            // Forward the user to the recovery activity provided by the exception.
                            Intent intent = e.getIntent();

                            TokenFetchTask.this.activity.startActivityForResult(intent, 1003);
                        }
                    }
                });
            } catch (GoogleAuthException e) {
            }

            // Reached after either kind of auth failure. fetchToken turns the null into -1.
            return null;
        }

        private Integer fetchToken() {
            // Stays -1 when the token is null or an IOException occurs, which onPostExecute
            // reports as error 4.
            Integer result = -1;

            try {
                String token = requestToken();

                if (token != null) {
                    // Stores the account name rather than the token string, both here and in
                    // UserSettings.
                    authToken = accountName;

                    UserSettings.setGoogleAccountName(accountName);

                    result = 1;
                }
            } catch (IOException e) {
            }

            return result;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return fetchToken();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // fetchToken only returns 1 or -1, so unboxing never meets null.
            if (result > 0) {
                if (callback != null) {
                    callback.onTokenReady();
                }
            } else {
                // With recovery pending, the outcome is reported later through onActivityResult
                // instead.
                if (!recoveryRequested) {
                    if (callback != null) {
                        callback.onTokenError(4);
                    }
                }
            }
        }
    }
}
