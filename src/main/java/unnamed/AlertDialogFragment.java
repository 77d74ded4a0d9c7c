/*
 * Supplies the fragment's dialog. It returns the Dialog in the public dialog field when one is
 * set, or else an empty AlertDialog built on first need, and passes cancellation on to an optional
 * cancelListener. Callers assign these fields before the framework asks for the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class AlertDialogFragment extends DialogFragment {

    public AlertDialog alertDialog;
    public DialogInterface.OnCancelListener cancelListener;
    public Dialog dialog;

    public AlertDialogFragment() {}

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = this.dialog;
        if (dialog == null) {
            // Only the fallback path turns showsDialog off, and it does so before the AlertDialog
            // is built.
            setShowsDialog(false);
            if (this.alertDialog == null) {
                Activity activity = getActivity();
                Preconditions.checkNotNull(activity);
                // The dialog is built once and cached, so later calls return the same instance.
                this.alertDialog = new AlertDialog.Builder(activity).create();
            }
            dialog = this.alertDialog;
        }
        return dialog;
    }

    public AlertDialogFragment(int i) {}
}
