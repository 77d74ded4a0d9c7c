/*
 * Binds ServiceInterface to an IBinder by passing the binder, string and int to BinderBase.
 */
package unnamed;

import android.os.IBinder;

public final class ServiceProxy2 extends BinderBase implements ServiceInterface {
    public ServiceProxy2(IBinder binder, String s, int i) {
        super(binder, s, i);
    }
}
