/*
 * Java front end to a native layers manager that keeps an ordered stack of layers. Without a
 * GLSurfaceView, each mutating call runs inline on the caller's thread. With a view, the call is
 * queued to the view's GL thread through queueEvent, and any boolean result comes back as true.
 * Native code reports changes through three private methods, which repost each event to the main
 * looper before notifying listeners. A manager made by the no-arg constructor owns its native
 * object and frees it in finalize; one wrapping a given handle only detaches its callback.
 */
package com.bravetro.fclib.layers;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class LayersManager {
    /**
     * Bit flags OR-ed into the flags argument of onPostLayerChanges to say which kinds of change
     * happened.
     */
    public static final int FLAG_LAYER_ADDED = 1 << 0;
    public static final int FLAG_LAYER_MOVED = 1 << 1;
    public static final int FLAG_LAYER_REMOVED = 1 << 2;
    public static final int FLAG_LAYER_MERGED = 1 << 3;
    public static final int FLAG_LAYER_ACTIVE_UPDATED = 1 << 4;
    public static final int FLAG_LAYERS_STATE_LOADED = 1 << 5;

    /**
     * Values sent as the property argument of onLayerPropertyChanged.
     */
    public static final int LAYER_LOCK_PROPERTY = 0;
    public static final int LAYER_VISIBILITY_PROPERTY = 1;
    public static final int LAYER_OPACITY_PROPERTY = 2;
    public static final int LAYER_NAME_PROPERTY = 3;

    /**
     * Layer count limits. No method in this class checks them.
     */
    public static final int DEFAULT_LAYERS_COUNT = 1;
    public static final int MIN_LAYERS = DEFAULT_LAYERS_COUNT;
    public static final int MAX_LAYERS = 6;
    public static final int FREE_VERSION_MAX_LAYERS = 3;

    /**
     * Null when the no-arg constructor is used. Its presence decides whether a mutation runs
     * inline or goes on the GL queue.
     */
    private GLSurfaceView mView;
    private long mNativeFrameLayersManager;
    /**
     * Handle returned by native_addCallback, kept so that finalize can detach the same callback.
     */
    private long mNativeFrameLayersManagerCallback;
    /**
     * A HashSet, so a listener added twice is stored once. It is iterated only inside tasks posted
     * to the main looper.
     */
    private Set<OnLayersManagerListener> mListeners;
    private Handler mHandler;
    /**
     * True only for the no-arg constructor. In that case this wrapper owns the native manager and
     * finalize frees it.
     */
    private final boolean mSelfInit;

    public interface OnLayersManagerListener {
        void onPreLayerChanges(LayersManager layersManager);
        void onPostLayerChanges(LayersManager layersManager, int flags);
        void onLayerPropertyChanged(LayersManager layersManager, int layerId, int property);
    }

    /**
     * Creates its own native manager with no view, so every call runs synchronously on the
     * caller's thread.
     */
    public LayersManager() {
        this(null, native_init(), true);
    }

    public LayersManager(GLSurfaceView view,
                         long nativeFrameLayersManager) {
        this(view, nativeFrameLayersManager, false);
    }

    private LayersManager(GLSurfaceView view,
                          long nativeFrameLayersManager,
                          boolean selfInit) {
        mListeners = new HashSet<>();
        // Bound to the main looper whatever thread builds the manager, so listener callbacks
        // always run on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        mSelfInit = selfInit;
        mView = view;
        mNativeFrameLayersManager = nativeFrameLayersManager;
        // native_addCallback is an instance method, so native code receives this wrapper. Each
        // manager registers its own callback.
        mNativeFrameLayersManagerCallback = native_addCallback(nativeFrameLayersManager);
    }
    
    public long nativeObject() {
        return mNativeFrameLayersManager;
    }

    public void addOnLayersManagerListener(OnLayersManagerListener listener) {
        mListeners.add(listener);
    }
    
    public void removeOnLayersManagerListener(OnLayersManagerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Without a view the state loads before this returns. With one, the load is deferred, so a
     * saveState call right after may not reflect it yet.
     */
    public void loadState(final String stateString) {
        if (mView == null) {
            native_loadState(mNativeFrameLayersManager, stateString);
            return;
        }

        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                native_loadState(mNativeFrameLayersManager, stateString);
            }
        });
    }

    /**
     * Runs directly on the caller's thread and bypasses the GL queue that mutations may go
     * through.
     */
    public String saveState() {
        return native_saveState(mNativeFrameLayersManager);
    }

    public void setProjectPath(String projectPath) {
        native_setProjectPath(mNativeFrameLayersManager, projectPath);
    }

    /**
     * Every setter follows this pattern: inline without a view, queued with one. Changes made
     * through a view show up only after the GL thread runs the task.
     */
    public void setActiveLayer(final int layerId) {
        if (mView == null) {
            native_setActiveLayer(mNativeFrameLayersManager, layerId);
            return;
        }

        mView.queueEvent(new Runnable() {
            public void run() {
                native_setActiveLayer(mNativeFrameLayersManager, layerId);
            }
        });
    }

    public void setLayerVisible(final int layerId, final boolean visible) {
        if (mView == null) {
            native_setLayerVisible(mNativeFrameLayersManager, layerId, visible);
            return;
        }

        mView.queueEvent(new Runnable() {
            public void run() {
                native_setLayerVisible(mNativeFrameLayersManager, layerId, visible);
            }
        });
    }

    public void setLayerLocked(final int layerId, final boolean locked) {
        if (mView == null) {
            native_setLayerLocked(mNativeFrameLayersManager, layerId, locked);
            return;
        }

        mView.queueEvent(new Runnable() {
            public void run() {
                native_setLayerLocked(mNativeFrameLayersManager, layerId, locked);
            }
        });
    }

    public void setLayerOpacity(final int layerId, final float opacity) {
        if (mView == null) {
            native_setLayerOpacity(mNativeFrameLayersManager, layerId, opacity);
            return;
        }

        mView.queueEvent(new Runnable() {
            public void run() {
                native_setLayerOpacity(mNativeFrameLayersManager, layerId, opacity);
            }
        });
    }

    public void setLayerName(final int layerId, final String name) {
        if (mView == null) {
            native_setLayerName(mNativeFrameLayersManager, layerId, name);
            return;
        }

        mView.queueEvent(new Runnable() {
            public void run() {
                native_setLayerName(mNativeFrameLayersManager, layerId, name);
            }
        });
    }

    /**
     * Queries bypass the GL queue, so after a queued mutation they can return the state from
     * before it ran.
     */
    public int getLayerPosition(int id) {
        return native_getLayerPosition(mNativeFrameLayersManager, id);
    }

    /**
     * The reverse of getLayerPosition: turns a position into a layer id.
     */
    public int getLayerId(int number) {
        return native_getLayerId(mNativeFrameLayersManager, number);
    }

    public int getLayersCount() {
        return native_getLayersCount(mNativeFrameLayersManager);
    }

    public int getActiveLayerId() {
        return native_getActiveLayerId(mNativeFrameLayersManager);
    }

    /**
     * Two native lookups: the active id first, then that id's position.
     */
    public int getActiveLayerNumber() {
        return getLayerPosition(getActiveLayerId());
    }

    /**
     * Copies the native array into a new Vector. A null array gives an empty list, so this never
     * returns null.
     */
    public List<Layer> getLayers() {
        List<Layer> layersList = new Vector<>();
        Layer[] layers = native_getLayers(mNativeFrameLayersManager);
        if (layers != null) {
            layersList.addAll(Arrays.asList(layers));
        }
        return layersList;
    }

    public List<Layer> getVisibleLayers() {
        List<Layer> layersList = new Vector<>();
        Layer[] layers = native_getVisibleLayers(mNativeFrameLayersManager);
        if (layers != null) {
            layersList.addAll(Arrays.asList(layers));
        }
        return layersList;
    }

    /**
     * Returns the native array directly, without the null-to-empty conversion that
     * getVisibleLayers does.
     */
    public Layer[] getVisibleLayersArray() {
        return native_getVisibleLayers(mNativeFrameLayersManager);
    }

    public List<Layer> getBottomVisibleLayers() {
        List<Layer> layersList = new Vector<>();
        Layer[] layers = native_getBottomVisibleLayers(mNativeFrameLayersManager);
        if (layers != null) {
            layersList.addAll(Arrays.asList(layers));
        }
        return layersList;
    }

    public List<Layer> getTopVisibleLayers() {
        List<Layer> layersList = new Vector<>();
        Layer[] layers = native_getTopVisibleLayers(mNativeFrameLayersManager);
        if (layers != null) {
            layersList.addAll(Arrays.asList(layers));
        }
        return layersList;
    }

    /**
     * Two native round trips: id to position, then position to layer.
     */
    public Layer getLayerById(int layerId) {
        return getLayerByPosition(getLayerPosition(layerId));
    }

    /**
     * Native code fills the object passed in. Its boolean result is not returned, so a lookup that
     * fails still yields a Layer whose fields may be left at their Java defaults.
     */
    public Layer getLayerByPosition(int layerNumber) {
        Layer layer = new Layer();
        native_getLayerByPosition(mNativeFrameLayersManager, layerNumber, layer);
        return layer;
    }

    /**
     * Add new layer.
     *
     * @param position insert position
     * @param name name of layer
     * @param visible visible by default
     */
    public boolean addLayer(final int position, final String name, final boolean visible) {
        // Without a view the native result is returned. The queued path returns true before the
        // insertion runs, so true there only means the task was queued.
        if (mView == null) {
            return native_addLayer(mNativeFrameLayersManager, position,
                    name, visible);
        }

        mView.queueEvent(new Runnable() {
            public void run() {
                native_addLayer(mNativeFrameLayersManager, position,
                        name, visible);
            }
        });
        return true;
    }

    /**
     * Adds a layer with the given properties.
     * @param name name of layer
     * @param visible whether layer is visible
     * @param locked whether layer is locked
     * @param opacity layer opacity
     */
    public void addLayer(final String name, final boolean visible, final boolean locked,
                         final float opacity) {
        // No position is passed; the five-argument native overload decides where the layer goes.
        // Its boolean result is dropped on both paths.
        if (mView == null) {
            native_addLayer(mNativeFrameLayersManager, name, visible, locked, opacity);
            return;
        }

        mView.queueEvent(new Runnable() {
            public void run() {
                native_addLayer(mNativeFrameLayersManager, name, visible, locked, opacity);
            }
        });
    }

    /**
     * Takes positions, while mergeLayer and removeLayer take layer ids. getLayerPosition and
     * getLayerId convert between the two.
     */
    public boolean moveLayer(final int position, final int newPosition) {
        if (mView == null) {
            return native_moveLayer(mNativeFrameLayersManager, position, newPosition);
        }

        mView.queueEvent(new Runnable() {
            public void run() {
                native_moveLayer(mNativeFrameLayersManager, position, newPosition);
            }
        });
        // With a view, true only means the move was queued.
        return true;
    }

    /**
     * Both arguments are layer ids, not positions.
     */
    public boolean mergeLayer(final int layerId, final int toLayerId) {
        if (mView == null) {
            return native_mergeLayer(mNativeFrameLayersManager, layerId, toLayerId);
        }

        mView.queueEvent(new Runnable() {
            public void run() {
                native_mergeLayer(mNativeFrameLayersManager, layerId, toLayerId);
            }
        });
        // With a view, true only means the merge was queued.
        return true;
    }

    /**
     * Takes a layer id, not a position.
     */
    public boolean removeLayer(final int layerId) {
        if (mView == null) {
            return native_removeLayer(mNativeFrameLayersManager, layerId);
        }

        mView.queueEvent(new Runnable() {
            public void run() {
                native_removeLayer(mNativeFrameLayersManager, layerId);
            }
        });
        // With a view, true only means the removal was queued.
        return true;
    }

    // Called from native code; listeners are notified on the main thread
    @SuppressWarnings("unused")
    private void onPreLayerChanges() {
        // Posting to the main-looper handler moves listener calls onto the main thread, whatever
        // thread native code calls from.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnLayersManagerListener listener : mListeners) {
                    listener.onPreLayerChanges(LayersManager.this);
                }
            }
        });
    }
    
    @SuppressWarnings("unused")
    private void onPostLayerChanges(final int flags) {
        // flags is captured by the posted task, so each post delivers the value from its own call
        // even when several are pending.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnLayersManagerListener listener : mListeners) {
                    listener.onPostLayerChanges(LayersManager.this, flags);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void onLayerPropertyChanged(final int layerId, final int property) {
        // The layerId and property values are captured per call, so each queued notice reports its
        // own pair.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnLayersManagerListener listener : mListeners) {
                    listener.onLayerPropertyChanged(LayersManager.this, layerId, property);
                }
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        // The native callback is always detached first. The native manager is then freed only if
        // this wrapper created it, so a handle given to the public two-argument constructor is
        // left alone.
        native_removeCallback(mNativeFrameLayersManager, mNativeFrameLayersManagerCallback);
        if (mSelfInit) {
            finalizer(mNativeFrameLayersManager);
        }
        super.finalize();
    }
    private native long native_addCallback(long callback);
    private static native void native_removeCallback(long nativeFrameLayersManager, long callback);

    private static native void finalizer(long nativeFrameLayersManager);

    private static native long native_init();
    private static native void native_loadState(long nativeFrameLayersManager, String stateString);
    private static native String native_saveState(long nativeFrameLayersManager);
    private static native void native_setProjectPath(long nativeFrameLayersManager,
                                                     String directory);
    private static native void native_setActiveLayer(long nativeFrameLayersManager,
                                                     int layerId);
    private static native void native_setLayerVisible(long nativeFrameLayersManager,
                                                      int layerId, boolean visible);
    private static native void native_setLayerLocked(long nativeFrameLayersManager,
                                                     int layerId, boolean locked);
    private static native void native_setLayerOpacity(long nativeFrameLayersManager,
                                                      int layerId, float opacity);
    private static native void native_setLayerName(long nativeFrameLayersManager,
                                                   int layerId, String name);

    private static native int native_getLayerPosition(long nativeFrameLayersManager, int layerId);
    private static native int native_getLayerId(long nativeFrameLayersManager, int position);
    private static native int native_getLayersCount(long nativeFrameLayersManager);
    private static native int native_getActiveLayerId(long nativeFrameLayersManager);
    private static native Layer[] native_getLayers(long nativeFrameLayersManager);
    private static native Layer[] native_getVisibleLayers(long nativeFrameLayersManager);
    private static native Layer[] native_getBottomVisibleLayers(long nativeFrameLayersManager);
    private static native Layer[] native_getTopVisibleLayers(long nativeFrameLayersManager);
    private static native boolean native_getLayerByPosition(long nativeFrameLayersManager,
                                                            int position,
                                                            Layer layer);
    private static native boolean native_addLayer(long nativeFrameLayersManager, int position,
                                                  String name, boolean visible);

    private static native boolean native_addLayer(long nativeFrameLayersManager, String name, boolean visible, boolean locked, float opacity);

    private static native boolean native_moveLayer(long nativeFrameLayersManager,
                                                   int position, int newPosition);
    private static native boolean native_mergeLayer(long nativeFrameLayersManager,
                                                    int layerId, int toLayerId);
    private static native boolean native_removeLayer(long nativeFrameLayersManager, int layerId);
}
