/*
 * Handles degree-wheel events for ChordDegreeRecognitionFragment. Inversion selections and
 * animation ends are forwarded. A degree selection either feeds the current answer or, during
 * status 6, chooses a chord to play for comparison.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import unnamed.DegreeWheelListener;

class DrillFragment$4 implements DegreeWheelListener {

    public final ChordDegreeRecognitionFragment fragment;

    public DrillFragment$4(ChordDegreeRecognitionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onInversionSelected(int noteIndex) {
        fragment.onSkipRequested();
        fragment.onInversionAnswer(noteIndex);
    }

    @Override
    public final void onAnimationEnd() {
        fragment.onWheelAnimationEnd();
    }

    @Override
    public final void onDegreeSelected(int note) {
        fragment.onSkipRequested();
        // While an answer is open, the degree is stored. With inversions, and unless the inversion
        // came first (status 4), the fragment moves to status 5 to wait for it; otherwise the
        // answer is checked.
        if (fragment.status == 0 || fragment.status == 4 || fragment.status == 5) {
            fragment.answeredChordIndex = note;
            if (fragment.withInversions && fragment.status != 4) {
                fragment.status = 5;
                fragment.updateAnswerText();
            }
            else {
                fragment.checkAnswer(false);
            }
        }
        else if (fragment.status == 6 && fragment.isCustomDrill && (!fragment
                .isCustomProgramDrill || !fragment.customProgram.isScoringEnabled())) {
            // With inversions, the first pick only stores the degree and waits for an inversion.
            // Otherwise the chord is played at once with the stored comparativeInversion.
            if (fragment.withInversions && !fragment.waitingForComparativeIndex) {
                fragment.comparativeIndex = note;
                fragment.waitingForComparativeInversion = true;
            }
            else {
                fragment.playComparative(note, fragment.comparativeInversion);
            }
        }
    }
}
