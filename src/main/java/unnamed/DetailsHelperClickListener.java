package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.DrillResultsFragment;

/**
 * Click on an open helper text of the drill results details: closes it (showDetailsHelper toggles
 * the helper with the same id). kind 2 is the only kind used.
 */
public final class DetailsHelperClickListener implements View.OnClickListener {

    public final DrillResultsFragment fragment;
    public final int helperId;
    public final int kind;

    public DetailsHelperClickListener(DrillResultsFragment fragment, int helperId, int kind) {
        this.fragment = fragment;
        this.helperId = helperId;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        fragment.showDetailsHelper(helperId);
    }
}
