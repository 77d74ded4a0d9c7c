/*
 * Turns clicks on one custom-program chapter card into the action chosen by kind, and for rename
 * also receives the dialog's confirmed text. The chapter is looked up by its UID when it is
 * needed, not held by position. Move and rename change the chapter data, bump the program version,
 * save through programManager.runInBackground and mark a sync as needed, then update the affected
 * card views in place. Cut and copy toggle the shared clipboard held by the program manager.
 */
package unnamed;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramChaptersFragment;

import java.util.Collections;

/**
 * Clicks on a chapter card of a custom program: 0 paste before this chapter, 1 move up, 2 move
 * down, 3 open the chapter's drills, 4 rename, 5 cut, 6 copy. As the input callback of the rename
 * dialog it stores the new name.
 */
public final class ChapterClickListener implements View.OnClickListener, TextWatcherCallback {
    public final CustomProgramChaptersFragment fragment;
    public final String chapterUid;
    public final int kind;

    public ChapterClickListener(CustomProgramChaptersFragment fragment, String chapterUid, int kind) {
        this.fragment = fragment;
        this.chapterUid = chapterUid;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive after the fragment is detached are ignored, since the branches reach
        // into its views and activity.
        if (!fragment.isAdded()) {
            return;
        }
        switch (kind) {
            case 0:
                fragment.pasteChapter(chapterUid);
                return;
            case 1:
            case 2:
                move(kind == 1);
                return;
            case 3:
                open();
                return;
            case 4:
                rename();
                return;
            case 5:
            case 6: {
                boolean cut = kind == 5;
                CustomProgramManager manager = fragment.programManager;
                // Cut or copy again on the chapter already held clears the clipboard; otherwise
                // this chapter replaces whatever was held.
                ClipboardState held = manager.selection;
                // Example: copying chapter A while A is held as cut replaces the cut with a copy,
                // because the cut flag must match too.
                if (held != null && held.cut == cut && held.matchesChapter(fragment.programUID, chapterUid)) {
                    manager.selection = null;
                } else {
                    manager.selection = new ClipboardState(cut, fragment.programUID, chapterUid, null, false, false);
                }
                // The options menu and every card are refreshed to reflect the new clipboard.
                fragment.activity.invalidateOptionsMenu();
                fragment.reorderHelper.notifyAllCards();
                return;
            }
            default:
        }
    }

    /**
     * Linear search by UID; returns -1 when no chapter in the list has it.
     */
    private int indexOfChapter() {
        for (int i = 0; i < fragment.chapters.size(); i++) {
            if (chapterUid.equals(((CustomProgramChapter) fragment.chapters.get(i)).getUID())) {
                return i;
            }
        }
        return -1;
    }

    private void move(boolean up) {
        // The position is looked up at click time, so earlier moves of other cards don't leave it
        // stale.
        int index = indexOfChapter();
        int other = up ? index - 1 : index + 1;
        // The first card can't move up and the last can't move down: the card shakes instead.
        if (index < 0 || other < 0 || other >= fragment.chapters.size()) {
            if (index >= 0) {
                fragment.reorderHelper.shakeCard(index);
            }
            return;
        }
        // busy stays set from the swap until both card views are numbered and refreshed.
        fragment.session.busy = true;
        Collections.swap(fragment.chapters, index, other);
        fragment.program.setVersion();
        fragment.programManager.runInBackground(fragment.programUID, false, false);
        fragment.session.markSyncNeeded();
        if (up) {
            fragment.reorderHelper.moveCardUp(index);
        } else {
            fragment.reorderHelper.moveCardDown(index);
        }
        // Card numbers are 1-based.
        fragment.setChapterNumber(fragment.reorderHelper.getCardView(index), index + 1);
        // Example: moving index 1 up sets number 2 on the view at position 1 and number 1 on the
        // view at position 0.
        fragment.setChapterNumber(fragment.reorderHelper.getCardView(other), other + 1);
        fragment.refreshCardActions(index);
        fragment.refreshCardActions(other);
        fragment.session.busy = false;
    }

    private void open() {
        // In edit mode a card click does nothing; a locked chapter does not open.
        if (fragment.isInEditMode()) {
            return;
        }
        CustomProgramChapter chapter = fragment.program.getChapter(chapterUid);
        // A UID no longer present in the program also opens nothing.
        if (chapter == null || !fragment.programManager.isChapterUnlocked(fragment.program, chapter)) {
            return;
        }
        // The drills screen gets the program and chapter UIDs under these keys, not positions.
        Bundle args = new Bundle();
        args.putString("customProgramUID", fragment.programUID);
        args.putString("customProgramChapterUID", chapterUid);
        NavigationManager.getInstance().goToScreen2(Screen.CUSTOM_PROGRAM_DRILLS, fragment.uuid, args);
    }

    private void rename() {
        CustomProgramChapter chapter = fragment.program.getChapter(chapterUid);
        if (chapter == null) {
            return;
        }
        MaterialDialogBuilder builder = new MaterialDialogBuilder(fragment.activity);
        builder.title = fragment.getResources().getString(R.string.custom_program_chapter_name_title);
        builder.setContent(fragment.getResources().getString(R.string.custom_program_chapter_name_text));
        builder.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        builder.setNegativeText(R.string.dialog_cancel);
        builder.setPositiveText(R.string.dialog_rename);
        builder.setInputLimits(CustomProgramChapter.NAME_MINIMUM_LENGTH, CustomProgramChapter.NAME_MAXIMUM_LENGTH,
                AppUtils.resolveThemeData(R.attr.App_InputDialog_InvalidColor, fragment.activity));
        // This listener is the input callback, so the confirmed text reaches afterTextChanged
        // below.
        builder.setInput(chapter.getName(), this);
        CustomDrillResult dialog = new CustomDrillResult(builder);
        dialog.show();
        // Kept so the fragment closes it when its view goes away.
        fragment.dialog = dialog;
    }

    /** The confirmed text of the rename dialog, cleaned like a new chapter's name. */
    @Override
    public void afterTextChanged(Editable text) {
        // Example: "  Intro   part " becomes "Intro part".
        String name = text.toString().trim().replaceAll(" +", " ");
        CustomProgramChapter chapter = fragment.program.getChapter(chapterUid);
        // Empty or unchanged names, and chapters removed in the meantime, are dropped without
        // saving.
        if (name.isEmpty() || chapter == null || name.equals(chapter.getName())) {
            return;
        }
        // Here busy covers only the in-memory change; saving and the sync request come after it is
        // cleared.
        fragment.session.busy = true;
        chapter.setName(name);
        fragment.program.setVersion();
        fragment.session.busy = false;
        fragment.programManager.runInBackground(fragment.programUID, false, false);
        fragment.session.markSyncNeeded();
        // The saved change stands even if the fragment has left; only the on-screen title update
        // is skipped.
        if (fragment.isAdded()) {
            int index = indexOfChapter();
            if (index >= 0) {
                TextView title = (TextView) fragment.reorderHelper
                        .getCardView(index).findViewById(R.id.card_title);
                title.setText(name);
            }
        }
    }
}
