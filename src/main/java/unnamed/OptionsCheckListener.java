/*
 * Reacts to a checkbox change on an OptionsFragment with one of three behaviours, chosen by the
 * action code. It can show or hide the tonic layout, refresh the default description, or uncheck
 * the compound switch and show a warning.
 */
package unnamed;

import android.widget.CompoundButton;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.fragments.customdrills.OptionsFragment;

public final class OptionsCheckListener implements CompoundButton.OnCheckedChangeListener
{
    public final int action;
    public final OptionsFragment fragment;

    public OptionsCheckListener(final OptionsFragment fragment, final int action) {
        this.action = action;
        this.fragment = fragment;
    }

    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
        final OptionsFragment fragment = this.fragment;
        final int action = this.action;
        switch (action) {
            case 0: {
                // Does nothing until the fragment's tonic spinner exists.
                if (fragment.tonicSpinner == null) {
                    break;
                }
                int visibility2;
                // 0 and 8 are View.VISIBLE and View.GONE.
                if (checked) {
                    visibility2 = 0;
                }
                else {
                    visibility2 = 8;
                }
                // The change is animated only once the fragment has rendered; before that it is
                // applied directly.
                if (fragment.rendered) {
                    TransitionUtils.beginTransition(fragment.contentLayout, null);
                }
                fragment.contentLayout.findViewById(R.id.tonic_layout).setVisibility(visibility2);
                break;
            }

            case 1: {
                fragment.refreshDefaultDescription();
                break;
            }

            default: {
                // Covers any action other than 0 or 1. Only a check, not an uncheck, resets
                // compoundSwitch and shows the ninths-and-compound warning.
                if (checked) {
                    fragment.compoundSwitch.setChecked(false);
                    SoundBankUtil.showCustomDrillWarning(fragment.activity, R.string.custom_drill_ninths_and_compound);
                }
                break;
            }
        }
    }
}
