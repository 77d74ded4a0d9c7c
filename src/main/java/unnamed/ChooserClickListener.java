package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.customdrills.InversionChooserFragment;

/**
 * Buttons of the inversion chooser. 0: a chord button (id 711 + chord index) switches the chord
 * on or off. 1: an inversion button (id 711 + number of chords + inversion) includes or excludes
 * the inversion. The selection arrays and dependent views are rebuilt afterwards.
 */
public final class ChooserClickListener implements View.OnClickListener {
    public final InversionChooserFragment fragment;
    public final int kind;

    public ChooserClickListener(InversionChooserFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            int index = view.getId() - 711;
            if (index < 0 || index >= fragment.chordSelected.length) {
                return;
            }
            fragment.chordSelected[index] = !fragment.chordSelected[index];
            fragment.setItemBackground(view, fragment.chordSelected[index]);
        } else {
            int index = view.getId() - 711 - fragment.chords.length;
            if (index < 0 || index >= fragment.inversionIncluded.length) {
                return;
            }
            fragment.inversionIncluded[index] = !fragment.inversionIncluded[index];
            fragment.setItemBackground(view, fragment.inversionIncluded[index]);
        }
        fragment.updateSelectionViews(false);
    }
}
