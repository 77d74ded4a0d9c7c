/*
 * Loads typefaces from the assets fonts folder and caches them by name in a shared map; the map's
 * own lock guards both the lookup and the insert.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

public abstract class FontLoader {
    public static final ObjectMap typefaceCache = new ObjectMap(0);

    public static Typeface loadFromAssets(Context context, String name) {
        ObjectMap objectMap = typefaceCache;
        Typeface typeface;
        synchronized (objectMap) {
            if (objectMap.containsKey(name)) {
                return (Typeface) objectMap.get(name);
            }
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
                objectMap.put(name, typeface);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return typeface;
    }
}
