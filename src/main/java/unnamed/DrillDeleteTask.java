package unnamed;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.customtraining.QuickCustomDrillsFragment;

/**
 * Background deletion of a quick custom drill. Kind 0: a drill whose stored text can't be parsed
 * is removed without undo, then the list reloads.
 */
public final class DrillDeleteTask implements Runnable {
    public final QuickCustomDrillsFragment fragment;
    public final String uid;
    public final int kind;

    public DrillDeleteTask(QuickCustomDrillsFragment fragment, String uid, int kind) {
        this.fragment = fragment;
        this.uid = uid;
        this.kind = kind;
    }

    @Override
    public void run() {
        CustomProgramManager store = fragment.drillStore;
        if (store != null && store.selection != null && store.selection.matchesCustomDrill(uid)) {
            store.selection = null;
        }
        DrillParser.removeCustomDrill(uid);
        App.postToMainThread(new Runnable() {
            @Override
            public void run() {
                fragment.reloadDrills();
            }
        });
    }
}
