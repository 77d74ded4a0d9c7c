/*
 * Relays interval-wheel events to the owning DrillFragment. Each number, quality or direction
 * selection first calls onSkipRequested and then the matching answer handler. Animation starts are
 * forwarded unchanged.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import unnamed.IntervalWheelListener;

class DrillFragment$2 implements IntervalWheelListener {

    public final DrillFragment fragment;

    public DrillFragment$2(DrillFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onNumberSelected(int noteIndex) {
        fragment.onSkipRequested();
        fragment.onIntervalNumberAnswer(noteIndex);
    }

    @Override
    public final void onWheelAnimationStarted() {
        fragment.onWheelAnimationStart();
    }

    @Override
    public final void onQualitySelected(int noteIndex) {
        fragment.onSkipRequested();
        fragment.onIntervalQualityAnswer(noteIndex);
    }

    @Override
    public final void onDirectionSelected(int noteIndex) {
        fragment.onSkipRequested();
        fragment.onIntervalDirectionAnswer(noteIndex);
    }
}
