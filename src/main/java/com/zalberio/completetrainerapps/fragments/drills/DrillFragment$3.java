/*
 * Relays spelling-wheel events to the owning DrillFragment. A chord selection goes to
 * onHintRequested and an inversion selection to onInversionAnswer, each after onSkipRequested.
 * Together they supply the two halves of a chord-and-inversion answer.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import unnamed.SpellingWheelListener;

class DrillFragment$3 implements SpellingWheelListener {

    public final DrillFragment fragment;

    public DrillFragment$3(DrillFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onInversionSelected(int noteIndex) {
        fragment.onSkipRequested();
        fragment.onInversionAnswer(noteIndex);
    }

    @Override
    public final void onWheelAnimationStarted() {
        fragment.onWheelAnimationStart();
    }

    @Override
    public final void onChordSelected(int note) {
        fragment.onSkipRequested();
        fragment.onHintRequested(note);
    }
}
