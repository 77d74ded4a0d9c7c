// Plain stand-in for com.zalberio.utils.LinearLayoutManagerAccurateOffset of the app maker's private utility library, which cannot be had:
// a small working replacement with only the members the app calls.
package com.zalberio.utils;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

/**
 * A LinearLayoutManager whose vertical scroll offset is exact for items of different heights: the
 * height of every item laid out so far is remembered (itemHeights, by adapter position), and the
 * offset is the sum of the heights above the first visible item plus the part of it scrolled away.
 * The caller supplies the map (so it can outlive the manager).
 */
public class LinearLayoutManagerAccurateOffset extends LinearLayoutManager {
    public Map<Integer, Integer> itemHeights;

    public LinearLayoutManagerAccurateOffset(int orientation) {
        super(null, orientation, false);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (itemHeights == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != null) {
                itemHeights.put(getPosition(child), getDecoratedMeasuredHeight(child));
            }
        }
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (itemHeights == null || getChildCount() == 0) {
            return super.computeVerticalScrollOffset(state);
        }
        int first = findFirstVisibleItemPosition();
        View firstView = findViewByPosition(first);
        if (first < 0 || firstView == null) {
            return super.computeVerticalScrollOffset(state);
        }
        int offset = getPaddingTop() - getDecoratedTop(firstView);
        for (int i = 0; i < first; i++) {
            Integer height = itemHeights.get(i);
            offset += height != null ? height : getDecoratedMeasuredHeight(firstView);
        }
        return offset;
    }
}
