package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zalberio.completeeartrainer.R;

/**
 * The avatar choice dialog of the login and my-account screens: pick a picture from the gallery,
 * pick an image file, or remove the avatar. Each choice runs its action; cancel does nothing.
 */
public final class ChoiceDialogHelper {

    private ChoiceDialogHelper() {
    }

    /**
     * Shows the dialog. The actions are given in the order the callers build them: from the
     * gallery, remove the avatar, from the files.
     */
    public static void show(Activity activity, Runnable fromGallery, Runnable remove, Runnable fromFiles) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        CharSequence[] items = new CharSequence[]{
                activity.getString(R.string.avatar_choose_gallery),
                activity.getString(R.string.avatar_choose_file),
                activity.getString(R.string.avatar_remove)};
        final Runnable[] actions = new Runnable[]{fromGallery, fromFiles, remove};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.avatar_choose_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which >= 0 && which < actions.length && actions[which] != null) {
                            actions[which].run();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }
}
