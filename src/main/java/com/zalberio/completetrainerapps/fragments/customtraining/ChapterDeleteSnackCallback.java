package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completeeartrainer.R;

import unnamed.MessageLogger;
import unnamed.SnackCallback;
import unnamed.SnackHandle;

/**
 * Handles the snack shown for a deleted chapter. Whether it is dismissed directly or replaced by
 * another snack, it shows a "chapter deleted" snack with an undo action for chapterUid.
 */
class ChapterDeleteSnackCallback implements SnackCallback {
    public final CustomProgramChaptersFragment fragment;
    public final String chapterUid;

    public ChapterDeleteSnackCallback(
            CustomProgramChaptersFragment fragment,
            String chapterUid) {
        this.fragment = fragment;
        this.chapterUid = chapterUid;
    }

    @Override
    public final void onDismiss(SnackHandle handle) {
        // Plain dismissal is handled the same way as onDismissed.
        onDismissed(handle);
    }

    @Override
    public final void onShowStart() {
    }

    @Override
    public final void onDismissStart() {
    }

    @Override
    public final void onDismissed(SnackHandle handle) {
        MessageLogger.showActionSnack(
            R.string.snack_message_chapter_deleted,
            R.string.snack_action_undo,
            new DeleteItemClickListener(this, chapterUid, 1));
    }

    @Override
    public final void onShown(SnackHandle handle) {
    }

    @Override
    public final void onDismissedByReplace(SnackHandle handle) {
        MessageLogger.showActionSnack(
            R.string.snack_message_chapter_deleted,
            R.string.snack_action_undo,
            new DeleteItemClickListener(this, chapterUid, 1));
    }

    @Override
    public final void onShow(SnackHandle handle) {
        throw null;
    }
}
