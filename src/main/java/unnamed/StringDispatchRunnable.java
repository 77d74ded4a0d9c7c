/*
 * Defers one NavigationManager call with a fixed string argument; the method to call is chosen
 * from kind when the runnable runs.
 */
package unnamed;

public final class StringDispatchRunnable implements Runnable {

    public final int kind;
    public final NavigationManager target;
    public final String value;

    @Override
    public final void run() {
        int i = this.kind;
        String str = this.value;
        NavigationManager navigationManager = this.target;
        // 0 pops the custom drill entries, 1 removes them, 2 goes to the main screen, and any
        // other value restores the home stack.
        switch (i) {
            case 0:
                navigationManager.popCustomDrillEntries(str);
                return;
            case 1:
                navigationManager.removeCustomDrillEntries(str);
                return;
            case 2:
                navigationManager.goToMainScreen(str);
                return;
            default:
                navigationManager.restoreHomeStack(str);
                return;
        }
    }

    public StringDispatchRunnable(NavigationManager navigationManager, String str, int kind2) {
        this.kind = kind2;
        this.target = navigationManager;
        this.value = str;
    }
}
