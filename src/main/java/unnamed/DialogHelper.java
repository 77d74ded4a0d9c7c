package unnamed;

import android.app.Activity;

import com.zalberio.completeeartrainer.R;

/**
 * Shows the app's simple message and confirmation dialogs (built with MaterialDialogBuilder).
 * A title or icon of 0 means none.
 */
public final class DialogHelper {
    private DialogHelper() {}

    /** A message with an "OK" button; onButton (may be null) runs when it is pressed. */
    public static CustomDrillResult showAlertDialog(Activity activity, int title, int message, int icon, ResultCallback6 onButton) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        MaterialDialogBuilder builder = new MaterialDialogBuilder(activity);
        if (title != 0) {
            builder.setTitleResource(title);
        }
        builder.setContentResource(message);
        if (icon != 0) {
            builder.setIcon(icon);
        }
        builder.setPositiveText(R.string.dialog_ok);
        builder.positiveButton = onButton;
        CustomDrillResult dialog = new CustomDrillResult(builder);
        dialog.show();
        return dialog;
    }

    /**
     * A question with a positive and a negative button; each callback (may be null) runs when its
     * button is pressed.
     */
    public static CustomDrillResult showConfirmDialog(Activity activity, int title, int message, int positive, int negative,
            ResultCallback6 onPositive, ResultCallback6 onNegative) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        MaterialDialogBuilder builder = new MaterialDialogBuilder(activity);
        if (title != 0) {
            builder.setTitleResource(title);
        }
        builder.setContentResource(message);
        builder.setPositiveText(positive);
        builder.setNegativeText(negative);
        builder.positiveButton = onPositive;
        builder.negativeButton = onNegative;
        CustomDrillResult dialog = new CustomDrillResult(builder);
        dialog.show();
        return dialog;
    }
}
