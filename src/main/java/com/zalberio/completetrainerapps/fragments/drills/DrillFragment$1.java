/*
 * Relays note-wheel events to the owning DrillFragment. Each key press first calls onSkipRequested
 * and then the matching key handler. Arrow presses made while status is 1 also advance a counter
 * that shows a spelling tip once.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import unnamed.NoteWheelListener;
import unnamed.TipManager;

class DrillFragment$1 implements NoteWheelListener {

    public final DrillFragment fragment;

    public DrillFragment$1(DrillFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onWheelAnimationStarted() {
        fragment.onWheelAnimationStart();
    }

    @Override
    public final void onNumberKeyPressed(int note) {
        fragment.onSkipRequested();
        fragment.onNumberKey(note);
    }

    @Override
    public final void onArrowKeyPressed(int n1) {
        fragment.onSkipRequested();
        // The counter grows only while status is 1 and the tip has not been shown. The tip appears
        // on the second such press and stops the counting.
        if (fragment.status == 1 && !TipManager.isTipShown(1, "overlay_helper_drill_spelling_fsharp")
                && ++fragment.bypassHelperSpellingFsharpCount >= 2) {
            TipManager.showTip("overlay_helper_drill_spelling_fsharp", true, 1, true);
        }
        fragment.onArrowKey(n1);
    }
}
