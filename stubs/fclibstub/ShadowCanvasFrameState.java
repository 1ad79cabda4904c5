/*
 * Stand-in for the native canvas frame state of the engine (libfc), which can't be had here: a
 * Robolectric shadow of com.bravetro.fclib.canvas.CanvasFrameState. It keeps the active frame and
 * layer, the visible layers and the onion settings, and from them the three image groups the
 * canvas draws: bottom (background, visible layers below the active one, then onion images),
 * the draw layer (the active layer) and top (visible layers above it). A group is dirty when its
 * content changed since the caller last took it (isXDirty(true), getBottomImages(true),
 * getTopImages()).
 */
package fclibstub;

import com.bravetro.fclib.canvas.CanvasFrameState;
import com.bravetro.fclib.canvas.OnionSettings;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.io.ImageInfo;
import com.bravetro.fclib.layers.Layer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(CanvasFrameState.class)
public class ShadowCanvasFrameState {

    static final class State {
        boolean saved = true;
        long frameId;
        Layer active;
        Layer[] visible = new Layer[0];
        boolean onionEnabled;
        OnionSettings onion = new OnionSettings();
        long[] before;
        long[] after;
        boolean drawDirty = true;
        boolean bottomDirty = true;
        boolean topDirty = true;
        String drawKey;
        String bottomKey;
        String topKey;

        int activePosition() {
            for (int i = 0; i < visible.length; i++) {
                if (active != null && visible[i].id == active.id) {
                    return i;
                }
            }
            return -1;
        }

        ImageInfo[] bottom() {
            List<ImageInfo> images = new ArrayList<>();
            images.add(new ImageInfo(frameId, FramesManager.MAIN_BACKGROUND_LAYER_ID, 1f));
            int split = activePosition();
            for (int i = 0; i < (split < 0 ? visible.length : split); i++) {
                images.add(new ImageInfo(frameId, visible[i].id, visible[i].opacity));
            }
            if (onionEnabled && frameId > 0) {
                onion(images, before, onion.before, ImageInfo.ONION_TYPE_BEFORE, true);
                onion(images, after, onion.after, ImageInfo.ONION_TYPE_AFTER, false);
            }
            return images.toArray(new ImageInfo[0]);
        }

        /**
         * Onion frames fade from startOpacity next to the active frame to endOpacity at the
         * farthest one: before[] ends with the nearest frame, after[] starts with it.
         */
        private void onion(List<ImageInfo> images, long[] frameIds, OnionSettings.Settings settings,
                           int type, boolean nearestLast) {
            if (frameIds == null || settings == null) {
                return;
            }
            int count = frameIds.length;
            for (int i = 0; i < count; i++) {
                if (frameIds[i] <= 0) {
                    continue;
                }
                int distance = nearestLast ? count - 1 - i : i;
                float opacity = count <= 1 ? settings.startOpacity : settings.startOpacity
                        + (settings.endOpacity - settings.startOpacity) * distance / (count - 1);
                if (OnionSettings.DRAW_MODE_BY_FRAME == onion.drawMode) {
                    for (Layer layer : visible) {
                        images.add(new ImageInfo(frameIds[i], layer.id, opacity * layer.opacity, type));
                    }
                } else if (active != null) {
                    images.add(new ImageInfo(frameIds[i], active.id, opacity * active.opacity, type));
                }
            }
        }

        ImageInfo[] top() {
            int split = activePosition();
            if (split < 0 || split == visible.length - 1) {
                return null;
            }
            ImageInfo[] images = new ImageInfo[visible.length - split - 1];
            for (int i = 0; i < images.length; i++) {
                Layer layer = visible[split + 1 + i];
                images[i] = new ImageInfo(frameId, layer.id, layer.opacity);
            }
            return images;
        }

        static String key(ImageInfo[] images) {
            if (images == null) {
                return "";
            }
            StringBuilder key = new StringBuilder();
            for (ImageInfo info : images) {
                key.append(info.frameId).append('/').append(info.layerId).append('/')
                        .append(info.opacity).append('/').append(info.onionType).append(';');
            }
            return key.toString();
        }

        /** Marks each group whose content differs from what it was; true when any changed. */
        boolean update(boolean force) {
            String newDraw = frameId + "/" + (active == null ? "-" : active.id + "/" + active.visible);
            String newBottom = key(bottom());
            String newTop = key(top());
            boolean changed = force || !newDraw.equals(drawKey) || !newBottom.equals(bottomKey)
                    || !newTop.equals(topKey);
            drawDirty |= force || !newDraw.equals(drawKey);
            bottomDirty |= force || !newBottom.equals(bottomKey);
            topDirty |= force || !newTop.equals(topKey);
            drawKey = newDraw;
            bottomKey = newBottom;
            topKey = newTop;
            return changed;
        }
    }

    static State state(long handle) {
        return NativeHandles.get(handle, State.class);
    }

    private static Layer copy(Layer layer) {
        return layer == null ? null : ShadowLayersManager.copy(layer);
    }

    @Implementation
    protected static long native_init() {
        State state = new State();
        state.update(true);
        return NativeHandles.put(state);
    }

    @Implementation
    protected static void finalizer(long nativeObj) {
        NativeHandles.remove(nativeObj);
    }

    @Implementation
    protected static synchronized boolean native_isSaved(long nativeObj) {
        return state(nativeObj).saved;
    }

    @Implementation
    protected static synchronized void native_setSaved(long nativeObj, boolean isSaved) {
        state(nativeObj).saved = isSaved;
    }

    @Implementation
    protected static synchronized boolean native_setFrameId(long nativeObj, long frameId) {
        State state = state(nativeObj);
        if (state.frameId == frameId) {
            return false;
        }
        state.frameId = frameId;
        state.update(false);
        return true;
    }

    @Implementation
    protected static synchronized boolean native_updateLayers(long nativeObj, boolean force, Layer activeLayer, Layer[] layers) {
        State state = state(nativeObj);
        state.active = copy(activeLayer);
        state.visible = new Layer[layers == null ? 0 : layers.length];
        for (int i = 0; i < state.visible.length; i++) {
            state.visible[i] = copy(layers[i]);
        }
        return state.update(force);
    }

    @Implementation
    protected static synchronized boolean native_updateLayerOpacity(long nativeObj, int layerId, float opacity) {
        State state = state(nativeObj);
        boolean changed = false;
        if (state.active != null && state.active.id == layerId && state.active.opacity != opacity) {
            state.active.opacity = opacity;
            changed = true;
        }
        for (Layer layer : state.visible) {
            if (layer.id == layerId) {
                layer.opacity = opacity;
            }
        }
        return state.update(false) || changed;
    }

    @Implementation
    protected static synchronized boolean native_setOnionEnabled(long nativeObj, boolean enabled) {
        State state = state(nativeObj);
        if (state.onionEnabled == enabled) {
            return false;
        }
        state.onionEnabled = enabled;
        state.update(false);
        return true;
    }

    private static OnionSettings copy(OnionSettings settings) {
        OnionSettings copy = new OnionSettings();
        copy.drawMode = settings.drawMode;
        copy.traditionalColorEnabled = settings.traditionalColorEnabled;
        copy.before = copy(settings.before);
        copy.after = copy(settings.after);
        return copy;
    }

    private static OnionSettings.Settings copy(OnionSettings.Settings settings) {
        OnionSettings.Settings copy = new OnionSettings.Settings();
        copy.frameCount = settings.frameCount;
        copy.skipFrames = settings.skipFrames;
        copy.startOpacity = settings.startOpacity;
        copy.endOpacity = settings.endOpacity;
        return copy;
    }

    @Implementation
    protected static synchronized boolean native_setOnionSettings(long nativeObj, OnionSettings onionSettings) {
        if (onionSettings == null) {
            return false;
        }
        State state = state(nativeObj);
        state.onion = copy(onionSettings);
        return state.update(false);
    }

    @Implementation
    protected static synchronized OnionSettings native_getOnionSettings(long nativeObj) {
        return copy(state(nativeObj).onion);
    }

    /**
     * True when the onion images must be redrawn: the ids changed, or the onion settings or switch
     * changed the bottom group since the canvas last took it.
     */
    @Implementation
    protected static synchronized boolean native_setOnionFrameIds(long nativeObj, long[] before, long[] after) {
        State state = state(nativeObj);
        if (Arrays.equals(state.before, before) && Arrays.equals(state.after, after)) {
            return state.bottomDirty;
        }
        state.before = before == null ? null : before.clone();
        state.after = after == null ? null : after.clone();
        state.update(false);
        return true;
    }

    @Implementation
    protected static synchronized boolean native_isOnionEnabled(long nativeObj) {
        return state(nativeObj).onionEnabled;
    }

    @Implementation
    protected static synchronized long native_getActiveFrameId(long nativeObj) {
        return state(nativeObj).frameId;
    }

    @Implementation
    protected static synchronized int native_getActiveLayerId(long nativeObj) {
        Layer active = state(nativeObj).active;
        return active == null ? -1 : active.id;
    }

    @Implementation
    protected static synchronized boolean native_isActiveLayerVisible(long nativeObj) {
        Layer active = state(nativeObj).active;
        return active != null && active.visible;
    }

    @Implementation
    protected static synchronized float native_getActiveLayerOpacity(long nativeObj) {
        Layer active = state(nativeObj).active;
        return active == null ? 1f : active.opacity;
    }

    @Implementation
    protected static synchronized int native_getVisibleLayersCount(long nativeObj) {
        return state(nativeObj).visible.length;
    }

    /** One undo history per frame and layer; none while no frame is active. */
    @Implementation
    protected static synchronized String native_getHistoryStackId(long nativeObj) {
        State state = state(nativeObj);
        if (state.frameId <= 0 || state.active == null) {
            return null;
        }
        return "f" + state.frameId + "l" + state.active.id;
    }

    @Implementation
    protected static synchronized boolean native_isTopLayerEmpty(long nativeObj) {
        return state(nativeObj).top() == null;
    }

    private static boolean take(boolean dirty, boolean reset, State state, int group) {
        if (reset) {
            if (group == 0) state.drawDirty = false;
            if (group == 1) state.bottomDirty = false;
            if (group == 2) state.topDirty = false;
        }
        return dirty;
    }

    @Implementation
    protected static synchronized boolean native_isDrawLayerDirty(long nativeObj, boolean getAll) {
        State state = state(nativeObj);
        return take(state.drawDirty, getAll, state, 0);
    }

    @Implementation
    protected static synchronized boolean native_isBottomLayerDirty(long nativeObj, boolean getAll) {
        State state = state(nativeObj);
        return take(state.bottomDirty, getAll, state, 1);
    }

    @Implementation
    protected static synchronized boolean native_isTopLayerDirty(long nativeObj, boolean getAll) {
        State state = state(nativeObj);
        return take(state.topDirty, getAll, state, 2);
    }

    @Implementation
    protected static synchronized ImageInfo[] native_getBottomImages(long nativeObj, boolean reset) {
        State state = state(nativeObj);
        take(false, reset, state, 1);
        return state.bottom();
    }

    @Implementation
    protected static synchronized ImageInfo[] native_getTopImages(long nativeObj) {
        State state = state(nativeObj);
        state.topDirty = false;
        return state.top();
    }

    /**
     * Background and all visible layers of the active frame, for the preview layer; the editing
     * groups stay as they are, so reset has nothing to clear here.
     */
    @Implementation
    protected static synchronized ImageInfo[] native_getVisibleImages(long nativeObj, boolean reset) {
        State state = state(nativeObj);
        ImageInfo[] images = new ImageInfo[state.visible.length + 1];
        images[0] = new ImageInfo(state.frameId, FramesManager.MAIN_BACKGROUND_LAYER_ID, 1f);
        for (int i = 0; i < state.visible.length; i++) {
            images[i + 1] = new ImageInfo(state.frameId, state.visible[i].id, state.visible[i].opacity);
        }
        return images;
    }
}
