package unnamed;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.customtraining.QuickCustomDrillsFragment;

import java.util.HashMap;

/**
 * Background job of the quick custom drills list, run by uid. Kind 3 undoes the deletion of a
 * drill: its stored text goes back at its old position (under a new uid), then the list reloads.
 */
public final class FragmentUidTask implements Runnable {
    /** Deleted drills that can still be restored: uid -> {stored text, old index} */
    private static final HashMap<String, Object[]> deleted = new HashMap<>();

    public final QuickCustomDrillsFragment fragment;
    public final String uid;
    public final int kind;

    public FragmentUidTask(QuickCustomDrillsFragment fragment, String uid, int kind) {
        this.fragment = fragment;
        this.uid = uid;
        this.kind = kind;
    }

    /** Keeps what the undo of a deletion needs. */
    public static synchronized void rememberDeletion(String uid, String data, int index) {
        deleted.put(uid, new Object[] {data, index});
    }

    private static synchronized Object[] takeDeletion(String uid) {
        return deleted.remove(uid);
    }

    @Override
    public void run() {
        if (kind != 3) {
            return;
        }
        Object[] undo = takeDeletion(uid);
        if (undo == null || ((String) undo[0]).isEmpty()) {
            return;
        }
        int index = (Integer) undo[1];
        // addCustomDrill inserts after a given uid: the drill before the old position, or none
        // (null appends, so the first position is restored by inserting after a missing uid).
        String[] ids = DrillParser.getCustomDrillIds();
        String after;
        if (ids == null) {
            after = null;
        } else if (index <= 0) {
            after = "";
        } else {
            after = ids[Math.min(index, ids.length) - 1];
        }
        DrillParser.addCustomDrill((String) undo[0], after);
        App.postToMainThread(new Runnable() {
            @Override
            public void run() {
                fragment.reloadDrills();
            }
        });
    }
}
