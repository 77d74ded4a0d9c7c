package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.StatisticsFragment;

/**
 * Clicks of the statistics screen: kind 0 a graph (the next of the three graphs is shown, with
 * its column of the details), 1 and 2 the custom period rows (the period is chosen again, "from"
 * then "to").
 */
public final class StatisticsClickAction implements View.OnClickListener {
    public final StatisticsFragment fragment;
    public final int kind;

    public StatisticsClickAction(StatisticsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            fragment.currentVisibleGraph = fragment.currentVisibleGraph % 3 + 1;
            fragment.updateGraphVisibility();
            return;
        }
        fragment.showFromDatePicker();
    }
}
