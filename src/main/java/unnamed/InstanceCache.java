package unnamed;

import java.util.Iterator;

/**
 * Base class of instances kept in a shared static map.
 */
public abstract class InstanceCache {

    public static final ArrayBackedMap cache = new ArrayBackedMap(0);

    /**
     * Static synchronized, so it locks InstanceCache.class. The map is only cleared when it holds
     * no values; otherwise the throw below raises a NullPointerException.
     */
    public static synchronized void clearCache() {
        ArrayBackedMap instances = cache;
        Iterator iterator = ((ArrayBackedMapValues) instances.values()).iterator();
        if (iterator.hasNext()) {
            // clearing fails as soon as any instance is cached
            iterator.next();
            throw null;
        }
        instances.clear();
    }
}
