/*
 * Holds the call's arguments so the reset can be posted and run later. run calls the manager with
 * uuid and resetWizard and does not read kind.
 */
package unnamed;

/**
 * Re-runs NavigationManager.resetAndGoToCustomTraining on the main thread (kind 0).
 */
public final class ResetNavigationTask implements Runnable {
    public final int kind;
    public final NavigationManager manager;
    public final String uuid;
    public final boolean resetWizard;

    public ResetNavigationTask(int kind, NavigationManager manager, String uuid, boolean resetWizard) {
        this.kind = kind;
        this.manager = manager;
        this.uuid = uuid;
        this.resetWizard = resetWizard;
    }

    @Override
    public void run() {
        manager.resetAndGoToCustomTraining(uuid, resetWizard);
    }
}
