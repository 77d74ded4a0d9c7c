/*
 * Shows a full-screen custom program screen with no action bar. It keeps its content invisible
 * until the background image load succeeds or fails, and wires the close icon to onNavigateUp.
 * Overrides of createHeaderView can insert a header at the top of the content, and initContent can
 * fill the rest. initContent runs last in onCreateView, after programSettings, programHelper and
 * the views are ready.
 */
package com.zalberio.completeeartrainer.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalberio.completeeartrainer.CustomProgramHelper;
import com.zalberio.completeeartrainer.R;

import trainer.app.core.Analytics;
import trainer.app.core.ProgressStore;

public class CustomProgramDialogFragment extends BaseFragment {

	public ProgressStore programSettings;
	public CustomProgramHelper programHelper;
	public ViewGroup contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		programSettings = app.getProgressStore();
		programHelper = app.getCustomProgramHelper();

		rootView = inflater.inflate(R.layout.fragment_custom_program_dialog, container, false);

		contentView = (ViewGroup) rootView.findViewById(R.id.content);
		// Stays hidden until either callback of the image load makes it visible.
		contentView.setVisibility(View.INVISIBLE);
		// From API 21, the status bar height is added to the top padding and the other sides are
		// kept.
		if (Build.VERSION.SDK_INT >= 21) {
			contentView.setPadding(
				contentView.getPaddingLeft(),
				contentView.getPaddingTop() + activity.systemBars.getStatusBarHeight(),
				contentView.getPaddingRight(),
				contentView.getPaddingBottom()
			);
		}

		View header = createHeaderView(contentView);
		if (header != null) {
			// Index 0 puts the header above the views already in the content.
			contentView.addView(header, 0);
		}

		Analytics.loadImage("custom_program_background.jpg",
			(ImageView) rootView.findViewById(R.id.background_image),
			new Analytics.LoadListener() {
				@Override
				public void onSuccess() {
					contentView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onFailure() {
					contentView.setVisibility(View.VISIBLE);
				}
		});

		contentView.findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigateUp();
			}
		});

		// Runs after the header and listeners are in place, so an override can rely on contentView
		// and both helpers being set.
		initContent(savedInstanceState);

		return rootView;
	}

	@Override
	public boolean showsActionBar() {
		return false;
	}

	public View createHeaderView(ViewGroup container) {
		return null;
	}

	public void initContent(Bundle savedInstanceState) {

	}
}
