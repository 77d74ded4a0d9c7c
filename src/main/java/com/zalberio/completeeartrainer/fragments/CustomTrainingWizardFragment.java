/*
 * Shows the custom-training wizard, records in preferences that it was displayed, and wires its
 * buttons to open other screens through the hosting activity. When programSettings.user is null,
 * creating or joining a custom program goes to the login screen with a flag naming the requested
 * action; otherwise the create or join screen opens directly. The sign-in button and its
 * description are shown only to a signed-out user. Navigating up picks the next screen from
 * whether any custom program exists.
 */
package com.zalberio.completeeartrainer.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.CustomProgramHelper;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completeeartrainer.fragments.customdrills.TypeSelectFragment;

import common.app.support.util.ViewUtils;

public class CustomTrainingWizardFragment extends CustomProgramDialogFragment {
	
	@Override
	public void initContent(Bundle arguments) {
		// Set during content setup, so the wizard counts as displayed even if the user presses
		// none of its buttons.
		App.setPreference("customTrainingWizardDisplayed", true);
		
        rootView.findViewById(R.id.create_quick_custom_drill).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {    
                	Bundle bundle = new Bundle();
            		// Quick drills need no login, so this path opens the type selection directly
            		// and passes a flag marking the wizard as its origin.
            		bundle.putBoolean("comingFromCustomTrainingWizard", true);
        			activity.openFragment(TypeSelectFragment.class, bundle, null);
                }
            }
        );
        
        rootView.findViewById(R.id.create_custom_program).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if (programSettings.user == null) {
                		// The user isn't logged in.
                		Bundle bundle = new Bundle();
                		bundle.putBoolean("createCustomProgram", true);
                		activity.openFragment(LoginFragment.class, bundle, null);
                	} else {
                		// The user is already logged in
                		activity.openFragment(CustomProgramFragment.class, null, null);
                	}
                }
            }
        );
        
        rootView.findViewById(R.id.join_custom_program).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if (programSettings.user == null) {
                		// The user isn't logged in.
                		Bundle bundle = new Bundle();
                		bundle.putBoolean("joinCustomProgram", true);
                		activity.openFragment(LoginFragment.class, bundle, null);
                	} else {
                		// The user is already logged in
                		activity.openFragment(JoinCustomProgramFragment.class, null, null);
                	}
                }
            }
        );
        
        // The sign-in listener is attached only in the signed-out branch; when a user exists the
        // button is hidden and gets no handler.
        if (programSettings.user != null) {
        	// The user is already logged in, hide "sign in"
        	contentView.findViewById(R.id.sign_in).setVisibility(View.GONE);
        	contentView.findViewById(R.id.custom_programs_signin_desc).setVisibility(View.GONE);
        } else {
        	// Show "sign in"
        	contentView.findViewById(R.id.sign_in).setVisibility(View.VISIBLE);
        	contentView.findViewById(R.id.custom_programs_signin_desc).setVisibility(View.VISIBLE);
        	
        	rootView.findViewById(R.id.sign_in).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	Bundle bundle = new Bundle();
                		bundle.putBoolean("comingFromSignInButton", true);
            			activity.openFragment(LoginFragment.class, bundle, null);
                    }
                }
            );
        }
	}
        
    @Override
	public void onNavigateUp() {
		// The parent's navigate-up handling runs before the destination is chosen and opened.
		super.onNavigateUp();
		
		// The custom program list opens if a program is current or any are saved; with neither,
		// the main screen opens.
		if (ViewUtils.getCurrentCustomProgram() != null || CustomProgramHelper.hasCustomPrograms()) {
			// Go back to the list of custom programs
			activity.openFragment(CustomTrainingFragment.class, null, null);
		} else {
			// Otherwise go back to the main screen
			activity.openFragment(MainFragment.class, null, null);
		}
	}

	@Override
	public View createHeaderView(ViewGroup container) {
		// Inflated with attachToRoot false, so the returned header is not yet added to the
		// container and the caller places it.
		return layoutInflater.inflate(R.layout.custom_program_dialog_wizard, container, false);
	}
	
}
