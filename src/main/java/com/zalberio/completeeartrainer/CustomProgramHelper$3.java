/*
 * Receives the result of the user-removal request sent by CustomProgramHelper$2, acting on
 * App.instance.currentActivity and doing nothing at all when no activity is current. Both paths
 * first hide the progress message. A failed call or a non-zero envelope status shows the general
 * API error dialog. Status 0 shows a success toast and then runs the listener's onUsersRemoved on
 * the main thread.
 */
package com.zalberio.completeeartrainer;

import app.core.common.BaseActivity;
import app.core.common.ColorUtils;

import java.util.List;

import o.b;
import o.b0;
import o.d;

public class CustomProgramHelper$3 implements d<API.Envelope<Object>> {

    public final List users;
    public final CustomProgramHelper.removeCustomProgramUsersListener listener;

    public CustomProgramHelper$3(CustomProgramHelper helper, List users, CustomProgramHelper.removeCustomProgramUsersListener listener) {
        this.users = users;
        this.listener = listener;
    }

    @Override
    public void a(b<API.Envelope<Object>> call, Throwable t) {
        BaseActivity currentBaseActivity = App.instance.currentActivity;
        if (currentBaseActivity != null) {
            currentBaseActivity.showProgress(false, 0, false);
            ColorUtils.showDialog(currentBaseActivity, R.string.error_title, R.string.error_api_general, 0, true, null);
        }

    }

    @Override
    public void b(b<API.Envelope<Object>> call, b0<API.Envelope<Object>> response) {
        BaseActivity currentBaseActivity = App.instance.currentActivity;
        if (currentBaseActivity != null) {
            currentBaseActivity.showProgress(false, 0, false);
            // Success needs a non-null response, both checks on it to pass and an envelope status
            // of 0; anything else falls to the error dialog.
            if (response != null && response.b() && response.b != null && ((API.Envelope) response.b).status == 0) {
                this.users.size();
                ColorUtils.showToast(R.string.removing_user_success);

                // The listener is optional; when null, the toast is the only sign of success.
                if (this.listener != null) {
                    // Posted through App.runOnMainThread so the listener's UI work runs on the
                    // main thread.
                    App.runOnMainThread(this.listener::onUsersRemoved);
                }

            } else {
                ColorUtils.showDialog(currentBaseActivity, R.string.error_title, R.string.error_api_general, 0, true, null);
            }
        }
    }
}
