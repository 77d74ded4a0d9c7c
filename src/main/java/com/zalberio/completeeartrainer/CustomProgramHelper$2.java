/*
 * Handles the confirm step of the user-removal picker that CustomProgramHelper.removeUserDialog
 * builds. It maps each selected index back into the users list and collects those users' UIDs as
 * strings. It then shows a progress message on the current activity, singular or plural by count.
 * Finally it sends one removal request for the program, signed with the current user's UID and
 * secret. The response goes to CustomProgramHelper$3, which gets the same UID list and listener.
 */
package com.zalberio.completeeartrainer;

import g.a.a.g_2;
import app.core.common.BaseActivity;
import app.core.common.ProgressStore;

import java.util.ArrayList;
import java.util.List;

public class CustomProgramHelper$2 implements g_2.d {

    public final CustomProgramHelper helper;
    /**
     * Same list, in the same order, whose userName values were shown as the dialog items, so a
     * selected index addresses the matching user here.
     */
    public final List users;
    public final String programUid;
    public final CustomProgramHelper.removeCustomProgramUsersListener listener;

    public CustomProgramHelper$2(CustomProgramHelper helper, List users, String programUid, CustomProgramHelper.removeCustomProgramUsersListener listener) {
        this.helper = helper;
        this.users = users;
        this.programUid = programUid;
        this.listener = listener;
    }

    @Override
    public boolean a(g_2 materialDialog, final Integer[] selectedIndices, CharSequence[] itemsText) {
        final List<String> usersToRemove = new ArrayList<>();
        // With nothing selected no request is sent, but true is still returned.
        if (selectedIndices.length > 0) {
            for (int i = 0; i < selectedIndices.length; ++i) {
                // Concatenating with "" turns the userUID into a String for the request list.
                usersToRemove.add("" + ((CustomProgramSimpleUser) users.get(selectedIndices[i])).userUID);
            }

            if (App.instance.currentActivity != null) {
                BaseActivity currentBaseActivity = App.instance.currentActivity;
                if (currentBaseActivity != null) {
                    if (usersToRemove.size() == 1) {
                        currentBaseActivity.showProgress(true, R.string.removing_user, false);
                    } else {
                        currentBaseActivity.showProgress(true, R.string.removing_users, false);
                    }

                    ProgressStore progressStore = App.instance.getProgressStore();
                    progressStore.api.removeCustomProgramUsers(usersToRemove, this.programUid, progressStore.user.getUID(), progressStore.user.getSecret())
                            .h(new CustomProgramHelper$3(this.helper, usersToRemove, this.listener));
                }
            }
        }

        // Returns true whatever was selected and whether or not a request went out.
        return true;
    }
}
