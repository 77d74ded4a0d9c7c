/*
 * Holds a cancel flag and at most one listener; setting a listener first waits on this object's
 * monitor while busy is true, then swaps the listener in.
 */
package unnamed;

public final class CancelSignal {
    public boolean busy;
    public boolean canceled;
    public CancelListener cancelListener;

    public final void setCancelListener(CancelListener listener) {
        boolean pending;
        synchronized (this) {
            while (true) {
                pending = this.busy;
                if (!pending) {
                    break;
                }
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
            // Setting the same listener again changes nothing and does not fire it a second time.
            if (this.cancelListener == listener) {
                return;
            }
            this.cancelListener = listener;
            // An already canceled signal notifies the new listener right away, outside the lock.
            if (this.canceled) {
                pending = true;
            } else {
                pending = false;
            }
        }
        // Passing null only clears the slot, so no callback runs.
        if (pending && listener != null) {
            listener.onCancel2();
        }
    }
}
