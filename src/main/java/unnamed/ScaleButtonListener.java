package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completetrainerapps.fragments.customdrills.ScaleChooserFragment;

/**
 * Scale buttons of the scale chooser (kind 15; id 711 + scale index): a click switches the scale
 * on or off. The separator below the button shows the state, so it is replaced by one of the new
 * state.
 */
public final class ScaleButtonListener implements View.OnClickListener {
    public final int kind;
    public final ScaleChooserFragment fragment;

    public ScaleButtonListener(int kind, ScaleChooserFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        int index = view.getId() - 711;
        if (index < 0 || index >= fragment.scaleSelected.length) {
            return;
        }
        boolean selected = !fragment.scaleSelected[index];
        fragment.scaleSelected[index] = selected;
        ViewGroup column = (ViewGroup) view.getParent();
        int separatorIndex = column.indexOfChild(view) + 1;
        if (separatorIndex < column.getChildCount()) {
            column.removeViewAt(separatorIndex);
        }
        column.addView(fragment.createSeparator(selected), separatorIndex);
    }
}
