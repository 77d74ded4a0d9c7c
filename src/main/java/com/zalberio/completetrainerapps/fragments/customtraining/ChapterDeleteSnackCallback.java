/*
 * Posts the "chapter deleted" undo snack when a chapter card's removal transition finishes. onEnd,
 * onCancel and onEndWithDirection (which calls onEnd) all build the same snack. The undo listener
 * is a DeleteItemClickListener given this callback and mode 1; the card's delete button in
 * CustomProgramChaptersFragment uses the same class with mode 0.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completeeartrainer.R;

import unnamed.MessageLogger;
import unnamed.CardTransition;
import unnamed.CardTransitionListener;

/**
 * Follows the removal transition of a deleted chapter card (CustomProgramChaptersFragment$2).
 * Whether the transition ends or is cancelled, it shows a "chapter deleted" snack with an undo action for chapterUid.
 */
public final class ChapterDeleteSnackCallback implements CardTransitionListener {
    public final CustomProgramChaptersFragment fragment;
    public final String chapterUid;

    public ChapterDeleteSnackCallback(
            CustomProgramChaptersFragment fragment,
            String chapterUid) {
        this.fragment = fragment;
        this.chapterUid = chapterUid;
    }

    @Override
    public final void onEndWithDirection(CardTransition handle) {
        onEnd(handle);
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onEnd(CardTransition handle) {
        // The callback itself is passed to the listener, so the undo action can reach fragment and
        // chapterUid through its public fields.
        MessageLogger.showActionSnack(
            R.string.snack_message_chapter_deleted,
            R.string.snack_action_undo,
            new DeleteItemClickListener(this, chapterUid, 1));
    }

    @Override
    public final void onStart(CardTransition handle) {
    }

    @Override
    public final void onCancel(CardTransition handle) {
        MessageLogger.showActionSnack(
            R.string.snack_message_chapter_deleted,
            R.string.snack_action_undo,
            new DeleteItemClickListener(this, chapterUid, 1));
    }

    @Override
    public final void onStartWithDirection(CardTransition handle) {
        throw null;
    }
}
