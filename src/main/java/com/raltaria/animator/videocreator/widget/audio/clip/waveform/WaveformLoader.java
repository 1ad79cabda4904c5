/*
 * Process-wide singleton that splits the visible span of a clip into fixed-width pixel chunks,
 * renders each chunk's waveform on a worker thread and returns the bitmap to the main thread for
 * caching. A ChunkTask runs on the executor, draws with the shared renderer and posts its
 * ChunkRequest to ChunkHandler, which stores the bitmap in the active cache, clears the pending
 * mark and invalidates the requesting view. On a zoom change, updateSamplesPerPixel swaps the two
 * caches and tags the active one with the new scale, so late results for the old scale are
 * dropped. updateSamplesPerPixel and ChunkTask use executor, both caches and renderer without null
 * checks, so these must be set first.
 */
package com.raltaria.animator.videocreator.widget.audio.clip.waveform;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.raltaria.animator.videocreator.widget.audio.clip.ClipWaveformView;
import com.bravetro.fclib.audio.Clip;
import com.bravetro.fclib.audio.MultiTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A track multi-thread bitmap generator.
 */
public class WaveformLoader {
    public static final String className = "com.raltaria.animator.videocreator.widget.audio.clip.a.c";
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile WaveformLoader instance;
    // Set while the loader is set up for a multitrack; the clip views draw waveforms only then.
    public boolean running;
    public ExecutorService executor;
    public WaveformBitmapCache cache;
    public WaveformBitmapCache spareCache;
    public boolean dirty;
    public float samplesPerPixel;
    public float cachedSamplesPerPixel;
    public WaveformRenderer renderer;
    /**
     * Chunk width in pixels; the last chunk of a clip can be narrower, as ChunkTask trims it to
     * the clip's end.
     */
    public int chunkWidth = 300;
    public MultiTrack multiTrack;
    public Rect rect = new Rect();
    public RectF rectF = new RectF();
    /**
     * Maps a clip id to the chunk offsets in flight for that clip; the handler removes an offset
     * when its result arrives, and a scale change clears everything.
     */
    public final Map<Integer, Set<Integer>> pendingChunks = new HashMap<>();
    /**
     * Bound to the main looper, so cache writes, pendingChunks updates and view invalidation all
     * happen on the UI thread.
     */
    private ChunkHandler handler = new ChunkHandler(Looper.getMainLooper());

    private WaveformLoader() {
    }

    public static WaveformLoader getInstance() {
        if (instance == null) {
            synchronized (WaveformLoader.class) {
                if (instance == null) {
                    instance = new WaveformLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Always records the new scale, but only resets the workers and caches when useCache is set
     * and the scale differs from the one last cached.
     */
    public final void updateSamplesPerPixel(float samplesPerPixel, boolean useCache) {
        this.samplesPerPixel = samplesPerPixel;
        if (useCache && this.cachedSamplesPerPixel != samplesPerPixel) {
            // Interrupts running chunk tasks and drops queued ones; a task already past rendering
            // may still post, and the handler then discards it because its scale no longer matches
            // the active cache.
            executor.shutdownNow();
            pendingChunks.clear();
            cachedSamplesPerPixel = samplesPerPixel;
            // The spare is emptied before it becomes active, so the new scale starts with no
            // bitmaps; the old active cache becomes the spare and is emptied at the next change.
            // Evicted bitmaps are recycled by entryRemoved.
            spareCache.bitmaps.evictAll();
            WaveformBitmapCache previousCache = cache;
            cache = spareCache;
            spareCache = previousCache;
            cache.samplesPerPixel = samplesPerPixel;
            // A new pool is needed because a shut-down executor rejects further tasks.
            executor = Executors.newCachedThreadPool();
        }
    }

    /**
     * Returns chunks for the pixel range left to right, tiling the clip's source repeatedly from a
     * start snapped down to a multiple of its pixel length and shifted by the waveform audio
     * offset. Example: 60000 samples at scale 100 give clipWidth 600; with left 650, right 1000
     * and no audio offset, sourceStart is 600, the inner loop starts at chunk (650-600)/300 = 0
     * and emits (600, 0) and (900, 300), then the next repetition at 1200 is past right.
     */
    public ArrayList<Chunk> buildChunks(ClipWaveformView clipWaveformView, Clip clip, float left, float right, float samplesPerPixel) {
        ArrayList<Chunk> chunks = new ArrayList<>();
        float clipWidth = clip.getSourceDuration() / samplesPerPixel;
        float sourceStart = left - left % clipWidth - clipWaveformView.getWaveformAudioOffset() / samplesPerPixel;
        for (float start = sourceStart; start < right; start += clipWidth) {
            // Repetitions that begin before left skip straight to the first chunk containing left;
            // later ones start at their first chunk.
            int internalStart = start < left ? (int) ((left - start) / this.chunkWidth) : 0;
            while (internalStart * this.chunkWidth < clipWidth) {
                float offset = start + internalStart * this.chunkWidth;
                if (offset >= right) {
                    break;
                }
                chunks.add(new Chunk(offset, internalStart * this.chunkWidth));
                internalStart += 1;
            }
        }
        return chunks;
    }

    /**
     * time is the chunk's x position in the range given to buildChunks; offset is its pixel offset
     * inside the clip source, always a multiple of chunkWidth.
     */
    public final class Chunk {
        public float time;
        public int offset;

        Chunk(float time, int sourceOffset) {
            this.time = time;
            this.offset = sourceOffset;
        }
    }

    public final class ChunkRequest {
        public int offset;
        public Clip clip;
        public ClipWaveformView view;
        public float scale;
        public int height;
        /**
         * Filled by the worker; stays null when the chunk has no width or height to render.
         */
        Bitmap bitmap;

        private ChunkRequest() {
        }

        public ChunkRequest(byte unused) {
            this();
        }
    }

    public final class ChunkTask implements Runnable {
        private ChunkRequest request;

        public ChunkTask(ChunkRequest chunkRequest) {
            this.request = chunkRequest;
        }

        @Override
        public final void run() {
            int chunkWidth = WaveformLoader.this.chunkWidth;
            int renderHeight = request.height;

            // Clip source length in pixels, rounded up a step: 61000 samples at scale 100 give
            // round(610.5) = 611.
            int maxWidth = Math.round(request.clip.getSourceDuration() / request.scale + 0.5f);

            // Trims the last chunk: offset 600 with width 300 against 611 leaves 11 pixels.
            if (request.offset + WaveformLoader.this.chunkWidth > maxWidth) {
                chunkWidth = maxWidth - request.offset;
            }

            // With nothing to render the request is still posted with a null bitmap, so the
            // pending mark is cleared and the view redrawn.
            if (chunkWidth > 0 && renderHeight > 0) {
                byte[] waveform;
                // Source sample at the chunk's first pixel, e.g. scale 100 times offset 600 is
                // 60000.
                long offsetStart = Math.round(request.scale * request.offset);
                request.bitmap = Bitmap.createBitmap(chunkWidth, renderHeight, Bitmap.Config.ARGB_8888);
                WaveformRenderer waveformRenderer = WaveformLoader.this.renderer;
                Bitmap bitmap1 = request.bitmap;
                Clip clip = request.clip;
                float scale = request.scale;
                int isClipValid = 0;
                // Waveform data is prepared on first use; a nonzero result is an error code and
                // skips the read below.
                if (!clip.isWaveformReady()) {
                    isClipValid = clip.prepareWaveform();
                    if (isClipValid != 0) {
                        Log.e("WaveformDrawer", "drawWaveform() failed to prepare waveform with error " + isClipValid);
                    }
                }
                // Each waveform byte covers one density-wide column, so samples per byte grow by
                // density; at density 2 a 300-pixel bitmap needs round(150.5) = 151 bytes.
                scale *= waveformRenderer.density;
                waveform = new byte[Math.round(bitmap1.getWidth() / waveformRenderer.density + 0.5f)];

                boolean isDrawn = false;
                int readLength;
                if (isClipValid == 0 && (readLength = clip.readSourceWaveform(offsetStart, scale, waveform, waveform.length)) > 0) {
                    waveformRenderer.drawWaveform(bitmap1, waveform, readLength);
                    isDrawn = true;
                }
                // After a failed prepare or an empty read every column is drawn at its minimum
                // height, so the chunk still shows a flat line.
                if (!isDrawn) {
                    waveformRenderer.drawWaveform(bitmap1, waveform, 0);
                }
            }
            ChunkHandler chunkHandler = WaveformLoader.this.handler;
            // Message code 100 carries the request to the main thread; the handler does not check
            // the code.
            chunkHandler.sendMessage(chunkHandler.obtainMessage(100, this.request));
        }
    }

    private final class ChunkHandler extends Handler {
        ChunkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            ChunkRequest request = (ChunkRequest) message.obj;
            // Stores into whichever cache is current when the message is handled; results rendered
            // for another scale than that cache's are dropped.
            WaveformBitmapCache currentCache = WaveformLoader.this.cache;
            if (request.scale != currentCache.samplesPerPixel) {
                // Stale results return before the pending mark is cleared and before any redraw.
                return;
            }
            Clip clip = request.clip;
            int sourceOffset = request.offset;
            Bitmap b = request.bitmap;
            if (b != null) {
                String a = WaveformBitmapCache.makeKey(clip.getId(), sourceOffset);
                currentCache.bitmaps.put(a, b);
            }

            Set<Integer> pendingOffsets = WaveformLoader.this.pendingChunks.get(request.clip.getId());
            if (pendingOffsets != null && pendingOffsets.contains(request.offset)) {
                pendingOffsets.remove(request.offset);
            }

            // Redraws the requesting view so it can draw the chunk now stored.
            request.view.invalidate();
        }
    }
}
