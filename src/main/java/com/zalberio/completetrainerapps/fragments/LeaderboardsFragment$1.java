package com.zalberio.completetrainerapps.fragments;

import android.view.View;
import unnamed.ImageLoadCallback;

class LeaderboardsFragment$1 implements ImageLoadCallback
{
	public final LeaderboardsFragment owner;
	
	public LeaderboardsFragment$1(final LeaderboardsFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onError() {
		// Either outcome reveals the container hidden in onCreateView.
		this.owner.fragmentLayoutContainer.setVisibility(View.VISIBLE);
	}
	
	@Override
	public final void onSuccess() {
		this.owner.fragmentLayoutContainer.setVisibility(0);
	}
}
