/*
 * Final subclass that passes a binder, a string and an int unchanged to BinderBase.
 */
package unnamed;

import android.os.IBinder;

public final class BinderConnection extends BinderBase
{
    public BinderConnection(IBinder iBinder, String str, int i) {
        super(iBinder, str, i);
    }
}
