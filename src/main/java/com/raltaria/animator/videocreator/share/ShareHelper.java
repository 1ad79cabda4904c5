package com.raltaria.animator.videocreator.share;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Makes content uris, through the app's file provider, for files handed to other apps.
 */
public final class ShareHelper {

    public static final String FILE_PROVIDER_AUTHORITY = "com.raltaria.animator.videocreator.fileprovider";

    public static Uri getShareUri(Context context, File file) {
        // The file must lie under a path that the provider's configuration for this authority
        // declares, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    public static Uri getUriForFile(Context context, File file) {
        return getShareUri(context, file);
    }
}
