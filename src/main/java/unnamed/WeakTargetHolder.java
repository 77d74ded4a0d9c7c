/*
 * Holds a TrackedTarget weakly, together with an index and an active flag that starts false.
 */
package unnamed;

import java.lang.ref.WeakReference;

public final class WeakTargetHolder {
    public final WeakReference target;
    public int index;
    public boolean active;

    public WeakTargetHolder(int index, TrackedTarget target) {
        this.target = new WeakReference<>(target);
        this.index = index;
    }
}
