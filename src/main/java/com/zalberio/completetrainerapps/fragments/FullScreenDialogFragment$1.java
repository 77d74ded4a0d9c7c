package com.zalberio.completetrainerapps.fragments;

import android.view.View;
import unnamed.ImageLoadCallback;

class FullScreenDialogFragment$1 implements ImageLoadCallback {

	public final FullScreenDialogFragment owner;

	public FullScreenDialogFragment$1(FullScreenDialogFragment fullScreenDialogFragment) {
		owner = fullScreenDialogFragment;
	}

	@Override
	public final void onError() {
		// Both outcomes reveal the content, so a failed image load still shows the dialog.
		owner.mainContentLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onSuccess() {
		owner.mainContentLayout.setVisibility(0);
	}
}
