/*
 * Handles two chapter-screen events for a CustomProgramChaptersFragment: onResult deletes the
 * program whatever mode holds, and afterTextChanged adds a chapter named by the typed text.
 */
package unnamed;

import android.text.Editable;
import android.view.View;

import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramChaptersFragment;

public final class ChapterDialogListener implements ResultCallback6, TextWatcherCallback
{
    public final int mode;
    public final CustomProgramChaptersFragment fragment;

    public ChapterDialogListener(CustomProgramChaptersFragment fragment, int select)
    {
        this.mode = select;
        this.fragment = fragment;
    }

    @Override
    public void onResult(CustomDrillResult tb)
    {
        switch (mode)
        {
            default:
                fragment.deleteProgram();
        }
    }

    @Override
    public void afterTextChanged(Editable afterTextChanged)
    {
        // Trims the text and collapses runs of spaces, so "  Warm   up " becomes "Warm up";
        // whitespace-only input becomes empty and adds nothing.
        String name = afterTextChanged.toString().trim().replaceAll(" +", " ");
        if (!name.isEmpty())
        {
            // Adds a new chapter with the entered name and shows it in the list.
            fragment.session.busy = true;

            CustomProgramChapter chapter = new CustomProgramChapter();
            chapter.setUID(CustomProgramManager.generateDrillId(fragment.program));
            chapter.setName(name);

            fragment.chapters.add(chapter);
            fragment.program.setVersion();

            // busy is true only while the chapter list and program version change; it is cleared
            // before the background run for programUID and the sync mark.
            fragment.session.busy = false;
            fragment.programManager.runInBackground(fragment.programUID, false, false);
            fragment.session.markSyncNeeded();

            // createChapterCard gets the new count, while addCard and refreshCardActions use the
            // zero-based index size - 1; with two old chapters these are 3 and 2.
            View v = fragment.createChapterCard(fragment.chapters.size(), chapter);
            fragment.reorderHelper.addCard(v, fragment.chapters.size() - 1);
            fragment.refreshCardActions(fragment.chapters.size() - 1);
        }
    }
}
