/*
 * Handler for pending-result messages on a given Looper. Message 1 carries a Pair and dispatches
 * result callbacks when its first element is set. Message 2 carries a BasePendingResult and
 * completes it with Status.s. Any other code is reported through Log.wtf with a new exception for
 * its stack trace.
 */
package unnamed;

import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class PendingResultHandler extends MessageHandler {
    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        int i = message.what;
        if (i == 1) {
            Pair pair = (Pair) message.obj;
            if (pair.first != null) {
                ResultCallbacks.dispatch();
                return;
            }
            PendingResultValue pendingResultValue = (PendingResultValue) pair.second;
            try {
                throw null;
            } catch (RuntimeException e) {
                ThreadLocalDefaults defaults = BasePendingResult.j;
                throw e;
            }
        } else if (i != 2) {
            Log.wtf("BasePendingResult", Sampling.format("Don't know how to handle message: ", i), new Exception());
        } else {
            ((BasePendingResult) message.obj).c(Status.s);
        }
    }

    /**
     * Both arguments pass straight to MessageHandler.
     */
    public PendingResultHandler(Looper looper, int i) {
        super(looper, i);
    }
}
