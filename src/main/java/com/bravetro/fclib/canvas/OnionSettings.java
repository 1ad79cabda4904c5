/*
 * Plain mutable settings record for onion skinning: a draw mode, a colour flag, and separate frame
 * count, skip and opacity-range settings for the frames before and after the current one.
 */
package com.bravetro.fclib.canvas;

public class OnionSettings {
    public static final int DRAW_MODE_BY_FRAME = 0;
    public static final int DRAW_MODE_BY_LAYER = 1;

    /**
     * Upper limits exposed as constants. This class does not check frameCount or skipFrames
     * against them.
     */
    public static final int MAX_FRAMES = 5;
    public static final int MAX_SKIP_FRAMES = 10;

    public int drawMode = DRAW_MODE_BY_LAYER;
    public boolean traditionalColorEnabled = false;
    public Settings before;
    public Settings after;

    /**
     * Defaults show one earlier frame and no later frames, each fading from 0.5 to 0.2 opacity.
     */
    public OnionSettings() {
        before = new Settings();
        before.frameCount = 1;
        before.skipFrames = 1;
        before.startOpacity = 0.5f;
        before.endOpacity = 0.2f;

        after = new Settings();
        after.frameCount = 0;
        after.skipFrames = 1;
        after.startOpacity = 0.5f;
        after.endOpacity = 0.2f;
    }

    public static class Settings {
        public int frameCount;
        public int skipFrames;
        public float startOpacity;
        public float endOpacity;
    }


}
