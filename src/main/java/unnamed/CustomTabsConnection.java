/*
 * Custom Tabs service connection whose behaviour is chosen by kind. With kind 0, payload holds an
 * AtomicReference and a CountDownLatch. Connecting warms the service up, publishes the client in
 * the reference and releases the latch, so a thread waiting on it can read the client.
 * Disconnecting clears the reference and also releases the latch. With any other kind, payload is
 * a Context: the service is warmed up and then unbound at once, and disconnection does nothing.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class CustomTabsConnection extends CustomTabsServiceConnection {
    public final int kind;
    public final Object payload;

    public CustomTabsConnection(int kind, Object payload) {
        super();
        this.kind = kind;
        this.payload = payload;
    }

    private final void onUnbound(ComponentName name) {
    }

    @Override
    public final void onServiceConnected(ComponentName name, CustomTabsClient client) {
        switch (kind) {
            case 0: {
                DebugLog.log("CustomTabsService is connected");
                // A RemoteException from warmup is ignored, so the client is still published and
                // the latch still released.
                try {
                    ((TabsServiceInterface) client.service).warmup();
                } catch (RemoteException e) {
                    // ignored
                }
                ObjectHolder holder = (ObjectHolder) payload;
                ((AtomicReference) holder.reference).set(client);
                ((CountDownLatch) holder.latch).countDown();
                return;
            }
            default: {
                try {
                    ((TabsServiceInterface) client.service).warmup();
                } catch (RemoteException e) {
                    // ignored
                }
                ((Context) payload).unbindService(this);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        switch (kind) {
            case 0: {
                DebugLog.log("CustomTabsService is disconnected");
                // Storing null before counting down lets a waiter tell a lost connection apart
                // from a live client.
                ObjectHolder holder = (ObjectHolder) payload;
                ((AtomicReference) holder.reference).set(null);
                ((CountDownLatch) holder.latch).countDown();
                return;
            }
            default: {
            }
        }
    }
}
