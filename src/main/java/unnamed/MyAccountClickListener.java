/*
 * Click listener for the account screen. The kind chosen at construction selects one action on the
 * given MyAccountFragment, such as opening the cloud sync, confirm, choice or buy dialogs,
 * starting a background thread before going to the main screen, composing a support email, showing
 * the user name dialog, or toggling the cloud sync switch. Each action reads state from the
 * fragment when the click happens, not when the listener is built.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.fragments.MyAccountFragment;
import com.zalberio.completetrainerapps.fragments.MyAccountListener;

public final class MyAccountClickListener implements View.OnClickListener {
    public final int kind;
    public final MyAccountFragment fragment;

    public MyAccountClickListener(MyAccountFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                SoundBankUtil.showCloudSyncDialog(fragment.activity);
                return;
            }
            case 1: {
                // Leaving the school needs confirmation. The action runs through MyAccountListener
                // with kind 1.
                SoundBankUtil.showConfirmDialog(fragment.activity, 0, R.string.school_leave_confirm, R.string.dialog_leave, R.string.dialog_cancel, new MyAccountListener(fragment, 1), null);
                return;
            }
            case 2: {
                // The background thread is started without being awaited, so navigation to the
                // main screen happens at once.
                new BackgroundThread(0).start();
                NavigationManager.getInstance().goToMainScreen(fragment.uuid);
                return;
            }
            case 3: {
                // Deletion runs only from DeleteAccountListener, after the user confirms.
                SoundBankUtil.showConfirmDialog(fragment.activity, 0, R.string.my_account_delete_confirm, R.string.dialog_delete, R.string.dialog_cancel, new DeleteAccountListener(fragment), null);
                return;
            }
            case 4: {
                // Each of the three choices gets its own MyAccountCallback, with kinds 0, 1 and 2.
                ChoiceDialogHelper.show(fragment.activity, new MyAccountCallback(fragment, 0), new MyAccountCallback(fragment, 1), new MyAccountCallback(fragment, 2));
                return;
            }
            case 5: {
                APIUser user = fragment.app.getSyncState().user;
                // With no user in the sync state, 0 is used in place of the UID, so the email text
                // can still be built.
                String text = StringFormatter.enclose(user != null ? user.getUID() : 0, "Account problem (uid: ", ")");
                MultiTypeHolder.sendEmail(fragment.activity, text);
                return;
            }
            case 6: {
                fragment.showUserNameDialog();
                return;
            }
            case 7: {
                // Kinds 6 and 7 do the same thing.
                fragment.showUserNameDialog();
                return;
            }
            case 8: {
                SoundBankUtil.showBuyDialog(fragment.activity, R.string.dialog_full_version_title, 0);
                return;
            }
            default: {
                // Kind 9 and any unlisted kind flip the switch to its opposite state.
                SwitchCompat cloudSyncSwitch = fragment.cloudSyncSwitch;
                cloudSyncSwitch.setChecked(!cloudSyncSwitch.isChecked());
            }
        }
    }
}
