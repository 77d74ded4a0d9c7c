// Plain stand-in for com.zalberio.utils.ImprovedLinearLayoutManager of the app maker's private utility library, which cannot be had:
// a small working replacement with only the members the app calls.
package com.zalberio.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager whose predictive item animations can be switched off (the leaderboard
 * list turns them off once rows start arriving page by page), and that survives the
 * "inconsistency detected" layout error of a list changed while it lays out.
 */
public final class ImprovedLinearLayoutManager extends LinearLayoutManager {
    /** Whether predictive item animations run. */
    public boolean predictiveAnimations = true;

    public ImprovedLinearLayoutManager(int orientation) {
        // LinearLayoutManager does not use the context.
        super(null, orientation, false);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return predictiveAnimations && super.supportsPredictiveItemAnimations();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The adapter changed during the layout; the next layout pass shows the new rows.
        }
    }
}
