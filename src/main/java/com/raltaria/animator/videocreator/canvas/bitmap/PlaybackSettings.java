/*
 * Holds playback thumbnail settings, which default to quarter scale and 80 by 80 pixels.
 */
package com.raltaria.animator.videocreator.canvas.bitmap;

public final class PlaybackSettings {

    public float thumbnailScale;

    public int thumbnailWidth;

    public int thumbnailHeight;

    public PlaybackSettings() {
        thumbnailScale = 0.25f;
        thumbnailWidth = 80;
        thumbnailHeight = 80;
    }
}
