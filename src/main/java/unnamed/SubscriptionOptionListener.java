package unnamed;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

/**
 * A row of a SoundBankUtil subscription choice (kind 0 paid, 1 free, 2 monthly, 3 yearly): the
 * clicked row becomes the selected one (active background, radio checked), the other one not.
 */
public final class SubscriptionOptionListener implements View.OnClickListener {
    public final RelativeLayout layout;
    public final RelativeLayout otherLayout;
    public final RadioButton radioButton;
    public final RadioButton otherRadioButton;
    public final int kind;

    public SubscriptionOptionListener(RelativeLayout layout, RelativeLayout otherLayout, RadioButton radioButton,
            RadioButton otherRadioButton, int kind) {
        this.layout = layout;
        this.otherLayout = otherLayout;
        this.radioButton = radioButton;
        this.otherRadioButton = otherRadioButton;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        layout.setBackgroundResource(App.instance.isDarkMode()
                ? R.drawable.standard_selectable_background_active_dark
                : R.drawable.standard_selectable_background_active);
        otherLayout.setBackgroundResource(0);
        radioButton.setChecked(true);
        otherRadioButton.setChecked(false);
    }
}
