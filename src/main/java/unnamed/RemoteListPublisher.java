/*
 * Binder interface with one method that publishes a list and may throw RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface RemoteListPublisher extends IInterface {
    public void publishList(List list) throws RemoteException;
}
