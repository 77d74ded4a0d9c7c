/*
 * Service connection that stores the bound binder and releases a one-count latch, so a waiting
 * thread can block until binding resolves. Disconnection changes nothing.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

public final class BlockingServiceConnection implements ServiceConnection {
    public final CountDownLatch connectedLatch = new CountDownLatch(1);
    public IBinder binder = null;

    public BlockingServiceConnection() {
    }

    @Override // android.content.ServiceConnection
    public final void onNullBinding(ComponentName componentName) {
        componentName.getClass();
        // The latch is also released on a null binding, so a woken waiter must check whether
        // binder is still null.
        this.connectedLatch.countDown();
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // These getClass calls throw NullPointerException on null arguments before any state
        // changes.
        componentName.getClass();
        iBinder.getClass();
        this.binder = iBinder;
        this.connectedLatch.countDown();
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        componentName.getClass();
    }
}
