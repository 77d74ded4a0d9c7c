package unnamed;

import android.os.Bundle;
import android.view.View;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.customtraining.QuickCustomDrillsFragment;

/**
 * Clicks on a quick custom drill card: 0 cut, 1 copy, 2 paste after this drill, 3 move up,
 * 4 move down, 6 play, 7 edit, 8 delete (with undo).
 */
public final class DrillCardClickListener implements View.OnClickListener {
    public final QuickCustomDrillsFragment fragment;
    public final String drillUid;
    public final int kind;

    public DrillCardClickListener(QuickCustomDrillsFragment fragment, String drillUid, int kind) {
        this.fragment = fragment;
        this.drillUid = drillUid;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (!fragment.isAdded()) {
            return;
        }
        CustomProgramManager store = fragment.drillStore;
        switch (kind) {
            case 0:
            case 1: {
                boolean cut = kind == 0;
                // Cut or copy again on the drill already held clears the clipboard; otherwise this
                // drill replaces whatever was held.
                ClipboardState held = store.selection;
                if (held != null && held.cut == cut && held.matchesCustomDrill(drillUid)) {
                    store.selection = null;
                } else {
                    store.selection = new ClipboardState(drillUid, cut, false);
                }
                fragment.activity.invalidateOptionsMenu();
                fragment.reorderHelper.notifyAllCards();
                return;
            }
            case 2:
                fragment.pasteDrill(drillUid);
                return;
            case 3:
            case 4:
                move(kind == 3);
                return;
            case 6:
                play();
                return;
            case 7:
                edit();
                return;
            case 8:
                delete();
                return;
            default:
        }
    }

    private void move(boolean up) {
        String[] ids = DrillParser.getCustomDrillIds();
        if (ids == null) {
            return;
        }
        int index = -1;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(drillUid)) {
                index = i;
                break;
            }
        }
        int other = up ? index - 1 : index + 1;
        // The first card can't move up and the last can't move down: the card shakes instead.
        if (index < 0 || other < 0 || other >= ids.length) {
            if (index >= 0) {
                fragment.reorderHelper.shakeCard(index);
            }
            return;
        }
        ids[index] = ids[other];
        ids[other] = drillUid;
        DrillParser.saveCustomDrillIds(ids);
        DrillParser.updateLastSaveTime();
        fragment.drillUids = ids;
        if (up) {
            fragment.reorderHelper.moveCardUp(index);
        } else {
            fragment.reorderHelper.moveCardDown(index);
        }
        fragment.refreshCardActions(index);
        fragment.refreshCardActions(other);
    }

    private void play() {
        // The list is always in edit mode; a card click plays the drill.
        CustomDrill drill = DrillParser.loadCustomDrill(drillUid);
        Screen screen = DrillScreens.getDrillScreen(drill.type);
        if (screen == null) {
            return;
        }
        // The drill reaches the drill screen through "tempCustomDrill", as from the drill builder.
        App.setStringPref("tempCustomDrill", drill.serialize());
        Bundle args = new Bundle();
        args.putBoolean("customDrill", true);
        args.putString("customDrillUID", drillUid);
        NavigationManager.getInstance().goToScreen2(screen, fragment.uuid, args);
    }

    private void edit() {
        // The drill is read at click time.
        int type = DrillParser.loadCustomDrill(drillUid).type;
        Screen screen = DrillScreens.getEditorScreen(type);
        if (screen == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("customDrillUID", drillUid);
        NavigationManager.getInstance().goToScreen2(screen, fragment.uuid, args);
    }

    private void delete() {
        CustomProgramManager store = fragment.drillStore;
        // The clipboard is cleared when it holds this drill, so no paste can use a removed uid.
        boolean clipboardRemoval = false;
        if (store.selection != null && store.selection.matchesCustomDrill(drillUid)) {
            store.selection = null;
            clipboardRemoval = true;
        }
        // The stored text and position are kept for the undo of the snackbar.
        String data = DrillParser.getCustomDrillData(drillUid);
        int index = DrillParser.removeCustomDrill(drillUid);
        FragmentUidTask.rememberDeletion(drillUid, data, index);
        fragment.drillUids = DrillParser.getCustomDrillIds();
        fragment.activity.invalidateOptionsMenu();

        if (fragment.drillUids == null || index < 0) {
            // The last drill is gone: reloadDrills leaves for the custom training screen.
            fragment.reloadDrills();
            if (fragment.drillUids == null) {
                MessageLogger.showSnackbar(R.string.snack_message_drill_deleted, R.string.snack_action_undo,
                        fragment.createUndoDeletionListener(drillUid));
            }
        } else {
            // The listener shows the undo snackbar once the card is gone.
            fragment.reorderHelper.removeCard(index, clipboardRemoval, fragment.createDeletionListener(drillUid));
        }
    }
}
