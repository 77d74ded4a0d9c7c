package com.zalberio.completetrainerapps.fragments.customtraining;

import unnamed.SyncListener;

/**
 * End of a sync started from the drills screen (retry, scores reset): a failure shows the retry
 * snack again, unless the screen is gone.
 */
class CustomProgramDrillsFragment$3 implements SyncListener {
    public final CustomProgramDrillsFragment fragment;

    public CustomProgramDrillsFragment$3(CustomProgramDrillsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFailure() {
        if (fragment.isAdded()) {
            fragment.showRetrySnack();
        }
    }
}
