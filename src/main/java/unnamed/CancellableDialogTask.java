/*
 * Captures all six arguments of one cancellable-dialog request at construction and, when run,
 * passes them in the same order to SoundBankUtil.showCancellableDialog, so the dialog is shown by
 * whichever thread executes the task.
 */
package unnamed;

import android.app.Activity;

/** SoundBankUtil.showCancellableDialog called off the main thread, re-run on it. */
public final class CancellableDialogTask implements Runnable {
    public final Activity activity;
    public final String title;
    public final CharSequence text;
    public final int icon;
    /**
     * The button callbacks are only held here and passed on; what happens on a press is decided by
     * showCancellableDialog.
     */
    public final ResultCallback6 positiveButton;
    public final ResultCallback6 negativeButton;

    public CancellableDialogTask(Activity activity, String title, CharSequence text, int icon,
            ResultCallback6 positiveButton, ResultCallback6 negativeButton) {
        this.activity = activity;
        this.title = title;
        this.text = text;
        this.icon = icon;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
    }

    @Override
    public void run() {
        SoundBankUtil.showCancellableDialog(activity, title, text, icon, positiveButton, negativeButton);
    }
}
