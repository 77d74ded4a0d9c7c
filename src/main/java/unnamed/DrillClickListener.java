package unnamed;

import android.os.Bundle;
import android.view.View;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramDrillsFragment;

import java.util.Collections;

/**
 * Clicks on a drill card of a custom program: 0 copy, 1 paste before this drill, 2 move up,
 * 3 move down, 4 start the drill, 5 the drill's leaderboard, 6 edit, 7 cut.
 */
public final class DrillClickListener implements View.OnClickListener {
    public final CustomProgramDrillsFragment fragment;
    public final String drillUid;
    public final int kind;

    public DrillClickListener(CustomProgramDrillsFragment fragment, String drillUid, int kind) {
        this.fragment = fragment;
        this.drillUid = drillUid;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (!fragment.isAdded()) {
            return;
        }
        switch (kind) {
            case 0:
            case 7: {
                boolean cut = kind == 7;
                CustomProgramManager manager = fragment.programManager;
                // Cut or copy again on the drill already held clears the clipboard; otherwise this
                // drill replaces whatever was held.
                ClipboardState held = manager.selection;
                if (held != null && held.cut == cut && held.matchesDrill(fragment.programUid, drillUid)) {
                    manager.selection = null;
                } else {
                    manager.selection = new ClipboardState(cut, fragment.programUid, fragment.chapterUid, drillUid, false, false);
                }
                fragment.activity.invalidateOptionsMenu();
                fragment.reorderHelper.notifyAllCards();
                return;
            }
            case 1:
                fragment.pasteDrill(drillUid);
                return;
            case 2:
            case 3:
                move(kind == 2);
                return;
            case 4:
                start();
                return;
            case 5: {
                Bundle args = new Bundle();
                args.putString("customProgramUID", fragment.programUid);
                if (fragment.chapter != null) {
                    args.putString("customProgramChapterUID", fragment.chapterUid);
                }
                args.putString("customProgramDrillUID", drillUid);
                NavigationManager.getInstance().goToScreen2(Screen.CUSTOM_PROGRAM_LEADERBOARD, fragment.uuid, args);
                return;
            }
            case 6:
                edit();
                return;
            default:
        }
    }

    private int indexOfDrill() {
        for (int i = 0; i < fragment.drills.size(); i++) {
            if (drillUid.equals(fragment.drills.get(i).getUID())) {
                return i;
            }
        }
        return -1;
    }

    private void move(boolean up) {
        int index = indexOfDrill();
        int other = up ? index - 1 : index + 1;
        // The first card can't move up and the last can't move down: the card shakes instead.
        if (index < 0 || other < 0 || other >= fragment.drills.size()) {
            if (index >= 0) {
                fragment.reorderHelper.shakeCard(index);
            }
            return;
        }
        fragment.requestManager.busy = true;
        Collections.swap(fragment.drills, index, other);
        fragment.program.setVersion();
        fragment.programManager.runInBackground(fragment.programUid, false, false);
        fragment.requestManager.markSyncNeeded();
        if (up) {
            fragment.reorderHelper.moveCardUp(index);
        } else {
            fragment.reorderHelper.moveCardDown(index);
        }
        // Drill numbers are 1-based.
        fragment.setDrillNumber(fragment.reorderHelper.getCardView(index), index + 1);
        fragment.setDrillNumber(fragment.reorderHelper.getCardView(other), other + 1);
        fragment.refreshCardActions(index);
        fragment.refreshCardActions(other);
        fragment.requestManager.busy = false;
    }

    private void start() {
        // In edit mode a card click does nothing.
        if (fragment.isInEditMode()) {
            return;
        }
        int index = indexOfDrill();
        if (index < 0) {
            return;
        }
        CustomProgramDrill drill = fragment.drills.get(index);
        // A locked chapter keeps its drills closed. A program that is not free to play needs the
        // full version: without it the purchase dialog is offered instead.
        if (fragment.chapter != null && !fragment.chapterUnlocked) {
            return;
        }
        if (!fragment.program.isFreeToPlay() && !fragment.app.activityTracker.licenseStateKnown) {
            SoundBankUtil.showBuyDialog(fragment.activity, R.string.dialog_full_version_title, 0);
            return;
        }
        MultiTypeHolder.startCustomProgramDrill(0, fragment.uuid, 0, fragment.program, fragment.chapter, drill,
                null, null, false);
    }

    private void edit() {
        // The editor reads the drill from the program through these arguments. Types up to 3
        // open the interval chooser, 4-6 the chord chooser, 7-9 the scale chooser, 10-11 the
        // options directly.
        int index = indexOfDrill();
        if (index < 0) {
            return;
        }
        int type = fragment.drills.get(index).getCustomDrill().type;
        Screen screen = DrillScreens.getEditorScreen(type);
        if (screen == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("customProgramUID", fragment.programUid);
        if (fragment.chapter != null) {
            args.putString("customProgramChapterUID", fragment.chapterUid);
        }
        args.putString("customProgramDrillUID", drillUid);
        NavigationManager.getInstance().goToScreen2(screen, fragment.uuid, args);
    }
}
