/*
 * Stand-in for the native layer list of the engine (libfc), which can't be had here: a Robolectric
 * shadow of com.bravetro.fclib.layers.LayersManager. Layers are kept bottom (position 0) to top,
 * saved and loaded as the layersState JSON array the app's database uses ({id, locked, visible,
 * opacity, name, active}); a removed or merged layer's folder l<id> leaves the project folder.
 * Changes are reported to every registered LayersManager through its callback methods.
 */
package fclibstub;

import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@Implements(LayersManager.class)
public class ShadowLayersManager {

    static final class Layers {
        final List<Layer> layers = new ArrayList<>();
        final List<WeakReference<LayersManager>> callbacks = new ArrayList<>();
        int activeId = -1;
        String projectPath;

        int position(int layerId) {
            for (int i = 0; i < layers.size(); i++) {
                if (layers.get(i).id == layerId) {
                    return i;
                }
            }
            return -1;
        }

        Layer byId(int layerId) {
            int position = position(layerId);
            return position < 0 ? null : layers.get(position);
        }

        /** Visible layers from first to last position, bottom to top. */
        Layer[] visible(int first, int last) {
            List<Layer> result = new ArrayList<>();
            for (int i = Math.max(0, first); i <= last && i < layers.size(); i++) {
                if (layers.get(i).visible) {
                    result.add(copy(layers.get(i)));
                }
            }
            return result.toArray(new Layer[0]);
        }
    }

    @RealObject
    private LayersManager realObject;

    static Layers layers(long handle) {
        return NativeHandles.get(handle, Layers.class);
    }

    static Layer copy(Layer layer) {
        Layer copy = new Layer();
        copy.id = layer.id;
        copy.visible = layer.visible;
        copy.opacity = layer.opacity;
        copy.locked = layer.locked;
        copy.name = layer.name;
        return copy;
    }

    private static void notify(Layers layers, String method, int... args) {
        List<LayersManager> targets = new ArrayList<>();
        synchronized (layers) {
            for (WeakReference<LayersManager> reference : layers.callbacks) {
                LayersManager target = reference.get();
                if (target != null) {
                    targets.add(target);
                }
            }
        }
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        try {
            Method callback = LayersManager.class.getDeclaredMethod(method, types);
            callback.setAccessible(true);
            for (LayersManager target : targets) {
                callback.invoke(target, values);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deleteLayerDir(Layers layers, int layerId) {
        if (layers.projectPath == null) {
            return;
        }
        File[] files = new File(layers.projectPath, "l" + layerId).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        new File(layers.projectPath, "l" + layerId).delete();
    }

    @Implementation
    protected long native_addCallback(long nativeFrameLayersManager) {
        Layers layers = layers(nativeFrameLayersManager);
        if (layers == null) {
            return 0;
        }
        WeakReference<LayersManager> reference = new WeakReference<>(realObject);
        synchronized (layers) {
            layers.callbacks.add(reference);
        }
        return NativeHandles.put(reference);
    }

    @Implementation
    protected static void native_removeCallback(long nativeFrameLayersManager, long callback) {
        Layers layers = layers(nativeFrameLayersManager);
        Object reference = NativeHandles.get(callback, WeakReference.class);
        NativeHandles.remove(callback);
        if (layers != null) {
            synchronized (layers) {
                layers.callbacks.remove(reference);
            }
        }
    }

    @Implementation
    protected static void finalizer(long nativeFrameLayersManager) {
        NativeHandles.remove(nativeFrameLayersManager);
    }

    @Implementation
    protected static long native_init() {
        return NativeHandles.put(new Layers());
    }

    @Implementation
    protected static void native_loadState(long nativeFrameLayersManager, String stateString) {
        Layers layers = layers(nativeFrameLayersManager);
        notify(layers, "onPreLayerChanges");
        synchronized (layers) {
            layers.layers.clear();
            layers.activeId = -1;
            try {
                JSONArray array = new JSONArray(stateString == null || stateString.isEmpty() ? "[]" : stateString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Layer layer = new Layer();
                    layer.id = object.optInt("id", 0);
                    layer.locked = object.optBoolean("locked", false);
                    layer.visible = object.optBoolean("visible", true);
                    layer.opacity = (float) object.optDouble("opacity", 1.0);
                    layer.name = object.optString("name", "");
                    layers.layers.add(layer);
                    if (object.optBoolean("active", false)) {
                        layers.activeId = layer.id;
                    }
                }
            } catch (JSONException e) {
                layers.layers.clear();
            }
            if (layers.byId(layers.activeId) == null && !layers.layers.isEmpty()) {
                layers.activeId = layers.layers.get(0).id;
            }
        }
        notify(layers, "onPostLayerChanges", LayersManager.FLAG_LAYERS_STATE_LOADED);
    }

    @Implementation
    protected static String native_saveState(long nativeFrameLayersManager) {
        Layers layers = layers(nativeFrameLayersManager);
        JSONArray array = new JSONArray();
        synchronized (layers) {
            try {
                for (Layer layer : layers.layers) {
                    JSONObject object = new JSONObject();
                    object.put("id", layer.id);
                    object.put("locked", layer.locked);
                    object.put("visible", layer.visible);
                    object.put("opacity", (double) layer.opacity);
                    object.put("name", layer.name);
                    if (layer.id == layers.activeId) {
                        object.put("active", true);
                    }
                    array.put(object);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return array.toString();
    }

    @Implementation
    protected static void native_setProjectPath(long nativeFrameLayersManager, String directory) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            layers.projectPath = directory;
        }
    }

    @Implementation
    protected static void native_setActiveLayer(long nativeFrameLayersManager, int layerId) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            if (layers.activeId == layerId || layers.byId(layerId) == null) {
                return;
            }
        }
        notify(layers, "onPreLayerChanges");
        synchronized (layers) {
            layers.activeId = layerId;
        }
        notify(layers, "onPostLayerChanges", LayersManager.FLAG_LAYER_ACTIVE_UPDATED);
    }

    /** Applies one property change and reports it when the value changed. */
    private static void setProperty(long handle, int layerId, int property, Object value) {
        Layers layers = layers(handle);
        synchronized (layers) {
            Layer layer = layers.byId(layerId);
            if (layer == null) {
                return;
            }
            switch (property) {
                case LayersManager.LAYER_LOCK_PROPERTY:
                    if (layer.locked == (Boolean) value) return;
                    layer.locked = (Boolean) value;
                    break;
                case LayersManager.LAYER_VISIBILITY_PROPERTY:
                    if (layer.visible == (Boolean) value) return;
                    layer.visible = (Boolean) value;
                    break;
                case LayersManager.LAYER_OPACITY_PROPERTY:
                    if (layer.opacity == (Float) value) return;
                    layer.opacity = (Float) value;
                    break;
                default:
                    if (value == null ? layer.name == null : value.equals(layer.name)) return;
                    layer.name = (String) value;
                    break;
            }
        }
        notify(layers, "onLayerPropertyChanged", layerId, property);
    }

    @Implementation
    protected static void native_setLayerVisible(long nativeFrameLayersManager, int layerId, boolean visible) {
        setProperty(nativeFrameLayersManager, layerId, LayersManager.LAYER_VISIBILITY_PROPERTY, visible);
    }

    @Implementation
    protected static void native_setLayerLocked(long nativeFrameLayersManager, int layerId, boolean locked) {
        setProperty(nativeFrameLayersManager, layerId, LayersManager.LAYER_LOCK_PROPERTY, locked);
    }

    @Implementation
    protected static void native_setLayerOpacity(long nativeFrameLayersManager, int layerId, float opacity) {
        setProperty(nativeFrameLayersManager, layerId, LayersManager.LAYER_OPACITY_PROPERTY,
                Math.max(0f, Math.min(1f, opacity)));
    }

    @Implementation
    protected static void native_setLayerName(long nativeFrameLayersManager, int layerId, String name) {
        setProperty(nativeFrameLayersManager, layerId, LayersManager.LAYER_NAME_PROPERTY, name);
    }

    @Implementation
    protected static int native_getLayerPosition(long nativeFrameLayersManager, int layerId) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            return layers.position(layerId);
        }
    }

    @Implementation
    protected static int native_getLayerId(long nativeFrameLayersManager, int position) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            return position < 0 || position >= layers.layers.size() ? -1 : layers.layers.get(position).id;
        }
    }

    @Implementation
    protected static int native_getLayersCount(long nativeFrameLayersManager) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            return layers.layers.size();
        }
    }

    @Implementation
    protected static int native_getActiveLayerId(long nativeFrameLayersManager) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            return layers.activeId;
        }
    }

    @Implementation
    protected static Layer[] native_getLayers(long nativeFrameLayersManager) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            Layer[] result = new Layer[layers.layers.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = copy(layers.layers.get(i));
            }
            return result;
        }
    }

    @Implementation
    protected static Layer[] native_getVisibleLayers(long nativeFrameLayersManager) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            return layers.visible(0, layers.layers.size() - 1);
        }
    }

    @Implementation
    protected static Layer[] native_getBottomVisibleLayers(long nativeFrameLayersManager) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            return layers.visible(0, layers.position(layers.activeId) - 1);
        }
    }

    @Implementation
    protected static Layer[] native_getTopVisibleLayers(long nativeFrameLayersManager) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            int active = layers.position(layers.activeId);
            return active < 0 ? new Layer[0] : layers.visible(active + 1, layers.layers.size() - 1);
        }
    }

    @Implementation
    protected static boolean native_getLayerByPosition(long nativeFrameLayersManager, int position, Layer layer) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            if (position < 0 || position >= layers.layers.size()) {
                return false;
            }
            Layer source = layers.layers.get(position);
            layer.id = source.id;
            layer.visible = source.visible;
            layer.opacity = source.opacity;
            layer.locked = source.locked;
            layer.name = source.name;
            return true;
        }
    }

    /** Inserts a new layer with the next free id; at most MAX_LAYERS layers. */
    private static Layer insert(Layers layers, int position, String name, boolean visible, boolean locked, float opacity) {
        if (layers.layers.size() >= LayersManager.MAX_LAYERS) {
            return null;
        }
        Layer layer = new Layer();
        for (Layer other : layers.layers) {
            layer.id = Math.max(layer.id, other.id);
        }
        layer.id += 1;
        layer.name = name;
        layer.visible = visible;
        layer.locked = locked;
        layer.opacity = opacity;
        layers.layers.add(Math.max(0, Math.min(position, layers.layers.size())), layer);
        return layer;
    }

    @Implementation
    protected static boolean native_addLayer(long nativeFrameLayersManager, int position, String name, boolean visible) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            if (layers.layers.size() >= LayersManager.MAX_LAYERS) {
                return false;
            }
        }
        notify(layers, "onPreLayerChanges");
        synchronized (layers) {
            // The new layer becomes the active one.
            layers.activeId = insert(layers, position, name, visible, false, 1f).id;
        }
        notify(layers, "onPostLayerChanges",
                LayersManager.FLAG_LAYER_ADDED | LayersManager.FLAG_LAYER_ACTIVE_UPDATED);
        return true;
    }

    @Implementation
    protected static boolean native_addLayer(long nativeFrameLayersManager, String name, boolean visible, boolean locked, float opacity) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            if (layers.layers.size() >= LayersManager.MAX_LAYERS) {
                return false;
            }
        }
        notify(layers, "onPreLayerChanges");
        int flags = LayersManager.FLAG_LAYER_ADDED;
        synchronized (layers) {
            // Added on top; it becomes active only when there was none.
            Layer layer = insert(layers, layers.layers.size(), name, visible, locked, opacity);
            if (layers.byId(layers.activeId) == null) {
                layers.activeId = layer.id;
                flags |= LayersManager.FLAG_LAYER_ACTIVE_UPDATED;
            }
        }
        notify(layers, "onPostLayerChanges", flags);
        return true;
    }

    @Implementation
    protected static boolean native_moveLayer(long nativeFrameLayersManager, int position, int newPosition) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            int count = layers.layers.size();
            if (position < 0 || position >= count || newPosition < 0 || newPosition >= count) {
                return false;
            }
        }
        notify(layers, "onPreLayerChanges");
        synchronized (layers) {
            layers.layers.add(newPosition, layers.layers.remove(position));
        }
        notify(layers, "onPostLayerChanges", LayersManager.FLAG_LAYER_MOVED);
        return true;
    }

    /**
     * Removes layerId after FramesManager.mergeFrameLayers drew it into toLayerId. The merged
     * pixels already carry both opacities, so toLayerId gets full opacity and becomes active.
     */
    @Implementation
    protected static boolean native_mergeLayer(long nativeFrameLayersManager, int layerId, int toLayerId) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            if (layerId == toLayerId || layers.byId(layerId) == null || layers.byId(toLayerId) == null) {
                return false;
            }
        }
        notify(layers, "onPreLayerChanges");
        synchronized (layers) {
            layers.layers.remove(layers.position(layerId));
            layers.byId(toLayerId).opacity = 1f;
            layers.activeId = toLayerId;
            deleteLayerDir(layers, layerId);
        }
        notify(layers, "onPostLayerChanges",
                LayersManager.FLAG_LAYER_MERGED | LayersManager.FLAG_LAYER_ACTIVE_UPDATED);
        return true;
    }

    /** The last layer (MIN_LAYERS) stays; an active layer passes activity to the one below. */
    @Implementation
    protected static boolean native_removeLayer(long nativeFrameLayersManager, int layerId) {
        Layers layers = layers(nativeFrameLayersManager);
        synchronized (layers) {
            if (layers.layers.size() <= LayersManager.MIN_LAYERS || layers.byId(layerId) == null) {
                return false;
            }
        }
        notify(layers, "onPreLayerChanges");
        int flags = LayersManager.FLAG_LAYER_REMOVED;
        synchronized (layers) {
            int position = layers.position(layerId);
            layers.layers.remove(position);
            if (layers.activeId == layerId) {
                layers.activeId = layers.layers.get(Math.max(0, position - 1)).id;
                flags |= LayersManager.FLAG_LAYER_ACTIVE_UPDATED;
            }
            deleteLayerDir(layers, layerId);
        }
        notify(layers, "onPostLayerChanges", flags);
        return true;
    }
}
