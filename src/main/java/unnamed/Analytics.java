package unnamed;

/**
 * The handle that DispatchRunnable and DeliveryRunnable carry for their caller. The app's analytics
 * events go to MultiTarget, which the "analytics" setting switches.
 */
public final class Analytics {
}
