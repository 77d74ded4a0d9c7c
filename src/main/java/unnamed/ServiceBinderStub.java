/*
 * Abstract Binder base implementing BinderInterface, with one constant set to zero.
 */
package unnamed;

import android.os.Binder;

public abstract class ServiceBinderStub extends Binder implements BinderInterface {

    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }
}
