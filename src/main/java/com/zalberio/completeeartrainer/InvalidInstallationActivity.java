package com.zalberio.completeeartrainer;

import android.os.Bundle;

import f.b.c.j_2;

import trainer.shared.core.InvalidInstallationButtonListener;

/**
 * Invalid installation activity
 * 
 */
public class InvalidInstallationActivity extends j_2 {

	/**
	 * Called when the activity is created
	 * 
	 * @param savedInstanceState
	 *            Saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires the superclass onCreate to run first.
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, or the button lookup returns null.
		setContentView(R.layout.activity_invalid_installation);

		findViewById(R.id.invalid_installation_button).setOnClickListener(new InvalidInstallationButtonListener(this));
	}
}
