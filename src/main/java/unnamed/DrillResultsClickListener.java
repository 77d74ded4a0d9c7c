/*
 * Each listener carries one fixed kind from construction and turns a click into a single request
 * to the fragment. Most kinds resolve to a helper view id, which is handed to the fragment's
 * showDetailsHelper. Kind 9 instead flips the fragment's statistics display flag and returns
 * before any helper is involved.
 */
package unnamed;

import android.view.View;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.fragments.DrillResultsFragment;

/**
 * Click on a row of the drill results details: kinds 0-8 and 10-13 open (or close) the helper text
 * of that row; kind 9 (the items list) switches the item statistics between percentages and
 * numbers.
 */
public final class DrillResultsClickListener implements View.OnClickListener {

    /**
     * The fragment owns the helper views and the statistics flag; the listener itself keeps no
     * state.
     */
    public final DrillResultsFragment fragment;
    public final int kind;

    public DrillResultsClickListener(DrillResultsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // Set only in cases that break out of the switch; the cases that return never reach its
        // use.
        int helperId;
        switch (kind) {
            case 0:
                helperId = R.id.details_max_response_time_helper;
                break;
            case 1:
                helperId = R.id.details_previous_high_score_helper;
                break;
            case 2:
                helperId = R.id.details_high_score_helper;
                break;
            case 3:
                helperId = R.id.details_correct_questions_helper;
                break;
            case 4:
                helperId = R.id.details_questions_to_earn_required_stars_helper;
                break;
            case 5:
                helperId = R.id.details_min_response_time_helper;
                break;
            case 6:
                helperId = R.id.details_average_response_time_helper;
                break;
            case 7:
                helperId = R.id.details_high_score_response_time_helper;
                break;
            case 8:
                helperId = R.id.details_time_to_earn_required_stars_helper;
                break;
            case 9:
                // The new mode is the opposite of the fragment's current flag, so clicks
                // alternate: false shows numbers, the next click returns to percentages.
                fragment.setStatisticsAsNumbers(!fragment.displayingStatisticsAsNumbers);
                return;
            case 10:
                helperId = R.id.details_stars_helper;
                break;
            case 11:
                helperId = R.id.details_score_helper;
                break;
            case 12:
                helperId = R.id.details_time_bonus_helper;
                break;
            case 13:
                helperId = R.id.details_total_score_helper;
                break;
            // Kinds outside 0-13 ignore the click.
            default:
                return;
        }
        fragment.showDetailsHelper(helperId);
    }
}
