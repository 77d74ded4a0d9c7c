/*
 * Keeps a map of ResourceHolder values and shuts them all down at once: closeAll closes each
 * holder's tagged and untagged closeables, clears the holder, then empties the map.
 */
package unnamed;

import java.io.Closeable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class ResourceRegistry
{
    public final LinkedHashMap entries = new LinkedHashMap<>();

    /**
     * Closes every resource registered with each holder, clears the holders and then empties
     * this registry.
     */
    public final void closeAll()
    {
        for (ResourceHolder holder : (Collection<ResourceHolder>) entries.values())
        {
            HashMap taggedCloseables = holder.taggedCloseables;
            if (taggedCloseables != null)
            {
                // Iteration holds the lock of the collection itself, blocking other code that
                // synchronizes on it.
                synchronized (taggedCloseables)
                {
                    for (Object value : holder.taggedCloseables.values())
                    {
                        ResourceHolder.closeQuietly(value);
                    }
                }
            }

            LinkedHashSet closeables = holder.closeables;
            if (closeables != null)
            {
                synchronized (closeables)
                {
                    Iterator iterator = holder.closeables.iterator();
                    while (iterator.hasNext())
                    {
                        ResourceHolder.closeQuietly((Closeable) iterator.next());
                    }
                }
            }

            // clearResources runs only after both of the holder's collections have been closed.
            holder.clearResources();
        }

        // The map is emptied only after every holder has been cleared, so the registry ends with
        // no entries.
        entries.clear();
    }
}
