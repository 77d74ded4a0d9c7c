/*
 * Captures manager and resetWizard so the navigation can be posted and repeated later. run passes
 * resetWizard straight through and never reads kind.
 */
package unnamed;

/**
 * Re-runs NavigationManager.navigateToCustomTrainingOrWizard on the main thread (kind 2).
 */
public final class RetryRunnable implements Runnable {
    public final NavigationManager manager;
    public final boolean resetWizard;
    public final int kind;

    public RetryRunnable(NavigationManager manager, boolean resetWizard, int kind) {
        this.manager = manager;
        this.resetWizard = resetWizard;
        this.kind = kind;
    }

    @Override
    public void run() {
        manager.navigateToCustomTrainingOrWizard(resetWizard);
    }
}
