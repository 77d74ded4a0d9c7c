package unnamed;

import android.content.Intent;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.StatisticsFragment;

/**
 * Answers of the statistics dialogs. Kind 1: the import was confirmed, so a database file is
 * picked (the result starts the import). Kind 2: the "from" date of a custom period was picked;
 * the "to" date is asked next. Kind 3: the "to" date was picked; the custom period (from the
 * earlier to the later date) is stored and shown.
 */
public final class StatisticsDialogAction implements ResultCallback6, DatePickerDialog.OnDateSetListener {
    public final StatisticsFragment fragment;
    public final int kind;

    public StatisticsDialogAction(StatisticsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onResult(CustomDrillResult result) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        fragment.storagePermissionLauncher.launch(intent);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        if (!fragment.isAdded()) {
            return;
        }
        if (kind == 2) {
            fragment.customPeriodYear1 = year;
            fragment.customPeriodMonth1 = monthOfYear;
            fragment.customPeriodDay1 = dayOfMonth;
            DatePickerDialog toPicker = DatePickerDialog.newInstance(new StatisticsDialogAction(fragment, 3), year, monthOfYear, dayOfMonth);
            toPicker.setThemeDark(App.instance.isDarkMode());
            toPicker.setTitle(fragment.getResources().getString(R.string.statistics_custom_period_dialog_to_title));
            toPicker.show(fragment.getParentFragmentManager(), "ToDatePicker");
            return;
        }
        // The range is kept in order whichever date was picked first.
        long from = ((long) fragment.customPeriodYear1 * 12 + fragment.customPeriodMonth1) * 31 + fragment.customPeriodDay1;
        long to = ((long) year * 12 + monthOfYear) * 31 + dayOfMonth;
        if (to < from) {
            fragment.customPeriodYear2 = fragment.customPeriodYear1;
            fragment.customPeriodMonth2 = fragment.customPeriodMonth1;
            fragment.customPeriodDay2 = fragment.customPeriodDay1;
            fragment.customPeriodYear1 = year;
            fragment.customPeriodMonth1 = monthOfYear;
            fragment.customPeriodDay1 = dayOfMonth;
        } else {
            fragment.customPeriodYear2 = year;
            fragment.customPeriodMonth2 = monthOfYear;
            fragment.customPeriodDay2 = dayOfMonth;
        }
        App.setIntPref("statistics_customPeriod_year1", fragment.customPeriodYear1);
        App.setIntPref("statistics_customPeriod_month1", fragment.customPeriodMonth1);
        App.setIntPref("statistics_customPeriod_day1", fragment.customPeriodDay1);
        App.setIntPref("statistics_customPeriod_year2", fragment.customPeriodYear2);
        App.setIntPref("statistics_customPeriod_month2", fragment.customPeriodMonth2);
        App.setIntPref("statistics_customPeriod_day2", fragment.customPeriodDay2);
        // Period 7 is the custom one; the spinner shows it without reloading a second time.
        fragment.statisticsPeriod = 7;
        App.setIntPref("statistics_period", 7);
        fragment.periodSpinner.setSelection(6);
        fragment.customFromLayout.setVisibility(android.view.View.VISIBLE);
        fragment.customToLayout.setVisibility(android.view.View.VISIBLE);
        fragment.updateCustomPeriodText();
        fragment.reloadStatistics();
    }
}
