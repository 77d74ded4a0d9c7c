/*
 * Dialog content that shows a custom program's share code. onCreateContent checks the arguments
 * and the selection and sets up the teacher license text. It then shows the share code at once, or
 * syncs first when the program has no share UID and shows it after a successful sync.
 * showShareCode fills the code field and wires the share button, and getExtraTitle builds the
 * title from the program's name and share UID.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.materialedittext.MaterialEditText;

import unnamed.DialogHelper;
import unnamed.SyncListener;
import unnamed.MiscUtils;
import unnamed.NavigationManager;
import unnamed.SoundBankUtil;
import unnamed.ShareProgramClickListener;

public class ShareCustomProgramFragment extends CustomProgramDialogFragment {

    /**
     * Set from the "customProgramUID" argument; showShareCode, getExtraTitle and scrollTo2 all
     * look up the program with it.
     */
    public String customProgramUid;

    @Override
    public final void onCreateContent(Bundle savedInstanceState) {
        // Without arguments there is no program UID to use, so the exception is recorded and
        // navigation resets to custom training.
        if (getArguments() == null) {
            MiscUtils.recordException(new IllegalStateException("ShareCustomProgramFragment called without args"));
            NavigationManager.getInstance().resetAndGoToCustomTraining(uuid, false);
            return;
        }

        customProgramUid = getArguments().getString("customProgramUID");
        // When the selection is not valid, setup stops here and no listeners are attached.
        if(!programSettings.validateSelection(uuid, customProgramUid, null, null, 0L)) {
            return;
        }

        // Teacher license
        TextView teacherLicenseText = (TextView) mainContentLayout.findViewById(R.id.teacher_license);
        String vouchedText = String.format(getResources().getString(R.string.custom_program_share_screen_teacher_license_text), "tutor-portal.example");
        teacherLicenseText.setText(vouchedText);
        teacherLicenseText.setOnClickListener(new ShareProgramClickListener(this, 0));

        CustomProgram program = programSettings.getPrograms().get(customProgramUid);

        // A null or empty share UID leads to a sync first, and the code is shown only once that
        // sync succeeds.
        if (program.getShareUID() == null || program.getShareUID().isEmpty()) {
            programRepository.sync(9, activity, new SyncListener() {
                @Override
                public void onFailure() {
                    // Callbacks arrive after the request finishes; they act only while isAdded()
                    // still returns true.
                    if(ShareCustomProgramFragment.this.isAdded()) {
                        DialogHelper.showAlertDialog(
                            activity,
                            R.string.error_title,
                            R.string.error_api_general,
                            0,
                            null
                        );
                    }
                }

                @Override
                public void onSuccess() {
                    // The selection is checked again because it may have changed while the sync
                    // was running.
                    if(
                        ShareCustomProgramFragment.this.isAdded() &&
                        programSettings.validateSelection(uuid, customProgramUid, null, null, 0L)
                    ) {
                        showShareCode();
                    }
                }
            }, false, null, true);
        }
        else {
            showShareCode();
        }
    }

    @Override
    public final View createContentView(ViewGroup parent) {
        return layoutInflater.inflate(R.layout.custom_program_dialog_share, parent, false);
    }

    public final void showShareCode() {
        CustomProgram program = programSettings.getPrograms().get(customProgramUid);

        MaterialEditText shareCode = (MaterialEditText) mainContentLayout.findViewById(R.id.code);
        shareCode.setText(program.getShareUID());

        mainContentLayout.findViewById(R.id.button_share).setOnClickListener(new ShareProgramClickListener(this, 1));
    }

    @Override
    public final String getExtraTitle() {
        CustomProgram program = programSettings.getPrograms().get(customProgramUid);

        String programName = program.getDisplayName(-1);

        return String.format(getResources().getString(R.string.share_custom_program_creator), programName, program.getShareUID());
    }

    @Override
    public final void scrollTo2(int section) {
        // Only sections 0 and 7 do anything, and only while the fragment is attached.
        if (section == 0 || section == 7) {
            if(isAdded()) {
                programSettings.canSelect(uuid, customProgramUid, null, null);
            }
        }
    }
}
