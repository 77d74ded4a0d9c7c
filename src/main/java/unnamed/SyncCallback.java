package unnamed;

import android.content.DialogInterface;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramLeaderboardFragment;

/**
 * Two uses under one name:
 * - with (kind, target): what happens when the user cancels a progress dialog. Kind 0: the
 *   SyncManager's sync goes on in the background without its dialog. Kind 2: the custom program
 *   leaderboard that was loading scores is left. Kind 3: the screen of the activity that was
 *   loading data is left.
 * - subclassed without arguments: the end of a sync (onSuccess or onError), as a SyncListener.
 */
public class SyncCallback implements DialogInterface.OnCancelListener, SyncListener {
    public static final int KIND_SYNC = 0;
    public static final int KIND_PROGRAM_LEADERBOARD = 2;
    public static final int KIND_ACTIVITY = 3;
    /** Kind of a sync listener (no dialog to cancel). */
    public static final int KIND_LISTENER = -1;

    public final int kind;
    public final Object target;

    public SyncCallback() {
        this(KIND_LISTENER, null);
    }

    public SyncCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case KIND_SYNC:
                // The dialog is not shown again for this sync (App shows it only while pending).
                ((SyncManager) this.target).pendingSync = false;
                return;
            case KIND_PROGRAM_LEADERBOARD:
                CustomProgramLeaderboardFragment fragment = (CustomProgramLeaderboardFragment) this.target;
                NavigationManager.getInstance().goBackOne(fragment.uuid);
                return;
            case KIND_ACTIVITY:
                CETActivity activity = (CETActivity) this.target;
                BaseFragment current = activity.getCurrentFragment();
                if (current != null) {
                    NavigationManager.getInstance().goBackOne(current.uuid);
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onSuccess() {
    }

    /** The sync failed. */
    public void onError() {
    }

    @Override
    public final void onFailure() {
        onError();
    }
}
