/*
 * Lifecycle observer that acts only on ON_CREATE. It gets the back-invoked dispatcher for
 * backHandler, stores it in the owner's field e, then calls the owner's method e with its g. The
 * dispatcher must be stored before that call.
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

import androidx.activity.a;

public final class OnBackInvokedRegistrar implements EventHandler {
    public final a owner;
    public final ObservableFlow backHandler;
    
    public OnBackInvokedRegistrar(a owner, ObservableFlow backHandler) {
        this.owner = owner;
        this.backHandler = backHandler;
    }
    
    @Override
    public final void handleEvent(LifecycleSource source, LifecycleEvent event) {
        if (event == LifecycleEvent.ON_CREATE) {
            OnBackInvokedDispatcher backDispatcher = BackInvokedCompat.getDispatcher(backHandler);
            owner.e = backDispatcher;
            owner.e(owner.g);
        }
    }
}
