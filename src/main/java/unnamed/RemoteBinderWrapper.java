/*
 * Wraps an IBinder so it can be handed around as an IInterface; asBinder returns the wrapped
 * binder unchanged.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public final class RemoteBinderWrapper implements BinderInterface, IInterface {
    public final IBinder binder;

    public RemoteBinderWrapper(IBinder iBinder) {
        this.binder = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
