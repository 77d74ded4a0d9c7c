package com.zalberio.completetrainerapps.fragments.customtraining;

import unnamed.SyncListener;

/**
 * End of a sync started from the chapters screen (retry, scores reset): a failure shows the
 * error snack with its retry action again, unless the screen is gone.
 */
class CustomProgramChaptersFragment$3 implements SyncListener {
    public final CustomProgramChaptersFragment fragment;

    public CustomProgramChaptersFragment$3(CustomProgramChaptersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFailure() {
        if (fragment.isAdded()) {
            fragment.showLoadError();
        }
    }
}
