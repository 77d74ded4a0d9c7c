/*
 * Holds the activity, title and text of one buy-dialog request and, when run, hands all three
 * unchanged to SoundBankUtil.showBuyDialog.
 */
package unnamed;

import android.app.Activity;

/** SoundBankUtil.showBuyDialog called off the main thread, re-run on it. */
public final class BuyDialogTask implements Runnable {
    public final Activity activity;
    public final int title;
    public final int text;
    public final int kind;

    public BuyDialogTask(Activity activity, int title, int text, int kind) {
        this.activity = activity;
        this.title = title;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The dialog is shown on whatever thread executes this task.
        SoundBankUtil.showBuyDialog(activity, title, text);
    }
}
