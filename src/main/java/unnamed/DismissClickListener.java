/*
 * Runs the stored action and then dismisses the dialog on every click; the kind value picks a
 * branch, but all three branches do the same thing.
 */
package unnamed;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final AppDialog dialog;
    public final Runnable action;

    /**
     * The argument order is action, dialog, kind, while the fields are read back in a different
     * order in onClick.
     */
    public DismissClickListener(Runnable runnable, AppDialog dialog, int i) {
        this.kind = i;
        this.action = runnable;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        BaseDialog dialog = this.dialog;
        Runnable runnable = this.action;
        // Each branch calls the action before dismiss, so the action runs while the dialog has not
        // yet been dismissed.
        switch (i) {
            case 0:
                runnable.run();
                dialog.dismiss();
                return;
            case 1:
                runnable.run();
                dialog.dismiss();
                return;
            default:
                runnable.run();
                dialog.dismiss();
                return;
        }
    }

    public final int kind;
}
