/*
 * Stand-in for the native multitrack audio editor of libfc (its mixer plays through SDL2 and
 * decodes through ffmpeg), which can't be had here: a Robolectric shadow of
 * com.bravetro.fclib.audio.MultiTrack that keeps the tracks and their clips in Java, with every
 * position and length in samples at the multitrack's sample rate.
 * Rules: clips on a track never overlap and start within [0, maxDuration) (when prepared with a
 * maximum, the project's length), and may run on past its end; with CLIP_SNAP_MODE_ENABLED a clip
 * that is added or moved lands in the free stretch nearest to the asked position, other snap modes
 * take the position as it is or fail; trimming stops at the neighbouring clips and keeps at least
 * one sample, and a clip longer than its source repeats the source; locked tracks refuse every
 * edit. Clip edits can be undone. A new multitrack and an empty saved state hold DEFAULT_TRACKS
 * empty tracks.
 * There is no sound device: playback only runs the position clock.
 */
package fclibstub;

import android.util.Log;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.Config;
import com.bravetro.fclib.audio.MultiTrack;
import com.bravetro.fclib.audio.Track;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

@Implements(MultiTrack.class)
public class ShadowMultiTrack {

    static final int DEFAULT_TRACKS = 3;

    @RealObject
    private MultiTrack realMultiTrack;

    static final class ClipState {
        int id;
        String name;
        int type;
        String source;
        long position;
        long startOffset;
        long duration;
        long sourceDuration;
        int error;

        long end() {
            return position + duration;
        }

        ClipState copy() {
            ClipState c = new ClipState();
            c.id = id;
            c.name = name;
            c.type = type;
            c.source = source;
            c.position = position;
            c.startOffset = startOffset;
            c.duration = duration;
            c.sourceDuration = sourceDuration;
            c.error = error;
            return c;
        }
    }

    static final class TrackState {
        final int id;
        float volume = 1f;
        boolean muted;
        boolean locked;
        List<ClipState> clips = new ArrayList<>();

        TrackState(int id) {
            this.id = id;
        }

        ClipState clip(int clipId) {
            for (ClipState c : clips) {
                if (c.id == clipId) {
                    return c;
                }
            }
            return null;
        }
    }

    /** What a Clip handle points at: the clip with that id in the multitrack, else the clip as last seen. */
    static final class ClipRef {
        final Engine engine;
        final ClipState last;

        ClipRef(Engine engine, ClipState last) {
            this.engine = engine;
            this.last = last;
        }

        ClipState clip() {
            ClipState c = engine.find(last.id);
            return c != null ? c : last;
        }
    }

    static final class Engine {
        private final WeakReference<MultiTrack> owner;
        volatile boolean callbacks;
        int sampleRate = 44100;
        int channels = 2;
        long maxDuration;
        long projectId;
        boolean masterMuted;
        int nextClipId = 1;
        final List<TrackState> tracks = new ArrayList<>();
        private final Deque<List<List<ClipState>>> undo = new ArrayDeque<>();
        private final Deque<List<List<ClipState>>> redo = new ArrayDeque<>();
        private boolean snapped;
        private boolean playing;
        private long playPosition;
        private long playStart;

        Engine(MultiTrack owner) {
            this.owner = new WeakReference<>(owner);
            reset();
        }

        private void reset() {
            tracks.clear();
            for (int i = 0; i < DEFAULT_TRACKS; i++) {
                tracks.add(new TrackState(i));
            }
            undo.clear();
            redo.clear();
        }

        void fire(String name, Object... args) {
            if (callbacks) {
                AudioFiles.callback(owner.get(), name, args);
            }
        }

        synchronized TrackState track(int trackId) {
            for (TrackState t : tracks) {
                if (t.id == trackId) {
                    return t;
                }
            }
            return null;
        }

        synchronized int trackIndex(int trackId) {
            return tracks.indexOf(track(trackId));
        }

        synchronized TrackState trackOf(int clipId) {
            for (TrackState t : tracks) {
                if (t.clip(clipId) != null) {
                    return t;
                }
            }
            return null;
        }

        synchronized ClipState find(int clipId) {
            TrackState t = trackOf(clipId);
            return t == null ? null : t.clip(clipId);
        }

        /** Project audio (type 0) is named relative to the project's audio folder, library audio by its path. */
        synchronized File sourceFile(ClipState c) {
            if (c.type == MultiTrack.LIB_AUDIO_TYPE) {
                return new File(c.source);
            }
            return new File(Config.getSpacePath(), "projects/p" + projectId + "/audio/" + c.source);
        }

        long toSamples(AudioFiles.Peaks peaks) {
            return Math.round((double) peaks.frames * sampleRate / peaks.sampleRate);
        }

        // ---- placement rules

        /** Start for length samples on t at or nearest to wanted, or -1 when no free stretch holds them. */
        private long place(TrackState t, int skipClipId, long wanted, long length, boolean snap) {
            long best = -1;
            long gapStart = 0;
            for (ClipState c : t.clips) {
                if (c.id != skipClipId) {
                    best = nearer(best, fit(gapStart, c.position, wanted, length, snap), wanted);
                    gapStart = Math.max(gapStart, c.end());
                }
            }
            // The last stretch is open, as a clip may run on past the end, but the clip starts
            // before the end: a snap moves a later start back to the last sample.
            long last = fit(gapStart, Long.MAX_VALUE, wanted, length, snap);
            if (maxDuration > 0 && last >= maxDuration) {
                last = snap && gapStart < maxDuration ? maxDuration - 1 : -1;
            }
            return nearer(best, last, wanted);
        }

        private static long fit(long from, long to, long wanted, long length, boolean snap) {
            if (length <= 0 || to - from < length) {
                return -1;
            }
            if (snap) {
                return Math.max(from, Math.min(wanted, to - length));
            }
            return wanted >= from && wanted <= to - length ? wanted : -1;
        }

        private static long nearer(long a, long b, long wanted) {
            if (a < 0 || (b >= 0 && Math.abs(b - wanted) < Math.abs(a - wanted))) {
                return b;
            }
            return a;
        }

        private static void insert(TrackState t, ClipState c) {
            t.clips.add(c);
            t.clips.sort(Comparator.comparingLong(x -> x.position));
        }

        private long trimStartBound(TrackState t, ClipState c, long position) {
            long lo = 0;
            for (ClipState o : t.clips) {
                if (o != c && o.end() <= c.position) {
                    lo = Math.max(lo, o.end());
                }
            }
            return Math.max(lo, Math.min(position, c.end() - 1));
        }

        private long trimEndBound(TrackState t, ClipState c, long position) {
            long hi = Long.MAX_VALUE;
            for (ClipState o : t.clips) {
                if (o != c && o.position >= c.end()) {
                    hi = Math.min(hi, o.position);
                }
            }
            return Math.min(hi, Math.max(position, c.position + 1));
        }

        /** Tells of a snap only when it starts, so the caller's feedback plays once per snap. */
        private void snapFeedback(boolean snappedNow, boolean[] out) {
            if (out != null && out.length > 0) {
                out[0] = snappedNow && !snapped;
            }
            snapped = snappedNow;
        }

        synchronized void clearSnapState() {
            snapped = false;
        }

        // ---- history

        private List<List<ClipState>> snapshot() {
            List<List<ClipState>> s = new ArrayList<>();
            for (TrackState t : tracks) {
                s.add(copyOf(t.clips));
            }
            return s;
        }

        private static List<ClipState> copyOf(List<ClipState> clips) {
            List<ClipState> copy = new ArrayList<>();
            for (ClipState c : clips) {
                copy.add(c.copy());
            }
            return copy;
        }

        private void remember() {
            undo.push(snapshot());
            redo.clear();
        }

        synchronized boolean canUndo() {
            return !undo.isEmpty();
        }

        synchronized boolean canRedo() {
            return !redo.isEmpty();
        }

        /** Steps back (or forward) one clip edit; returns whether there was one. */
        private synchronized boolean step(Deque<List<List<ClipState>>> from, Deque<List<List<ClipState>>> to) {
            if (from.isEmpty()) {
                return false;
            }
            to.push(snapshot());
            List<List<ClipState>> s = from.pop();
            for (int i = 0; i < s.size() && i < tracks.size(); i++) {
                tracks.get(i).clips = copyOf(s.get(i));
            }
            return true;
        }

        void undoOrRedo(boolean isUndo) {
            if (isUndo ? step(undo, redo) : step(redo, undo)) {
                int[] indices;
                synchronized (this) {
                    indices = new int[tracks.size()];
                    for (int i = 0; i < indices.length; i++) {
                        indices[i] = i;
                    }
                }
                fire("onTracksChanged", (Object) indices);
                fire("onHistoryChanged", canUndo(), canRedo());
            }
        }

        boolean edited(boolean result) {
            if (result) {
                fire("onHistoryChanged", canUndo(), canRedo());
            }
            return result;
        }

        // ---- clip edits

        synchronized boolean addClip(int trackId, long position, ClipState clip, int snapMode) {
            TrackState t = track(trackId);
            if (t == null || t.locked || clip == null || find(clip.id) != null) {
                return false;
            }
            long start = place(t, -1, position, clip.duration, snapMode == MultiTrack.CLIP_SNAP_MODE_ENABLED);
            if (start < 0) {
                return false;
            }
            remember();
            clip.position = start;
            insert(t, clip);
            return true;
        }

        synchronized boolean moveClip(int srcTrackId, int clipId, int dstTrackId, long position, int snapMode) {
            TrackState from = track(srcTrackId);
            TrackState to = track(dstTrackId);
            ClipState c = from == null ? null : from.clip(clipId);
            if (c == null || to == null || from.locked || to.locked) {
                return false;
            }
            long start = place(to, clipId, position, c.duration, snapMode == MultiTrack.CLIP_SNAP_MODE_ENABLED);
            if (start < 0) {
                return false;
            }
            if (from != to || start != c.position) {
                remember();
                from.clips.remove(c);
                c.position = start;
                insert(to, c);
            }
            return true;
        }

        /** Where moving (or adding) c to dstTrackId at position would land: out = {start, end, length}. */
        synchronized boolean previewMove(TrackState from, ClipState c, int dstTrackId, long position,
                                         long[] out, boolean[] outSnap) {
            TrackState to = track(dstTrackId);
            long start = -1;
            if (c != null && to != null && !to.locked && (from == null || !from.locked)) {
                start = place(to, c.id, position, c.duration, true);
            }
            if (out != null && out.length >= 3) {
                out[0] = start < 0 ? position : start;
                out[2] = start < 0 ? 0 : c.duration;
                out[1] = out[0] + out[2];
            }
            snapFeedback(start >= 0 && start != position, outSnap);
            return start >= 0;
        }

        /** The start (or end) that trimming to position would give, or a negative error code. */
        synchronized long previewTrim(int trackId, int clipId, long position, boolean start, boolean[] outSnap) {
            TrackState t = track(trackId);
            ClipState c = t == null ? null : t.clip(clipId);
            if (t == null) {
                return Common.ERROR_TRACK_NOT_FOUND;
            } else if (c == null) {
                return Common.ERROR_CLIP_NOT_FOUND;
            } else if (t.locked) {
                return Common.ERROR_TRACK_LOCKED;
            }
            long bound = start ? trimStartBound(t, c, position) : trimEndBound(t, c, position);
            snapFeedback(bound != position, outSnap);
            return bound;
        }

        synchronized boolean trim(int trackId, int clipId, long position, boolean start) {
            TrackState t = track(trackId);
            ClipState c = t == null ? null : t.clip(clipId);
            if (c == null || t.locked) {
                return false;
            }
            long bound = start ? trimStartBound(t, c, position) : trimEndBound(t, c, position);
            if (bound != (start ? c.position : c.end())) {
                remember();
                if (start) {
                    c.startOffset += bound - c.position;
                    c.duration -= bound - c.position;
                    c.position = bound;
                } else {
                    c.duration = bound - c.position;
                }
            }
            return true;
        }

        synchronized boolean slice(int trackId, int clipId, long position) {
            TrackState t = track(trackId);
            ClipState c = t == null ? null : t.clip(clipId);
            if (c == null || t.locked || position <= c.position || position >= c.end()) {
                return false;
            }
            remember();
            ClipState tail = c.copy();
            tail.id = nextClipId++;
            tail.position = position;
            tail.startOffset += position - c.position;
            tail.duration = c.end() - position;
            c.duration = position - c.position;
            insert(t, tail);
            return true;
        }

        synchronized boolean remove(int trackId, int clipId) {
            TrackState t = track(trackId);
            ClipState c = t == null ? null : t.clip(clipId);
            if (c == null || t.locked) {
                return false;
            }
            remember();
            t.clips.remove(c);
            return true;
        }

        /** A new clip of the audio file at path, on no track yet; null when it can't be decoded. */
        ClipState createClip(String path, int type) {
            ClipState c = new ClipState();
            c.type = type;
            c.source = path;
            File file = sourceFile(c);
            try {
                AudioFiles.Peaks peaks = AudioFiles.peaks(file);
                c.sourceDuration = toSamples(peaks);
            } catch (AudioFiles.AudioException e) {
                Log.w("MultiTrack", "createClip() -> " + e.getMessage() + " (" + e.code + ")");
                return null;
            }
            if (c.sourceDuration <= 0) {
                return null;
            }
            c.duration = c.sourceDuration;
            String name = file.getName();
            c.name = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
            synchronized (this) {
                c.id = nextClipId++;
            }
            return c;
        }

        synchronized ClipState cloneClip(int trackId, int clipId) {
            TrackState t = track(trackId);
            ClipState c = t == null ? null : t.clip(clipId);
            if (c == null) {
                return null;
            }
            ClipState copy = c.copy();
            copy.id = nextClipId++;
            return copy;
        }

        // ---- waveforms

        /** count peaks of the source of c from source sample from, samplesPerValue apart; or an error code. */
        int readSourceWaveform(ClipState c, long from, float samplesPerValue, byte[] buffer, int count) {
            try {
                AudioFiles.Peaks peaks = AudioFiles.peaks(sourceFile(c));
                double ratio = (double) peaks.sampleRate / sampleRate;
                return peaks.read(from * ratio, samplesPerValue * ratio, buffer, count);
            } catch (AudioFiles.AudioException e) {
                return e.code;
            }
        }

        /** The mix of the unmuted tracks: per value the loudest clip peak under it, times its track volume. */
        void readWaveform(long from, float samplesPerValue, byte[] buffer, int count) {
            count = Math.min(count, buffer.length);
            Arrays.fill(buffer, 0, count, (byte) 0);
            List<ClipState> clips = new ArrayList<>();
            List<Float> volumes = new ArrayList<>();
            synchronized (this) {
                for (TrackState t : tracks) {
                    for (ClipState c : t.muted ? new ArrayList<ClipState>() : t.clips) {
                        if (c.end() > from && c.position < from + count * samplesPerValue) {
                            clips.add(c.copy());
                            volumes.add(t.volume);
                        }
                    }
                }
            }
            for (int k = 0; k < clips.size(); k++) {
                ClipState c = clips.get(k);
                AudioFiles.Peaks peaks;
                try {
                    peaks = AudioFiles.peaks(sourceFile(c));
                } catch (AudioFiles.AudioException e) {
                    continue;
                }
                double ratio = (double) peaks.sampleRate / sampleRate;
                for (int i = 0; i < count; i++) {
                    long a = Math.max(c.position, (long) (from + i * samplesPerValue));
                    long b = Math.min(c.end(), (long) (from + (i + 1) * samplesPerValue));
                    if (b <= a) {
                        continue;
                    }
                    long src = Math.floorMod(c.startOffset + a - c.position, c.sourceDuration);
                    long len = b - a;
                    int v;
                    if (len >= c.sourceDuration) {
                        v = peaks.peak(0, peaks.frames);
                    } else if (src + len <= c.sourceDuration) {
                        v = peaks.peak((long) (src * ratio), Math.max((long) (src * ratio) + 1, (long) ((src + len) * ratio)));
                    } else {
                        v = Math.max(peaks.peak((long) (src * ratio), peaks.frames),
                                peaks.peak(0, (long) ((src + len - c.sourceDuration) * ratio) + 1));
                    }
                    v = Math.min(255, Math.round(v * volumes.get(k)));
                    buffer[i] = (byte) Math.max(buffer[i] & 0xFF, v);
                }
            }
        }

        // ---- playback clock

        synchronized long playbackPosition() {
            if (!playing) {
                return playPosition;
            }
            long p = playPosition + (System.nanoTime() - playStart) * sampleRate / 1000000000L;
            return maxDuration > 0 ? Math.min(p, maxDuration) : p;
        }

        synchronized void setPlaying(boolean play) {
            playPosition = playbackPosition();
            playStart = System.nanoTime();
            playing = play;
        }

        synchronized boolean isPlaying() {
            return playing;
        }

        synchronized void seek(long position) {
            playPosition = position;
            playStart = System.nanoTime();
        }

        // ---- saved state

        synchronized String save() {
            try {
                JSONArray ts = new JSONArray();
                for (TrackState t : tracks) {
                    JSONArray cs = new JSONArray();
                    for (ClipState c : t.clips) {
                        cs.put(new JSONObject().put("id", c.id).put("name", c.name).put("type", c.type)
                                .put("source", c.source).put("position", c.position)
                                .put("startOffset", c.startOffset).put("duration", c.duration)
                                .put("sourceDuration", c.sourceDuration));
                    }
                    ts.put(new JSONObject().put("id", t.id).put("volume", t.volume).put("muted", t.muted)
                            .put("locked", t.locked).put("clips", cs));
                }
                return new JSONObject().put("nextClipId", nextClipId).put("masterMuted", masterMuted)
                        .put("tracks", ts).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        void load(String state) {
            fire("onLoadTracksStarted");
            synchronized (this) {
                reset();
                if (state != null && !state.isEmpty()) {
                    try {
                        JSONObject o = new JSONObject(state);
                        JSONArray ts = o.getJSONArray("tracks");
                        tracks.clear();
                        for (int i = 0; i < ts.length(); i++) {
                            JSONObject to = ts.getJSONObject(i);
                            TrackState t = new TrackState(to.getInt("id"));
                            t.volume = (float) to.getDouble("volume");
                            t.muted = to.getBoolean("muted");
                            t.locked = to.getBoolean("locked");
                            JSONArray cs = to.getJSONArray("clips");
                            for (int j = 0; j < cs.length(); j++) {
                                JSONObject co = cs.getJSONObject(j);
                                ClipState c = new ClipState();
                                c.id = co.getInt("id");
                                c.name = co.getString("name");
                                c.type = co.getInt("type");
                                c.source = co.getString("source");
                                c.position = co.getLong("position");
                                c.startOffset = co.getLong("startOffset");
                                c.duration = co.getLong("duration");
                                c.sourceDuration = co.getLong("sourceDuration");
                                c.error = sourceFile(c).isFile() ? 0 : Common.ERROR_FILE_NOT_FOUND;
                                t.clips.add(c);
                            }
                            tracks.add(t);
                        }
                        nextClipId = o.getInt("nextClipId");
                        masterMuted = o.getBoolean("masterMuted");
                    } catch (JSONException e) {
                        Log.e("MultiTrack", "loadState() -> unreadable state, starting empty", e);
                        reset();
                    }
                }
            }
            fire("onLoadTracksProgress", 100);
            fire("onLoadTracksEnded");
        }
    }

    static Engine engine(long nativeObj) {
        return NativeHandles.get(nativeObj, Engine.class);
    }

    private static ClipState clip(long clipNativeObj) {
        ClipRef ref = NativeHandles.get(clipNativeObj, ClipRef.class);
        return ref == null ? null : ref.clip();
    }

    private static long handle(Engine e, ClipState c) {
        return c == null ? 0 : NativeHandles.put(new ClipRef(e, c));
    }

    @Implementation
    protected static void finalizer(long nativeObj) {
        NativeHandles.remove(nativeObj);
    }

    @Implementation
    protected long native_init() {
        return NativeHandles.put(new Engine(realMultiTrack));
    }

    @Implementation
    protected long native_addCallback(long nativeObj) {
        engine(nativeObj).callbacks = true;
        return nativeObj;
    }

    @Implementation
    protected static void native_removeCallback(long nativeObj, long nativeMultiTrackCallback) {
        Engine e = engine(nativeObj);
        if (e != null) {
            e.callbacks = false;
        }
    }

    @Implementation
    protected static boolean native_prepare(long nativeObj, int sampleRate, int channels, long maxDuration) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            e.sampleRate = sampleRate;
            e.channels = channels;
            e.maxDuration = maxDuration;
        }
        return true;
    }

    @Implementation
    protected static boolean native_acquireResources(long nativeObj) {
        return true;
    }

    @Implementation
    protected static boolean native_releaseResources(long nativeObj, boolean resetMultiTrack) {
        engine(nativeObj).setPlaying(false);
        return true;
    }

    @Implementation
    protected static void native_setProjectId(long nativeObj, long projectId) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            e.projectId = projectId;
        }
    }

    @Implementation
    protected static String native_saveState(long nativeObj) {
        return engine(nativeObj).save();
    }

    @Implementation
    protected static void native_loadState(long nativeObj, String path) {
        engine(nativeObj).load(path);
    }

    @Implementation
    protected static boolean native_isUndoable(long nativeObj) {
        return engine(nativeObj).canUndo();
    }

    @Implementation
    protected static boolean native_isRedoable(long nativeObj) {
        return engine(nativeObj).canRedo();
    }

    @Implementation
    protected static void native_undo(long nativeObj) {
        engine(nativeObj).undoOrRedo(true);
    }

    @Implementation
    protected static void native_redo(long nativeObj) {
        engine(nativeObj).undoOrRedo(false);
    }

    @Implementation
    protected static int native_getSampleRate(long nativeObj) {
        return engine(nativeObj).sampleRate;
    }

    @Implementation
    protected static int native_getChannels(long nativeObj) {
        return engine(nativeObj).channels;
    }

    @Implementation
    protected static long native_getMaxDuration(long nativeObj) {
        return engine(nativeObj).maxDuration;
    }

    @Implementation
    protected static long native_getDuration(long nativeObj) {
        Engine e = engine(nativeObj);
        long duration = 0;
        synchronized (e) {
            for (TrackState t : e.tracks) {
                for (ClipState c : t.clips) {
                    duration = Math.max(duration, c.end());
                }
            }
        }
        return duration;
    }

    @Implementation
    protected static long native_getPlaybackPosition(long nativeObj) {
        return engine(nativeObj).playbackPosition();
    }

    @Implementation
    protected static boolean native_isPlaying(long nativeObj) {
        return engine(nativeObj).isPlaying();
    }

    @Implementation
    protected static void native_startPlayback(long nativeObj) {
        engine(nativeObj).setPlaying(true);
    }

    @Implementation
    protected static void native_pausePlayback(long nativeObj) {
        engine(nativeObj).setPlaying(false);
    }

    @Implementation
    protected static void native_seek(long nativeObj, long position, boolean realtime) {
        engine(nativeObj).seek(position);
    }

    @Implementation
    protected static void native_setMasterMuted(long nativeObj, boolean muted) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            e.masterMuted = muted;
        }
    }

    @Implementation
    protected static boolean native_isMasterMuted(long nativeObj) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            return e.masterMuted;
        }
    }

    @Implementation
    protected static boolean native_isEmpty(long nativeObj) {
        return native_getDuration(nativeObj) == 0;
    }

    @Implementation
    protected static boolean native_setTrackVolume(long nativeObj, int trackId, float volume) {
        TrackState t = engine(nativeObj).track(trackId);
        if (t != null) {
            t.volume = volume;
        }
        return t != null;
    }

    @Implementation
    protected static boolean native_setTrackMuted(long nativeObj, int trackId, boolean muted) {
        TrackState t = engine(nativeObj).track(trackId);
        if (t != null) {
            t.muted = muted;
        }
        return t != null;
    }

    @Implementation
    protected static boolean native_isTrackMuted(long nativeObj, int trackId) {
        TrackState t = engine(nativeObj).track(trackId);
        return t != null && t.muted;
    }

    @Implementation
    protected static boolean native_setTrackLocked(long nativeObj, int trackId, boolean locked) {
        TrackState t = engine(nativeObj).track(trackId);
        if (t != null) {
            t.locked = locked;
        }
        return t != null;
    }

    @Implementation
    protected static boolean native_isTrackLocked(long nativeObj, int trackId) {
        TrackState t = engine(nativeObj).track(trackId);
        return t != null && t.locked;
    }

    @Implementation
    protected static int native_getTracksCount(long nativeObj) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            return e.tracks.size();
        }
    }

    @Implementation
    protected static int native_getTrackIdByIndex(long nativeObj, int trackIndex) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            return trackIndex >= 0 && trackIndex < e.tracks.size() ? e.tracks.get(trackIndex).id : -1;
        }
    }

    @Implementation
    protected static int native_getTrackIndexById(long nativeObj, int trackId) {
        return engine(nativeObj).trackIndex(trackId);
    }

    @Implementation
    protected static int native_getTrackIdByClipId(long nativeObj, int clipId) {
        TrackState t = engine(nativeObj).trackOf(clipId);
        return t == null ? -1 : t.id;
    }

    @Implementation
    protected static boolean native_getTrackById(long nativeObj, int trackId, Track track) {
        return fill(engine(nativeObj).track(trackId), track);
    }

    @Implementation
    protected static boolean native_getTrackByIndex(long nativeObj, int trackIndex, Track track) {
        Engine e = engine(nativeObj);
        return fill(e.track(native_getTrackIdByIndex(nativeObj, trackIndex)), track);
    }

    /** Sets the fields of track as the native side does through JNI. */
    private static boolean fill(TrackState t, Track track) {
        if (t == null) {
            return false;
        }
        try {
            set(track, "mId", t.id);
            set(track, "mVolume", t.volume);
            set(track, "mMuted", t.muted);
            set(track, "mLocked", t.locked);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        return true;
    }

    private static void set(Track track, String name, Object value) throws ReflectiveOperationException {
        Field field = Track.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(track, value);
    }

    @Implementation
    protected static boolean native_addTrack(long nativeObj, String type) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            int id = 0;
            for (TrackState t : e.tracks) {
                id = Math.max(id, t.id + 1);
            }
            e.tracks.add(new TrackState(id));
        }
        return true;
    }

    @Implementation
    protected static int native_getTrackClipsCount(long nativeObj, int trackId) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            TrackState t = e.track(trackId);
            return t == null ? 0 : t.clips.size();
        }
    }

    @Implementation
    protected static int native_getTrackClipId(long nativeObj, int trackId, int clipIndex) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            TrackState t = e.track(trackId);
            return t == null || clipIndex < 0 || clipIndex >= t.clips.size() ? -1 : t.clips.get(clipIndex).id;
        }
    }

    @Implementation
    protected static int native_getTrackClipIndex(long nativeObj, int trackId, int clipId) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            TrackState t = e.track(trackId);
            return t == null ? -1 : t.clips.indexOf(t.clip(clipId));
        }
    }

    @Implementation
    protected static long native_getTrackClipByIndex(long nativeObj, int trackId, int clipIndex) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            TrackState t = e.track(trackId);
            return t == null || clipIndex < 0 || clipIndex >= t.clips.size() ? 0 : handle(e, t.clips.get(clipIndex));
        }
    }

    @Implementation
    protected static long native_getTrackClipById(long nativeObj, int trackId, int clipId) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            TrackState t = e.track(trackId);
            return t == null ? 0 : handle(e, t.clip(clipId));
        }
    }

    @Implementation
    protected static long native_createClip(long nativeObj, String path, int clipType) {
        Engine e = engine(nativeObj);
        return handle(e, e.createClip(path, clipType));
    }

    /** The created clip needs no freeing here; if no track took it, it is simply dropped. */
    @Implementation
    protected static void native_releaseCreateClip(long nativeObj, long clipNativeObj) {
    }

    @Implementation
    protected static long native_cloneClip(long nativeObj, int trackId, int clipId) {
        Engine e = engine(nativeObj);
        return handle(e, e.cloneClip(trackId, clipId));
    }

    @Implementation
    protected static boolean native_addClip(long nativeObj, int trackId, long position, long clipNativeObj, int snapMode) {
        Engine e = engine(nativeObj);
        return e.edited(e.addClip(trackId, position, clip(clipNativeObj), snapMode));
    }

    @Implementation
    protected static boolean native_moveClip(long nativeObj, int srcTrackId, int srcClipId, int dstTrackId, long position, int snapMode) {
        Engine e = engine(nativeObj);
        return e.edited(e.moveClip(srcTrackId, srcClipId, dstTrackId, position, snapMode));
    }

    @Implementation
    protected static boolean native_trimClipStartPosition(long nativeObj, int trackId, int clipId, long position) {
        Engine e = engine(nativeObj);
        return e.edited(e.trim(trackId, clipId, position, true));
    }

    @Implementation
    protected static boolean native_trimClipEndPosition(long nativeObj, int trackId, int clipId, long position) {
        Engine e = engine(nativeObj);
        return e.edited(e.trim(trackId, clipId, position, false));
    }

    @Implementation
    protected static boolean native_sliceClip(long nativeObj, int trackId, int clipId, long position) {
        Engine e = engine(nativeObj);
        return e.edited(e.slice(trackId, clipId, position));
    }

    @Implementation
    protected static boolean native_removeClip(long nativeObj, int trackId, int clipId) {
        Engine e = engine(nativeObj);
        return e.edited(e.remove(trackId, clipId));
    }

    @Implementation
    protected static void native_previewClearClipSnapState(long nativeObj) {
        engine(nativeObj).clearSnapState();
    }

    @Implementation
    protected static long native_previewTrimClipStart(long nativeObj, int trackId, int clipId, long position, int snapMode, boolean[] outClipSnapState) {
        return engine(nativeObj).previewTrim(trackId, clipId, position, true, outClipSnapState);
    }

    @Implementation
    protected static long native_previewTrimClipEnd(long nativeObj, int trackId, int clipId, long position, int snapMode, boolean[] outClipSnapState) {
        return engine(nativeObj).previewTrim(trackId, clipId, position, false, outClipSnapState);
    }

    /** audioOperation (the callers pass the clip's end there), options and length are not needed: the clip keeps its length. */
    @Implementation
    protected static boolean native_previewMoveClip(long nativeObj, int srcTrackId, int srcClipId, int dstTrackId, long position,
                                                    long audioOperation, int options, long[] outPosition, int length, boolean[] outClipSnapState) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            TrackState from = e.track(srcTrackId);
            return e.previewMove(from, from == null ? null : from.clip(srcClipId), dstTrackId, position, outPosition, outClipSnapState);
        }
    }

    @Implementation
    protected static boolean native_previewMoveClip(long nativeObj, long clipNativeObj, int dstTrackId, long position,
                                                    long audioOperation, int options, long[] outPosition, int length, boolean[] outClipSnapState) {
        Engine e = engine(nativeObj);
        synchronized (e) {
            ClipState c = clip(clipNativeObj);
            return e.previewMove(c == null ? null : e.trackOf(c.id), c, dstTrackId, position, outPosition, outClipSnapState);
        }
    }

    /** The last argument, named offset, is the number of values the callers want. */
    @Implementation
    protected static void native_readWaveform(long nativeObj, long from, float samplesPerPixel, byte[] buffer, int offset) {
        engine(nativeObj).readWaveform(from, samplesPerPixel, buffer, offset);
    }
}
