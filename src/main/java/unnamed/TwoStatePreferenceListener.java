/*
 * Copies a compound button's checked state into a two-state preference, casting the preference to
 * a concrete class chosen by the kind passed at construction.
 */
package unnamed;

import android.widget.CompoundButton;

import androidx.preference.CheckBoxPreference;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

public final class TwoStatePreferenceListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final TwoStatePreference preference;

    public TwoStatePreferenceListener(TwoStatePreference preference, int kind) {
        this.kind = kind;
        this.preference = preference;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int kind = this.kind;
        TwoStatePreference preference = this.preference;
        // Kind 0 expects a CheckBoxPreference, 1 a SwitchPreference and any other value a
        // SwitchPreferenceCompat; a preference of another class makes the cast throw
        // ClassCastException.
        switch (kind) {
            case 0:
                ((CheckBoxPreference) preference).setChecked(isChecked);
                break;
            case 1:
                ((SwitchPreference) preference).setChecked(isChecked);
                break;
            default:
                ((SwitchPreferenceCompat) preference).setChecked(isChecked);
                break;
        }
    }
}
