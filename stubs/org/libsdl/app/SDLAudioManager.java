/*
 * Stand-in for SDL2's Java audio manager (org.libsdl.app), which drives the sound device through
 * the native SDL library. There is no sound device here: setting it up does nothing.
 */
package org.libsdl.app;

public class SDLAudioManager {

    public static void nativeSetupJNI() {
    }

    public static void initialize() {
    }
}
