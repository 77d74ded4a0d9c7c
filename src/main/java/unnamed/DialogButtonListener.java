package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.App;

/**
 * Buttons of the SoundBankUtil purchase dialogs. Kind 2 is the buy button of the full version
 * dialog (the store purchase of "full_app_unlock" starts); every kind closes the dialog.
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final CustomDrillResult dialog;
    public final int kind;

    public DialogButtonListener(CustomDrillResult dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (kind == 2) {
            App.instance.activityTracker.launchPaddlePurchase("full_app_unlock");
        }
    }
}
