/*
 * Immutable bundle of an executor, a backend, a transport and two action dispatchers that its
 * constructor sets once. The static logger is named after the Diagnostics class.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class ComponentHolder {
    public static final Logger LOGGER = Logger.getLogger(Diagnostics.class.getName());
    public final Transport transport;
    public final Executor executor;
    public final Backend backend;
    public final ActionDispatcher tracker;
    public final ActionDispatcher callbacks;

    public ComponentHolder(Executor executor2, Backend backend2, Transport transport2, ActionDispatcher eventHostBuilder, ActionDispatcher eventHostListener) {
        this.executor = executor2;
        this.backend = backend2;
        this.transport = transport2;
        // The fourth constructor argument becomes callbacks and the fifth becomes tracker, so the
        // order of the two dispatchers matters.
        this.callbacks = eventHostBuilder;
        this.tracker = eventHostListener;
    }
}
