package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.DrillsFragment;
import com.zalberio.completetrainerapps.fragments.EasyDrillsFragment;

/**
 * Click on the theory card of a drill list: opens the theory page (drill position 0) of
 * DrillsFragment or EasyDrillsFragment. kind 4 is the classic list, 6 the easy list.
 */
public final class TheoryCardClickListener implements View.OnClickListener {

    public final int kind;
    public final Object fragment;

    public TheoryCardClickListener(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment instanceof DrillsFragment) {
            ((DrillsFragment) fragment).startDrill(0);
        } else if (fragment instanceof EasyDrillsFragment) {
            ((EasyDrillsFragment) fragment).startDrill(0);
        }
    }
}
