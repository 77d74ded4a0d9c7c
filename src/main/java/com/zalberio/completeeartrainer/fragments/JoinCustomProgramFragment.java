/*
 * Dialog content that lets the user join a shared custom program by its share code. The code is
 * either typed in or passed as the "shareUID" argument, in which case the join starts on its own.
 * joinProgram calls the join endpoint and then starts a data sync. The sync callback calls
 * openJoinedProgram, which finds the program by share UID among the local programs. The code, and
 * a flag saying the sync was started, survive recreation, so a restored fragment either opens the
 * program at once or waits for the running sync. Failures at any step end in showError.
 */
package com.zalberio.completeeartrainer.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.API;
import com.zalberio.completeeartrainer.CustomProgram;
import com.zalberio.completeeartrainer.R;
import com.zalberio.materialedittext.MaterialEditText;

import shared.app.core.ProgressStore;
import shared.app.core.ColorUtils;
import shared.app.core.DebugTags;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JoinCustomProgramFragment extends CustomProgramDialogFragment {

    /**
     * Share code being joined; re-read from the text field on each join and matched against the
     * local programs' share UIDs.
     */
    public String shareUid;
    /**
     * Set once syncData has been called; while true, showError leaves the progress dialog alone.
     */
    public boolean syncDataCallMade;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back always returns to the custom training wizard.
        activity.openFragment(CustomTrainingWizardFragment.class, null, null);
    }

    @Override
    public void hideProgressDialog() {
        programHelper.hideProgress(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(shareUid != null) {
            savedInstanceState.putString("shareUID", shareUid);
        }
        // Stored only when true; restoring defaults to false when the key is absent.
        if(syncDataCallMade) {
            savedInstanceState.putBoolean("syncDataCallMade", true);
        }
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        programHelper.hideProgress(activity);

        contentView.findViewById(R.id.button_join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinProgram();
            }
        });

        if(savedInstanceState != null) {
            shareUid = savedInstanceState.getString("shareUID", null);
            if(shareUid != null) {
                ((MaterialEditText)contentView.findViewById(R.id.code)).setText(shareUid);
            }
            syncDataCallMade = savedInstanceState.getBoolean("syncDataCallMade", false);
            if(syncDataCallMade) {
                // The sync has already finished, so the joined program should be in the local
                // list; otherwise wait for the running sync to report back.
                if(!programSettings.syncing) {
                    openJoinedProgram();
                } else {
                    programSettings.addSyncCallback(new ProgressStore.SyncCallback() {
                        @Override
                        public void onSynced() {
                            openJoinedProgram();
                        }

                        @Override
                        public void onSyncError(int errorCode) {
                            showError(R.string.error_title, R.string.error_api_general);
                        }
                    });
                }
            }
        } else {
            Bundle arguments = getArguments();
            if(arguments != null) {
                shareUid = arguments.getString("shareUID", null);

                if(shareUid != null) {
                    String tag = DebugTags.TAG;
                    // Posted to the root view, so the field is filled and the join starts after
                    // initContent returns; the restore branch above never joins again by itself.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            ((MaterialEditText)contentView.findViewById(R.id.code)).setText(shareUid);
                            joinProgram();
                        }
                    });
                }
            }
        }
    }

    @Override
    public View createHeaderView(ViewGroup container) {
        return layoutInflater.inflate(R.layout.custom_program_dialog_join, container, false);
    }

    public void showError(int title, int message) {
        if(isAdded()) {
            if(!syncDataCallMade) {
                // Same dialog call as in joinProgram, but with false; it is skipped once the sync
                // has started.
                activity.showProgressDialog(false, 0, false);
            }
            ColorUtils.showErrorDialog(activity, title, message, 0, true, null);
        }
    }

    public void joinProgram() {
        shareUid = ((MaterialEditText)contentView.findViewById(R.id.code)).getText().toString();
        // An empty code returns silently, with no error and no dialog.
        if(shareUid.length() <= 0) {
            return;
        }
        activity.showProgressDialog(true, R.string.joining_custom_program, false);
        // The premium flag is sent as 1 or 0 along with the user's UID and secret.
        programSettings.api.joinCustomProgram(this.shareUid, programSettings.user.getUID(), programSettings.user.getSecret(), packageSettings.premium ? 1 : 0).enqueue(new Callback<API.Envelope<Object>>() {

            @Override
            public void onResponse(Call<API.Envelope<Object>> call, Response<API.Envelope<Object>> response) {
                // A failed HTTP status or a missing body counts as a general error.
                if(response == null || !response.isSuccessful() || response.body() == null) {
                    showError(R.string.error_title, R.string.error_api_general);
                    return;
                }
                API.Envelope<Object> body = response.body();
                // Only statuses 0 and 1301 continue; 1201 shows the not-found message, and any
                // other status shows the general one.
                if(body.status != 0 && body.status != 1301) {
                    if(body.status == 1201) {
                        showError(R.string.custom_program_not_found_title, R.string.custom_program_not_found);
                    } else {
                        showError(R.string.error_title, R.string.error_api_general);
                    }
                    return;
                }

                if(body.status == 1301) {
                    // On status 1301, lower the version of the local program with this share UID
                    CustomProgram existing = null;
                    // Key "0" is skipped here and in openJoinedProgram; the first program whose
                    // share UID matches is used.
                    for(String key : programHelper.getProgramKeys()) {
                        if(key.equals("0")) {
                            continue;
                        }
                        if(shareUid.equals(programHelper.getProgramMap().get(key).getShareUID())) {
                            existing = programHelper.getProgramMap().get(key);
                            break;
                        }
                    }
                    if(existing != null) {
                        // Lowers the local version by one before the sync below; e.g. version 7
                        // becomes 6. If no program matches, nothing changes.
                        existing.setVersion(existing.getVersion() - 1L);
                    }
                }

                // The response can arrive after the fragment is detached; then no sync starts and
                // the flag stays false.
                if(isAdded()) {
                    programSettings.syncData(activity, new ProgressStore.SyncCallback() {
                        @Override
                        public void onSynced() {
                            openJoinedProgram();
                        }

                        @Override
                        public void onSyncError(int errorCode) {
                            showError(R.string.error_title, R.string.error_api_general);
                        }
                    }, false, null, false);
                    // Recorded after the call so onSaveInstanceState can tell a restored fragment
                    // that a sync is under way.
                    syncDataCallMade = true;
                }
            }

            @Override
            public void onFailure(Call<API.Envelope<Object>> call, Throwable t) {
                showError(R.string.error_title, R.string.error_api_general);
            }
        });
    }

    public void openJoinedProgram() {
        // Can run from a sync callback after the fragment is detached, so it does nothing then.
        if(isAdded()) {
            CustomProgram customProgram = null;
            for(String key : programHelper.getProgramKeys()) {
                if(key.equals("0")) {
                    continue;
                }
                if(shareUid.equals(programHelper.getProgramMap().get(key).getShareUID())) {
                    customProgram = programHelper.getProgramMap().get(key);
                    break;
                }
            }
            if(customProgram != null) {
                Bundle bundle = new Bundle();
                bundle.putString("customProgramUID", customProgram.getUID());
                // Programs with chapters open the chapter list, others the drill list; both
                // receive the program UID and its image.
                if(customProgram.isWithChapters()) {
                    activity.openFragment(CustomProgramChaptersFragment.class, bundle, customProgram.getImage());
                } else {
                    activity.openFragment(CustomProgramDrillsFragment.class, bundle, customProgram.getImage());
                }
            } else {
                // No local program has this share code after syncing, so the dialog is popped.
                activity.popFragment(false);
            }
        }
    }
}
