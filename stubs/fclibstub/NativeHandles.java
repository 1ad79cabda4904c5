/*
 * Stand-in for the native engine's (libfc) object pointers: the fclib wrappers keep a long handle
 * to each native object; here a handle maps to the Java object that the fclibstub shadows keep.
 */
package fclibstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class NativeHandles {

    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private NativeHandles() {
    }

    static long put(Object object) {
        long handle = nextHandle.getAndIncrement();
        objects.put(handle, object);
        return handle;
    }

    /** The object behind handle, or null when the handle is 0, freed or of another type. */
    static <T> T get(long handle, Class<T> type) {
        Object object = objects.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    static void remove(long handle) {
        objects.remove(handle);
    }

    static <T> List<T> all(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object object : objects.values()) {
            if (type.isInstance(object)) {
                result.add(type.cast(object));
            }
        }
        return result;
    }
}
