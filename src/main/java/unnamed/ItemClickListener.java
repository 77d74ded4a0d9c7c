package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.customdrills.IntervalChooserFragment;

/**
 * Interval buttons of the interval chooser (kind 9; id 711 + interval index): a click selects an
 * unselected interval (count 1) or drops a selected one, whatever its weight.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final IntervalChooserFragment fragment;

    public ItemClickListener(int kind, IntervalChooserFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        int index = view.getId() - 711;
        if (index < 0 || index >= fragment.counts.length) {
            return;
        }
        fragment.counts[index] = fragment.counts[index] > 0 ? 0 : 1;
        fragment.setItemBackground(view, fragment.counts[index] > 0);
        fragment.updateCountBadge(index);
    }
}
