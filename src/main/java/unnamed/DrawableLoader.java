package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

/**
 * Loads drawables by resource id, including vector and theme-dependent ones.
 */
public final class DrawableLoader {

    private DrawableLoader() {
    }

    /** The drawable for id with the given theme (null for none); null if the id is 0. */
    public static Drawable load(Resources resources, int id, Resources.Theme theme) {
        if (id == 0) {
            return null;
        }
        return ResourcesCompat.getDrawable(resources, id, theme);
    }

    /** The drawable for id styled by the context's theme. */
    public static Drawable load(Context context, int id) {
        return AppCompatResources.getDrawable(context, id);
    }
}
