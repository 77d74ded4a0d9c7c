/*
 * A queued task that makes one of three calls on the service's MeasurementClient, chosen by kind.
 * Kind 0 clears a conditional user property with payload as a Bundle. Kind 1 fetches conditional
 * user properties into payload as a PropertiesListener. Any other kind sets the current screen
 * from payload as a ScreenInfo. The client is read from the service when the task runs, and a null
 * client fails the precondition check.
 */
package unnamed;

import android.os.Bundle;

import java.util.Objects;

public final class ScreenTask extends AbstractTask {
    public final int kind;
    public final String name;
    public final String origin;
    public final Object payload;
    public final MeasurementService service;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MeasurementClient client = service.client;
                Preconditions2.checkNotNull(client);
                client.clearConditionalUserProperty(name, origin, (Bundle) payload);
                return;
            }
            case 1: {
                MeasurementClient client = service.client;
                Preconditions2.checkNotNull(client);
                client.getConditionalUserProperties(name, origin, (PropertiesListener) payload);
                return;
            }
            default: {
                MeasurementClient client = service.client;
                Preconditions2.checkNotNull(client);
                client.setCurrentScreenByScionActivityInfo((ScreenInfo) payload, name, origin, timestamp);
            }
        }
    }

    @Override
    public void cancel() {
        switch (kind) {
            // A kind-1 listener gets a null result on cancel, so it still gets a callback when the
            // query never runs.
            case 1:
                ((PropertiesListener) payload).deliverResult(null);
                return;
            default:
                return;
        }
    }

    /**
     * The payload type must match kind, or run fails with a ClassCastException.
     */
    public ScreenTask(final MeasurementService service, final String name, final String origin, final Object object, final int kind) {
        super(service, true);
        this.kind = kind;
        this.name = name;
        this.origin = origin;
        this.payload = object;
        this.service = service;
    }

    public ScreenTask(MeasurementService service, ScreenInfo screenInfo, String name, String origin) {
        super(service, true);
        // Kind is fixed at 2, so run takes the screen branch.
        this.kind = 2;
        this.payload = screenInfo;
        this.name = name;
        this.origin = origin;
        Objects.requireNonNull((Object) service);
        this.service = service;
    }
}
