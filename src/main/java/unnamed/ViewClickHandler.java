package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.customtraining.JoinCustomProgramFragment;

/**
 * The join button of the join-program dialog (kind 11): sends the typed share code.
 */
public final class ViewClickHandler implements View.OnClickListener {
    public final int kind;
    public final JoinCustomProgramFragment fragment;

    public ViewClickHandler(int kind, JoinCustomProgramFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.isAdded()) {
            fragment.joinCustomProgram();
        }
    }
}
