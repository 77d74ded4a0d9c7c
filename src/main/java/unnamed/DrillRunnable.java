package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.drills.DrillFragment;

import java.util.ArrayList;

/**
 * Jobs of DrillFragment. kind 0: re-layout the wheel or scale list (main thread, after resume);
 * 2: store the better score of a saved custom drill (background); 3: save an unsaved custom drill
 * (background); 4: put the scale list buttons into their column(s) (main thread); 5: show the
 * pending helper overlay once the wheel is in place (main thread).
 */
public final class DrillRunnable implements Runnable {
    public final DrillFragment fragment;
    public final int kind;

    public DrillRunnable(DrillFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void run() {
        final DrillFragment f = fragment;
        switch (kind) {
            case 0:
                if (f.isAdded() && f.fragmentView != null) {
                    f.onViewportChanged();
                }
                break;
            case 2:
                f.customDrill.putInteger("score", f.drillStats.score);
                DrillParser.saveCustomDrill(f.customDrillUID, f.customDrill);
                break;
            case 3: {
                String id = DrillParser.addNewCustomDrill(f.customDrill);
                App.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        f.customDrillUID = id;
                        f.isSavedCustomDrill = true;
                        // Results and retry read the drill's arguments; back leads to the saved
                        // drills instead of the drill builder.
                        f.getArguments().putString("customDrillUID", id);
                        NavigationManager.getInstance().removeCustomDrillEntries(f.uuid);
                        f.updateCustomDrillStar();
                    }
                });
                break;
            }
            case 4:
                if (f.isAdded() && f.fragmentView != null) {
                    placeColumns(f);
                }
                break;
            case 5:
                if (f.isAdded() && f.status == -1 && !f.helperDisplayed
                        && f.pendingHelperOverlay != null && !f.pendingHelperOverlay.isEmpty()) {
                    f.activity.initHelper(f.pendingHelperOverlay);
                    f.pendingHelperOverlay = null;
                    f.helperDisplayed = true;
                }
                break;
            default:
                break;
        }
    }

    /** One column: every view goes into scale_list; two columns: left and right lists. */
    public static void placeColumns(DrillFragment f) {
        boolean twoColumns = !f.rightColumnViews.isEmpty();
        if (twoColumns) {
            fill((ViewGroup) f.fragmentView.findViewById(R.id.scale_list_left_column), f.leftColumnViews);
            fill((ViewGroup) f.fragmentView.findViewById(R.id.scale_list_right_column), f.rightColumnViews);
        } else {
            fill((ViewGroup) f.fragmentView.findViewById(R.id.scale_list), f.leftColumnViews);
        }
    }

    public static void fill(ViewGroup column, ArrayList views) {
        if (column == null) {
            return;
        }
        column.removeAllViews();
        for (Object o : views) {
            View view = (View) o;
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            column.addView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
