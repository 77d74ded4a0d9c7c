/*
 * Runs one of two actions on its owner: mode 0 invalidates the owner's options menu, and any other
 * mode calls the static refresh with the owner.
 */
package unnamed;

public final class OptionsMenuRunnable implements Runnable {
    public final ObservableFlow owner;
    public final int mode;

    public OptionsMenuRunnable(ObservableFlow fg, int i) {
        this.mode = i;
        this.owner = fg;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                this.owner.invalidateOptionsMenu();
                return;
            default:
                ObservableFlow.refresh(this.owner);
                return;
        }
    }
}
