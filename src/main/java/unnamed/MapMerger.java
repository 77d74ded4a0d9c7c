/*
 * Merges the entries of the second map into the first. It copies the first map when it is not
 * mutable and returns whichever map received the entries.
 */
package unnamed;

import java.util.AbstractMap;

public final class MapMerger {
    public static CopyableMap mergeInto(Object o, Object o2) {
        CopyableMap copyableMap = (CopyableMap) o;
        final AbstractMap abstractMap = (CopyableMap) o2;
        // An empty source returns the target unchanged, even when the target is immutable.
        if (!abstractMap.isEmpty()) {
            if (!copyableMap.mutable) {
                copyableMap = copyableMap.copy();
            }
            copyableMap.prepareForWrite();
            if (!abstractMap.isEmpty()) {
                copyableMap.putAll(abstractMap);
            }
        }
        return copyableMap;
    }
}
