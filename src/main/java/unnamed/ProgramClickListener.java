/*
 * Routes clicks in the custom program editor to one of many actions, chosen by an integer code
 * fixed at construction. One listener class serves many views: each instance holds the fragment it
 * edits and its code, and onClick switches on that code. Codes toggle option switches, pick a
 * program color, open the image chooser, or close it and set a built-in or custom image on the
 * fragment. Any code without its own case, such as a negative one or one above 22, falls to the
 * default branch.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramFragment;

public final class ProgramClickListener implements View.OnClickListener {
	/**
	 * Selects the branch onClick takes; codes 0 to 22 each have a case, and any other value
	 * applies the custom image.
	 */
	public final int action;
	public final CustomProgramFragment fragment;

	public ProgramClickListener(CustomProgramFragment fragment, int action) {
		this.action = action;
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {

		int action = this.action;
		CustomProgramFragment fragment = this.fragment;

		switch (action) {
			case 0:
				// Shows an alert with the custom image title and helper text, and sends its result
				// to a ResultCallback4 built with this fragment and 1.
				DialogHelper.showAlertDialog(fragment.activity, R.string.custom_program_custom_image, R.string.custom_program_custom_image_helper, 0, new ResultCallback4(fragment, 1));
				break;
			case 1:
				// Go back.
				NavigationManager.getInstance().goBackOne(fragment.uuid);
				break;
			case 2: {
				// Chapters.
				SwitchCompat switchCompat = (SwitchCompat) fragment.chaptersOption.getChildAt(0);
				switchCompat.setChecked(!switchCompat.isChecked());
				break;
			}
			case 3: {
				// Scoring.
				SwitchCompat switchCompat = (SwitchCompat) fragment.scoringOption.getChildAt(0);
				switchCompat.setChecked(!switchCompat.isChecked());
				break;
			}
			case 4: {
				// Leaderboards.
				SwitchCompat switchCompat = (SwitchCompat) fragment.leaderboardsOption.getChildAt(0);
				switchCompat.setChecked(!switchCompat.isChecked());
				break;
			}
			case 5: {
				// Stars.
				SwitchCompat switchCompat = (SwitchCompat) fragment.starsOption.getChildAt(0);
				switchCompat.setChecked(!switchCompat.isChecked());
				break;
			}
			case 6: {
				// Free progression.
				SwitchCompat switchCompat = (SwitchCompat) fragment.freeProgressionOption.getChildAt(0);
				switchCompat.setChecked(!switchCompat.isChecked());
				break;
			}
			case 7:
				// Color codes do not follow case order: case 7 picks 1, 9 picks 2, 10 picks 4, 11
				// picks 3 and 12 picks 5, and the chooser updates only when the color changes.
				if (fragment.editedProgram.getColor() != 1) {
					fragment.updateColorChooser(1);
				}
				break;
			case 8: {
				// Display progression.
				SwitchCompat switchCompat = (SwitchCompat) fragment.displayProgressionOption.getChildAt(0);
				switchCompat.setChecked(!switchCompat.isChecked());
				break;
			}
			case 9:
				if (fragment.editedProgram.getColor() != 2) {
					fragment.updateColorChooser(2);
				}
				break;
			case 10:
				if (fragment.editedProgram.getColor() != 4) {
					fragment.updateColorChooser(4);
				}
				break;
			case 11:
				if (fragment.editedProgram.getColor() != 3) {
					fragment.updateColorChooser(3);
				}
				break;
			case 12:
				if (fragment.editedProgram.getColor() != 5) {
					fragment.updateColorChooser(5);
				}
				break;
			case 13:
				// Image.
				TransitionUtils.beginDelayedTransition((ViewGroup)fragment.fragmentView, null);
				fragment.imageChooserLayout.setVisibility(View.VISIBLE);
				AppHolder.requestApplyInsets();

				// TextUtils.isEmpty treats null and empty alike, so without a custom uid the
				// preview is hidden and its drawable cleared with resource 0.
				if (!TextUtils.isEmpty(fragment.customImageUid)) {
					fragment.imageCustom.setVisibility(View.VISIBLE);
					ImageLoader.load("file://".concat(SyncManager.getCustomImagePath(fragment.customImageUid)), fragment.imageCustom);
				} else {
					fragment.imageCustom.setVisibility(View.GONE);
					fragment.imageCustom.setImageResource(0);
				}
				break;
			case 14:
				// Cases 14 to 22 close the chooser and set a built-in image by name with false,
				// while the default branch passes the custom uid with true.
				fragment.hideImageChooser();
				fragment.setImage("level1", false);
				break;
			case 15:
				fragment.hideImageChooser();
				fragment.setImage("easy", false);
				break;
			case 16:
				fragment.hideImageChooser();
				fragment.setImage("completeeartrainer", false);
				break;
			case 17:
				fragment.hideImageChooser();
				fragment.setImage("level2", false);
				break;
			case 18:
				fragment.hideImageChooser();
				fragment.setImage("level3", false);
				break;
			case 19:
				fragment.hideImageChooser();
				fragment.setImage("level4", false);
				break;
			case 20:
				fragment.hideImageChooser();
				fragment.setImage("customdrills", false);
				break;
			case 21:
				fragment.hideImageChooser();
				fragment.setImage("achievements", false);
				break;
			case 22:
				fragment.hideImageChooser();
				fragment.setImage("arcade", false);
				break;
			default:
				// Custom image.
				fragment.hideImageChooser();
				fragment.setImage(fragment.customImageUid, true);
				break;
		}

	}
}
