/*
 * Runs one remote API call for a pending result and routes failures into that result as a Status.
 * doExecute hands the connected client to the holder's run. A dead connection or other remote
 * error becomes status 8, and a dead connection is also rethrown. Any other runtime error goes
 * through onFailure, which builds status 10 from the exception's class name and message.
 * notifyResult records the result with its listener flag in the holder's map and attaches a
 * StatusRemovalListener built from both.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Map;

public final class ApiCallRunner extends RemoteCallback {
    public final PendingResultHolder pendingResult;

    public ApiCallRunner(PendingResultHolder pendingResult) {
        super(1);
        this.pendingResult = pendingResult;
    }

    @Override
    public final void onResult(Status status) {
        try {
            this.pendingResult.setFailedResult(status);
        }
        catch(IllegalStateException e) {
            Log.w("ApiCallRunner", "Exception reporting failure", e);
        }
    }

    @Override
    public final void onFailure(Exception exception) {
        Status status = new Status(10, StringUtils.concat(exception.getClass().getSimpleName(), ": ", exception.getLocalizedMessage()), null, null);
        try {
            this.pendingResult.setFailedResult(status);
        }
        catch(IllegalStateException e) {
            Log.w("ApiCallRunner", "Exception reporting failure", e);
        }
    }

    @Override
    public final void doExecute(ApiClient apiClient) throws DeadObjectException {
        try {
            PendingResultHolder pendingResult = this.pendingResult;
            try {
                pendingResult.run(apiClient.client);
            }
            catch(DeadObjectException e) {
                pendingResult.setFailedResult(new Status(8, e.getLocalizedMessage(), null, null));
                throw e;
            }
            catch(RemoteException e) {
                pendingResult.setFailedResult(new Status(8, e.getLocalizedMessage(), null, null));
            }
        }
        catch(RuntimeException e) {
            this.onFailure(e);
        }
    }

    @Override
    public final void notifyResult(ResultHolder2 resultHolder, boolean notifyListener) {
        Boolean value = notifyListener;
        Map pendingResults = (Map) resultHolder.pendingResults;
        BasePendingResult result = this.pendingResult;
        // The entry is stored before the listener is attached, so the map already holds the result
        // when the listener is added.
        pendingResults.put(result, value);
        result.a(new StatusRemovalListener(resultHolder, result));
    }
}
