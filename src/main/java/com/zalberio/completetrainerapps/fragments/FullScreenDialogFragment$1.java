package com.zalberio.completetrainerapps.fragments;

import unnamed.ImageLoadCallback;

class FullScreenDialogFragment$1 implements ImageLoadCallback {

	public final FullScreenDialogFragment owner;

	public FullScreenDialogFragment$1(FullScreenDialogFragment fullScreenDialogFragment) {
		owner = fullScreenDialogFragment;
	}

	@Override
	public final void onError() {
		// Both outcomes reveal the content (0 is View.VISIBLE), so a failed image load still shows
		// the dialog.
		owner.mainContentLayout.setVisibility(0);
	}

	@Override
	public final void onSuccess() {
		owner.mainContentLayout.setVisibility(0);
	}
}
