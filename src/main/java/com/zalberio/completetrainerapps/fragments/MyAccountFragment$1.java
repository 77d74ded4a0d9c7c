package com.zalberio.completetrainerapps.fragments;

import com.zalberio.completeeartrainer.R;

import unnamed.SyncCallback;
import unnamed.MessageLogger;

/**
 * This handles sync results for reloadUser. Success redraws the account views, and an error shows
 * a message only when x() is true.
 */
class MyAccountFragment$1 implements SyncCallback {
    public final MyAccountFragment fragment;

    public MyAccountFragment$1(MyAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onError() {
        if(fragment.x())
            MessageLogger.showMessage(R.string.error_api_general_short);
    }

	@Override
	public final void onSuccess() {
        fragment.updateViews();
	}

}
