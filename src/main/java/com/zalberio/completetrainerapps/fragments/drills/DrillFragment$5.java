/*
 * Relays index-wheel selections to the owning DrillFragment's onInversionAnswer, after
 * onSkipRequested. Animation starts are forwarded unchanged.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import unnamed.IndexListener;

class DrillFragment$5 implements IndexListener {

    public final DrillFragment fragment;

    public DrillFragment$5(DrillFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onIndexSelected(int noteIndex) {
        fragment.onSkipRequested();
        fragment.onInversionAnswer(noteIndex);
    }

    @Override
    public final void onWheelAnimationStarted() {
        fragment.onWheelAnimationStart();
    }
}
