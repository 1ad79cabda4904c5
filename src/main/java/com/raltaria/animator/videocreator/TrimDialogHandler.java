package com.raltaria.animator.videocreator;

/**
 * Holds the import screen that the trim dialog buttons act on.
 */
final class TrimDialogHandler {

    /**
     * Set once in the constructor and never replaced, so it always refers to the same screen.
     */
    final ActivityImportVideo owner;

    TrimDialogHandler(ActivityImportVideo owner) {
        this.owner = owner;
    }
}
