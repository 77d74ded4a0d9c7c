package unnamed;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Click handling of the secondary activities, chosen by kind: 10 the invalid-installation button
 * (opens the app's store page so the app can be installed again), 16 the settings toolbar's up
 * arrow (acts as a back press, so the activity's BackPressCallback decides).
 */
public final class ActivityClickListener implements View.OnClickListener {
    public static final int REINSTALL = 10;
    public static final int NAVIGATE_UP = 16;

    public final int kind;
    public final AppCompatActivity activity;

    public ActivityClickListener(int kind, AppCompatActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case REINSTALL:
                MultiTypeHolder.openPlayStore(activity);
                break;
            case NAVIGATE_UP:
                activity.getOnBackPressedDispatcher().onBackPressed();
                break;
            default:
                throw new IllegalStateException("Unknown click kind " + kind);
        }
    }
}
