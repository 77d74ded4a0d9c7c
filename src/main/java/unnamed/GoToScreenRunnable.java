package unnamed;

import android.os.Bundle;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.fragments.BaseFragment;

import java.util.List;

/**
 * The two steps of NavigationManager.goToScreenWithEntries: re-running the call on the main thread,
 * and, once the new fragment is ready, updating the stack (pop popAmount entries, push
 * entriesToAdd, push the new entry) and showing the fragment.
 */
public final class GoToScreenRunnable implements Runnable {
    public final NavigationManager manager;
    public final Screen screen;
    public final String uuid;
    public final Bundle bundle;
    public final int popAmount;
    public final List entriesToAdd;
    public final OverlayState newEntry;
    public final CETActivity activity;
    public final BaseFragment fragment;

    /** Re-runs goToScreenWithEntries on the main thread. */
    public GoToScreenRunnable(NavigationManager manager, Screen screen, String uuid, Bundle bundle,
                              int popAmount, List entriesToAdd) {
        this.manager = manager;
        this.screen = screen;
        this.uuid = uuid;
        this.bundle = bundle;
        this.popAmount = popAmount;
        this.entriesToAdd = entriesToAdd;
        this.newEntry = null;
        this.activity = null;
        this.fragment = null;
    }

    /** Shows fragment (the screen of newEntry) once it is ready. */
    public GoToScreenRunnable(NavigationManager manager, int popAmount, List entriesToAdd,
                              OverlayState newEntry, CETActivity activity, BaseFragment fragment) {
        this.manager = manager;
        this.screen = newEntry.screen;
        this.uuid = null;
        this.bundle = newEntry.args;
        this.popAmount = popAmount;
        this.entriesToAdd = entriesToAdd;
        this.newEntry = newEntry;
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (newEntry == null) {
            manager.goToScreenWithEntries(screen, uuid, bundle, popAmount, entriesToAdd);
            return;
        }
        MultiTypeHolder backStack = manager.backStack;
        for (int i = 0; i < popAmount; i++) {
            OverlayState popped = backStack.pop();
            if (popped != null && popped.isOverlay) {
                activity.popOverlayFragment();
            }
        }
        if (entriesToAdd != null) {
            for (Object entry : entriesToAdd) {
                backStack.push((OverlayState) entry);
            }
        }
        backStack.push(newEntry);
        if (!activity.isFinishing() && fragment != null) {
            activity.replaceFragment(fragment);
        }
        manager.navigationPending = false;
        manager.updateOverlayState();
    }
}
