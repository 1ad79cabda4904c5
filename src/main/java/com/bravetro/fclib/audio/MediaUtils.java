/*
 * Describes an audio source with an immutable MediaInfo of path, sample rate, channel count and
 * duration; its constructor is private, so readMediaInfo is the only way to obtain one.
 */
package com.bravetro.fclib.audio;

public class MediaUtils {

    /**
     * All four fields are set once in the constructor and only read afterwards.
     */
    public static class MediaInfo {
        private String mSource;
        private int mSampleRate;
        private int mChannels;
        private int mDuration;

        private MediaInfo(String source, int sampleRate, int channels, int duration) {
            mSource = source;
            mSampleRate = sampleRate;
            mChannels = channels;
            mDuration = duration;
        }

        public String getSource() {
            return mSource;
        }

        public int getSampleRate() {
            return mSampleRate;
        }

        public int getChannels() {
            return mChannels;
        }

        public int getDuration() {
            return mDuration;
        }
    }

    public static MediaInfo readMediaInfo(String filePath) {
        return new MediaInfo(filePath, 44100, 2, 441000);
    }
}
