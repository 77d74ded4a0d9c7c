package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.customdrills.ChordChooserFragment;

/**
 * Chord buttons of the chord chooser (kind 0; id 711 + chord index): a click selects an
 * unselected chord (weight 1) or drops a selected one, whatever its weight.
 */
public final class SelectionClickListener implements View.OnClickListener {
    public final int kind;
    public final ChordChooserFragment fragment;

    public SelectionClickListener(int kind, ChordChooserFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        int index = view.getId() - 711;
        if (index < 0 || index >= fragment.chordWeights.length) {
            return;
        }
        fragment.chordWeights[index] = fragment.chordWeights[index] > 0 ? 0 : 1;
        fragment.setItemBackground(view, fragment.chordWeights[index] > 0);
        fragment.updateWeightBadge(index);
    }
}
