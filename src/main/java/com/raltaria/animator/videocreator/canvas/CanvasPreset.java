/*
 * Builds canvas-size presets from an integer code, or a custom size labelled from a string
 * resource, and at class load picks which presets to offer from the screen's pixel count.
 * forPreset maps codes 1 to 13 to a width, a height and a label. The static block fills presets
 * from it using one of three lists. createDefault picks code 3 or 2 from the same pixel count.
 * Each instance also records whether its area is above 921600 pixels or above the screen's area.
 */
package com.raltaria.animator.videocreator.canvas;

import android.content.res.Resources;

import com.raltaria.animator.videocreator.App;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class CanvasPreset {
    public String label;
    public int presetType;
    private boolean highResolution;
    public int width;
    public int height;
    public static CanvasPreset[] presets;
    public static int defaultWidth = 1920;

    /**
     * Builds a new instance on each call, so callers can change the public fields without
     * affecting other holders; any code outside 1 to 13, including 0, gives null.
     */
    public static CanvasPreset forPreset(int preset) {
        CanvasPreset canvasSizePreset;
        switch (preset) {
            case 1:
                canvasSizePreset = new CanvasPreset(preset, 1920, 1080, "YouTube (1080p)");
                return canvasSizePreset;
            case 2:
                return new CanvasPreset(preset, 1280, 720, "YouTube (720p)");
            case 3:
                return new CanvasPreset(preset, 854, 480, "YouTube (480p)");
            case 4:
                return new CanvasPreset(preset, 1920, 1080, "Instagram (16x9)");
            case 5:
                return new CanvasPreset(preset, 1280, 720, "Instagram (16x9)");
            case 6:
                return new CanvasPreset(preset, 854, 480, "Instagram (16x9)");
            case 7:
                return new CanvasPreset(preset, 1080, 1080, "Instagram (1x1)");
            case 8:
                return new CanvasPreset(preset, 720, 720, "Instagram (1x1)");
            case 9:
                return new CanvasPreset(preset, 640, 640, "Instagram (1x1)");
            case 10:
                return new CanvasPreset(preset, 1920, 1080, "Vimeo (1080p)");
            case 11:
                return new CanvasPreset(preset, 1280, 720, "Facebook (720p)");
            case 12:
                return new CanvasPreset(preset, 540, 404, "Tumblr (4x3)");
            case 13:
                return new CanvasPreset(preset, 540, 304, "Tumblr (16x9)");
            default:
                return null;
        }
    }

    /**
     * Uses code 0, which forPreset does not map, so presetType tells custom sizes apart from
     * listed presets; w and h are passed as format arguments to the label resource.
     */
    public static CanvasPreset createCustom(Resources resources, int w, int h) {
        return new CanvasPreset(0, w, h, resources.getString(R.string.canvas_size_preset_custom, w, h));
    }

    /**
     * Returns 1 for codes 12 and 13 and 0 for every other code.
     */
    public static int tumblrCode(int preset) {
        switch (preset) {
            case 12:
            case 13: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }

    public static CanvasPreset createDefault() {
        // The first test is implied by the second, so this picks code 3 (854x480) when the screen
        // has at most 409920 pixels and code 2 (1280x720) otherwise.
        return forPreset(screenPixels <= 777600 && screenPixels <= 409920 ? 3 : 2);
    }

    /**
     * Must stay above the static block: static initializers run in text order, and the forPreset
     * calls there reach the constructor, which reads this value; declared below the block it would
     * still be 0 at that point.
     */
    private static int screenPixels = App.getScreenWidthPx() * App.getScreenHeightPx();
    static {
        // Example: a 1920x1080 screen has 2073600 pixels, above 777600, so it gets the eight-entry
        // list headed by 1920x1080; an 800x480 screen (384000) falls through to the last list,
        // which includes 854x480 and 640x640.
        if (777600 < screenPixels) {
            presets = new CanvasPreset[8];
            presets[0] = forPreset(1);
            presets[1] = forPreset(2);
            presets[2] = forPreset(5);
            presets[3] = forPreset(8);
            presets[4] = forPreset(10);
            presets[5] = forPreset(11);
            presets[6] = forPreset(13);
            presets[7] = forPreset(12);
        } else if (409920 < screenPixels) {
            presets = new CanvasPreset[6];
            presets[0] = forPreset(2);
            presets[1] = forPreset(5);
            presets[2] = forPreset(8);
            presets[3] = forPreset(11);
            presets[4] = forPreset(13);
            presets[5] = forPreset(12);
        } else {
            presets = new CanvasPreset[7];
            presets[0] = forPreset(2);
            presets[1] = forPreset(3);
            presets[2] = forPreset(6);
            presets[3] = forPreset(9);
            presets[4] = forPreset(11);
            presets[5] = forPreset(13);
            presets[6] = forPreset(12);
        }
    }

    private CanvasPreset(int presetType, int width, int height, String label) {
        this.presetType = presetType;
        this.width = width;
        this.height = height;
        this.label = label;
        int pixels = width * height;
        // For example, 1920x1080 (2073600 pixels) is flagged on any screen, while 854x480 (409920)
        // is flagged only when the screen has fewer pixels than that.
        highResolution = 921600 < pixels || screenPixels < pixels;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Builds a fresh instance through the constructor instead of super.clone, so
        // highResolution is recomputed rather than copied.
        return new CanvasPreset(presetType, width, height, label);
    }
}
