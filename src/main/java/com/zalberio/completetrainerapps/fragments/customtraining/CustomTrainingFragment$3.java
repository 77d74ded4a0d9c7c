package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completeeartrainer.R;

import unnamed.MessageLogger;
import unnamed.SyncListener;

/**
 * End of a sync retried from the custom training screen's error snack: a failure shows the retry
 * snack again, unless the screen is gone.
 */
class CustomTrainingFragment$3 implements SyncListener {
    public final CustomTrainingFragment fragment;

    public CustomTrainingFragment$3(CustomTrainingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFailure() {
        if (fragment.isAdded()) {
            MessageLogger.showError(R.string.error_api_general_short, R.string.dialog_retry,
                    new ProgramActionClickListener(fragment, 3));
        }
    }
}
