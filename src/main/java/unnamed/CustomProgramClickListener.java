/*
 * Turns a click on a custom program card into one of five actions chosen by the action code: open
 * the program screen, ask to delete, ask to leave, or move the program one place up or down. A
 * move works on two lists from the fragment's program manager: the full ordered id list and the
 * ids visible to the sync manager's user. The two programs that are neighbours in the visible list
 * swap places in the full list, so hidden programs lying between them do not move. The sync
 * manager's busy flag is set while the order changes and is cleared before the card moves; then
 * programs are saved and a sync is marked as needed.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomTrainingFragment;

import java.util.ArrayList;
import java.util.Collections;

public final class CustomProgramClickListener implements View.OnClickListener {
    /**
     * Action codes: 0 opens the program, 1 asks to delete, 2 asks to leave, 3 moves up, and any
     * other value moves down.
     */
    public final int action;
    public final CustomTrainingFragment fragment;
    public final String uid;

    public CustomProgramClickListener(CustomTrainingFragment customTrainingFragment, String str, int i) {
        this.action = i;
        this.fragment = customTrainingFragment;
        this.uid = str;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        CustomTrainingFragment customTrainingFragment = this.fragment;
        String str = this.uid;
        switch (i) {
            case 0: {
                Bundle bundle = new Bundle();
                bundle.putString("customProgramUID", str);
                // The program id travels in the bundle under "customProgramUID", next to the
                // fragment's uuid.
                NavigationManager.getInstance().goToScreen2(Screen.CUSTOM_PROGRAM, customTrainingFragment.uuid, bundle);
                return;
            }
            case 1:
                // The confirm listener takes its own action code, which differs from this one: 1
                // here for delete and 0 below for leave.
                DialogHelper.showConfirmDialog(customTrainingFragment.activity, R.string.custom_program_delete_warning_title, R.string.custom_program_delete_warning_text, R.string.dialog_delete, R.string.dialog_cancel, new ConfirmActionListener(customTrainingFragment, str, 1), null);
                return;
            case 2:
                DialogHelper.showConfirmDialog(customTrainingFragment.activity, R.string.custom_program_leave_warning_title, R.string.custom_program_leave_warning_text, R.string.dialog_leave, R.string.dialog_cancel, new ConfirmActionListener(customTrainingFragment, str, 0), null);
                return;
            case 3: {
                customTrainingFragment.syncManager.busy = true;
                int programIndex = customTrainingFragment.programManager.getProgramIds().indexOf(str);
                ArrayList<String> uidsForUser = customTrainingFragment.programManager.getVisibleProgramIds(customTrainingFragment.syncManager.user);
                int userIndex = uidsForUser.indexOf(str);
                // A program already first among the visible ones is not reordered; the list just
                // scrolls to the first card and busy is cleared.
                if (userIndex == 0) {
                    customTrainingFragment.cardController.scrollToPosition(0);
                    customTrainingFragment.syncManager.busy = false;
                } else {
                    int targetIndex = userIndex - 1;
                    String otherUid = uidsForUser.get(targetIndex);
                    int otherProgramIndex = customTrainingFragment.programManager.getProgramIds().indexOf(otherUid);
                    // Positions come from the full list, not the visible one. Example: with full
                    // ids [a, x, b] and visible ids [a, b], moving b up gives programIndex 2,
                    // userIndex 1 and otherProgramIndex 0, so the full list becomes [b, x, a].
                    Collections.swap(customTrainingFragment.programManager.getProgramIds(), programIndex, otherProgramIndex);
                    customTrainingFragment.syncManager.busy = false;
                    // The card controller takes the visible index, which matches the card
                    // positions rather than the full-list positions.
                    customTrainingFragment.cardController.moveCardUp(targetIndex);
                    customTrainingFragment.programManager.savePrograms();
                    customTrainingFragment.syncManager.markSyncNeeded();
                }
                return;
            }
            default: {
                customTrainingFragment.syncManager.busy = true;
                int programIndex = customTrainingFragment.programManager.getProgramIds().indexOf(str);
                ArrayList<String> uidsForUser = customTrainingFragment.programManager.getVisibleProgramIds(customTrainingFragment.syncManager.user);
                int userIndex = uidsForUser.indexOf(str);
                // The last visible program is not reordered; the list scrolls to the last card
                // instead.
                if (userIndex >= uidsForUser.size() - 1) {
                    customTrainingFragment.cardController.scrollToPosition(uidsForUser.size() - 1);
                    customTrainingFragment.syncManager.busy = false;
                } else {
                    // This mirrors the move up, with the visible neighbour taken at userIndex + 1.
                    int targetIndex = userIndex + 1;
                    String otherUid = uidsForUser.get(targetIndex);
                    int otherProgramIndex = customTrainingFragment.programManager.getProgramIds().indexOf(otherUid);
                    Collections.swap(customTrainingFragment.programManager.getProgramIds(), programIndex, otherProgramIndex);
                    customTrainingFragment.syncManager.busy = false;
                    customTrainingFragment.cardController.moveCardDown(targetIndex);
                    customTrainingFragment.programManager.savePrograms();
                    customTrainingFragment.syncManager.markSyncNeeded();
                }
                return;
            }
        }
    }
}
