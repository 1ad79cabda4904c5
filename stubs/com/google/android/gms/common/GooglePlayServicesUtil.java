/*
 * Stand-in for Google Play services' helper (com.google.android.gms.common.GooglePlayServicesUtil):
 * the error dialog only says that the services are not available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Always a plain notice here, unlike the library's dialog, which can lead the user to
        // resolve the error.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
