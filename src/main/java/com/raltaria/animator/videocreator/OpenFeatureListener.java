/*
 * Handles the unlock choice of the import-limit dialog by having the handler's owner open the
 * premium flow for the video import feature; no import starts here.
 */
package com.raltaria.animator.videocreator;

import android.content.DialogInterface;

import com.raltaria.animator.videocreator.features.AppFeature;

final class OpenFeatureListener implements DialogInterface.OnClickListener {

    final TrimDialogHandler handler;

    OpenFeatureListener(TrimDialogHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int buttonPosition) {
        handler.owner.openPremiumFeature(AppFeature.FEATURE_IMPORT_VIDEO);
    }
}
