package unnamed;

import androidx.collection.SimpleArrayMap;

/**
 * Small memory-saving key/value map (keys kept in a sorted hash array, like the platform
 * ArrayMap). Not thread-safe: callers synchronize on it (FontLoader's typeface cache does).
 */
public final class ObjectMap extends SimpleArrayMap<Object, Object> {
    public ObjectMap(int capacity) {
        super(capacity);
    }
}
