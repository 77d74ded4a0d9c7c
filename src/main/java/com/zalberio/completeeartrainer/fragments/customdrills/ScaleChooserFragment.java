/*
 * Lets the user pick which scales a custom drill will use, from a fixed list of 28 scales shown as
 * toggle buttons, each followed by a selection indicator. The `scaleSelected` flags track the
 * on-screen state, and `syncSelectedScales` turns them into the `selectedScales` id array that is
 * stored in the drill settings. `onPause` keeps an unfinished choice in the per-type settings, and
 * `onCreateView` reads those settings back when the drill has no scales yet or the view is being
 * restored. `nextStep` and `onBackPressed` check the selection count before saving or moving on.
 */
package com.zalberio.completeeartrainer.fragments.customdrills;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;

import shared.music.app.CustomDrill;
import shared.music.app.UiHelper;
import shared.music.theory.Scale;
import shared.music.theory.ScaleHelper;
import shared.ui.text.format.TextHelper;

import java.util.ArrayList;

public class ScaleChooserFragment extends CustomDrillFragment {

	/**
	 * Holds one flag per entry of `scaleItems`, in list order.
	 */
	public static final int INITIAL_INDEX = 0;

	public ArrayList<Scale> scaleItems = new ArrayList<Scale>();
	/**
	 * Stores the ids of the chosen scales, in `scaleItems` order, or null when none is chosen.
	 */
	public Integer[] selectedScales;
	public boolean[] scaleSelected;
	public ScaleHelper scaleHelper = new ScaleHelper();

	/**
	 * In dual-column mode the first half of the list goes into `leftColumn` and the rest into
	 * `rightColumn`. In single-column mode every item goes into one layout.
	 */
	public LinearLayout leftColumn, rightColumn, currentColumn;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if(!createView(R.layout.fragment_scale_chooser, container))
			return null;

		TextView title = (TextView) contentView.findViewById(R.id.custom_drill_form_title);
		title.setText(TextHelper.formatTitle(title.getText().toString(), 18, 3));

		// The order of `scaleItems` fixes each button's position and view id, and the index checks
		// in the click handler rely on that order, so reordering this list changes which items
		// count as incompatible.
		scaleItems.add(new Scale(0, scaleHelper));
		scaleItems.add(new Scale(1, scaleHelper));
		scaleItems.add(new Scale(2, scaleHelper));
		scaleItems.add(new Scale(3, scaleHelper));
		scaleItems.add(new Scale(4, scaleHelper));
		scaleItems.add(new Scale(5, scaleHelper));
		scaleItems.add(new Scale(6, scaleHelper));
		scaleItems.add(new Scale(9, scaleHelper));
		scaleItems.add(new Scale(10, scaleHelper));
		scaleItems.add(new Scale(11, scaleHelper));
		scaleItems.add(new Scale(12, scaleHelper));
		scaleItems.add(new Scale(13, scaleHelper));
		scaleItems.add(new Scale(14, scaleHelper));
		scaleItems.add(new Scale(15, scaleHelper));
		scaleItems.add(new Scale(8, scaleHelper));
		scaleItems.add(new Scale(7, scaleHelper));
		scaleItems.add(new Scale(16, scaleHelper));
		scaleItems.add(new Scale(17, scaleHelper));
		scaleItems.add(new Scale(18, scaleHelper));
		scaleItems.add(new Scale(19, scaleHelper));
		scaleItems.add(new Scale(20, scaleHelper));
		scaleItems.add(new Scale(21, scaleHelper));
		scaleItems.add(new Scale(22, scaleHelper));
		scaleItems.add(new Scale(23, scaleHelper));
		scaleItems.add(new Scale(24, scaleHelper));
		scaleItems.add(new Scale(25, scaleHelper));
		scaleItems.add(new Scale(26, scaleHelper));
		scaleItems.add(new Scale(27, scaleHelper));

		// The selection flags are sized only after the list is filled, so there is one flag per
		// item.
		scaleSelected = new boolean[scaleItems.size()];
		selectedScales = drill.getArray("scales");
		if(selectedScales == null || savedInstanceState != null)
			// Fall back to the stored settings of this drill type
			selectedScales = new CustomDrill(CustomDrill.getSettingsKey(drill.type)).getArray("scales");

		if(activity.displayInfo.isTablet()) {
			currentColumn = (LinearLayout) contentView.findViewById(R.id.scales);
		} else {
			leftColumn = (LinearLayout) contentView.findViewById(R.id.scales_leftCol);
			rightColumn = (LinearLayout) contentView.findViewById(R.id.scales_rightCol);
			currentColumn = leftColumn;
		}

		for(int i = 0; i < scaleItems.size(); i++) {

			Scale item = scaleItems.get(i);
			Resources res = getResources();

			// Children alternate button then indicator, so item k's indicator is child 2k+1 of its
			// column.
			Button button = (Button) layoutInflater.inflate(R.layout.form_list_button, null);
			button.setText(UiHelper.getInstance().formatText(TextHelper.replaceTokens(item.id, res, "[[b]]", "[[n]]", "[[#]]")));
			// The id is the list position plus 711, and the click handler subtracts 711 again. For
			// example, position 7 gets id 718.
			button.setId(i + 711);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = v.getId() - 711;
					// Picks the column that holds the clicked button, using the same half split as
					// the layout loop, so that `indexOfChild` finds it.
					if(activity.displayInfo.isDualColumn())
						currentColumn =
						index >= scaleItems.size() / 2 ?
						rightColumn :
						leftColumn;
					// The selection indicator is the view right after its button
					int offset = currentColumn.indexOfChild(v) + 1;
					// Toggling works by replacing the indicator view with a fresh one in the new
					// state, not by changing it in place.
					if(scaleSelected[index]) {
						currentColumn.removeViewAt(offset);
						currentColumn.addView(createSeparator(false), offset);
						scaleSelected[index] = false;
					}
					else {
						currentColumn.removeViewAt(offset);
						currentColumn.addView(createSeparator(true), offset);
						scaleSelected[index] = true;
					}

					// Handle incompatible scales
					if(index == 0 && scaleSelected[7]) {
						// Positions 0 and 7 exclude each other, as do 1 and 12. All four sit in
						// the first half, so their indicators are in the left column at child
						// 2k+1. For example, position 7's indicator is at 15 and position 12's is
						// at 25.
						scaleSelected[7] = false;
						(activity.displayInfo.isDualColumn() ?
								leftColumn : currentColumn).removeViewAt(15);
						(activity.displayInfo.isDualColumn() ?
								leftColumn : currentColumn).addView(
										createSeparator(false), 15);
					} else if(index == 7 && scaleSelected[0]) {
						scaleSelected[0] = false;
						(activity.displayInfo.isDualColumn() ?
								leftColumn : currentColumn).removeViewAt(1);
						(activity.displayInfo.isDualColumn() ?
								leftColumn : currentColumn).addView(
										createSeparator(false), 1);
					} else if(index == 1 && scaleSelected[12]) {
						scaleSelected[12] = false;
						(activity.displayInfo.isDualColumn() ?
								leftColumn : currentColumn).removeViewAt(25);
						(activity.displayInfo.isDualColumn() ?
								leftColumn : currentColumn).addView(
										createSeparator(false), 25);
					} else if(index == 12 && scaleSelected[1]) {
						scaleSelected[1] = false;
						(activity.displayInfo.isDualColumn() ?
								leftColumn : currentColumn).removeViewAt(3);
						(activity.displayInfo.isDualColumn() ?
								leftColumn : currentColumn).addView(
										createSeparator(false), 3);
					}

				}

			});
			// Once the loop reaches position 14 (28/2), it switches to the right column, so
			// position 14 becomes child 0 there.
			if(activity.displayInfo.isDualColumn() && i >= scaleItems.size() / 2)
				currentColumn = rightColumn;
			currentColumn.addView(button);

			// An item starts selected when its scale id appears in the stored array. The flag and
			// the indicator are set together, so the view matches the state.
			boolean separatorSelected = false;
			if(selectedScales == null)
				separatorSelected = false;
			else
				for(int c = 0; c < selectedScales.length; c++)
					if(selectedScales[c] == item.id) {
						scaleSelected[i] = true;
						separatorSelected = true;
						break;
					}
			currentColumn.addView(createSeparator(separatorSelected));

		}

		return contentView;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// A drill UID means an existing drill is being edited. Such a drill is saved and the form
		// closed only when the selection passes the same checks as `nextStep`. Otherwise the form
		// is closed without saving.
		if(inProgram && drillUID != null ||
				!inProgram && standaloneDrillUID != null) {

			syncSelectedScales();
			if(selectedScales != null) {

				if (drill.type == 7 || selectedScales.length >= 2) {
					// Type 7 accepts any non-empty selection. Other types need between 2 and 14
					// scales.
					if (drill.type == 7 || selectedScales.length <= 14) {

						// selected modes/scales are ok, save and go back
						drill.settings.put("scales", selectedScales);
						saveDrill(true, new Runnable() {

							@Override
							public void run() {
								exitForm();
							}

						});
						// Returns here so that `exitForm` runs only once, inside the save
						// callback.
						return;

					}
				}
			}
			exitForm();
		} else {
			// While the drill is still being created, the current choice is kept in the drill's
			// settings, even when invalid, before going back to type selection.
			syncSelectedScales();
			if(selectedScales != null)
				drill.settings.put("scales", selectedScales);
			else
				drill.settings.remove("scales");
			activity.showFragment(TypeSelectFragment.class, createDrillBundle(), null);
		}
	}

	@Override
	public void onPause() {
		// `contentView` is null when view creation failed, and then there is no selection to
		// store.
		if(contentView != null) {
			// Store this step regardless the user has completed the process
			syncSelectedScales();
			// Saves under the per-type settings key that `onCreateView` falls back to, so the
			// choice comes back the next time this drill type is set up.
			CustomDrill tempDrill = new CustomDrill(CustomDrill.getSettingsKey(drill.type));
			tempDrill.setType(drill.type);
			if(selectedScales != null)
				tempDrill.settings.put("scales", selectedScales);
			else
				tempDrill.settings.remove("scales");
			CustomDrill.saveSettings(drill.type, tempDrill.toSettings());
		}

		super.onPause();
	}

	@Override
	public void nextStep() {
		syncSelectedScales();
		if(selectedScales != null) {
			// Runs the same count checks as `onBackPressed`, but shows a message when a check
			// fails.
			if (drill.type == 7 || selectedScales.length >= 2) {
				if (drill.type == 7 || selectedScales.length <= 14) {
					drill.settings.put("scales", selectedScales);
					save();
					activity.showFragment(OptionsFragment.class, createDrillBundle(), null);
				}
				else
					UiHelper.showMessage(activity, R.string.custom_drill_too_many_scales_selected);
			} else
				UiHelper.showMessage(activity, R.string.custom_drill_not_enough_scales_selected);
		} else if(drill.type != 7)
			UiHelper.showMessage(activity, R.string.custom_drill_not_enough_scales_selected);
		else
			UiHelper.showMessage(activity, R.string.custom_drill_no_scale_selected);

	}

	/**
	 * Rebuilds `selectedScales` from the flags. The old array is reused when the count matches,
	 * and is otherwise reallocated. For example, flags set at positions 0 and 7 give the ids of
	 * Scale(0) and Scale(9), in that order. No selection gives null.
	 */
	public final void syncSelectedScales() {
		int selections = 0;
		for(int i = 0; i < scaleSelected.length; i++)
			if(scaleSelected[i])
				selections++;

		if(selectedScales == null || selections != selectedScales.length)
			selectedScales = new Integer[selections];
		if(selections > 0) {
			// at least one item selected
			int counter = 0;
			for(int i = 0; i < scaleSelected.length; i++)
				if(scaleSelected[i]) {
					Scale selectedScale = scaleItems.get(i);
					selectedScales[counter] = selectedScale.id;
					counter++;
				}
		} else
			selectedScales = null;
	}

}
