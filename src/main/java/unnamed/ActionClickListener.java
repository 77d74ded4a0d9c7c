package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.BaseFragment;

/**
 * Click listener of simple buttons. kind 1: retry the cloud sync (My account refresh button);
 * kind 17: close the screen of the fragment (theory finish button).
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind) {
        this(kind, null);
    }

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 1:
                CloudSyncManager.getInstance().retrySync();
                break;
            case 17:
                BaseFragment fragment = (BaseFragment) target;
                NavigationManager.getInstance().goBackOne(fragment.uuid);
                break;
            default:
                break;
        }
    }
}
