package unnamed;

/**
 * Re-runs a NavigationManager call that takes the caller's screen uuid on the main thread.
 * kind: 0 popCustomDrillEntries, 1 removeCustomDrillEntries, 2 goToMainScreen, 3 restoreHomeStack.
 */
public final class ParseTask implements Runnable {
    public final NavigationManager manager;
    public final String uuid;
    public final int kind;

    public ParseTask(NavigationManager manager, String uuid, int kind) {
        this.manager = manager;
        this.uuid = uuid;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                manager.popCustomDrillEntries(uuid);
                break;
            case 1:
                manager.removeCustomDrillEntries(uuid);
                break;
            case 2:
                manager.goToMainScreen(uuid);
                break;
            default:
                manager.restoreHomeStack(uuid);
                break;
        }
    }
}
