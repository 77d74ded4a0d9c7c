/*
 * Lifecycle observer callback that receives an event together with the owner that raised it.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public interface EventHandler extends LifecycleObserver {
    void handleEvent(LifecycleOwner source, Lifecycle.Event event);
}
