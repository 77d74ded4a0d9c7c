/*
 * Handles delete and undo-delete taps for the chapters and drills of a custom program, choosing
 * the branch by kind: 0 deletes a chapter, 1 restores it, 2 deletes a drill, 3 restores it, and
 * any other kind posts an undo for a quick custom drill as a background task. A delete stores the
 * removed item and its index on the fragment, removes it from the list, sets a new program
 * version, runs the manager's background step and flags a sync, then removes the card with a
 * snackbar callback. The matching undo puts the item back at the stored index, but only while its
 * UID still matches.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import android.view.View;

import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;

import unnamed.BackgroundTasks;
import unnamed.FragmentUidTask;
import unnamed.ClipboardState;

public final class DeleteItemClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick, and owner is cast to the type that branch expects, so a kind
     * that does not match its owner throws ClassCastException.
     */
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
        // Stays true only when the clipboard selection pointed at the deleted item and was
        // cleared; it is passed to removeCard.
        boolean state = true;
        String uid = this.uid;
        Object owner = this.owner;
        switch(kind) {
        case 0: {
            CustomProgramChaptersFragment fragment = (CustomProgramChaptersFragment) owner;
            // busy is raised for the whole change and lowered again just before the return.
            fragment.session.busy = true;
            ClipboardState selection = fragment.programManager.selection;
            if(selection != null && selection.matchesChapter(fragment.programUID, uid)) {
                fragment.programManager.selection = null;
            }
            else {
                state = false;
            }

            CustomProgramChapter chapter = fragment.program.getChapter(uid);
            fragment.selectedChapter = chapter;
            // The index is read before remove, because once the chapter is removed its position is
            // gone, and the undo branch needs it to reinsert at the same place.
            fragment.selectedIndex = fragment.chapters.indexOf(chapter);
            fragment.chapters.remove(chapter);
            fragment.program.setVersion();
            fragment.programManager.runInBackground(fragment.programUID, false, false);
            fragment.session.markSyncNeeded();
            fragment.activity.invalidateOptionsMenu();
            fragment.reorderHelper.removeCard(fragment.selectedIndex, state, new ChapterDeleteSnackCallback(fragment, uid));
            int i;
            // Cards after the removed one shift down, so each is renumbered from its new index:
            // deleting index 1 of four chapters leaves three, and the cards at 1 and 2 get numbers
            // 2 and 3.
            for(i = fragment.selectedIndex; i < fragment.chapters.size(); ++i) {
                fragment.setChapterNumber(fragment.reorderHelper.getCardView(i), i + 1);
            }

            fragment.session.busy = false;
            return;
        }
        case 1: {
            ChapterDeleteSnackCallback outerFragment = (ChapterDeleteSnackCallback) owner;
            CustomProgramChaptersFragment fragment = outerFragment.fragment;
            CustomProgramChapter selectedChapter = fragment.selectedChapter;
            // A snackbar from an earlier delete carries an older UID; if a later delete has
            // replaced selectedChapter, the check fails and nothing is restored.
            if(selectedChapter != null && uid.equals(selectedChapter.getUID())) {
                fragment.session.busy = true;
                fragment.chapters.add(fragment.selectedIndex, fragment.selectedChapter);
                fragment.program.setVersion();
                fragment.programManager.runInBackground(fragment.programUID, false, false);
                fragment.session.markSyncNeeded();
                fragment.activity.invalidateOptionsMenu();
                // The data is restored regardless; card views are rebuilt only while the fragment
                // is active.
                if(fragment.isAdded()) {
                    View view1 = fragment.createChapterCard(fragment.selectedIndex + 1, fragment.selectedChapter);
                    fragment.reorderHelper.addCard(view1, fragment.selectedIndex);
                    fragment.refreshCardActions(fragment.selectedIndex);
                    int i1;
                    for(i1 = fragment.selectedIndex; i1 < fragment.chapters.size(); ++i1) {
                        fragment.setChapterNumber(fragment.reorderHelper.getCardView(i1), i1 + 1);
                    }
                }

                // Clearing the stored chapter makes a second undo tap for the same UID find null
                // and do nothing.
                fragment.selectedChapter = null;
                fragment.selectedIndex = 0;
                fragment.session.busy = false;
            }

            return;
        }
        case 2: {
            CustomProgramDrillsFragment fragment = (CustomProgramDrillsFragment) owner;
            fragment.requestManager.busy = true;
            ClipboardState selection = fragment.programManager.selection;
            if(selection != null && selection.matchesDrill(fragment.programUid, uid)) {
                fragment.programManager.selection = null;
            }
            else {
                state = false;
            }

            CustomProgramChapter chapter = fragment.chapter;
            CustomProgramDrill drill;
            // The drill is looked up in the chapter when the fragment has one, otherwise at
            // program level.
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
            fragment.requestManager.markSyncNeeded();
            fragment.activity.invalidateOptionsMenu();
            fragment.reorderHelper.removeCard(fragment.selectedDrillIndex, state, new DrillDeleteCallback(fragment, uid));
            int i;
            for(i = fragment.selectedDrillIndex; i < fragment.drills.size(); ++i) {
                fragment.setDrillNumber(fragment.reorderHelper.getCardView(i), i + 1);
            }

            fragment.requestManager.busy = false;
            return;
        }
        case 3: {
            DrillDeleteCallback outerFragment = (DrillDeleteCallback) owner;
            CustomProgramDrillsFragment fragment = outerFragment.fragment;
            CustomProgramDrill drill = fragment.drill;
            // Same UID check as for chapters, so only the drill stored by the latest delete can be
            // restored.
            if(drill != null && uid.equals(drill.getUID())) {
                fragment.requestManager.busy = true;
                fragment.drills.add(fragment.selectedDrillIndex, fragment.drill);
                fragment.program.setVersion();
                fragment.programManager.runInBackground(fragment.programUid, false, false);
                fragment.requestManager.markSyncNeeded();
                fragment.activity.invalidateOptionsMenu();
                if(fragment.isAdded()) {
                    View view2 = fragment.createDrillCard(fragment.selectedDrillIndex + 1, fragment.drill);
                    fragment.reorderHelper.addCard(view2, fragment.selectedDrillIndex);
                    fragment.refreshCardActions(fragment.selectedDrillIndex);
                    int i2;
                    for(i2 = fragment.selectedDrillIndex; i2 < fragment.drills.size(); ++i2) {
                        fragment.setDrillNumber(fragment.reorderHelper.getCardView(i2), i2 + 1);
                    }
                }

                fragment.drill = null;
                fragment.selectedDrillIndex = 0;
                fragment.requestManager.busy = false;
            }

            return;
        }
        default: {
            QuickCustomDrillsFragment.DrillDeletionListener outerFragment = (QuickCustomDrillsFragment.DrillDeletionListener) owner;
            QuickCustomDrillsFragment fragment = outerFragment.fragment;
            // The quick-drill undo is not done here; it is posted as a named background task
            // carrying the fragment and the UID.
            BackgroundTasks.getInstance().post("QuickCustomDrillsFragment.undoDeletion", new FragmentUidTask(fragment, uid, 3));
            return;
        }
        }
    }
}
