package unnamed;

public interface EventHandler extends LifecycleWatcher {
    /**
     * Receives each lifecycle event together with the holder that emitted it.
     */
    void handleEvent(LifecycleHolder source, LifecycleEvent event);
}
