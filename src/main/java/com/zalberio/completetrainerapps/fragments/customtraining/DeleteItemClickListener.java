package com.zalberio.completetrainerapps.fragments.customtraining;

import android.view.View;

import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;

import unnamed.BackgroundTasks;
import unnamed.FragmentUidTask;
import unnamed.ProgramLocation;

/**
 * Click handler for deleting and undoing: kind 0 deletes a chapter, 1 undoes that, 2 deletes a
 * drill, 3 undoes that, anything else undoes a quick drill deletion in the background.
 */
public final class DeleteItemClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final String uid;

    public DeleteItemClickListener(Object owner, String uid, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.uid = uid;
    }

    public void onClick(View view) {
        int kind = this.kind;
        // state ends true only when the current location pointed at the deleted item; that
        // location is then cleared, and state is passed on to removeCard.
        boolean state = true;
        String uid = this.uid;
        Object owner = this.owner;
        switch(kind) {
        case 0: {
            CustomProgramChaptersFragment fragment = (CustomProgramChaptersFragment) owner;
            fragment.session.editing = true;
            ProgramLocation selection = fragment.programManager.currentLocation;
            if(selection != null && selection.matchesChapter(fragment.programUID, uid)) {
                fragment.programManager.currentLocation = null;
            }
            else {
                state = false;
            }

            // The chapter and its index are kept so the undo can put it back at the same position.
            CustomProgramChapter chapter = fragment.program.getChapter(uid);
            fragment.selectedChapter = chapter;
            fragment.selectedIndex = fragment.chapters.indexOf(chapter);
            fragment.chapters.remove(chapter);
            fragment.program.setVersion();
            fragment.programManager.runInBackground(fragment.programUID, false, false);
            fragment.session.onDataChanged();
            fragment.activity.invalidateOptionsMenu();
            fragment.reorderHelper.removeCard(fragment.selectedIndex, state, new CustomProgramChaptersFragment$2(fragment, uid));
            int i;
            // Card numbers are 1-based: after deleting index 1 of 4 chapters, cards 1 and 2 are
            // renumbered 2 and 3.
            for(i = fragment.selectedIndex; i < fragment.chapters.size(); ++i) {
                fragment.setChapterNumber(fragment.reorderHelper.getCardView(i), i + 1);
            }

            fragment.session.editing = false;
            return;
        }
        case 1: {
            CustomProgramChaptersFragment$2 outerFragment = (CustomProgramChaptersFragment$2) owner;
            CustomProgramChaptersFragment fragment = outerFragment.fragment;
            CustomProgramChapter selectedChapter = fragment.selectedChapter;
            // Undo only applies if the remembered chapter still has this uid, so an undo left over
            // from an earlier deletion does nothing.
            if(selectedChapter != null && uid.equals(selectedChapter.getUID())) {
                fragment.session.editing = true;
                fragment.chapters.add(fragment.selectedIndex, fragment.selectedChapter);
                fragment.program.setVersion();
                fragment.programManager.runInBackground(fragment.programUID, false, false);
                fragment.session.onDataChanged();
                fragment.activity.invalidateOptionsMenu();
                // The data is restored regardless; card views are rebuilt only while x() returns
                // true.
                if(fragment.x()) {
                    View view1 = fragment.createChapterCard(fragment.selectedIndex + 1, fragment.selectedChapter);
                    fragment.reorderHelper.addCard(view1, fragment.selectedIndex);
                    fragment.updateCardActions(fragment.selectedIndex);
                    int i1;
                    for(i1 = fragment.selectedIndex; i1 < fragment.chapters.size(); ++i1) {
                        fragment.setChapterNumber(fragment.reorderHelper.getCardView(i1), i1 + 1);
                    }
                }

                // Clearing the remembered chapter makes any further undo for it a no-op.
                fragment.selectedChapter = null;
                fragment.selectedIndex = 0;
                fragment.session.editing = false;
            }

            return;
        }
        case 2: {
            CustomProgramDrillsFragment fragment = (CustomProgramDrillsFragment) owner;
            fragment.session.editing = true;
            ProgramLocation selection = fragment.programManager.currentLocation;
            if(selection != null && selection.matchesDrill(fragment.programUid, uid)) {
                fragment.programManager.currentLocation = null;
            }
            else {
                state = false;
            }

            CustomProgramChapter chapter = fragment.chapter;
            CustomProgramDrill drill;
            // Drills come from the chapter when one is set, otherwise from the program's own drill
            // list.
            if(chapter != null) {
                drill = chapter.getDrill(uid);
            }
            else {
                drill = fragment.program.getDrill(uid);
            }

            fragment.drill = drill;
            fragment.selectedDrillIndex = fragment.drills.indexOf(drill);
            fragment.drills.remove(drill);
            fragment.program.setVersion();
            fragment.programManager.runInBackground(fragment.programUid, false, false);
            fragment.session.onDataChanged();
            fragment.activity.invalidateOptionsMenu();
            fragment.reorderHelper.removeCard(fragment.selectedDrillIndex, state, new CustomProgramDrillsFragment$2(fragment, uid));
            int i;
            for(i = fragment.selectedDrillIndex; i < fragment.drills.size(); ++i) {
                fragment.setDrillNumber(fragment.reorderHelper.getCardView(i), i + 1);
            }

            fragment.session.editing = false;
            return;
        }
        case 3: {
            CustomProgramDrillsFragment$2 outerFragment = (CustomProgramDrillsFragment$2) owner;
            CustomProgramDrillsFragment fragment = outerFragment.fragment;
            CustomProgramDrill drill = fragment.drill;
            // Same uid check as for chapters; the remembered drill is cleared afterwards so the
            // undo applies once.
            if(drill != null && uid.equals(drill.getUID())) {
                fragment.session.editing = true;
                fragment.drills.add(fragment.selectedDrillIndex, fragment.drill);
                fragment.program.setVersion();
                fragment.programManager.runInBackground(fragment.programUid, false, false);
                fragment.session.onDataChanged();
                fragment.activity.invalidateOptionsMenu();
                if(fragment.x()) {
                    View view2 = fragment.createDrillCard(fragment.selectedDrillIndex + 1, fragment.drill);
                    fragment.reorderHelper.addCard(view2, fragment.selectedDrillIndex);
                    fragment.updateCardActions(fragment.selectedDrillIndex);
                    int i2;
                    for(i2 = fragment.selectedDrillIndex; i2 < fragment.drills.size(); ++i2) {
                        fragment.setDrillNumber(fragment.reorderHelper.getCardView(i2), i2 + 1);
                    }
                }

                fragment.drill = null;
                fragment.selectedDrillIndex = 0;
                fragment.session.editing = false;
            }

            return;
        }
        default: {
            QuickCustomDrillsFragment$1 outerFragment = (QuickCustomDrillsFragment$1) owner;
            QuickCustomDrillsFragment fragment = outerFragment.fragment;
            // Undoing a quick drill deletion runs as a named background task.
            BackgroundTasks.getInstance().execute("QuickCustomDrillsFragment.undoDeletion", new FragmentUidTask(fragment, uid, 3));
            return;
        }
        }
    }
}
