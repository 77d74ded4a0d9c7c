/*
 * Forwards intercepted measurement events to a remote listener. If the remote call fails, it logs
 * a warning through the service's runtime instead of passing the exception on.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

public final class EventListenerBridge implements EventInterceptor {
    public final AppMeasurementDynamiteService service;
    public final RemoteEventListener listener;

    public EventListenerBridge(AppMeasurementDynamiteService service, RemoteEventListener listener) {
        this.service = service;
        this.listener = listener;
    }

    @Override
    public final void onEvent(long timestamp, Bundle bundle, String origin, String name) {
        try {
            this.listener.onEvent(timestamp, bundle, origin, name);
        } catch (RemoteException e) {
            // The warning is skipped when the service has no runtime, and checkInitialized runs on
            // the logger before it is used.
            MeasurementRuntime runtime = this.service.d;
            if (runtime != null) {
                MeasurementLogger logger = runtime.logger;
                MeasurementRuntime.checkInitialized(logger);
                logger.warning.log("Event listener threw exception", e);
            }
        }
    }
}
