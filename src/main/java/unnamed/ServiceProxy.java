/*
 * Sends a RemoteRequest over a binder: the request is written into a parcel from obtainData and
 * handed to transactOneway, and no reply is read.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ServiceProxy extends BinderBase implements RemoteService {
   public ServiceProxy(IBinder remote, String descriptor, int code) {
      super(remote, descriptor, code);
   }

   @Override
   public final void send(RemoteRequest request) throws RemoteException {
      Parcel data = this.obtainData();
      ParcelUtil.write(data, request);
      this.transactOneway(data);
   }
}
