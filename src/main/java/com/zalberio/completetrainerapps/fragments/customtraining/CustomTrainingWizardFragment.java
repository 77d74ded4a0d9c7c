/*
 * Offers three ways to start custom training: a quick custom drill, creating a program or joining
 * one, plus a sign-in button when no user is signed in. Create and join need a user, so without
 * one they record the choice in clickedButton and open the login overlay. scrollTo2 then replays
 * that choice after sign-in. clickedButton survives recreation through the saved state. A
 * "shareUID" argument jumps straight to joining on first creation and is removed once used.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

import unnamed.NavigationManager;
import unnamed.Screen;
import unnamed.WizardButtonClickListener;

public class CustomTrainingWizardFragment extends CustomProgramDialogFragment {

  /**
   * 0 means nothing is pending. Create sets 1 and join sets 2 before login, and each resets it to
   * 0 once it proceeds; scrollTo2 also acts on 3.
   */
  public int clickedButton = 0;

  @Override
  public View createContentView(ViewGroup parent) {
    return layoutInflater.inflate(
        com.zalberio.completeeartrainer.R.layout.custom_program_dialog_wizard, parent,
        false);
  }

  @Override
  public void onCreateContent(Bundle savedInstanceState) {
    fragmentView.findViewById(R.id.create_quick_custom_drill)
        .setOnClickListener(new WizardButtonClickListener(this, 0));
    fragmentView.findViewById(R.id.create_custom_program).setOnClickListener(
        new WizardButtonClickListener(this, 1));
    fragmentView.findViewById(R.id.join_custom_program).setOnClickListener(
        new WizardButtonClickListener(this, 2));

    if (programRepository.user != null) {
      mainContentLayout.findViewById(com.zalberio.completeeartrainer.R.id.sign_in)
          .setVisibility(View.GONE);
      mainContentLayout
          .findViewById(com.zalberio.completeeartrainer.R.id.custom_programs_signin_desc)
          .setVisibility(View.GONE);
    } else {
      mainContentLayout.findViewById(com.zalberio.completeeartrainer.R.id.sign_in)
          .setVisibility(View.VISIBLE);
      mainContentLayout
          .findViewById(com.zalberio.completeeartrainer.R.id.custom_programs_signin_desc)
          .setVisibility(View.VISIBLE);
      fragmentView.findViewById(com.zalberio.completeeartrainer.R.id.sign_in)
          .setOnClickListener(new WizardButtonClickListener(this, 3));
    }

    // Only on first creation does a share link start a join, or the wizard get recorded as
    // displayed. Recreation just restores the pending choice, so neither step repeats.
    if (savedInstanceState == null) {
      if (getArguments() != null
          && getArguments().getString("shareUID", null) != null) {
        joinCustomProgram();
      } else {
        App.setBooleanPref("customTrainingWizardDisplayed", Boolean.TRUE);
      }
    } else {
      clickedButton =
          savedInstanceState.getInt("clickedButton", 0);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("clickedButton", clickedButton);
  }

  public void createCustomProgram() {
    if (programRepository.user == null) {
      clickedButton =
          1;
      NavigationManager.getInstance().displayScreenOverlay2(
          Screen.LOGIN, uuid, null);
    } else {
      clickedButton =
          0;
      NavigationManager.getInstance().goToScreen2(
          Screen.CUSTOM_PROGRAM, uuid, null);
    }
  }

  public void joinCustomProgram() {
    if (programRepository.user == null) {
      clickedButton =
          2;
      NavigationManager.getInstance().displayScreenOverlay2(
          Screen.LOGIN, uuid, null);
    } else {
      // The share id is forwarded in a new bundle only when one was given, and otherwise the join
      // screen gets null.
      String shareUID = null;
      Bundle args = getArguments();
      Bundle bundle = null;
      if (args != null) {
        shareUID = args.getString("shareUID", null);
      }
      if (shareUID != null) {
        bundle = new Bundle();
        bundle.putString("shareUID", shareUID);
      }
      if (args != null) {
        // Removed so that a later join from the button opens the join screen without the old share
        // id.
        args.remove("shareUID");
      }
      clickedButton =
          0;
      NavigationManager.getInstance().goToScreen2(
          Screen.JOIN_CUSTOM_PROGRAM, uuid, bundle);
    }
  }

  @Override
  public void scrollTo2(int whatNext) {
    // Code 5 with a signed-in user hides the sign-in views and resumes the action that was waiting
    // for login. Pending value 3 resets navigation to custom training.
    if (whatNext == 5 && programRepository.user != null) {
      mainContentLayout.findViewById(com.zalberio.completeeartrainer.R.id.sign_in)
          .setVisibility(View.GONE);
      mainContentLayout
          .findViewById(com.zalberio.completeeartrainer.R.id.custom_programs_signin_desc)
          .setVisibility(View.GONE);

      // Resume the action that required signing in.
      if (clickedButton == 1) {
        createCustomProgram();
      } else if (clickedButton == 2) {
        joinCustomProgram();
      } else if (clickedButton == 3) {
        NavigationManager.getInstance().resetAndGoToCustomTraining(uuid,
            false);
      }
    }
  }
}
