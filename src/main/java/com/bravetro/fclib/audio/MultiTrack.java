/*
 * Drives a native multitrack audio editor through one long handle: tracks, clips, playback, undo
 * history, saved state and waveform reads all go to static native methods with that handle.
 * Lifetime is reference-counted: the creator holds the first reference, acquireReference adds one,
 * and the last releaseReference releases audio resources without resetting, then frees the native
 * object. A second handle is a callback registered at construction and removed at finalization;
 * events go through private on* methods to any OnMultiTrackListener. Static helpers convert
 * between sample positions, video frames and pixels.
 */
package com.bravetro.fclib.audio;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class MultiTrack {

    public static final int LIB_AUDIO_TYPE = 1;
    public static final int PROJECT_AUDIO_TYPE = 0;

    public static final int CLIP_SNAP_MODE_ENABLED = 0;
    public static final int CLIP_SNAP_MODE_CLEAR = 1;
    public static final int CLIP_SNAP_MODE_DISABLED = 2;

    public static final int OPTION_FORCE_DROP = 0;
    public static final int OPTION_CROP_END = 1;
    public static final int OPTION_CROP_START_AND_END = 2;

    /* Helper Utils -- START */

    public static int getFrameCountFromAudioDuration(long audioDuration, int sampleRate, int fps) {
        // Rounds up, so a partial frame counts as a whole one and an exact duration does not: 44100
        // samples at 44100 Hz and 24 fps give 24 frames, 44101 give 25.
        return (int) Math.ceil((double) (fps * audioDuration) / sampleRate);
    }

    /**
     * Rounds down, so any position inside a frame maps to that frame's index: 66000 samples at
     * 44100 Hz and 24 fps give 1584000/44100, about 35.9, so frame 35. The product is taken in
     * long, then divided as float.
     */
    public static int getFramePositionFromAudioPosition(long audioPosition, int sampleRate, int fps) {
        return (int) Math.floor((float) (audioPosition * fps) / sampleRate);
    }

    public static long getAudioPositionFromFramePosition(int framePosition, int sampleRate, int fps) {
        // The inverse of getFramePositionFromAudioPosition: framePosition*sampleRate/fps, multiplied
        // in long so that long projects don't overflow.
        return Math.round((double) ((long) framePosition * sampleRate) / fps);
    }

    /**
     * Rounds to the nearest sample: pixel 10 at 512.5 samples per pixel gives 5125.
     */
    public static long getAudioPositionFromPixelPosition(int pixelPosition, float samplesPerPixel) {
        return Math.round((pixelPosition * samplesPerPixel));
    }

    /**
     * Inverse of getAudioPositionFromPixelPosition, rounded to the nearest pixel: 5125 samples at
     * 512.5 give 10, and 5380 give 10.497, still 10. The long is divided as float, and Math.round
     * on a float returns int.
     */
    public static int getPixelPositionFromAudioPosition(long audioPosition, float samplesPerPixel) {
        return Math.round(audioPosition / samplesPerPixel);
    }

    /* Helper Utils -- END */

    public interface OnMultiTrackListener {
        void onLoadTracksStarted();

        void onLoadTracksProgress(int progress);

        void onLoadTracksEnded();

        void onHistoryChanged(boolean canUndo, boolean canRedo);

        void onTracksChanged(int[] trackIds);
    }

    /**
     * Native multitrack handle; it is 0 after destroy, which is what isDestroyed tests.
     */
    private long mNativeObj;
    /**
     * Handle of the callback registered on mNativeObj in the constructor; read only by finalize,
     * to remove it.
     */
    private long mNativeMultiTrackCallback;
    /**
     * Starts at 1 for the reference held by whoever constructed this object; atomic so concurrent
     * acquire and release calls do not lose updates.
     */
    private final AtomicInteger mReferenceCounter = new AtomicInteger(1);

    private OnMultiTrackListener mOnMultiTrackListener;

    /**
     * Registers the callback right after creating the native object, since native_addCallback
     * takes its handle; both natives here are instance methods, so native code also receives this
     * object.
     */
    public MultiTrack() {
        mNativeObj = native_init();
        mNativeMultiTrackCallback = native_addCallback(mNativeObj);
    }

    /**
     * Returns this with the count raised, so the call can be chained; on a destroyed object it
     * only logs and returns null without counting, so callers must check the result.
     */
    public MultiTrack acquireReference() {
        if (isDestroyed()) {
            Log.w(MultiTrack.class.getSimpleName(), "acquireReference() -> MultiTrack already destroyed!!!");
            return null;
        }

        mReferenceCounter.incrementAndGet();

        return this;
    }

    /**
     * Every call decrements. The call that brings the count to 0 or below releases audio resources
     * with resetMultiTrack false, then frees the native object. With a count of 1, one call
     * destroys; a further call takes it to -1 and only logs, because the handle is already 0.
     */
    public void releaseReference() {
        if (mReferenceCounter.decrementAndGet() <= 0) {
            if (!isDestroyed()) {
                releaseAudioResources(false);
                destroy();
            } else {
                Log.w(MultiTrack.class.getSimpleName(),
                        "releaseReference() -> Trying to release an already destroyed MultiTrack!!!");
            }
        }
    }

    public boolean isDestroyed() {
        return 0 == mNativeObj;
    }

    /**
     * Frees the native object and zeroes the handle, so a second call logs instead of freeing
     * twice; it is package-private, so outside the package lifetime goes through releaseReference.
     */
    void destroy() {
        if (0 != mNativeObj) {
            finalizer(mNativeObj);
            mNativeObj = 0;
        } else {
            Log.w(MultiTrack.class.getSimpleName(), "destroy() -> MultiTrack already destroyed!!!");
        }
    }

    public void setOnMultiTrackListener(OnMultiTrackListener listener) {
        mOnMultiTrackListener = listener;
    }

    /**
     * maxDuration is widened from int to long for the native call.
     */
    public boolean prepare(int sampleRate, int channels, int maxDuration) {
        return native_prepare(mNativeObj, sampleRate, channels, maxDuration);
    }

    public boolean acquireAudioResources() {
        return native_acquireResources(mNativeObj);
    }

    /**
     * Shorthand that resets the multitrack; releaseReference instead passes false and destroys the
     * object right after.
     */
    public boolean releaseAudioResources() {
        return releaseAudioResources(true);
    }

    public boolean releaseAudioResources(boolean resetMultiTrack) {
        return native_releaseResources(mNativeObj, resetMultiTrack);
    }

    public void setProjectId(long projectId) {
        native_setProjectId(mNativeObj, projectId);
    }

    public String saveState() {
        return native_saveState(mNativeObj);
    }

    public void loadState(String path) {
        native_loadState(mNativeObj, path);
    }

    public boolean isUndoable() {
        return native_isUndoable(mNativeObj);
    }

    public boolean isRedoable() {
        return native_isRedoable(mNativeObj);
    }

    public void undo() {
        native_undo(mNativeObj);
    }

    public void redo() {
        native_redo(mNativeObj);
    }

    public int getSampleRate() {
        return native_getSampleRate(mNativeObj);
    }

    public int getChannels() {
        return native_getChannels(mNativeObj);
    }

    public long getMaxDuration() {
        return native_getMaxDuration(mNativeObj);
    }

    public long getDuration() {
        return native_getDuration(mNativeObj);
    }

    public long getPlaybackPosition() {
        return native_getPlaybackPosition(mNativeObj);
    }

    public boolean isPlaying() {
        return native_isPlaying(mNativeObj);
    }

    public void startPlayback() {
        native_startPlayback(mNativeObj);
    }

    public void pausePlayback() {
        native_pausePlayback(mNativeObj);
    }

    public void seek(long position, boolean realtime) {
        native_seek(mNativeObj, position, realtime);
    }

    public void setMasterMuted(boolean muted) {
        native_setMasterMuted(mNativeObj, muted);
    }

    public boolean isMasterMuted() {
        return native_isMasterMuted(mNativeObj);
    }

    public boolean isEmpty() {
        return native_isEmpty(mNativeObj);
    }

    public boolean setTrackVolume(int trackId, float volume) {
        return native_setTrackVolume(mNativeObj, trackId, volume);
    }

    public boolean setTrackMuted(int trackId, boolean muted) {
        return native_setTrackMuted(mNativeObj, trackId, muted);
    }

    public boolean isTrackMuted(int trackId) {
        return native_isTrackMuted(mNativeObj, trackId);
    }

    public boolean setTrackLocked(int trackId, boolean locked) {
        return native_setTrackLocked(mNativeObj, trackId, locked);
    }

    public boolean isTrackLocked(int trackId) {
        return native_isTrackLocked(mNativeObj, trackId);
    }

    public int getTracksCount() {
        return native_getTracksCount(mNativeObj);
    }

    /**
     * Track index and track id are separate numbers: this method and getTrackIndexById convert
     * between them, and the clip lookups below take the track id.
     */
    public int getTrackIdByIndex(int trackIndex) {
        return native_getTrackIdByIndex(mNativeObj, trackIndex);
    }

    public int getTrackIndexById(int trackId) {
        return native_getTrackIndexById(mNativeObj, trackId);
    }

    public int getTrackIdByClipId(int clipId) {
        return native_getTrackIdByClipId(mNativeObj, clipId);
    }

    /**
     * Native code fills a fresh Track; when it reports failure the Track is discarded and null
     * returned, so callers get either the filled object or null.
     */
    public Track getTrackById(int trackId) {
        Track track = new Track();

        boolean result = native_getTrackById(mNativeObj, trackId, track);

        return result ? track : null;
    }

    /**
     * Same pattern as getTrackById, looked up by position instead of id.
     */
    public Track getTrackByIndex(int trackIndex) {
        Track track = new Track();

        boolean result = native_getTrackByIndex(mNativeObj, trackIndex, track);

        return result ? track : null;
    }

    public boolean addTrack(String type) {
        return native_addTrack(mNativeObj, type);
    }

    public int getTrackClipsCount(int trackId) {
        return native_getTrackClipsCount(mNativeObj, trackId);
    }

    public int getTrackClipId(int trackId, int clipIndex) {
        return native_getTrackClipId(mNativeObj, trackId, clipIndex);
    }

    public int getTrackClipIndex(int trackId, int clipId) {
        return native_getTrackClipIndex(mNativeObj, trackId, clipId);
    }

    /**
     * A 0 handle from native code means no clip and gives null; otherwise each call wraps the
     * handle in a new Clip, so two lookups of one clip give two distinct Java objects.
     */
    public Clip getTrackClipByIndex(int trackId, int clipIndex) {
        long clipNativeObj = native_getTrackClipByIndex(mNativeObj, trackId, clipIndex);

        if (0 != clipNativeObj) {
            return Clip.createClipFromNativeReference(clipNativeObj);
        }

        return null;
    }

    public Clip getTrackClipById(int trackId, int clipId) {
        long clipNativeObj = native_getTrackClipById(mNativeObj, trackId, clipId);

        if (0 != clipNativeObj) {
            return  Clip.createClipFromNativeReference(clipNativeObj);
        }

        return null;
    }

    /**
     * Returns null when native code returns a 0 handle; the resulting Clip can be placed with the
     * addClip overload that takes a Clip, or passed to releaseCreateClip.
     */
    public Clip createClip(String path, int clipType) {
        long clipNativeObj = native_createClip(mNativeObj, path, clipType);

        if (0 != clipNativeObj) {
            return Clip.createClipFromNativeReference(clipNativeObj);
        }

        return null;
    }

    /**
     * Passes the clip's handle, not the Clip object; a null clip throws NullPointerException
     * before native code is reached.
     */
    public void releaseCreateClip(Clip clip) {
        native_releaseCreateClip(mNativeObj, clip.getNativeObj());
    }

    /**
     * Same 0-to-null rule as createClip.
     */
    public Clip cloneClip(int trackId, int clipId) {
        long clipNativeObj = native_cloneClip(mNativeObj, trackId, clipId);

        if (0 != clipNativeObj) {
            return Clip.createClipFromNativeReference(clipNativeObj);
        }

        return null;
    }

    /**
     * One of two overloads: this one adds an existing Clip by its handle, the other names a source
     * path and sourceStart; both go to an overloaded native_addClip.
     */
    public boolean addClip(int trackId, long position, Clip clip, int snapMode) {
        return native_addClip(mNativeObj, trackId, position, clip.getNativeObj(), snapMode);
    }

    public boolean addClip(int trackId, long position, String source, int sourceStart, int snapMode) {
        return native_addClip(mNativeObj, trackId, position, source, sourceStart, snapMode);
    }

    public boolean moveClip(int srcTrackId, int srcClipId, int dstTrackId, long position, int snapMode) {
        return native_moveClip(mNativeObj, srcTrackId, srcClipId, dstTrackId, position, snapMode);
    }

    public boolean trimClipStartPosition(int trackId, int clipId, long position) {
        return native_trimClipStartPosition(mNativeObj, trackId, clipId, position);
    }

    public boolean trimClipEndPosition(int trackId, int clipId, long position) {
        return native_trimClipEndPosition(mNativeObj, trackId, clipId, position);
    }

    public boolean sliceClip(int trackId, int clipId, long position) {
        return native_sliceClip(mNativeObj, trackId, clipId, position);
    }

    public boolean removeClip(int trackId, int clipId) {
        return native_removeClip(mNativeObj, trackId, clipId);
    }

    public void previewClearClipSnapState() {
        native_previewClearClipSnapState(mNativeObj);
    }

    /**
     * Returns the native result as a long and passes the caller's outClipSnapState array for
     * native code to write into; previewTrimClipEnd works the same way for the clip's end.
     */
    public long previewTrimClipStart(int trackId, int clipId, long position, int snapMode, boolean[] outClipSnapState) {
        return native_previewTrimClipStart(mNativeObj, trackId, clipId, position, snapMode, outClipSnapState);
    }

    public long previewTrimClipEnd(int trackId, int clipId, long position, int snapMode, boolean[] outClipSnapState) {
        return native_previewTrimClipEnd(mNativeObj, trackId, clipId, position, snapMode, outClipSnapState);
    }

    /**
     * Results come back through caller-allocated arrays: outPosition, whose length is passed
     * separately as length, and outClipSnapState. The overload below names the moving clip by its
     * Clip handle instead of track and clip ids.
     */
    public boolean previewMoveClip(int srcTrackId, int srcClipId, int dstTrackId, long position,
            long audioOperation, int options, long[] outPosition, int length, boolean[] outClipSnapState) {
        return native_previewMoveClip(mNativeObj, srcTrackId, srcClipId, dstTrackId,
                position, audioOperation, options, outPosition, length, outClipSnapState);
    }

    public boolean previewMoveClip(Clip srcClip, int dstTrackId, long position,
                                   long audioOperation, int options, long[] outPosition, int length, boolean[] outClipSnapState) {
        return native_previewMoveClip(mNativeObj, srcClip.getNativeObj(), dstTrackId,
                position, audioOperation, options, outPosition, length, outClipSnapState);
    }

    /**
     * Writes into buffer from offset; the native method is void, so unlike Clip.readWaveform there
     * is no result to return.
     */
    public void readWaveform(long from, float samplesPerPixel, byte[] buffer, int offset) {
        native_readWaveform(mNativeObj, from, samplesPerPixel, buffer, offset);
    }

    /**
     * Like the other private on* methods, forwards to the listener if one is set and drops the
     * event otherwise.
     */
    private void onLoadTracksStarted() {
        if (null != mOnMultiTrackListener) {
            mOnMultiTrackListener.onLoadTracksStarted();
        }
    }

    private void onLoadTracksProgress(int progress) {
        if (null != mOnMultiTrackListener) {
            mOnMultiTrackListener.onLoadTracksProgress(progress);
        }
    }

    private void onLoadTracksEnded() {
        if (null != mOnMultiTrackListener) {
            mOnMultiTrackListener.onLoadTracksEnded();
        }
    }

    private void onHistoryChanged(boolean undoable, boolean redoable) {
        if (null != mOnMultiTrackListener) {
            mOnMultiTrackListener.onHistoryChanged(undoable, redoable);
        }
    }

    private void onTracksChanged(int[] trackIds) {
        if (null != mOnMultiTrackListener) {
            mOnMultiTrackListener.onTracksChanged(trackIds);
        }
    }

    /**
     * Removes the callback first, then frees the native object if destroy has not already done so;
     * super.finalize runs even if either step throws.
     */
    @Override
    protected void finalize() throws Throwable {
        native_removeCallback(mNativeObj, mNativeMultiTrackCallback);
        try {
            if (0 != mNativeObj) {
                finalizer(mNativeObj);
            }
        } finally {
            super.finalize();
        }
    }

    private static native void finalizer(long nativeObj);

    private native long native_init();

    private native long native_addCallback(long nativeObj);

    private static native void native_removeCallback(long nativeObj, long nativeMultiTrackCallback);

    private static native boolean native_prepare(long nativeObj, int sampleRate, int channels, long maxDuration);

    private static native boolean native_acquireResources(long nativeObj);

    private static native boolean native_releaseResources(long nativeObj, boolean resetMultiTrack);

    private static native void native_setProjectId(long nativeObj, long projectId);

    private static native String native_saveState(long nativeObj);

    private static native void native_loadState(long nativeObj, String path);

    private static native boolean native_isUndoable(long nativeObj);

    private static native boolean native_isRedoable(long nativeObj);

    private static native void native_undo(long nativeObj);

    private static native void native_redo(long nativeObj);

    private static native int native_getSampleRate(long nativeObj);

    private static native int native_getChannels(long nativeObj);

    private static native long native_getMaxDuration(long nativeObj);

    private static native long native_getDuration(long nativeObj);

    private static native long native_getPlaybackPosition(long nativeObj);

    private static native boolean native_isPlaying(long nativeObj);

    private static native void native_startPlayback(long nativeObj);

    private static native void native_pausePlayback(long nativeObj);

    private static native void native_seek(long nativeObj, long position, boolean realtime);

    private static native void native_setMasterMuted(long nativeObj, boolean muted);

    private static native boolean native_isMasterMuted(long nativeObj);

    private static native boolean native_isEmpty(long nativeObj);

    private static native boolean native_setTrackVolume(long nativeObj, int trackId, float volume);

    private static native boolean native_setTrackMuted(long nativeObj, int trackId, boolean muted);

    private static native boolean native_isTrackMuted(long nativeObj, int trackId);

    private static native boolean native_setTrackLocked(long nativeObj, int trackId, boolean locked);

    private static native boolean native_isTrackLocked(long nativeObj, int trackId);

    private static native int native_getTracksCount(long nativeObj);

    private static native int native_getTrackIdByIndex(long nativeObj, int trackIndex);

    private static native int native_getTrackIndexById(long nativeObj, int trackId);

    private static native int native_getTrackIdByClipId(long nativeObj, int clipId);

    private static native boolean native_getTrackById(long nativeObj, int trackId, Track track);

    private static native boolean native_getTrackByIndex(long nativeObj, int trackIndex, Track track);

    private static native boolean native_addTrack(long nativeObj, String type);

    private static native int native_getTrackClipsCount(long nativeObj, int trackId);

    private static native int native_getTrackClipId(long nativeObj, int trackId, int clipIndex);

    private static native int native_getTrackClipIndex(long nativeObj, int trackId, int clipId);

    private static native long native_getTrackClipByIndex(long nativeObj, int trackId, int clipIndex);

    private static native long native_getTrackClipById(long nativeObj, int trackId, int clipId);

    private static native long native_createClip(long nativeObj, String path, int clipType);

    private static native void native_releaseCreateClip(long nativeObj, long clipNativeObj);

    private static native long native_cloneClip(long nativeObj, int trackId, int clipId);

    private static native boolean native_addClip(long nativeObj, int trackId, long position, long clipNativeObj, int snapMode);

    private static native boolean native_addClip(long nativeObj, int trackId, long position, String path, int sourceStart, int snapMode);

    private static native boolean native_moveClip(long nativeObj, int srcTrackId, int srcClipId, int dstTrackId, long position, int snapMode);

    private static native boolean native_trimClipStartPosition(long nativeObj, int trackId, int clipId, long position);

    private static native boolean native_trimClipEndPosition(long nativeObj, int trackId, int clipId, long position);

    private static native boolean native_sliceClip(long nativeObj, int trackId, int clipId, long position);

    private static native boolean native_removeClip(long nativeObj, int trackId, int clipId);

    private static native void native_previewClearClipSnapState(long nativeObj);

    private static native long native_previewTrimClipStart(long nativeObj, int trackId, int clipId, long position, int snapMode, boolean[] outClipSnapState);

    private static native long native_previewTrimClipEnd(long nativeObj, int trackId, int clipId, long position, int snapMode, boolean[] outClipSnapState);

    private static native boolean native_previewMoveClip(long nativeObj, int srcTrackId, int srcClipId, int dstTrackId, long position, long audioOperation, int options, long[] outPosition, int length, boolean[] outClipSnapState);

    private static native boolean native_previewMoveClip(long nativeObj, long clipNativeObj, int dstTrackId, long position, long audioOperation, int options, long[] outPosition, int length, boolean[] outClipSnapState);

    private static native void native_readWaveform(long nativeObj, long from, float samplesPerPixel, byte[] buffer, int offset);
}
