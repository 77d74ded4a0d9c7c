/*
 * Binder-backed proxy implementing RemoteServiceInterface, passing binder, descriptor and int to
 * BinderBase.
 */
package unnamed;

import android.os.IBinder;

public final class RemoteBinderProxy extends BinderBase implements RemoteServiceInterface {
    public RemoteBinderProxy(IBinder binder, String descriptor, int i) {
        super(binder, descriptor, i);
    }
}
