package com.zalberio.completetrainerapps.fragments;

import com.zalberio.completeeartrainer.R;

import unnamed.SyncCallback;
import unnamed.MessageLogger;

/**
 * This handles sync results for reloadUser. Success redraws the account views, and an error shows
 * a message only while the fragment is added.
 */
class MyAccountFragment$1 extends SyncCallback {
    public final MyAccountFragment fragment;

    public MyAccountFragment$1(MyAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onError() {
        if(fragment.isAdded())
            MessageLogger.showMessage(R.string.error_api_general_short);
    }

	@Override
	public final void onSuccess() {
        fragment.updateViews();
	}

}
