package unnamed;

import android.content.DialogInterface;

import com.zalberio.completetrainerapps.fragments.StatisticsFragment;

/**
 * The "from" date picker of the custom period closed: the period spinner shows the period in use
 * again (the custom entry stays only once both dates are picked).
 */
public final class StatisticsDatePickerAction implements DialogInterface.OnDismissListener {
    public final StatisticsFragment fragment;
    public final int kind;

    public StatisticsDatePickerAction(StatisticsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (fragment.isAdded() && fragment.periodSpinner != null) {
            fragment.periodSpinner.setSelection(fragment.statisticsPeriod - 1);
        }
    }
}
