/*
 * Base for a remote API call identified by apiId. Subclasses run the call against an ApiClient,
 * report results and failures, and can turn a RemoteException into a Status.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public abstract class RemoteCallback {
    public final int apiId;

    public RemoteCallback(int apiId) {
        this.apiId = apiId;
    }

    public abstract void doExecute(ApiClient apiClient) throws DeadObjectException;

    public abstract void notifyResult(ResultHolder2 resultHolder, boolean z);

    /**
     * Builds a Status with code 19 whose message is the exception's simple class name and
     * localized message, for example "DeadObjectException: <message>"; a null message shows up as
     * the text null.
     */
    public static Status statusFromRemoteException(RemoteException remoteException) {
        String simpleName = remoteException.getClass().getSimpleName();
        String localizedMessage = remoteException.getLocalizedMessage();
        StringBuilder sb = new StringBuilder();
        sb.append(simpleName);
        sb.append(": ");
        sb.append(localizedMessage);
        return new Status(19, sb.toString(), null, null);
    }

    public abstract void onFailure(Exception exc);

    public abstract void onResult(Status status);
}
