package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;

/**
 * "Choose" of the cloud sync offer: the dialog closes and, when the paid option is selected, the
 * subscription period choice follows (which starts the purchase). The free option keeps the app
 * as it is.
 */
public final class SubscriptionChooseListener implements View.OnClickListener {
    public final RadioButton paidRadioButton;
    public final CustomDrillResult dialog;
    public final Activity activity;

    public SubscriptionChooseListener(RadioButton paidRadioButton, CustomDrillResult dialog, Activity activity) {
        this.paidRadioButton = paidRadioButton;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (paidRadioButton.isChecked()) {
            SoundBankUtil.showSubscriptionPeriodDialog(activity);
        }
    }
}
