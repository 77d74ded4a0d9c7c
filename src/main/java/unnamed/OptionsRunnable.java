package unnamed;

import com.zalberio.completetrainerapps.fragments.customdrills.OptionsFragment;

/**
 * What follows the save of the drill options. 0 ("Next", the last step of the editor): a program
 * drill leaves the editor for the program; a quick drill is started on its drill screen. 1 (save
 * of an existing drill): the editor is left.
 */
public final class OptionsRunnable implements Runnable {
    public final OptionsFragment fragment;
    public final int kind;

    public OptionsRunnable(OptionsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0 && !fragment.inProgram) {
            Screen screen = DrillScreens.getDrillScreen(fragment.customDrill.type);
            if (screen != null) {
                // The drill reaches the drill screen through "tempCustomDrill" (buildDrillArguments).
                NavigationManager.getInstance().goToScreen2(screen, fragment.uuid, fragment.buildDrillArguments());
                return;
            }
        }
        fragment.unregisterFromBus();
    }
}
