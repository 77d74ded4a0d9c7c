package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.drills.DrillFragment;

/**
 * Click listener of the answer buttons of a drill's scale list. kind 1: the button id (scale type
 * plus 944) goes to DrillFragment.onListButtonClick.
 */
public final class ListButtonListener implements View.OnClickListener {
    public final DrillFragment fragment;
    public final int buttonId;
    public final int kind;

    public ListButtonListener(DrillFragment fragment, int buttonId, int kind) {
        this.fragment = fragment;
        this.buttonId = buttonId;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        if (kind == 1 && fragment.isAdded()) {
            fragment.onListButtonClick(buttonId);
        }
    }
}
