/*
 * Shows, when run, the Google Play services error dialog for one error code over the given
 * TokenManager's activity. Because it shows a dialog, run() must execute on the UI thread.
 */
package com.raltaria.animator.videocreator.auth;

import android.app.Dialog;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class TokenErrorDialog implements Runnable {
    final int errorCode;
    final TokenManager manager;

    public TokenErrorDialog(TokenManager manager, int errorCode) {
        this.manager = manager;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                manager.activity, 1001);
        dialog.show();
    }
}
