/*
 * Callback given to cardsEditor.removeCard when a drill card is deleted and other drills remain;
 * it stores the fragment and the deleted drill's uid. Its d and e methods each show the
 * drill-deleted message with an undo action built from QuickCustomDrillsFragment$3$1, and its
 * other three methods do nothing.
 */
package com.zalberio.completeeartrainer.fragments;

import com.zalberio.completeeartrainer.R;

import f.s.k_2;

import shared.trainer.drills.ColorUtils;

public class QuickCustomDrillsFragment$3 implements k_2.d {
    public final QuickCustomDrillsFragment fragment;
    public final String drillUid;

    public QuickCustomDrillsFragment$3(QuickCustomDrillsFragment fragment, String drillUid) {
        this.fragment = fragment;
        this.drillUid = drillUid;
    }

    @Override
    public void a(k_2 snackbar) { }

    @Override
    public void b(k_2 snackbar) { }

    @Override
    public void c(k_2 snackbar) { }

    @Override
    public void d(k_2 snackbar) {
        ColorUtils.showSnackbar(
                R.string.snack_message_drill_deleted,
                R.string.snack_action_undo,
                new QuickCustomDrillsFragment$3$1(this)
        );
    }

    @Override
    public void e(k_2 snackbar) {
        ColorUtils.showSnackbar(
                R.string.snack_message_drill_deleted,
                R.string.snack_action_undo,
                new QuickCustomDrillsFragment$3$1(this)
        );
    }
}
