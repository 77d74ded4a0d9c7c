package unnamed;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;
import com.zalberio.completetrainerapps.fragments.customtraining.QuickCustomDrillsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Background paste into the quick custom drills list, after the drill afterUid (null: at the
 * end). mode 0 pastes all drills of a program list or all quick drills, mode 1 moves a cut quick
 * drill, mode 2 pastes one drill (a copied quick drill, or a copied or cut program drill). A cut
 * program drill is removed from its program, which is then saved.
 */
public final class DrillPasteTask implements Runnable {
    public final QuickCustomDrillsFragment fragment;
    public final ClipboardState selection;
    public final String afterUid;
    public final int mode;

    public DrillPasteTask(QuickCustomDrillsFragment fragment, ClipboardState selection, String afterUid, int mode) {
        this.fragment = fragment;
        this.selection = selection;
        this.afterUid = afterUid;
        this.mode = mode;
    }

    @Override
    public void run() {
        CustomProgramManager store = fragment.drillStore;
        if (mode == 1) {
            // Moving a drill after itself changes nothing.
            String uid = selection.customDrillUID;
            if (!uid.equals(afterUid)) {
                String data = DrillParser.getCustomDrillData(uid);
                if (!data.isEmpty()) {
                    DrillParser.removeCustomDrill(uid);
                    DrillParser.addCustomDrill(data, afterUid);
                }
            }
        } else if (selection.isCustomDrill()) {
            String data = DrillParser.getCustomDrillData(selection.customDrillUID);
            if (!data.isEmpty()) {
                DrillParser.addCustomDrill(data, afterUid);
            }
        } else if (selection.isAllCustomDrills()) {
            // Each copy goes after the previous one, which keeps the order of the list.
            String[] ids = DrillParser.getCustomDrillIds();
            String after = afterUid;
            if (ids != null) {
                for (String id : ids) {
                    String data = DrillParser.getCustomDrillData(id);
                    if (!data.isEmpty()) {
                        after = insertAfter(data, after);
                    }
                }
            }
        } else {
            pasteFromProgram(store);
        }
        App.postToMainThread(new Runnable() {
            @Override
            public void run() {
                fragment.reloadDrills();
            }
        });
    }

    /** Adds the drill after the given uid and returns the new drill's uid. */
    private static String insertAfter(String data, String after) {
        int index = DrillParser.addCustomDrill(data, after);
        String[] ids = DrillParser.getCustomDrillIds();
        return ids != null && index >= 0 && index < ids.length ? ids[index] : after;
    }

    private void pasteFromProgram(CustomProgramManager store) {
        if (store == null) {
            return;
        }
        CustomProgram program = store.getPrograms().get(selection.programUID);
        if (program == null) {
            return;
        }
        CustomProgramChapter chapter = selection.chapterUID != null && program.isWithChapters()
                ? program.getChapter(selection.chapterUID) : null;
        if (program.isWithChapters() && chapter == null) {
            return;
        }
        List<CustomProgramDrill> source = chapter != null ? chapter.getDrills() : program.getDrills();
        List<CustomProgramDrill> pasted = new ArrayList<>();
        if (selection.isAllProgramDrills()) {
            pasted.addAll(source);
        } else {
            CustomProgramDrill drill = chapter != null ? chapter.getDrill(selection.drillUID) : program.getDrill(selection.drillUID);
            if (drill != null) {
                pasted.add(drill);
            }
        }
        String after = afterUid;
        for (CustomProgramDrill drill : pasted) {
            after = insertAfter(drill.getCustomDrill().serialize(), after);
        }
        if (selection.cut && !pasted.isEmpty()) {
            source.removeAll(pasted);
            program.setVersion();
            store.runInBackground(program.getUID(), false, store.pruneOutdatedScores(program.getUID()));
            App.instance.getSyncState().markSyncNeeded();
        }
    }
}
