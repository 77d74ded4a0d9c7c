package unnamed;

import android.view.View;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.DrillResultsFragment;

/**
 * Deferred work of the drill results screen. kind 0 (background thread): saves the played custom
 * drill to the quick custom drills list, then posts kind 4. kind 1: shows the "more details" hint.
 * kind 2: refreshes the options menu once the results are shown. kinds 3 and 5 (after layout) and
 * 4 (after saving): update the unsaved-drill marker and the options menu.
 */
public final class DrillResultsRunnable implements Runnable {

    public final DrillResultsFragment fragment;
    public final int kind;

    public DrillResultsRunnable(DrillResultsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        DrillResultsFragment f = fragment;
        switch (kind) {
            case 0: {
                if (f.customDrill == null || f.customProgram != null || f.isSavedCustomDrill) {
                    return;
                }
                // The drill is saved with the score of this run, as its best.
                f.customDrill.putInteger("score", f.finalScore);
                f.customDrillUID = DrillParser.addNewCustomDrill(f.customDrill);
                f.isSavedCustomDrill = true;
                // Retry reads the arguments; back leads to the saved drills.
                f.getArguments().putString("customDrillUID", f.customDrillUID);
                NavigationManager.getInstance().removeCustomDrillEntries(f.uuid);
                App.postToMainThread(new DrillResultsRunnable(f, 4));
                return;
            }
            case 1:
                if (f.resultsLayout != null) {
                    f.resultsLayout.findViewById(R.id.drill_results_more_details).setVisibility(View.VISIBLE);
                }
                return;
            case 2:
                if (f.activity != null) {
                    f.activity.invalidateOptionsMenu();
                }
                return;
            default:
                if (f.activity == null || f.fragmentView == null) {
                    return;
                }
                f.updateAsteriskMarker();
                f.activity.invalidateOptionsMenu();
                return;
        }
    }
}
