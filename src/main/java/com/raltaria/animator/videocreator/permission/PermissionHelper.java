package com.raltaria.animator.videocreator.permission;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * Runtime permissions: tells whether a permission is held and, when it is not, asks for it (after
 * explaining why, when the system says so); the answer comes to the activity's
 * onRequestPermissionsResult under the request code.
 */
public final class PermissionHelper {

    public static boolean requestStoragePermission(Activity activity) {
        // The activity's onRequestPermissionsResult must check for request code 10001 to see this
        // answer.
        return requestPermission(activity, 10001, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.permission_explanation_storage);
    }

    /**
     * Returns true only when the permission is already granted. False means a request is under
     * way, or waiting for the dialog, and the answer comes later.
     */
    public static boolean requestPermission(final Activity activity, final int requestCode,
                                            final String permission, int explanation) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The request is sent only when OK is tapped. Dismissing the dialog sends no request,
            // and no result ever arrives.
            new AlertDialog.Builder(activity)
                    .setMessage(explanation)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        return false;
    }
}
