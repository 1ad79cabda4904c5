package com.bravetro.fclib.audio;

/**
 * Java view of one track of a MultiTrack. MultiTrack.getTrackById and getTrackByIndex create an
 * empty Track and the native side fills its fields; the values are a copy taken at that moment.
 */
public class Track {

    private int mId;
    private float mVolume;
    private boolean mMuted;
    private boolean mLocked;

    /**
     * Only classes in this package can create a Track; until the native side fills it, every field
     * keeps its Java default.
     */
    Track() {
    }

    public int getId() {
        return mId;
    }

    public float getVolume() {
        return mVolume;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public boolean isLocked() {
        return mLocked;
    }
}
