package unnamed;

/**
 * Re-runs a NavigationManager call without arguments on the main thread.
 * kind: 0 popAllEntries, 2 goToMyAccount.
 */
public final class NavigationAction implements Runnable {
    public final NavigationManager manager;
    public final int kind;

    public NavigationAction(NavigationManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            manager.popAllEntries();
        } else {
            manager.goToMyAccount();
        }
    }
}
