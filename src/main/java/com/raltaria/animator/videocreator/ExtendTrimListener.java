/*
 * Handles the trim choice of the import-limit dialog: it sets the out point 6000 ms after the in
 * point, so an in point of 2000 gives 8000, then starts the import.
 */
package com.raltaria.animator.videocreator;

import android.content.DialogInterface;

final class ExtendTrimListener implements DialogInterface.OnClickListener {

    final TrimDialogHandler handler;

    ExtendTrimListener(TrimDialogHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int buttonPosition) {
        // Limit the selection to 6 seconds after the in position
        handler.owner.trimControls.setOutPosition(handler.owner.trimControls.getInPosition() + 6000);

        // Start import
        handler.owner.startImport();
    }
}
