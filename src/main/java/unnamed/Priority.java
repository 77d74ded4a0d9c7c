package unnamed;

/**
 * Delivery priority of an event sent through a transport (TransportContext, billing event
 * records): DEFAULT for ordinary events, VERY_LOW for events that may wait, HIGHEST for events to
 * send at once.
 */
public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
