package unnamed;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.fragments.MyAccountFragment;
import com.zalberio.completetrainerapps.fragments.MyAccountListener;

/**
 * First confirmation of the account deletion: asks a second time; that confirmation
 * (MyAccountListener, any kind but 1) deletes the account.
 */
public final class DeleteAccountListener implements ResultCallback6 {
    public final MyAccountFragment fragment;

    public DeleteAccountListener(MyAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(CustomDrillResult result) {
        if (!fragment.isAdded()) {
            return;
        }
        SoundBankUtil.showConfirmDialog(fragment.activity, 0, R.string.my_account_delete_confirm_2, R.string.dialog_delete, R.string.dialog_cancel, new MyAccountListener(fragment, 2), null);
    }
}
