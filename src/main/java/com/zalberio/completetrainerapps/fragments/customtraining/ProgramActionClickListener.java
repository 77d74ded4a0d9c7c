/*
 * Click handler shared by several custom-training screens and chosen by action. Actions 0 and 1
 * retry a sync from the chapters and drills fragments, any action above 2 retries a sync from
 * CustomTrainingFragment, and action 2 checks and saves the program edit form. The check marks
 * every invalid field and scrolls to the first one. A valid form either updates the existing
 * program, asking for confirmation when scoring changes, or builds a new program, normalizes its
 * settings, stores it and opens it.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import android.view.View;
import android.widget.ScrollView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.materialedittext.MaterialEditText;

import unnamed.DialogHelper;
import unnamed.CustomProgramManager;
import unnamed.FragmentActionListener;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.SourceTask;
import unnamed.SoundBankUtil;

public final class ProgramActionClickListener implements View.OnClickListener {
    public final int action;
    public final BaseFragment fragment;

    public ProgramActionClickListener(BaseFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    public void onClick(View view) {
        int action = this.action;
        BaseFragment baseFragment = this.fragment;
        switch(action) {
        case 0: {
            CustomProgramChaptersFragment chaptersFragment = (CustomProgramChaptersFragment) baseFragment;
            // Same sync call as the default branch and ReorderListener, with the fragment's own
            // completion listener.
            chaptersFragment.session.sync(9, chaptersFragment.activity, new CustomProgramChaptersFragment$3(chaptersFragment), false, null, true);
            return;
        }
        case 1: {
            CustomProgramDrillsFragment drillsFragment = (CustomProgramDrillsFragment) baseFragment;
            drillsFragment.requestManager.sync(9, drillsFragment.activity, new CustomProgramDrillsFragment$3(drillsFragment), false, null, true);
            return;
        }
        case 2: {
            CustomProgramFragment programFragment = (CustomProgramFragment) baseFragment;
            // Nothing is checked or saved unless the manager reports a user for this fragment's
            // uuid.
            if(!CustomProgramManager.isUserAvailable(programFragment.uuid)) {
                return;
            }

            // Lengths are measured on trimmed text, so a name of only spaces counts as too short;
            // a null text counts as length 0.
            int nameLength = programFragment.nameField.getText() != null ? programFragment.nameField.getText().toString().trim().length() : 0;
            boolean nameTooShort = nameLength < 1;
            // Holds the first invalid field in form order (name, alternate name, description,
            // alternate description); later invalid fields only get their error set.
            MaterialEditText firstMistake = null;

            // The name must be 1 to 64 characters after trimming; a 65-character name gets the
            // max-length error.
            if(nameTooShort || nameLength > 64) {
                if(nameTooShort) {
                    programFragment.nameField.setError(programFragment.getResources().getString(R.string.custom_program_name_length_error));
                }
                else {
                    programFragment.nameField.setError(programFragment.getResources().getString(R.string.custom_program_name_max_length_error));
                }

                firstMistake = programFragment.nameField;
            }

            int altNameLength = programFragment.altNameField.getText() != null ? programFragment.altNameField.getText().toString().trim().length() : 0;
            // The alternate name may be empty but is capped at 64 characters.
            boolean hasErrors = altNameLength > 64;
            if(hasErrors) {
                programFragment.altNameField.setError(programFragment.getResources().getString(R.string.custom_program_name_max_length_error));
                if(firstMistake == null) {
                    firstMistake = programFragment.altNameField;
                }
            }

            int descriptionLength = programFragment.descriptionField.getText() != null ? programFragment.descriptionField.getText().toString().trim().length() : 0;
            // True when the description is longer than 512; the description must be 1 to 512
            // trimmed characters.
            boolean isLengthValid = descriptionLength > 512;
            if(descriptionLength < 1 || isLengthValid) {
                if(descriptionLength < 1) {
                    programFragment.descriptionField.setError(programFragment.getResources().getString(R.string.custom_program_description_length_error));
                }
                else {
                    programFragment.descriptionField.setError(programFragment.getResources().getString(R.string.custom_program_description_max_length_error));
                }

                if(firstMistake == null) {
                    firstMistake = programFragment.descriptionField;
                }
            }

            int altDescriptionLength = programFragment.altDescriptionField.getText() != null ? programFragment.altDescriptionField.getText().toString().trim().length() : 0;
            // The alternate description may be empty and is capped at 512.
            isLengthValid = altDescriptionLength > 512;
            if(isLengthValid) {
                programFragment.altDescriptionField.setError(programFragment.getResources().getString(R.string.custom_program_description_max_length_error));
                if(firstMistake == null) {
                    firstMistake = programFragment.altDescriptionField;
                }
            }

            // Example: an empty name and a 600-character description both get errors, and the
            // scroll goes to the name field. The scroll is posted to the ScrollView, so it runs
            // later on its message queue.
            if(firstMistake != null) {
                ScrollView scrollView = (ScrollView) programFragment.fragmentView.findViewById(R.id.formScrollView);
                scrollView.post(new SourceTask(programFragment, scrollView, firstMistake, 4));
            }
            else {
                // The untrimmed text is stored; trimming was used only for the length checks.
                programFragment.editedProgram.setName(programFragment.nameField.getText().toString());
                programFragment.editedProgram.setAltName(programFragment.altNameField.getText().toString());
                programFragment.editedProgram.setDescription(programFragment.descriptionField.getText().toString());
                programFragment.editedProgram.setAltDescription(programFragment.altDescriptionField.getText().toString());

                if(programFragment.originalProgram != null) {
                    // Confirmation is asked for only when the existing program had scoring on and
                    // the edit turns scoring off or changes the stars setting; in that case saving
                    // goes through the dialog's listener rather than a direct saveChanges call.
                    if(programFragment.originalProgram.isScoringEnabled()
                            && (!programFragment.editedProgram.isScoringEnabled()
                            || programFragment.originalProgram.areStarsEnabled() != programFragment.editedProgram.areStarsEnabled())) {
                        DialogHelper.showConfirmDialog(programFragment.activity, R.string.custom_program_save_warning_title, R.string.custom_program_save_warning_text, R.string.dialog_save, R.string.dialog_cancel, new FragmentActionListener(programFragment, 2), null);
                    }
                    else {
                        programFragment.saveChanges();
                    }
                }
                else {
                    // Fields are copied one by one into a new program rather than storing
                    // editedProgram itself, and they are then normalized below.
                    CustomProgram newProgram = new CustomProgram();
                    newProgram.setColor(programFragment.editedProgram.getColor());
                    newProgram.setImage(programFragment.editedProgram.getImage());
                    newProgram.setIsCustomImage(programFragment.editedProgram.isCustomImage());
                    newProgram.setName(programFragment.editedProgram.getName());
                    newProgram.setAltName(programFragment.editedProgram.getAltName());
                    newProgram.setDescription(programFragment.editedProgram.getDescription());
                    newProgram.setAltDescription(programFragment.editedProgram.getAltDescription());
                    newProgram.setWithChapters(programFragment.editedProgram.isWithChapters());
                    newProgram.setScoringEnabled(programFragment.editedProgram.isScoringEnabled());
                    newProgram.setLeaderboardsEnabled(programFragment.editedProgram.areLeaderboardsEnabled());
                    newProgram.setStarsEnabled(programFragment.editedProgram.areStarsEnabled());
                    newProgram.setRequiredStars(programFragment.editedProgram.getRequiredStars());
                    newProgram.setProgressiveUnlocking(programFragment.editedProgram.isProgressivelyUnlocked());
                    newProgram.setDisplayProgression(programFragment.editedProgram.isProgressionDisplayed());

                    // Pick a UID that no existing program uses
                    CustomProgramManager manager = programFragment.programStore;
                    String uid;
                    // Short IDs are generated until one is not in programIds, so the new UID does
                    // not clash with a known program.
                    do {
                        uid = MultiTypeHolder.getInstance().createShortId();
                    }
                    while(manager.programIds.contains(uid));

                    newProgram.setUID(uid);
                    newProgram.setCreator(programFragment.editState.user.getUID());
                    newProgram.setVersion();
                    // Each rule here can only switch settings off. Without chapters there is no
                    // progressive unlocking or progression display; without scoring there are no
                    // leaderboards, stars or required stars; without stars the required stars are
                    // 0. Zero required stars turns off both progression options. Example: scoring
                    // and stars on, 0 required stars and unlocking on ends with unlocking off.
                    if(!newProgram.isWithChapters()) {
                        newProgram.setProgressiveUnlocking(false);
                        newProgram.setDisplayProgression(false);
                    }

                    if(!newProgram.isScoringEnabled()) {
                        newProgram.setLeaderboardsEnabled(false);
                        newProgram.setStarsEnabled(false);
                        newProgram.setRequiredStars(0);
                        newProgram.setProgressiveUnlocking(false);
                        newProgram.setDisplayProgression(false);
                    }

                    if(!newProgram.areStarsEnabled()) {
                        newProgram.setRequiredStars(0);
                        newProgram.setProgressiveUnlocking(false);
                        newProgram.setDisplayProgression(false);
                    }

                    if(newProgram.getRequiredStars() == 0) {
                        newProgram.setProgressiveUnlocking(false);
                        newProgram.setDisplayProgression(false);
                    }

                    // busy is raised only while the program is added to the map and to the ID
                    // list; the save, the sync flag and the navigation come after it is lowered.
                    programFragment.editState.busy = true;
                    programFragment.programStore.getPrograms().put(newProgram.getUID(), newProgram);
                    programFragment.programStore.getProgramIds().add(newProgram.getUID());
                    programFragment.editState.busy = false;
                    programFragment.programStore.runInBackground(newProgram.getUID(), true, false);
                    programFragment.editState.markSyncNeeded();
                    App.postToBackgroundThread(new CustomProgramFragment.writeFormValuesToSettingsTask(programFragment.editedProgram));
                    // Navigation happens right after the background work is posted, without
                    // waiting for it to finish.
                    NavigationManager.getInstance().navigateToCustomProgram(newProgram, null, programFragment.uuid);
                }

            }

            return;
        }
        default: {
            CustomTrainingFragment trainingFragment = (CustomTrainingFragment) baseFragment;
            // Reached by any action other than 0, 1 or 2.
            trainingFragment.syncManager.sync(9, trainingFragment.activity, new CustomTrainingFragment.RetrySyncListener(trainingFragment), false, null, true);
            return;
        }
        }
    }
}
