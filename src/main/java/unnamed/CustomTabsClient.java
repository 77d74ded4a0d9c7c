package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

/**
 * A connection to a browser service implementing the Custom Tabs protocol.
 */
public final class CustomTabsClient
{
    public final ICustomTabsService service;
    public final ComponentName componentName;

    public CustomTabsClient(ICustomTabsService service, ComponentName componentName)
    {
        this.service = service;
        this.componentName = componentName;
    }

    /**
     * Binds to a service implementing the Custom Tabs protocol.
     *
     * @param applicationContext {@link Context} to use to bind.
     * @param connection         {@link CustomTabsServiceConnection} object to use as a callback.
     * @return Whether the binding was successful.
     */
    public static boolean bind(Context applicationContext,
                               String packageName,
                               CustomTabsServiceConnection connection)
    {
        // The application context is stored, so the connection does not keep an Activity alive.
        connection.applicationContext = applicationContext.getApplicationContext();

        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");

        // Android rejects implicit service intents, so an empty package returns false without
        // binding; a null package throws NullPointerException.
        if (!packageName.isEmpty())
        {
            intent.setPackage(packageName);
        }
        else
        {
            Logger2.log("Service Intents must be explicit");

            return false;
        }

        // BIND_AUTO_CREATE starts the browser service if needed; BIND_WAIVE_PRIORITY keeps its
        // process priority from being raised to the caller's.
        return applicationContext.bindService(intent, connection,
                Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }

    /**
     * Creates a new session by registering a fresh callback with the service.
     *
     * @return the session, or null if the service refused the callback or could not be reached.
     */
    public final CustomTabsSession newSession()
    {
        CustomTabsCallback callback = new CustomTabsCallback();
        // Lets queryLocalInterface return the callback itself when it is used in the same process.
        callback.attachInterface(callback, CustomTabsCallbackInterface.DESCRIPTOR);
        new Handler(Looper.getMainLooper());

        try
        {
            // Assumes the service is a CustomTabsServiceProxy; any other type throws
            // ClassCastException.
            if (!((CustomTabsServiceProxy) service).registerCallback(callback))
            {
                return null;
            }
        }
        catch (RemoteException e)
        {
            return null;
        }

        return new CustomTabsSession(service, callback, componentName, 7);
    }
}
