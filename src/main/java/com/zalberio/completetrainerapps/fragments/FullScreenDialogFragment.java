/*
 * Builds a full-screen dialog screen whose content stays invisible until its background image load
 * reports back. onCreateView inflates the frame and asks createContentView for a subclass view. It
 * starts the background load with a callback that reveals the content, wires the close icon, and
 * then calls onCreateContent. Subclasses fill the screen through those two hooks. The screen
 * reports refresh as disabled and itself as an about screen.
 */
package com.zalberio.completetrainerapps.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalberio.completeeartrainer.R;

import unnamed.ClickDispatcher;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader;

public class FullScreenDialogFragment extends BaseFragment {

	public ViewGroup mainContentLayout;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
		fragmentView = layoutInflater.inflate(R.layout.fragment_full_screen_dialog, viewGroup, false);
		mainContentLayout = (ViewGroup) fragmentView.findViewById(R.id.main_content_layout);
		// Kept hidden until ContentRevealCallback runs, so the content never shows over a blank
		// background.
		mainContentLayout.setVisibility(View.INVISIBLE);

		View view = createContentView(mainContentLayout);
		if(view != null) {
			// Inserting at index 0 places the subclass view before the layout's existing children.
			mainContentLayout.addView(view, 0);
		}
		ImageLoader.load("full_screen_dialog_background.jpg", (ImageView)fragmentView.findViewById(R.id.background_image), new ContentRevealCallback(this));
		mainContentLayout.findViewById(R.id.ic_close).setOnClickListener(new ClickDispatcher(8, this));

		// This runs last, after the content view is attached, so subclasses can look up views
		// inside it.
		onCreateContent(savedInstanceState);

		return fragmentView;
	}

	public View createContentView(ViewGroup parent) {
		return null;
	}

	public void onCreateContent(Bundle savedInstanceState) {
	}

	@Override
	public final boolean isRefreshEnabled() {
		return false;
	}

	@Override
	public final boolean isAboutScreen() {
		return true;
	}

	private static class ContentRevealCallback implements ImageLoadCallback {

		/**
		 * Held so the callback can reach the fragment's mainContentLayout when the load finishes.
		 */
		public final FullScreenDialogFragment owner;

		public ContentRevealCallback(FullScreenDialogFragment fullScreenDialogFragment) {
			owner = fullScreenDialogFragment;
		}

		@Override
		public final void onError() {
			// Both outcomes reveal the content, so a failed image load still shows the dialog.
			owner.mainContentLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public final void onSuccess() {
			// 0 is View.VISIBLE, the same result as onError.
			owner.mainContentLayout.setVisibility(0);
		}
	}
}
