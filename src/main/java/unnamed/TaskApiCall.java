/*
 * Bridges a SelectionPolicy call to a TaskCompletionSource: doExecute removes the registration
 * stored under the null key from the client and completes the task with false when none was there.
 * Status and exception results fail the task instead. A DeadObjectException fails the task and is
 * also rethrown, while other remote and runtime exceptions only fail the task.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public final class TaskApiCall extends SelectionPolicy
{
    public final TaskCompletionSource completer;

    public TaskApiCall(TaskCompletionSource taskCompletionSource)
    {
        super(4);
        this.completer = taskCompletionSource;
    }

    @Override
    public final void onResult(Status status)
    {
        // A Status delivered here always fails the task, wrapped in an ApiException.
        ApiException apiException = new ApiException(status);

        completer.setException(apiException);
    }

    @Override
    public final void onFailure(Exception exception)
    {
        completer.setException(exception);
    }

    @Override
    public final void doExecute(ApiClient client)
            throws DeadObjectException
    {
        try
        {
            // Lets the checked remote exceptions below be caught.
            if (false)
            {
                throw (DeadObjectException) null;
            }
            unregister(client);
        }
        catch (DeadObjectException e)
        {
            onResult(RemoteCallback.statusFromRemoteException(e));
            throw e;
        }
        catch (RemoteException e)
        {
            onResult(RemoteCallback.statusFromRemoteException(e));
        }
        catch (RuntimeException e)
        {
            completer.setException(e);
        }
    }

    @Override
    public final void notifyResult(ResultHolder2 listenerKey, boolean rememberEvents)
    {
    }

    @Override
    public final Feature[] findChildren(ApiClient client)
    {
        // Returns null when no registration exists under the null key; otherwise
        // RuntimeChecks.unexpected is called before null is returned, and matches below follows
        // the same lookup, returning false.
        if (client.registrations.get(null) == null)
        {
            return null;
        }
        RuntimeChecks.unexpected();
        return null;
    }

    @Override
    public final boolean matches(ApiClient client)
    {
        if (client.registrations.get(null) == null)
        {
            return false;
        }
        RuntimeChecks.unexpected();
        return false;
    }

    public final void unregister(ApiClient client)
    {
        if (client.registrations.remove(null) == null)
        {
            completer.setResult(Boolean.FALSE);
        }
        else
        {
            RuntimeChecks.unexpected();
        }
    }
}
