/*
 * Opens the custom-drill form by listing the drill types in a spinner and sending the user to the
 * chooser step that fits the chosen type. Spinner position p stands for type p+1. The names come
 * from the string resources drill_type_1, drill_type_2 and so on, read until the first missing
 * one. The last type used is recorded on pause and preselected on the next visit.
 */
package com.zalberio.completeeartrainer.fragments.customdrills;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.R;

import shared.music.app.CustomDrill;
import shared.ui.text.format.TextHelper;

import java.util.ArrayList;

public class TypeSelectFragment extends CustomDrillFragment {

	public Spinner typeSpinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if(!createView(R.layout.fragment_drill_type_select, container))
			return null;

		TextView title = (TextView) contentView.findViewById(R.id.custom_drill_form_title);
		title.setText(TextHelper.formatTitle(title.getText().toString(), 18, 4));

		typeSpinner = (Spinner) contentView.findViewById(R.id.type);
		ArrayList<String> drillTypes = new ArrayList<String>();

		// Iterator of drill_type_X (from 1st to Xth)
		int i = 0, resourceValue = 0;
		// `getIdentifier` returns 0 for a missing resource, which ends the loop. The list
		// therefore stops at the first gap in the numbering.
		do {
			i++;
			resourceValue = getResources().getIdentifier(
					"drill_type_" + i,
					"string",
					activity.getApplicationContext().getPackageName());
			if(resourceValue != 0)
				drillTypes.add(getResources().getString(resourceValue));
		} while(resourceValue != 0);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				activity, R.layout.spinner_item, drillTypes);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);

		// A drill already in progress takes priority over the stored preference. Type 0 means none
		// is known, and the spinner keeps its default first item.
		int lastType = drill != null ? drill.type : 0;
		if(lastType == 0)
			lastType = App.getIntPreference("lastCustomDrillType", 0);
		if(lastType != 0)
			typeSpinner.setSelection(lastType - 1);

		return contentView;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		exitForm();
	}

	@Override
	public void onPause() {
		if(contentView != null)
			CustomDrill.setLastType((int) typeSpinner.getSelectedItemId() + 1);
		super.onPause();
    }

	@Override
	public void nextStep() {
		// Spinner ids are zero-based positions, so position 0 becomes type 1.
		int type = (int) typeSpinner.getSelectedItemId() + 1;

		// The partially configured CustomDrill can be reused only if
		// the type did not change
		if(drill == null || type != drill.type)
			drill = new CustomDrill(type);
		Bundle b = createDrillBundle();

		// Types 1–3 go to intervals, 4–6 to chords, 7–9 to scales, and 10–11 straight to options.
		if(type <= 3)
			activity.showFragment(IntervalChooserFragment.class, b, null);
		else if(type <= 6)
			activity.showFragment(ChordChooserFragment.class, b, null);
		else if(type <= 9)
			activity.showFragment(ScaleChooserFragment.class, b, null);
		if(type == 10 || type == 11)
			activity.showFragment(OptionsFragment.class, b, null);

	}

	@Override
	public boolean hasActionBarTitle() {
		return false;
	}

}
