package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.FlexibleSpaceWithFloatingActionButtonFragment;

/**
 * Click handlers of the shared screen parts. Kind 7: the floating action button of a flexible
 * space screen (the screen's onFloatingActionButtonReady handles it). Kind 8: the close button of
 * a full-screen dialog, which acts as back.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final BaseFragment fragment;

    public ClickDispatcher(int kind, BaseFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (!fragment.isAdded()) {
            return;
        }
        switch (kind) {
            case 7:
                ((FlexibleSpaceWithFloatingActionButtonFragment) fragment).onFloatingActionButtonReady();
                break;
            case 8:
                fragment.activity.getOnBackPressedDispatcher().onBackPressed();
                break;
            default:
                break;
        }
    }
}
