/*
 * Maps a ScopedKey to a list of values and serializes itself as a SerializedMap through
 * writeReplace. Instances listed in CrashGuard.failedInstances are skipped: writeReplace returns
 * null and addValues does nothing. Throwables in either method are reported to CrashGuard and
 * swallowed.
 */
package unnamed;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SerializableMultimap implements Serializable {
    public final HashMap map;

    public SerializableMultimap() {
        this.map = new HashMap();
    }

    public SerializableMultimap(HashMap map) {
        // getClass makes a null map throw before copying. The copy is shallow, so later changes to
        // the argument map do not show here.
        map.getClass();
        this.map = new HashMap();
        this.map.putAll(map);
    }

    private Object writeReplace() throws ObjectStreamException {
        if (CrashGuard.failedInstances.contains(this)) {
            return null;
        }
        try {
            return new SerializedMap(this.map);
        }
        catch (Throwable throwable) {
            CrashGuard.report(throwable, this);
            return null;
        }
    }

    public final void addValues(ScopedKey scopedKey, List list) {
        HashMap map = this.map;
        if (CrashGuard.failedInstances.contains(this)) {
            return;
        }
        try {
            list.getClass();
            // A new key stores a copy of the list, and an existing key appends to its list. A key
            // mapped to null is left unchanged.
            if (!map.containsKey(scopedKey)) {
                map.put(scopedKey, new ArrayList(list));
                return;
            }
            List existing = (List)map.get(scopedKey);
            if (existing == null) {
                return;
            }
            existing.addAll(list);
            return;
        }
        catch (Throwable throwable) {
            CrashGuard.report(throwable, this);
            return;
        }
    }
}
