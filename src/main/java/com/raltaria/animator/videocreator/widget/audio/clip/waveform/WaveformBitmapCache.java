/*
 * Holds rendered waveform chunk bitmaps keyed by clip id and chunk offset, capped at an eighth of
 * the VM's maximum heap counted in kilobytes. Evicted or replaced bitmaps are recycled, so a
 * bitmap returned by get must not be drawn after it leaves the cache. samplesPerPixel tags the
 * scale the stored bitmaps were rendered at.
 */
package com.raltaria.animator.videocreator.widget.audio.clip.waveform;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.bravetro.fclib.audio.Clip;

/**
 * A bitmap LRU cache.
 */
public final class WaveformBitmapCache {
    public LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024) / 8) {
        @Override
        protected final int sizeOf(String key, Bitmap obj) {
            // Counts each entry in kilobytes to match the capacity unit; a 300x100 ARGB_8888 chunk
            // of 120000 bytes counts as 117.
            return obj.getByteCount() / 1024;
        }

        @Override
        protected final void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            if (oldValue != null && !oldValue.isRecycled()) {
                oldValue.recycle();
            }
        }
    };
    public float samplesPerPixel;

    public final Bitmap get(Clip clip, int offset) {
        String key = makeKey(clip.getId(), offset);
        return bitmaps.get(key);
    }

    static String makeKey(long clipId, long offset) {
        // Clip 7 at offset 600 gives the key "7_600".
        return clipId + "_" + offset;
    }
}
