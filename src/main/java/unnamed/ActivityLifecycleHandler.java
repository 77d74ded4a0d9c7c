/*
 * When each activity is created, passes it to ReportInjector.injectIfNeeded; every other callback
 * keeps the BaseActivityCallbacks behavior.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public final class ActivityLifecycleHandler extends BaseActivityCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        int i = ReportState.marker;
        ReportInjector.injectIfNeeded(activity);
    }
}
