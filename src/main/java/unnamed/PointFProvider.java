/*
 * Interface that yields a PointF for a given integer index.
 */
package unnamed;

import android.graphics.PointF;

public interface PointFProvider {
    PointF pointAt(int i);
}
