/*
 * Mutable record naming one layer image of one frame, together with the opacity to draw it at and
 * an onion type.
 */
package com.bravetro.fclib.io;

public class ImageInfo {

    public static final int ONION_TYPE_NA = 0;
    public static final int ONION_TYPE_BEFORE = 1;
    public static final int ONION_TYPE_AFTER = 2;

    public long frameId;
    public int layerId;
    public float opacity;
    public int onionType;

    /**
     * Defaults to frame 0, layer 0, opacity 1.0 and ONION_TYPE_NA. Each constructor chains to the
     * four-argument one.
     */
    public ImageInfo() {
        this(0, 0, 1.0f);
    }

    public ImageInfo(long frameId, int layerId, float opacity) {
        this(frameId, layerId, opacity, ONION_TYPE_NA);
    }

    public ImageInfo(long frameId, int layerId, float opacity, int onionType) {
        this.frameId = frameId;
        this.layerId = layerId;
        this.opacity = opacity;
        this.onionType = onionType;
    }
}
