package unnamed;

import androidx.activity.OnBackPressedCallback;

/**
 * The system back action of the main activity: goes back one screen in NavigationManager.
 * NavigationManager keeps one instance, enabled while the current screen is not MAIN (on MAIN
 * back leaves the app), and CETActivity moves it to its dispatcher.
 */
public final class NavigationBackCallback extends OnBackPressedCallback {
    public final NavigationManager manager;

    public NavigationBackCallback(NavigationManager manager) {
        super(false);
        this.manager = manager;
    }

    @Override
    public void handleOnBackPressed() {
        manager.goBack2(1, null, null, false);
    }
}
