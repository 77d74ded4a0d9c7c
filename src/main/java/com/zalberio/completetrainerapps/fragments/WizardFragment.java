/*
 * Shows one page of a wizard: onCreateView takes page pageNumber from wizard and fills either a
 * title-and-text layout or a text-only layout, or returns an empty transparent layout when there
 * is no page. onSaveInstanceState writes the wizard ids, drill number and page number under the
 * same keys onCreateView reads back, so the wizard can be rebuilt when the fragment is recreated.
 * onSelected2 depends on pageView, which onCreateView sets only for a real page, and reschedules
 * itself on the main handler until that view exists.
 */
package com.zalberio.completetrainerapps.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.AppLogger;
import unnamed.MiscUtils;
import unnamed.SelectRetryRunnable;
import unnamed.WizardModel;
import unnamed.WizardPage;

public class WizardFragment extends Fragment {

    /**
     * Either set from outside or rebuilt from saved state; while it is null, onCreateView shows
     * the empty layout and the selection methods only log.
     */
    public WizardModel wizard;
    public int pageNumber;
    /**
     * Non-null only after onCreateView has inflated a real page; onSelected2 uses it to tell
     * whether the page view is ready yet.
     */
    public ViewGroup pageView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String tag = AppConstants.TAG;
        View fragmentView;

        // Recreate the wizard from the saved state if needed
        if (savedInstanceState != null && wizard == null) {
            // Restoring happens only when no wizard was set before recreation; a failed rebuild is
            // recorded and leaves wizard null, which leads to the transparent layout below.
            pageNumber = savedInstanceState.getInt("pageNumber", 0);
            ArrayList<String> wizardIds = savedInstanceState.getStringArrayList("wizardIDs");
            int drillNumber = savedInstanceState.getInt("drillNumber", 0);
            if (wizardIds != null && !wizardIds.isEmpty()) {
                try {
                    wizard = new WizardModel(requireContext(), wizardIds, drillNumber);
                } catch (Exception e) {
                    MiscUtils.recordException(new IllegalStateException("Failed to recreate wizard from saved data", e));
                    wizard = null;
                }
            }
        }

        if(wizard == null)
            android.util.Log.w(AppConstants.TAG, "Wizard is null in WizardFragment.onCreateView()");

        WizardPage page = null;
        if(wizard != null && pageNumber <= wizard.getPageCount())
            page = wizard.getPage(pageNumber);
        // A null page, whether from a missing wizard, a page number past getPageCount() or getPage
        // itself, selects the empty layout.
        if(page != null)
        {
            ViewGroup wizardLayout = (ViewGroup)inflater.inflate(R.layout.fragment_wizard, container, false);

            // Single page: move the guideline up by the button zone height
            if(wizard.getPageCount() == 1) {
                Guideline guideline = wizardLayout.findViewById(R.id.bottom_zone_guideline);
                if(guideline != null) {
                    int buttonZoneHeight = getResources().getDimensionPixelSize(R.dimen.wizard_button_zone_height);
                    guideline.setGuidelineEnd(buttonZoneHeight);
                }
            }

            TextView title = (TextView)wizardLayout.findViewById(R.id.wizard_title);
            TextView text = (TextView)wizardLayout.findViewById(R.id.wizard_text);
            TextView textNoTitle = (TextView)wizardLayout.findViewById(R.id.wizard_text_no_title);

            // Without a title, the separate text-only view is shown and the title is cleared; the
            // visibility switches keep exactly one of the two text views visible.
            if(!TextUtils.isEmpty(page.title))
            {
                title.setVisibility(View.VISIBLE);
                text.setVisibility(View.VISIBLE);
                textNoTitle.setVisibility(View.GONE);

                title.setText(page.title);
                text.setText(page.text);
            }
            else
            {
                title.setVisibility(View.GONE);
                text.setVisibility(View.GONE);
                textNoTitle.setVisibility(View.VISIBLE);

                title.setText("");
                textNoTitle.setText(page.text);
            }

            fragmentView = wizardLayout;
            pageView = wizardLayout;

        } else {
            // If there's no page, return an empty layout
            fragmentView =
                inflater.inflate(
                    R.layout.fragment_wizard_transparent,
                    container,
                    false
                );
        }

        return fragmentView;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        String tag = AppConstants.TAG;
        if(wizard != null) {
            // The ids are copied into an ArrayList because Bundle.putStringArrayList takes that
            // type.
            outState.putStringArrayList("wizardIDs", new ArrayList<>(wizard.wizardIds));
            outState.putInt("drillNumber", wizard.drillNumber);
        }
        // The page number is saved even when there is no wizard, so it is still restored on its
        // own.
        outState.putInt("pageNumber", pageNumber);
    }

    public final void onDeselected(){
        String tag = AppConstants.TAG;
        if(wizard == null) {
            android.util.Log.w(AppConstants.TAG, "Wizard is null in WizardFragment.onDeselected()");
            return;
        }

        if (pageNumber <= wizard.getPageCount()) {
            wizard.getPage(pageNumber);
        }
    }

    public final void onSelected2(final int attempts, final boolean forceAddDrill) {
        String tag = AppConstants.TAG;
        if (wizard == null) {
            android.util.Log.w(AppConstants.TAG, "Wizard is null in WizardFragment.onSelected()");
            return;
        }

        // Page numbers past getPageCount() count as missing, the same check that onCreateView
        // applies.
        WizardPage page = pageNumber > wizard.getPageCount()
                    ? null
                    : wizard.getPage(pageNumber);

        // A page exists but pageView is still null when onCreateView hasn't built the page view yet.
        if(page != null && pageView == null) {
            // attempts counts the tries made so far; once it reaches 10, a log line is written and
            // no further retry is scheduled.
            if(attempts < 10) {
                // View isn't ready yet: retry in 50ms, up to 10 times
                AppLogger.log(getClass().getSimpleName() + " onSelected() deferred - view not ready yet,"
                    + "retrying in 50ms");
                App.instance.getMainHandler().postDelayed(new SelectRetryRunnable(this, forceAddDrill, attempts),
                    50
                );
            } else {
                AppLogger.log(getClass().getSimpleName() + " onSelected() - giving up after 10 attempts,"
                    + " view still not ready");
            }
            return;
        }
    }

}
